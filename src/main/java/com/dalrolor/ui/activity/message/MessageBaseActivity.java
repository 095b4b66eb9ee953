/*
 * Shows one category of messages in a pull-to-refresh list, backed by a local database copy that
 * the list is redrawn from. Each page is fetched from the server with the activity as callback. A
 * successful reply is merged with the rows already shown, replaces the category's stored rows, and
 * the list is reloaded from the database, which also advances page and offset. Clicking an item
 * marks it read on the server and opens the screen for its kind. Offline clicks are flagged as
 * suspended and resent after a later successful list reply. Outgoing calls are kept by key in
 * pendingRequests so a newer call of the same kind cancels the older one.
 */
package com.dalrolor.ui.activity.message;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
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

import com.dalrolor.MainActivity;
import com.dalrolor.R;
import com.dalrolor.dao.InfoMessageDao;
import com.dalrolor.dao.FamilyDao;
import com.dalrolor.dao.AttachDao;
import com.dalrolor.dao.MedicalRecordStore;
import com.dalrolor.listener.MessageListener;
import com.dalrolor.common.image.loader.ImageLoaderHelper;
import com.dalrolor.common.constants.ApiUrls;
import com.dalrolor.common.dialog.GsonHelper;
import com.dalrolor.common.helper.ActivityManager2;
import com.dalrolor.common.helper.MessageDispatcher;
import com.dalrolor.common.log.Logger;
import com.dalrolor.common.tools.NetworkUtils;
import com.dalrolor.common.utils.DateUtils2;
import com.dalrolor.common.utils.JsonParseUtil;
import com.dalrolor.entities.AppSession;
import com.dalrolor.entities.Family;
import com.dalrolor.entities.InfoMessage;
import com.dalrolor.entities.MedicalLRecord;
import com.dalrolor.entities.MedicalRecordAttach;
import com.dalrolor.net.FamilyApi;
import com.dalrolor.net.HttpHelper;
import com.dalrolor.net.MessageApi;
import com.dalrolor.net.RequestBuilder;
import com.dalrolor.ui.MyApplication;
import com.dalrolor.ui.activity.records.MedicalDetailActivity;
import com.dalrolor.ui.activity.user.ChooseHospitalActivity;
import com.dalrolor.ui.activity.user.InfoMessageDetailActivity;
import com.dalrolor.ui.activity.user.ReportDetailsActivity;
import com.dalrolor.ui.base.BaseActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import okhttp3.Call;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 消息界面
 *
 */
public class MessageBaseActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, MessageListener, HttpHelper.HttpCallback, PullToRefreshBase.OnRefreshListener<ListView> {
    private static final String TAG = "MessageBaseActivity";

    private PullToRefreshListView listView;
    /**
     * Null until the first showMessages call and again after onNewIntent; notifyAdapter and
     * markItemRead do nothing while it is null.
     */
    private MessageAdapter adapter;

    private long categoryId;
    /**
     * Taken from the intent, defaulting to NEWS; it selects the request key, the stored rows read
     * and deleted, the sort column and the adapter mode.
     */
    private String categoryCode;

    /**
     * True between onStop and onResume; only read through isStopped.
     */
    private boolean stopped;
    /**
     * Next page to request; loadMessages raises it by one each time stored rows are read, so after
     * a reply it is one ahead of the last page received.
     */
    private int page = 1;
    /**
     * Rows per page; loadMessages reads with pageSize * page, e.g. 8 * 2 = 16 after the second
     * reply.
     */
    private int pageSize = 8;
    /**
     * Grows by pageSize with each successful loadMessages; a non-zero value tells onResponse that
     * rows are already shown and must be merged before the stored rows are replaced.
     */
    private int offset;

    /**
     * Rows that had suspend == 1 when read in onCreate or onNewIntent; resendSuspendedMessages
     * walks this list after each successful list reply.
     */
    private List<InfoMessage> suspendedMessages;
    /**
     * Calls in flight, keyed by a URL constant, or by constant + "#" + zid for resent read calls;
     * cancelRequest frees one key and cancelAllRequests cancels every entry.
     */
    private Map<String, Call> pendingRequests = new HashMap<String, Call>();

