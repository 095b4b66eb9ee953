package com.dalrolor.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrolor.R;
import com.dalrolor.common.core.EventBus;
import com.dalrolor.common.log.Logger;
import com.dalrolor.common.image.loader.ImageLoaderHelper;
import com.dalrolor.common.utils.DateUtils2;
import com.dalrolor.common.utils.JsonParseUtil;
import com.dalrolor.dao.CategoryCache;
import com.dalrolor.dao.TrackPointDao;
import com.dalrolor.dao.UserDao;
import com.dalrolor.entities.Category;
import com.dalrolor.entities.InfoMessage;
import com.dalrolor.entities.MessageResult;
import com.dalrolor.entities.MessageTrackPoint;
import com.dalrolor.entities.UserInfo;
import com.dalrolor.listener.FamilyListener2;
import com.dalrolor.net.ArticleApi;
import com.dalrolor.net.HttpHelper.HttpCallback;
import com.dalrolor.net.RequestBuilder;
import com.dalrolor.ui.activity.message.MessageBaseActivity;
import com.dalrolor.ui.base.BaseFragment;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import okhttp3.Response;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 消息
 */
public class MessageFragment extends BaseFragment implements
        AdapterView.OnItemClickListener, FamilyListener2,
        HttpCallback {

    public static final String TYPE_ACTIVITY = "ACTIVITY";
    public static final String TYPE_REMIND = "REMIND";
    public static final String TYPE_NEWS = "NEWS";
    public static final String TYPE_BROADCAST = "BROADCAST";

    private static final String TAG = "MessageFragment";
    private ListView listView;
    private okhttp3.Call categoryRequest;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.fragment_message, null);
        initListView(view);
        // Cached categories are shown first; the request that follows replaces them once a valid
        // reply arrives.
        loadCategories();
        requestCategories();
        registerBus();
        return view;
    }

    private void initListView(View view) {
        listView = (ListView) view.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
    }

    private void loadCategories() {
        final List<Category> categories = loadCachedCategories();
        parseMessages(categories);
        final List<MessageTrackPoint> trackPoints = buildTrackPoints(categories);
        saveTrackPoints(trackPoints);

        // The adapter is set through handler rather than directly, because loadCategories also
        // runs from onResponse after a network reply.
        handler.post(new Runnable() {
            @Override
            public void run() {
                CategoryAdapter adapter = new CategoryAdapter(getActivity(),
                        categories, trackPoints);
                listView.setAdapter(adapter);
            }
        });
    }

    private List<Category> loadCachedCategories() {
        List<Category> categories = CategoryCache.queryAll(getActivity());
        // A null cache result becomes an empty list so the loops below and the adapter's getCount
        // never see null.
        if (categories == null) {
            categories = new ArrayList<>();
        }
        return categories;
    }

    private void saveCategories(List<Category> categories) {
        // The cache is cleared before inserting, so it holds exactly the last parsed reply; an
        // empty reply leaves it empty.
        CategoryCache.deleteAll(getActivity());
        CategoryCache.insertAll(getActivity(), categories);
    }

    private void requestCategories() {
        ArticleApi api = new RequestBuilder<ArticleApi>().
                create(RequestBuilder.ApiType.MESSAGE);
        // Only one request is kept in categoryRequest, so the earlier one is cancelled before the
        // field is overwritten.
        cancelRequest();
        categoryRequest = api.getCategories(getActivity(),
                this);
    }

    private void cancelRequest() {
        if (categoryRequest != null && !categoryRequest.isCanceled()) {
            categoryRequest.cancel();
        }
    }

    private boolean isResponseValid(String responseBody) {
        return JsonParseUtil.isStatusOk(responseBody);
    }

    private void parseMessages(List<Category> categories) {
        for (Category category : categories) {
            InfoMessage infoMessage = parseInfoMessage(category.infoMessageJson);
            InfoMessage remindMessage = parseInfoMessage(category.remindMessageJson);
            category.infoMessage = infoMessage;
            category.remindMessage = remindMessage;
        }
    }

    /**
     * Returns one point per category, in the same order, so adapter positions index both lists
     * alike. With no logged-in user it returns an empty list.
     */
    private List<MessageTrackPoint> buildTrackPoints(List<Category> categories) {
        List<MessageTrackPoint> trackPoints = new ArrayList<>();
        UserInfo userInfo = UserDao.getUser(getContext());
        if (userInfo == null) {
            trackPoints = new ArrayList<>();
            return trackPoints;
        }
        for (Category category : categories) {
            String whereClause = "mid='" + category.cid + "'";
            MessageTrackPoint trackPoint = queryTrackPoint(whereClause);
            if (trackPoint == null) {
                trackPoint = new MessageTrackPoint();
            } else {
                insertTrackPoint(trackPoint);
            }
            trackPoint.mid = category.cid;
            // A category with neither message counts as read.
            if (category.infoMessage == null && category.remindMessage == null) {
                trackPoint.isRead = 1;  // 没有消息，默认为已读状态
            } else {
                // The info message's publish time wins when present; otherwise the remind send
                // time is used. A newer time marks the point unread and advances it: stored 100
                // and message 150 gives isRead 0 and time 150, while a message at 100 leaves it
                // unchanged.
                long time = (category.infoMessage == null ? category.remindMessage.sendtime : category.infoMessage.bsPublishTime);
                if (time > trackPoint.time) {
                    trackPoint.isRead = 0;
                    trackPoint.time = time;
                }
            }
            trackPoints.add(trackPoint);
        }
        return trackPoints;
    }

    private void saveTrackPoints(List<MessageTrackPoint> trackPoints) {
        // The uid is filled in only here, just before saving; without a user nothing is stored.
        UserInfo userInfo = UserDao.getUser(getContext());
        if (userInfo != null) {
            for (MessageTrackPoint trackPoint : trackPoints) {
                trackPoint.uid = userInfo.uid;
            }
            TrackPointDao.saveAll(getContext(), trackPoints);
        }
    }

    private void saveTrackPoint(MessageTrackPoint trackPoint) {
        TrackPointDao.save(getContext(), trackPoint);
    }

    private List<MessageTrackPoint> loadAllTrackPoints() {
        List<MessageTrackPoint> trackPoints;
        UserInfo userInfo = UserDao.getUser(getContext());
        if (userInfo == null) {
            trackPoints = new ArrayList<>();
        } else {
            String selection = "uid='" + userInfo.uid + "'";
            trackPoints = TrackPointDao.queryList(getContext(), selection, null, false);
        }
        return trackPoints;
    }

    private MessageTrackPoint findTrackPoint(MessageTrackPoint trackPoint) {
        String selection = "uid='" + trackPoint.uid + "' AND mid='" + trackPoint.mid + "'";
        return TrackPointDao.query(getContext(), selection, null, false);
    }

    private void updateTrackPoint(MessageTrackPoint trackPoint) {
        TrackPointDao.update(getContext(), trackPoint, new String[0]);
    }

    private MessageTrackPoint queryTrackPoint(String whereClause) {
        MessageTrackPoint trackPoint = null;
        UserInfo userInfo = UserDao.getUser(getContext());
        if (userInfo != null) {
            String selection = "uid='" + userInfo.uid + "' AND " + whereClause;
            trackPoint = TrackPointDao.query(getContext(), selection, null, false);
        }
        return trackPoint;
    }

    private void insertTrackPoint(MessageTrackPoint trackPoint) {
        TrackPointDao.insert(getContext(), trackPoint);
    }

    private List<Category> parseCategories(String responseBody) {
        List<Category> categories = new ArrayList<>();
        JSONObject object = JsonParseUtil.parseObject(responseBody);
        JSONArray array = object.optJSONArray("data");
        if (array.length() == 0) {
            return categories;
        }
        JSONObject categoryObject;
        for (int i = 0; i < array.length(); i++) {
            categoryObject = array.optJSONObject(i);
            Category category = new Category();
            category.cid = categoryObject.optInt("id");
            category.level = categoryObject.optInt("bsLevel");
            category.number = categoryObject.optInt("bsNumber");
            category.code = categoryObject.optString("bsCode");
            category.name = categoryObject.optString("bsName");
            category.iconUrl = categoryObject.optString("bsPicUrl");
            category.infoMessageJson = categoryObject.optString("msgContent");
            category.remindMessageJson = categoryObject.optString("remindContent");
            categories.add(category);
        }
        return categories;
    }

    private InfoMessage parseInfoMessage(String json) {
        // Null or empty JSON yields a null message, which the rest of the class treats as "no
        // message".
        if (TextUtils.isEmpty(json)) {
            return null;
        } else {
            Gson gson = new Gson();
            return gson.fromJson(json, InfoMessage.class);
        }
    }

    private MessageResult parseCategoryList(String json) {
        Gson g = new Gson();
        Type listType = new TypeToken<ArrayList<MessageResult>>() {
        }.getType();
        return (MessageResult) g.fromJson(json, listType);

    }

    /**
     * The read flag is set only when the category has a message. An existing row keeps its other
     * columns and only its isRead is copied over; otherwise the in-memory point is saved.
     */
    private void markRead(Category category, MessageTrackPoint trackPoint) {
        if (category.infoMessage != null) {
            category.infoMessage.bsIsRead = 1;
            trackPoint.isRead = 1;
        } else if (category.remindMessage != null) {
            category.remindMessage.state = 1;
            trackPoint.isRead = 1;
        }
        MessageTrackPoint dbTrackPoint = findTrackPoint(trackPoint);
        if (dbTrackPoint != null) {
            dbTrackPoint.isRead = trackPoint.isRead;
            updateTrackPoint(dbTrackPoint);
        } else {
            saveTrackPoint(trackPoint);
        }
    }

    /**
     * Stops at the first point with isRead 0. With no stored points, or no user, the result is
     * false.
     */
    private boolean hasUnread() {
        boolean hasUnread = false;
        List<MessageTrackPoint> trackPoints = loadAllTrackPoints();
        for (MessageTrackPoint trackPoint : trackPoints) {
            hasUnread = (trackPoint.isRead == 0);
            if (hasUnread) {
                break;
            }
        }
        return hasUnread;
    }

    private void openCategory(long categoryId, String categoryCode, String label) {
        Intent intent = new Intent(getActivity(), MessageBaseActivity.class);
        intent.putExtra("categoryId", categoryId);
        intent.putExtra("categoryCode", categoryCode);
        // The receiving activity must read these exact keys, including the spelling "lable".
        intent.putExtra("lable", label);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    private void registerBus() {
        EventBus.getInstance().register(this);
    }

    private void unregisterBus() {
        EventBus.getInstance().unregister(this);
    }

    @Override
    public void onDestroyView() {
        // The request is cancelled and the bus listener removed before the view goes away, so no
        // reply or event reaches the old list view.
        cancelRequest();
        unregisterBus();
        super.onDestroyView();
    }

    @Override
    public void onFailure(okhttp3.Call call, IOException e) {
        Logger.debug(TAG, " get message category error !");
    }

    @Override
    public void onResponse(okhttp3.Call call, Response response) throws IOException {
        String responseBody = response.body().string();
        Logger.debug(TAG, " onResponse : " + responseBody);
        // A successful reply replaces the cache, rebuilds the list and returns. Anything else goes
        // to handleResponse first, and only if that declines is a toast shown.
        if (response.isSuccessful()) {
            if (isResponseValid(responseBody)) {
                saveCategories(parseCategories(responseBody));
                loadCategories();
                return;
            }
        }
        if (!handleResponse(responseBody)) {
            JSONObject json = JsonParseUtil.parseObject(responseBody);
            // With no parsable body or no "msg" field, the default error string is shown.
            String msg = json != null ? json.optString("msg") : "";
            if (TextUtils.isEmpty(msg)) {
                showToast(getActivity(), R.string.toast_get_msg_category_error, true);
            } else {
                showToast(getActivity(), msg, true);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CategoryAdapter adapter = (CategoryAdapter) parent.getAdapter();
        Category category = (Category) adapter.getItem(position);
        // The category named "提醒" needs a logged-in user; without one the login screen opens and
        // nothing is marked read.
        if (category.name.equals("提醒") && !hasUser()) {
            startLoginActivity();
        } else {
            openCategory(category.number, category.code, category.name);
            markRead(category, adapter.getTrackPoint(position));
            // Only when no stored point is unread is the read state broadcast with this category's
            // code.
            if (!hasUnread()) {
                EventBus.getInstance().post(true, 2, category.code);
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onMessageUpdate(final boolean isRead, final int type, final String category) {
        // Only unread updates with a non-null category trigger a refresh. getView posts with a
        // null category, so its own posts never cause a new request here.
        if (type == 2 && category != null) {
            if (!isRead) {
                requestCategories();
            }
        }
    }

    @Override
    protected boolean hasUser() {
        return UserDao.getUser(getActivity()) != null;
    }

    static class CategoryAdapter extends BaseAdapter {

        LayoutInflater inflater;
        List<Category> categories;
        List<MessageTrackPoint> trackPoints;
        Context context;
        com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions;

        public CategoryAdapter(Context context, @NonNull List<Category> data, List<MessageTrackPoint> trackPoints) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.categories = data;
            this.trackPoints = trackPoints;
            this.context = context;
            imageOptions = buildImageOptions();
        }

        /**
         * With no user the list is empty, so a fresh point is returned instead of indexing into
         * it.
         */
        public MessageTrackPoint getTrackPoint(int position) {
            return !trackPoints.isEmpty() ? trackPoints.get(position) : new MessageTrackPoint();
        }

        public List<Category> getCategories() {
            return categories;
        }

        protected boolean isLoggedIn() {
            return UserDao.getUser(context) != null;
        }

        @Override
        public int getCount() {
            return categories.size();
        }

        @Override
        public Object getItem(int position) {
            return categories.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_message_category, null, false);
            }
            // The last row hides its divider; INVISIBLE keeps the row height unchanged.
            if (position == getCount() - 1) {
                convertView.findViewById(R.id.line).setVisibility(View.INVISIBLE);
            } else {
                convertView.findViewById(R.id.line).setVisibility(View.VISIBLE);
            }
            TextView tvDate = (TextView) convertView.findViewById(R.id.tv_date);
            TextView tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
            TextView tvContent = (TextView) convertView.findViewById(R.id.tv_content);
            ImageView warn = (ImageView) convertView.findViewById(R.id.ic_warn);
            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
            Category category = categories.get(position);
            InfoMessage infoMessage = category.infoMessage;
            InfoMessage remind = category.remindMessage;

            tvTitle.setText(category.name);
            // The date of the "提醒" row is hidden while logged out.
            if (!isLoggedIn() && category.name.equals("提醒")) {
                tvDate.setVisibility(View.GONE);
            } else {
                tvDate.setVisibility(View.VISIBLE);
            }
            if (infoMessage == null && remind == null) {
                tvDate.setText("");
                tvContent.setText("");
            } else {
                // Remind categories read from remindMessage, all others from infoMessage.
                if (category.code.equals(MessageFragment.TYPE_REMIND)) {
                    tvDate.setText(formatDate(category.remindMessage.sendtime));
                    tvContent.setText(category.remindMessage.msgcontent);
                    // isRead returns true for a stored value of 0, which buildTrackPoints sets for
                    // an unread message, so the warn icon marks unread rows.
                    if (!trackPoints.isEmpty() && isRead(trackPoints.get(position).isRead)) {
                        warn.setVisibility(View.VISIBLE);
                        // This posts a bus event each time an unread row is drawn.
                        EventBus.getInstance().post(false, 2, null);
                    } else {
                        warn.setVisibility(View.INVISIBLE);
                    }
                } else {
                    tvDate.setText(formatDate(category.infoMessage.bsPublishTime));
                    tvContent.setText(category.infoMessage.bsDescription);
                    if (!trackPoints.isEmpty() && isRead(trackPoints.get(position).isRead)) {
                        warn.setVisibility(View.VISIBLE);
                        EventBus.getInstance().post(false, 2, null);
                    } else {
                        warn.setVisibility(View.INVISIBLE);
                    }
                }
            }
            ImageLoaderHelper.loadImage(category.iconUrl, icon, imageOptions);
            return convertView;
        }

        private com.nostra13.universalimageloader.core.DisplayImageOptions buildImageOptions() {
            com.nostra13.universalimageloader.core.DisplayImageOptions.Builder optionsBuilder = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.color.gray_dddddd).showImageOnFail(R.color.gray_dddddd)
                    .cacheInMemory(true).imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.IN_SAMPLE_INT)
                    .cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565);
            return optionsBuilder.build();
        }

        /**
         * True for 0, the value buildTrackPoints stores for an unread point.
         */
        private boolean isRead(int trackPoint) {
            return trackPoint == 0;
        }

        /**
         * Times are in milliseconds and are divided by 1000 before formatting, for example
         * 1,700,000,000,000 becomes 1,700,000,000. Today and yesterday show hour and minute. Other
         * days compare the part before the first "-" of the day strings: if it matches, month and
         * day are shown; otherwise year, month and day.
         */
        private String formatDate(long time) {
            String today = DateUtils2.getToday();
            String yesterday = DateUtils2.getYesterday();
            String day = DateUtils2.formatDay(time / 1000);
            String dateStr;
            if (day.equals(today)) {
                String hourMinute = DateUtils2.formatHourMinute(time / 1000);
                dateStr = context.getString(R.string.today, hourMinute);
            } else if (day.equals(yesterday)) {
                String hourMinute = DateUtils2.formatHourMinute(time / 1000);
                dateStr = context.getString(R.string.yesterday, hourMinute);
            } else {
                String calDay = day.split("-")[0];
                String calToday = today.split("-")[0];
                if (calDay.equals(calToday)) {
                    dateStr = DateUtils2.formatMonthDay(time / 1000);
                } else {
                    dateStr = DateUtils2.formatYearMonthDay(time / 1000);
                }
            }
            return dateStr;
        }
    }

}
