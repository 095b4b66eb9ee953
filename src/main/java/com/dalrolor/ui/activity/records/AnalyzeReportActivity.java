/*
 * Shows the analysis state of one or more medical record attachments. It asks the server for a
 * batch result, joins each returned row to the matching locally stored attachment, and lists the
 * rows. onCreate calls requestReports, which uses the ids of local attachments when the intent
 * carries none, cancels any earlier call and keeps the new one in call. onResponse parses the data
 * array, hands it to showReports for the join and the adapter, and then to notifyAnalyzed. Tapping
 * a row that has status 0 and a joined attachment opens the details screen, and the back button
 * finishes.
 */
package com.dalrolor.ui.activity.records;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.os.Bundle;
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
import com.dalrolor.dao.AttachDao;
import com.dalrolor.common.image.loader.ImageLoaderHelper;
import com.dalrolor.common.core.MessageNotifier;
import com.dalrolor.common.log.Logger;
import com.dalrolor.common.utils.JsonParseUtil;
import com.dalrolor.entities.MedicalRecordAttach;
import com.dalrolor.net.HttpHelper;
import com.dalrolor.net.RegistrationApi;
import com.dalrolor.net.RequestBuilder;
import com.dalrolor.ui.activity.user.ReportDetailsActivity;
import com.dalrolor.ui.base.BaseActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnalyzeReportActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, HttpHelper.HttpCallback {

    private static final String TAG = "AnalyzeReportActivity";

    private ListView listView;

    /**
     * Rebuilt on each successful response in showReports; onItemClick reads rows from it, so taps
     * are served from whichever list was last shown.
     */
    private ReportAdapter adapter;

    /**
     * The pending batch request, kept so that a new request or onDestroy can cancel it.
     */
    private Call call;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analyze_report);
        initViews();
        // Both extras may be absent; requestReports and buildLocalReports choose their query from
        // whichever ones are present.
        requestReports(getFamilyId(), getAttachIds());
    }

    private void initViews() {
        listView = (ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        findViewById(R.id.backBtn).setOnClickListener(this);
    }

    /**
     * Joins server rows to local attachments by id and shows them, or shows the local rows alone
     * when items is null. Example: a server row with mraid 12 takes the local attachment whose mid
     * is "12". A row with no match keeps attach null, so its detail arrow stays hidden and taps on
     * it are ignored.
     */
    private void showReports(List<ReportItem> items) {

        final List<ReportItem> localList = buildLocalReports();

        // attach the locally stored record to each report returned by the server
        if (items != null)
            for (ReportItem item : items) {

                for (ReportItem localItem : localList) {
                    // Each local mid is parsed as an int to compare with the server's mraid, so
                    // local mids must be numeric text; the first match wins.
                    if (item.mraid == Integer.parseInt(localItem.attach.mid)) {
                        item.attach = localItem.attach;
                        break;
                    }
                }
            }

        // Held in a final local so the Runnable below can capture the server list.
        final List<ReportItem> items2 = items;
        // The adapter is built and set inside handler4.post, so the list view is only touched
        // on that handler's thread.
        handler4.post(new Runnable() {
            @Override
            public void run() {
                if (items2 != null) {
                    adapter = new ReportAdapter(AnalyzeReportActivity.this, items2);
                } else {
                    adapter = new ReportAdapter(AnalyzeReportActivity.this, localList);
                }
                listView.setAdapter(adapter);
            }
        });

    }

    /**
     * mids are the attachment ids sent to the server. When the intent gave none, they are taken in
     * query order from the local rows that buildLocalReports selects.
     */
    private void requestReports(String familyId, String[] mids) {

        if (mids == null) {
            List<ReportItem> localReports = buildLocalReports();
            mids = new String[localReports.size()];
            for (int i = 0; i < localReports.size(); i++)
                mids[i] = localReports.get(i).attach.mid;
        }

        // The loading indicator shown here is hidden again in both onResponse and onFailure.
        showLoading(this);
        // Only one batch request stays open: an unfinished earlier call is cancelled before call
        // is replaced.
        cancelRequest();

        RequestBuilder<RegistrationApi> builder = new RequestBuilder<RegistrationApi>();
        RegistrationApi api = builder.create(RequestBuilder.ApiType.MEDICAL);
        // The returned Call is stored so that cancelRequest can stop it later.
        call = api.submitMraidBatch(this, this, familyId, mids);
    }

    /**
     * Reads local attachments for the family and wraps each in a ReportItem with only attach set,
     * so the server fields keep their -1 or null defaults. A reportId extra selects every
     * attachment of that report. Otherwise only the first attachIds entry is used, e.g. {"5", "7"}
     * selects mid '5'. sqlEscapeString wraps each value in single quotes and doubles any quote
     * inside it. A missing familyId turns into the text "null" through String.valueOf.
     */
    private List<ReportItem> buildLocalReports() {
        List<ReportItem> items = new ArrayList<ReportItem>();
        String reportId = getReportId();

        String where = "";
        if (reportId != null) {
            where = "raid=" + DatabaseUtils.sqlEscapeString(String.valueOf(getFamilyId()))
                    + " AND reportId=" + DatabaseUtils.sqlEscapeString(reportId);
        } else {
            String[] mids = getAttachIds();
            if (mids != null) {
                where = "raid=" + DatabaseUtils.sqlEscapeString(String.valueOf(getFamilyId()))
                        + " AND mid=" + DatabaseUtils.sqlEscapeString(String.valueOf(mids[0]));
            }
        }
        List<MedicalRecordAttach> attaches = AttachDao.queryAttaches(this, where, null, true);
        for (MedicalRecordAttach attach : attaches) {
            ReportItem item = new ReportItem();
            item.attach = attach;
            items.add(item);
        }

        return items;
    }

    private String getReportId() {
        return getIntent().getStringExtra("reportId");
    }

    private String getFamilyId() {
        return getIntent().getStringExtra("familyId");
    }

    private String[] getAttachIds() {
        return getIntent().getStringArrayExtra("attachIds");
    }

    /**
     * Does nothing when no request was made or the last one is already cancelled.
     */
    private void cancelRequest() {
        if (call != null && !call.isCanceled()) {
            call.cancel();
        }
    }

    private boolean isValidJson(String result) {
        return JsonParseUtil.isStatusOk(result);
    }

    /**
     * Reads the top-level data array and lets Gson fill each ReportItem through its SerializedName
     * keys; showReports then fills attach from local rows.
     */
    private List<ReportItem> parseReports(String result) {
        JSONObject json = JsonParseUtil.parseObject(result);
        JSONArray dataArray = json.optJSONArray("data");
        Gson gson = new Gson();
        Logger.info(TAG, "dataArray: " + dataArray.toString());

        Type type = new TypeToken<ArrayList<ReportItem>>() {
        }.getType();
        List<ReportItem> items = gson.fromJson(dataArray.toString(), type);
        return items;
    }

    /**
     * The attachment's mid travels as "mraid" and its raid as "personId". FLAG_ACTIVITY_SINGLE_TOP
     * reuses a details screen that is already on top of the stack instead of stacking a second
     * one.
     */
    private void openReportDetail(String mraid, String raid) {
        Intent intent = new Intent(this, ReportDetailsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("mraid", mraid);
        intent.putExtra("personId", raid);
        startActivity(intent);
    }

    /**
     * The pending request is cancelled before teardown so it does not keep running after the
     * screen is gone.
     */
    @Override
    protected void onDestroy() {

        cancelRequest();
        super.onDestroy();
    }

    /**
     * Sends a single notification if at least one item has status 0, whatever the others hold.
     * Example: statuses [2, 0, 1] notify once, while [1, 3] or an empty list notify nothing.
     */
    private void notifyAnalyzed(List<ReportItem> items) {
        boolean analyized = false;
        for (ReportItem item : items) {
            if (item.status == 0) {
                analyized = true;
                break;
            }
        }
        if (analyized) {
            MessageNotifier.getInstance().notifyReportAnalyzed();
            Logger.debug(TAG, "解读成功后的通知");
        }
    }

    /**
     * A network failure only hides the loading indicator; no toast is shown and the list keeps its
     * current content.
     */
    @Override
    public void onFailure(Call call, IOException e) {
        Logger.debug(TAG, " request  error !");
        hideLoading();
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // Loading is hidden first so it clears on every path. Success needs both response.isSuccessful() and
        // isValidJson. Otherwise, unless showCrowdedOfflineIfNeeded applies, the server's "msg" is shown. The
        // generic string is used when the body is not JSON or has no msg.
        hideLoading();
        String result = response.body().string();
        Logger.debug(TAG, " onResponse : " + result);
        if (response.isSuccessful() && isValidJson(result)) {
            // showReports falls back to the local rows only when parsing yields null, not when it
            // yields an empty list.
            List<ReportItem> reports = parseReports(result);
            showReports(reports);
            // Runs once showReports has queued the list update, which may not have been applied
            // yet.
            notifyAnalyzed(reports);
        } else if (!showCrowdedOfflineIfNeeded(result)) {
            JSONObject json = JsonParseUtil.parseObject(result);
            String msg = "";
            if (json != null) {
                msg = json.optString("msg");
            }
            if (TextUtils.isEmpty(msg)) {
                showToast(this, R.string.toast_obtain_info_message_error, true);
            } else {
                showToast(this, msg, true);
            }
        }

    }

    /**
     * Only the back button is registered with this listener.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.backBtn:
                finish();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        ReportItem item = adapter.getItems().get(position);

        // Only status 0 with a linked attachment opens the details page; other rows ignore the tap.
        // The attachment's mid is passed as "mraid" and its raid as "personId".
        if (item.status == 0 && item.attach != null) {
            openReportDetail(String.valueOf(item.attach.mid), String.valueOf(item.attach.raid));
        }
    }

    /**
     * One row of the list. Fields with SerializedName come from the server's data items, and their
     * -1 defaults remain when a key is missing or when the row was built from a local attachment
     * only. status drives both the title text and whether the row can be opened.
     */
    static class ReportItem {

        @SerializedName("smallImageUrl")
        public String imageUrl;

        @SerializedName("mraid")
        public int mraid = -1;

        @SerializedName("message")
        public String message;

        @SerializedName("numOfExItems")
        public int exItemCount = -1;

        @SerializedName("numOfItems")
        public int itemCount = -1;

        @SerializedName("status")
        public int status = -1;

        /**
         * Filled from local storage by showReports or buildLocalReports; null when no local
         * attachment matched the row.
         */
        public MedicalRecordAttach attach;
    }

    /**
     * Renders ReportItem rows with a status title, a message, a thumbnail and a detail arrow, and
     * reuses row views through ViewHolder tags.
     */
    static class ReportAdapter extends BaseAdapter {

        private static final int TYPE_ITEM = 1;

        Context context;

        LayoutInflater inflater;

        List<ReportItem> items;

        DisplayImageOptions imageOptions;

        public ReportAdapter(Context context, List<ReportItem> items) {
            this.context = context;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The list is kept by reference, so replaceItems changes the caller's list in place.
            this.items = items;
            imageOptions = buildImageOptions();
        }

        public void replaceItems(List<ReportItem> items) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        public List<ReportItem> getItems() {
            return items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        /**
         * Uses the server mraid as the row id, so rows built only from local attachments all
         * report -1.
         */
        @Override
        public long getItemId(int position) {
            ReportItem item = items.get(position);
            return item.mraid;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row is inflated only when no recycled view is offered. Its child views are cached
            // in a ViewHolder tag so that later binds skip the lookups.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_analyze_report, null, false);
                holder = new ViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
                holder.descView = (TextView) convertView.findViewById(R.id.tv_desc);
                holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
                holder.gotoView = (ImageView) convertView.findViewById(R.id.ic_goto);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ReportItem item = items.get(position);

            Logger.debug(TAG, "       get view    " + item.message);

            holder.titleView.setText(getStatusText(item.status));

            if (item.message != null) {
                holder.descView.setText(item.message);
            }
            // The placeholder colour is set first so that a recycled row does not show the
            // previous row's image while the new one loads.
            holder.iconView.setImageResource(R.color.light_backgroud);
            // The server thumbnail wins. The local smallimgurl is used only when imageUrl is null
            // and attach is set; otherwise the url stays null.
            String url = item.imageUrl != null ? item.imageUrl
                    : (item.attach != null ? item.attach.smallimgurl : null);
            ImageLoaderHelper.displayImage(url, holder.iconView, imageOptions);

            holder.descView.setTextColor(getStatusColor(item.exItemCount, item.itemCount));

            // Uses the same test as onItemClick, so the arrow appears exactly on the rows that
            // open details; change both together.
            if (item.status == 0 && item.attach != null) {
                holder.gotoView.setVisibility(View.VISIBLE);
            } else {
                holder.gotoView.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }


        static class ViewHolder {
            TextView titleView;
            TextView descView;
            ImageView iconView;
            ImageView gotoView;
        }


        /**
         * Maps status 0, 1 and 3 to their own strings. Every other value, including the -1
         * default, shows the analyzing text.
         */
        private String getStatusText(int status) {

            if (status == 0) {
                return context.getString(R.string.analyzed_successfully);
            } else if (status == 1) {
                return context.getString(R.string.analyzed_failuer);
            } else if (status == 3) {
                return context.getString(R.string.analyze_error);
            }
            return context.getString(R.string.analyzing);
        }

        /**
         * Picks the description colour from exNum (exItemCount) and numAbnormal (itemCount). exNum
         * above 0 gives red whenever numAbnormal is 0 or more. Both at 0 give edt_background, and
         * exNum 0 with numAbnormal above 0 gives main_theme_color. Negative values, such as the -1
         * defaults of a local-only row, match no branch and return 0, a fully transparent colour.
         * Example: (2, 10) gives red and (0, 10) the theme colour.
         */
        private int getStatusColor(int exNum, int numAbnormal) {
            int color = 0;
            if (exNum == 0 && numAbnormal == 0) {
                color = context.getResources().getColor(R.color.edt_background);
            } else if ((exNum > 0 && numAbnormal == 0) || (exNum > 0 && numAbnormal > 0)) {
                color = context.getResources().getColor(R.color.red_ff7a7a);
            } else if (exNum == 0 && numAbnormal > 0) {
                color = context.getResources().getColor(R.color.main_theme_color);
            }

            return color;
        }

        private boolean isFailed(int status) {
            return status == 1;
        }


        /**
         * Empty or failed URLs show the light background colour. Images are cached in memory and
         * on disk, decoded with integer subsampling (IN_SAMPLE_INT) with EXIF orientation applied,
         * and faded in over 300 ms. They are stored as RGB_565, two bytes per pixel with no alpha.
         * These options are built once per adapter.
         */
        private DisplayImageOptions buildImageOptions() {

            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.color.light_backgroud)
                    .showImageOnFail(R.color.light_backgroud)
                    .cacheInMemory(true)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                    .displayer(new FadeInBitmapDisplayer(300))
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565);

            return builder.build();
        }
    }


}