    /**
     * These URL constants are both the pendingRequests keys and the values that onResponse and
     * onFailure compare against the full request URL string, so a reply is only routed when its
     * URL equals the constant exactly.
     */
    private static final String KEY_CATEGORY_BASE = ApiUrls.getMessages;
    private static final String KEY_REMIND = ApiUrls.getNewMessage;
    private static final String KEY_FAMILY_DELETE = ApiUrls.updateMessageRead;
    //更新为已读
    private static final String KEY_MESSAGE_SUSPEND = ApiUrls.readMessage;
    private static final String KEY_INFO_DETAIL = ApiUrls.findReportByMessage;

    private final static String CATEGORY_REMIND = "REMIND";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_base);

        readIntentExtras();
        initViews();

        showLoading(this);
        // Page 1 is requested here; the list stays empty until onResponse or onFailure calls
        // showMessages.
        requestMessageList(categoryCode, pageSize, page);
        // Read after the request is sent; loadSuspendedMessages puts page and offset back, so this
        // read does not disturb paging.
        suspendedMessages = loadSuspendedMessages();

        // Removed again in onDestroy; the listener methods below only log what they receive.
        registerEventBus();
    }

    @Override
    protected void onResume() {
        stopped = false;
        // Clears the app's notifications each time this screen comes to the front.
        MyApplication.cancelAllNotifications();
        super.onResume();
    }

    @Override
    protected void onStop() {
        stopped = true;
        super.onStop();
    }

    public boolean isStopped() {
        return stopped;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Paging restarts at page 1 and the adapter is dropped so the next showMessages builds a
        // new one with the mode of the new category.
        page = 1;
        pageSize = 8;
        adapter = null;

        readIntentExtras();
        // A push while this screen is shown sends no label; the title then stays as it is.
        if (getIntent().hasExtra("lable"))
            ((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra("lable"));
        suspendedMessages = loadSuspendedMessages();

        showLoading(this);
        requestMessageList(categoryCode, pageSize, page);
    }

    @Override
    protected void onDestroy() {
        // Cancels every tracked call before unregistering from the dispatcher.
        cancelAllRequests();
        unregisterEventBus();
        super.onDestroy();
    }

    @Override
    public void finish() {
        // When ActivityManager2 tracks no MainActivity, the main screen is started before this one
        // finishes.
        if (ActivityManager2.findActivity(MainActivity.class.getSimpleName()) == null) {
            openMainActivity();
        }
        super.finish();
    }

    private void readIntentExtras() {
        // -1 when the intent carries no categoryId.
        categoryId = getIntent().getLongExtra("categoryId", -1);
        categoryCode = getIntent().getStringExtra("categoryCode");
        if (categoryCode == null) {
            categoryCode = "NEWS";
        }
    }

    private void initViews() {
        findViewById(R.id.btn_back).setOnClickListener(this);

        TextView tvTitle = (TextView) findViewById(R.id.title);
        // Read under the key lable; a missing extra gives null, which leaves the title empty.
        String lable = getIntent().getStringExtra("lable");

        tvTitle.setText(lable);

        listView = (PullToRefreshListView) findViewById(R.id.listView);

        listView.setOnRefreshListener(this);

        // Item clicks go to the inner ListView that the pull-to-refresh view wraps.
        listView.getRefreshableView().setOnItemClickListener(this);
    }

    private void notifyAdapter() {
        // Queues the redraw on handler4 instead of touching the adapter inside the caller.
        handler4.post(new Runnable() {

            @Override
            public void run() {
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        });
    }

    private void markItemRead(final int id) {
        // id is the message id that the server returns in its read reply; markRead matches it
        // against each item's parsed zid.
        handler4.post(new Runnable() {

            @Override
            public void run() {
                if (adapter != null)
                    adapter.markRead(id);
            }
        });
    }

    private void showMessages() {
        // Stored rows are read before posting, so page and offset advance here, not when the list
        // is redrawn.
        final List<InfoMessage> messages = loadMessages(offset, page);

        handler4.post(new Runnable() {

            @Override
            public void run() {
                ListView actualListView = listView.getRefreshableView();

                if (adapter == null) {
                    // Mode 1, the reminder layout, is used for any category other than ACTIVITY,
                    // BROADCAST and NEWS, so REMIND and unknown codes get the time-and-text row.
                    boolean modeOne = !categoryCode.equals("ACTIVITY") && !categoryCode.equals("BROADCAST") && !categoryCode.equals("NEWS");

                    adapter = new MessageAdapter(MessageBaseActivity.this, messages, (modeOne ? 1 : 0));
                    actualListView.setAdapter(adapter);
                    // Selecting position getCount() scrolls the new list to its last row.
                    actualListView.setSelection(adapter.getCount());
                } else {
                    // Counted before replaceItems changes getCount: with 8 rows shown and 16 now
                    // loaded, selection is 16 - 8 = 8.
                    int selection = messages.size() - adapter.getCount();

                    adapter.replaceItems(messages);
                    actualListView.setSelection(selection);
                }

                // finishRefresh posts again, so the pull indicator stops after the adapter change
                // above has run.
                finishRefresh();
            }
        });
    }

    // Quotes a value as an SQL string literal for a where clause
    private static String sqlQuote(Object value) {
        // Doubles each single quote and wraps the result in quotes: ab'c becomes 'ab''c'; a null
        // value becomes 'null' through String.valueOf.
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    private List<InfoMessage> loadMessages(int offset, int page) {
        int limit = pageSize;

        List<InfoMessage> result;

        // Only rows whose category column equals the current code are read.
        String where = "category" + "=" + sqlQuote(categoryCode);

        if (categoryCode.equals(CATEGORY_REMIND)) {
            // The row argument is limit * page, e.g. 8 * 3 = 24 on page 3; REMIND rows sort on
            // sendtime, all others on bsPublishTime.
            result = InfoMessageDao.query(getApplicationContext(), where, "sendtime", false, limit * page, 0);
        } else {
            result = InfoMessageDao.query(getApplicationContext(), where, "bsPublishTime", false, limit * page, 0);
        }

        // Only a non-null result moves offset on by pageSize and page on by one.
        if (result != null) {
            this.offset += limit;
            this.page++;
        } else {
            // A null result becomes an empty list so callers can iterate without a check.
            result = new ArrayList<InfoMessage>();
        }

        return result;
    }

    private void saveMessages(List<InfoMessage> messages) {
        String where = "category" + "=" + sqlQuote(categoryCode);

        // All stored rows of the category are deleted before inserting, so messages must hold
        // every row to keep; onResponse appends the shown rows for that reason.
        InfoMessageDao.deleteWhere(getApplicationContext(), where);
        InfoMessageDao.insertAll(getApplicationContext(), messages);
    }

    private void requestMessageList(String categoryCode, int pageSize, int page) {
        RequestBuilder<MessageApi> requestBuilder = new RequestBuilder<MessageApi>();
        MessageApi api = requestBuilder.getApi(RequestBuilder.ApiType.MESSAGE);
        Call call = null;

        // Both branches send the same request and differ only in the key under which the call is
        // tracked and cancelled.
        if (categoryCode.equals(CATEGORY_REMIND)) {
            cancelRequest(KEY_REMIND);

            call = api.getMessageList(this, categoryCode, String.valueOf(page), String.valueOf(pageSize), this);
            pendingRequests.put(KEY_REMIND, call);
        } else {
            cancelRequest(KEY_CATEGORY_BASE);

            call = api.getMessageList(this, categoryCode, String.valueOf(page), String.valueOf(pageSize), this);
            pendingRequests.put(KEY_CATEGORY_BASE, call);
        }
    }

    private void finishRefresh() {
        handler4.post(new Runnable() {

            @Override
            public void run() {
                listView.onRefreshComplete();
            }
        });
    }

    private void fetchInfoMessage(final InfoMessage message) {
        // The loading indicator is hidden again in both callbacks below.
        showLoading(this);

        RequestBuilder<FamilyApi> requestBuilder = new RequestBuilder<FamilyApi>();
        FamilyApi api = requestBuilder.getApi(RequestBuilder.ApiType.FAMILY);

        cancelRequest(KEY_INFO_DETAIL);

        // The reply goes to this anonymous callback, not to the activity's onResponse.
        Call call = api.getReportByMessage(this, String.valueOf(message.riid), String.valueOf(message.mriid), new HttpHelper.HttpCallback() {

            @Override
            public void onFailure(Call call, IOException error) {
                hideLoading();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                hideLoading();

                // The item is marked read on the server and in the database before the body is
                // checked, so even a failed lookup leaves it shown as read.
                requestRemind(message);

                message.state = 1;
                InfoMessageDao.updateField(MessageBaseActivity.this, message, "state");
                notifyAdapter();

                String rspJson = response.body().string();

                if (response.isSuccessful() && isResponseOk(rspJson)) {
                    JSONObject jsonObject = JsonParseUtil.parseObject(rspJson);

                    if (jsonObject != null) {
                        // riid is passed as the record type and mriid as the fallback mid.
                        List<MedicalLRecord> medicalLRecord = parseMedicalRecords(jsonObject, message.riid + "", message.mriid + "");
                        Logger.log(TAG, " medicalLRecord size : " + medicalLRecord.size());

                        // parseMedicalRecords always builds a one-element list, so this holds
                        // whenever the data object parses.
                        if (medicalLRecord.size() == 1) {
                            MedicalLRecord record = medicalLRecord.get(0);

                            List<MedicalRecordAttach> mAttach = parseAttachments(jsonObject, record);
                            // The first attachment's mid, or an empty string when the report has
                            // none.
                            String id = mAttach.isEmpty() ? "" : mAttach.get(0).mid;

                            openMedicalDetail(id, record);
                        }
                    }
                } else {
                    // When showCrowdedOfflineIfNeeded returns true nothing more is shown;
                    // otherwise the server's msg is toasted, or a fixed string when msg is missing
                    // or empty.
                    if (showCrowdedOfflineIfNeeded(rspJson)) {

                    } else {
                        JSONObject jsonObject = JsonParseUtil.parseObject(rspJson);
                        String msg = "";
                        if (jsonObject != null) {
                            msg = jsonObject.optString("msg");
                        }
                        if (TextUtils.isEmpty(msg))
                            showToast(MessageBaseActivity.this, R.string.toast_obtain_info_message_error, true);
                        else
                            showToast(MessageBaseActivity.this, msg, true);
                    }
                }
            }
        });

        // Stored after the call is made, so a second click cancels this one through cancelRequest.
        pendingRequests.put(KEY_INFO_DETAIL, call);
    }

    private void requestRemind(InfoMessage message) {
        RequestBuilder<FamilyApi> requestBuilder = new RequestBuilder<FamilyApi>();
        FamilyApi api = requestBuilder.getApi(RequestBuilder.ApiType.FAMILY);

        cancelRequest(KEY_FAMILY_DELETE);

        // The reply reaches the activity's onResponse, which marks the matching row read from the
        // data id.
        Call call = api.readRemindMessage(this, message.zid + "", this);
        pendingRequests.put(KEY_FAMILY_DELETE, call);
    }

    private void requestActivity(InfoMessage message) {
        RequestBuilder<MessageApi> requestBuilder = new RequestBuilder<MessageApi>();
        MessageApi api = requestBuilder.getApi(RequestBuilder.ApiType.MESSAGE);

        cancelRequest(KEY_MESSAGE_SUSPEND);

        // Tracked under a different key from requestRemind, and its reply is handled the same way
        // in onResponse.
        Call call = api.readMessage(this, message.zid, this);
        pendingRequests.put(KEY_MESSAGE_SUSPEND, call);
    }

    private void cancelRequest(String tag) {
        Call call;
        // The entry is removed whatever its state, freeing the key for the next call.
        if (pendingRequests.containsKey(tag)) {
            call = pendingRequests.remove(tag);
            if (call != null && !call.isCanceled())
                call.cancel();
        }
    }

    private void cancelAllRequests() {
        // Entries stay in the map after cancelling.
        for (Call call : pendingRequests.values()) {
            if (!call.isCanceled())
                call.cancel();
        }
    }

    private void openDetail(InfoMessage message) {
        Intent i = new Intent(this, InfoMessageDetailActivity.class);

        // The detail screen gets the message id, its page path and its agree and share counts.
        i.putExtra("infoid", message.zid);
        i.putExtra("h5path", message.bsFileName);
        i.putExtra("agreecount", message.bsCountOfAgree);
        i.putExtra("sharecount", message.bsCountOfShare);
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        startActivity(i);
    }

    private void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(intent);
    }

    protected void startActivityWithExtras(Class<?> cls, String label, String extra) {
        Intent intent = new Intent(this, cls);

        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("label", label);
        intent.putExtra("extra", extra);

        startActivity(intent);
    }

    private void openReportDetails(String reportId, String relationId) {
        Intent intent = new Intent(MessageBaseActivity.this, ReportDetailsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("mraid", reportId);
        intent.putExtra("personId", relationId);
        startActivity(intent);
    }

    private boolean isResponseOk(String rspJson) {
        return JsonParseUtil.isStatusOk(rspJson);
    }

    private List<InfoMessage> parseMessages(String rspJson) {
        return GsonHelper.parseInfoMessages(rspJson);
    }

    private List<MedicalLRecord> parseMedicalRecords(JSONObject jsonObject, String type, String id) {
        List<MedicalLRecord> medicalLRecords = new ArrayList<MedicalLRecord>();
        // The reply's data object becomes one record; an empty uploadType becomes "0" and an empty
        // mid falls back to id.
        MedicalLRecord medicalRecord = JsonParseUtil.parseMedicalRecord(jsonObject.optJSONObject("data"), type);
        if (TextUtils.isEmpty(medicalRecord.uploadType)) {
            medicalRecord.uploadType = "0";
        }
        if (TextUtils.isEmpty(medicalRecord.mid)) {
            medicalRecord.mid = id;
        }
        // Matching stored records are deleted before saving, so the stored copy is replaced rather
        // than duplicated.
        deleteMedicalRecords(medicalRecord);
        MedicalRecordStore.save(this, medicalRecord);
        medicalLRecords.add(medicalRecord);
        return medicalLRecords;
    }

    private List<MedicalRecordAttach> parseAttachments(JSONObject jo, MedicalLRecord record) {
        List<MedicalRecordAttach> result = new ArrayList<MedicalRecordAttach>();
        JSONArray attachList = jo.optJSONObject("data").optJSONArray("attachlist");

        Logger.log(TAG, record.toString());

        // All stored attachments of this report are removed first, then each attachlist entry is
        // inserted with the record's check time, hospital, department, rid, mid, type and
        // uploadType.
        String where = "reportId" + "=" + sqlQuote(record.mid);
        AttachDao.deleteWhere(getApplicationContext(), where);

        for (int i = 0; i < attachList.length(); i++) {
            MedicalRecordAttach attach = JsonParseUtil.parseMedicalRecordAttach(attachList.optJSONObject(i), record.checkTime, record.checkhospitalname,
                    record.departmentname, record.rid + "", record.mid, record.type, record.uploadType);

            AttachDao.insert(getApplicationContext(), attach);
            result.add(attach);
            Logger.log(TAG, attach.toString());
        }

        return result;
    }

    public void deleteMedicalRecords(MedicalLRecord record) {
        String where = "checktime" + "=" + sqlQuote(record.checkTime)
                + " AND " + "checkhospitalname" + "=" + sqlQuote(record.checkhospitalname)
                + " AND " + "departmentname" + "=" + sqlQuote(record.departmentname)
                + " AND " + "rid" + "=" + sqlQuote(record.rid)
                + " AND " + "type" + "=" + sqlQuote(record.type)
                + " AND " + "mid" + "=" + sqlQuote(record.mid)
                + " AND " + "uploadType" + "=" + sqlQuote(record.uploadType);

        // For type "0" the mid condition is left out, so a record with the same check time,
        // hospital, department, rid and uploadType is removed even when its mid differs; other
        // types must match all seven fields.
        String whereWithoutMid = record.type.equals("0") ?
                "checktime" + "=" + sqlQuote(record.checkTime)
                        + " AND " + "checkhospitalname" + "=" + sqlQuote(record.checkhospitalname)
                        + " AND " + "departmentname" + "=" + sqlQuote(record.departmentname)
                        + " AND " + "rid" + "=" + sqlQuote(record.rid)
                        + " AND " + "type" + "=" + sqlQuote(record.type)
                        + " AND " + "uploadType" + "=" + sqlQuote(record.uploadType) : where;

        // The matching rows are queried first and then deleted as a list, with their count logged.
        List<MedicalLRecord> list = MedicalRecordStore.query(getApplicationContext(), whereWithoutMid, null, false);
        Logger.log(TAG, " deleteMedicaRecord size : " + list.size());
        MedicalRecordStore.deleteAll(getApplicationContext(), list);
    }

    private void openMedicalDetail(final String id, final MedicalLRecord record) {
        handler4.post(new Runnable() {

            @Override
            public void run() {
                Intent intent = new Intent(MessageBaseActivity.this, MedicalDetailActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                HashMap<String, Object> bundle = new HashMap<String, Object>();
                // Only the record goes into the intent, wrapped in a HashMap under data; HashMap
                // is Serializable, so putExtra accepts it.
                bundle.put("data", record);

                intent.putExtra("data", bundle);
                startActivity(intent);
            }
        });
    }

    private void registerEventBus() {
        MessageDispatcher.getInstance().register(this);
    }

    private void unregisterEventBus() {
        MessageDispatcher.getInstance().unregister(this);
    }

    private List<InfoMessage> loadSuspendedMessages() {
        // Saves paging state because loadMessages advances it.
        int shownOffset = offset;
        int shownPage = page;
        List<InfoMessage> all = loadMessages(offset, page);
        // Reading the stored rows moves no page on, so the first pull asks for page 2.
        offset = shownOffset;
        page = shownPage;
        List<InfoMessage> messages = new ArrayList<InfoMessage>();

        for (InfoMessage message : all) {
            // Keeps only rows with suspend == 1, which onItemClick sets on clicks made while
            // offline.
            if (message.suspend == 1)
                messages.add(message);
        }

        return messages;
    }

    private void resendSuspendedMessages() {
        // Each suspended row gets its read call sent again after a successful list reply.
        for (InfoMessage message : suspendedMessages) {
            if (message.suspend == 1) {
                if (categoryCode.equals(CATEGORY_REMIND))
                    requestRemind(message);
                else
                    requestActivity(message);

                // Each resent call is kept under its own key so the next item does not cancel it.
                String key = categoryCode.equals(CATEGORY_REMIND) ? KEY_FAMILY_DELETE : KEY_MESSAGE_SUSPEND;
                pendingRequests.put(key + "#" + message.zid, pendingRequests.remove(key));

                // The stored suspend flag is cleared only while the device is connected.
                if (NetworkUtils.isConnected(this)) {
                    String where = "zid" + "=" + sqlQuote(message.zid);

                    InfoMessageDao.updateField(this, message, "suspend");
                    // Sets suspend to 0 in the stored row with this zid.
                    InfoMessageDao.updateWhere(this, where, "suspend", String.valueOf(0));
                }
            }
        }
    }

    private boolean hasRelation(int riid) {
        // True when any stored family member's id equals riid; an empty table gives false.
        for (Family family : FamilyDao.queryAll(this)) {
            if (family.id == riid)
                return true;
        }

        return false;
    }

    /**
     * Pulling reloads with the current page value, which loadMessages has already advanced past
     * the last page received.
     */
    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        requestMessageList(categoryCode, pageSize, page);
    }

    /**
     * A failed list request still shows the rows cached in the database, and the next pull asks
     * for the failed page again.
     */
    @Override
    public void onFailure(Call call, IOException error) {
        Logger.log(TAG, " get message category error !");

        hideLoading();

        if (call.request().url().toString().equals(KEY_CATEGORY_BASE) || call.request().url().toString().equals(KEY_REMIND)) {
            int failedOffset = offset;
            int failedPage = page;
            showMessages();
            offset = failedOffset;
            page = failedPage;
        } else if (call.request().url().toString().equals(KEY_INFO_DETAIL)) {
            hideLoading();
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        hideLoading();

        // The body can be read only once, so it is kept as a string for every branch below.
        String rspJson = response.body().string();
        Logger.log(TAG, " onResponse : " + rspJson);

        if (response.isSuccessful() && isResponseOk(rspJson)) {
            if (response.request().url().toString().equals(KEY_CATEGORY_BASE) || response.request().url().toString().equals(KEY_REMIND)) {
                List<InfoMessage> messages = parseMessages(rspJson);
                // Each parsed message is tagged with the current category so saveMessages and
                // loadMessages find it under that category.
                for (InfoMessage message : messages) {
                    message.category = categoryCode;
                }

                // After the first page, offset is non-zero, so the rows already shown are
                // appended, under the list's lock, to the new ones; on the first reply offset is 0
                // and only the new page is stored.
                if (pageSize != 0 && offset != 0 && adapter != null) {
                    List<InfoMessage> shown = adapter.getItems();
                    synchronized (shown) {
                        messages.addAll(shown);
                    }
                }

                // Storing first is required because showMessages reads the list back from the
                // database.
                saveMessages(messages);
                showMessages();
                resendSuspendedMessages();
            } else if (response.request().url().toString().equals(KEY_INFO_DETAIL)) {
                hideLoading();
            } else if (response.request().url().toString().equals(KEY_FAMILY_DELETE) || response.request().url().toString().equals(KEY_MESSAGE_SUSPEND)) {
                // The reply's data field holds the id of the message that was marked read.
                int id = JsonParseUtil.parseObject(rspJson).optInt("data");

                markItemRead(id);
            } else if (response.request().url().toString().equals(KEY_MESSAGE_SUSPEND)) {
            }
        } else {
            if (showCrowdedOfflineIfNeeded(rspJson)) {

            } else {
                JSONObject jsonObject = JsonParseUtil.parseObject(rspJson);
                String msg = "";
                if (jsonObject != null) {
                    msg = jsonObject.optString("msg");
                }
                if (TextUtils.isEmpty(msg))
                    showToast(MessageBaseActivity.this, R.string.toast_obtain_info_message_error, true);
                else
                    showToast(MessageBaseActivity.this, msg, true);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The item is taken from the parent's adapter, so the position is resolved against the
        // adapter the ListView actually uses.
        InfoMessage item = (InfoMessage) parent.getAdapter().getItem(position);

        if (categoryCode.equals(CATEGORY_REMIND)) {
            // Deleted reports only show a toast and return, so they are never flagged as
            // suspended.
            if (item.isDelete == 1) {
                showToast(this, R.string.toast_report_deleted, true);
                return;
            }

            // mtype 0 loads a medical record, 1 opens a report for a known family member and 2
            // opens hospital choice; any other value reaches only the offline check.
            if (item.mtype == 0) {
                fetchInfoMessage(item);
            } else if (item.mtype == 1) {
                if (hasRelation(item.riid)) {
                    requestRemind(item);

                    openReportDetails(item.mraid + "", item.riid + "");
                } else {
                    showToast(this, R.string.toast_not_exsist_relation, true);
                }
            } else if (item.mtype == 2) {
                requestRemind(item);

                // With no area known yet, the default city id is passed instead.
                String personId = AppSession.getInstance().area == null ? 445100 + "" : AppSession.getInstance().area.uid + "";

                startActivityWithExtras(ChooseHospitalActivity.class, getString(R.string.report_scan), personId);
            }
        } else {
            // Other categories mark the message read and open its detail page.
            requestActivity(item);
            openDetail(item);
        }

        // Offline clicks are stored with suspend = 1; loadSuspendedMessages reads them back in
        // onCreate or onNewIntent so a later list reply resends the read call.
        if (!NetworkUtils.isConnected(this)) {
            item.suspend = 1;
            InfoMessageDao.updateField(this, item, "suspend");
        }
    }

    @Override
    public void onRemaindMessage(String jsonStr) {
        Logger.log(TAG, "onRemaindMessage : " + jsonStr);
    }

    @Override
    public void onActivityMessage(String jsonStr) {
        Logger.log(TAG, "onActivityMessage : " + jsonStr);
    }

    @Override
    public void onNoticeMessage(String jsonStr) {
        Logger.log(TAG, "onNoticeMessage : " + jsonStr);
    }

    @Override
    public void onNewsInfoMessage(String jsonStr) {
        Logger.log(TAG, "onNewsInfoMessage : " + jsonStr);
    }

    @Override
    public void onClick(View v) {
        // Only the back button is wired to this listener.
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
        }
    }

    /**
     * Compares by sendtime when lhs is in REMIND, otherwise by bsPublishTime, returning lhs minus
     * rhs cast to int.
     */
    private static class MessageComparator implements Comparator<InfoMessage> {

        @Override
        public int compare(InfoMessage lhs, InfoMessage rhs) {
            return compareMessages(lhs, rhs);
        }

        public int compareMessages(InfoMessage lhs, InfoMessage rhs) {
            int result;

            if (lhs.category.equals(CATEGORY_REMIND)) {
                Logger.log(TAG, "" + (lhs.sendtime - rhs.sendtime));
                result = (int) (lhs.sendtime - rhs.sendtime);
            } else {
                result = (int) (lhs.bsPublishTime - rhs.bsPublishTime);
            }

            return result;
        }
    }

    /**
     * Draws InfoMessage rows in one of two layouts chosen by mode; the items list is handed out
     * through getItems and is synchronized on while it is refilled or merged.
     */
    static class MessageAdapter extends BaseAdapter {
        List<InfoMessage> items;

        LayoutInflater inflater;
        Context context;
        DisplayImageOptions displayOptions;

        /**
         * 1 selects the reminder layout; any other value selects the news layout.
         */
        int mode;

        private static final int MODE_REMIND = 1;

        public MessageAdapter(Context context, List<InfoMessage> messages, int mode) {
            this.context = context;
            this.inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
            this.items = messages;
            this.mode = mode;
            displayOptions = buildDisplayOptions();
        }

        /**
         * Clears and refills the same list object rather than swapping it, so a list obtained from
         * getItems stays current.
         */
        public void replaceItems(List<InfoMessage> items) {
            List<InfoMessage> additions = new ArrayList<InfoMessage>();
            synchronized (this.items) {
                this.items.clear();
                this.items.addAll(items);
            }
            this.notifyDataSetChanged();
        }

        /**
         * Sets state to 1 in reminder mode, or bsIsRead otherwise, on the first item whose zid
         * parses to id. A zid that is not an int makes Integer.parseInt throw.
         */
        public void markRead(int id) {
            List<InfoMessage> newData = new ArrayList<InfoMessage>();
            newData.addAll(items);
            for (InfoMessage messages : newData) {
                if (Integer.parseInt(messages.zid) == id) {
                    if (mode == MODE_REMIND) {
                        messages.state = 1;
                    } else {
                        messages.bsIsRead = 1;
                    }
                    break;
                }
            }
            synchronized (items) {
                items.clear();
                items.addAll(newData);
            }
            this.notifyDataSetChanged();
        }

        public List<InfoMessage> getItems() {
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

        @Override
        public long getItemId(int position) {
            // zid must parse as a long; it becomes the row id.
            return Long.parseLong(items.get(position).zid);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // Row views are inflated once and their child views kept in a ViewHolder tag for
            // reuse.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_message, null, false);

                viewHolder = new ViewHolder();
                viewHolder.timeView = (TextView) convertView.findViewById(R.id.tv_time);
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
                viewHolder.contentView = (TextView) convertView.findViewById(R.id.tv_content_desc);
                viewHolder.imageView = (ImageView) convertView.findViewById(R.id.ic_content);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            InfoMessage message = items.get(position);

            // Mode 0 shows time, title, description and picture, with ic_msg_bg until the image
            // loads; mode 1 shows send time and text only and hides the title and content block.
            if (!isModeOne(mode)) {
                viewHolder.timeView.setText(formatTime(message.bsPublishTime));
                viewHolder.titleView.setText(message.bsTitle);
                viewHolder.contentView.setText(message.bsDescription);
                viewHolder.imageView.setImageResource(R.drawable.ic_msg_bg);
                convertView.findViewById(R.id.layout_content).setVisibility(View.VISIBLE);
                ImageLoaderHelper.displayImage(message.bsPicUrl, viewHolder.imageView, displayOptions);
            } else {
                viewHolder.timeView.setText(formatTime(message.sendtime));
                viewHolder.titleView.setVisibility(View.GONE);
                viewHolder.contentView.setText(message.msgcontent);
                convertView.findViewById(R.id.layout_content).setVisibility(View.GONE);
            }

            // Read rows in either mode use the lighter grey #999999; unread rows use #666666.
            if (message.state == 1 || message.bsIsRead == 1) {
                viewHolder.contentView.setTextColor(Color.parseColor("#999999"));
            } else {
                viewHolder.contentView.setTextColor(Color.parseColor("#666666"));
            }
            return convertView;
        }

        private boolean isModeOne(int type) {
            return type == 1;
        }

        private String formatTime(long datetime) {
            String today = DateUtils2.todayString();
            String yesterday = DateUtils2.yesterdayString();
            // datetime is in milliseconds and each DateUtils2 call receives seconds, hence the
            // division by 1000.
            String date = DateUtils2.dateString(datetime / 1000);

            String result;
            if (date.equals(today)) {
                String time = DateUtils2.dayString(datetime / 1000);
                result = context.getString(R.string.today, time);
            } else if (date.equals(yesterday)) {
                String time = DateUtils2.dayString(datetime / 1000);
                result = context.getString(R.string.yesterday, time);
            } else {
                // yearToday holds the message's year and year holds today's, each the text before
                // the first dash; the same year shows month and day, otherwise the full date.
                String yearToday = date.split("-")[0];
                String year = today.split("-")[0];

                if (yearToday.equals(year)) {
                    result = DateUtils2.monthDayString(datetime / 1000);
                } else {
                    result = DateUtils2.fullDateString(datetime / 1000);
                }
            }

            return result;
        }

        private DisplayImageOptions buildDisplayOptions() {
            // Missing or failed images show ic_msg_bg; loaded images are cached in memory and on
            // disk, fade in over 300 ms and decode as RGB_565.
            return new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_msg_bg).showImageOnFail(R.drawable.ic_msg_bg)
                    .cacheInMemory(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                    .displayer(new FadeInBitmapDisplayer(300)).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        }

        class ViewHolder {
            TextView timeView;
            TextView titleView;
            TextView contentView;
            ImageView imageView;
        }
    }
}
