/*
 * Lets the user pick a hospital for whichever flow the "label" intent extra names (registration,
 * report lookups, report reminders, medical reports, or picking a hospital to return to the
 * caller). onCreate works out a city id, shows the remembered last hospital and starts network
 * requests. onResponse tells the responses apart by request URL, writes the results into local
 * database tables, and then rebuilds the list by querying that database with a filter chosen by
 * the flow. Choosing a hospital either opens the next screen for the flow or returns the hid.
 * Pending calls are kept in a map keyed by URL, so a repeated request cancels the older one.
 */
package com.dalrolor.ui.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrolor.R;
import com.dalrolor.dao.HospitalDao;
import com.dalrolor.db.LastHospitalDao;
import com.dalrolor.dao.UserDao;
import com.dalrolor.common.constants.ApiUrls;
import com.dalrolor.common.dialog.GsonHelper;
import com.dalrolor.common.log.Logger;
import com.dalrolor.common.utils.JsonParseUtil;
import com.dalrolor.common.utils.StringUtils;
import com.dalrolor.entities.AppSession;
import com.dalrolor.entities.Hospital;
import com.dalrolor.entities.LastHospital;
import com.dalrolor.net.ApiClient;
import com.dalrolor.net.HttpHelper;
import com.dalrolor.net.RequestBuilder;
import com.dalrolor.ui.adapter.HospitalAdapter;
import com.dalrolor.ui.activity.records.ObtainRecordActivity;
import com.dalrolor.ui.base.BaseActivity;

import okhttp3.Call;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择医院的Activity
 */
public class ChooseHospitalActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, HttpHelper.HttpCallback {
    public static final String TAG = "ChooseHospitalActivity";

    /**
     * Request codes tell onActivityResult which child screen returned: the area chooser reloads
     * the list, and the others close this screen on RESULT_OK.
     */
    private static final int REQUEST_CHOOSE_AREA = 10;

    // 查询类型
    private static final int REQUEST_QUERY_TYPE = 14;

    // 选择科室
    private static final int REQUEST_CHOOSE_DEPARTMENT = 15;

    private TextView titleView;

    /**
     * 所在地区 按钮
     */
    private TextView locationView;

    /**
     * 按城市查询医院列表
     */
    private static final String URL_CITY_HOSPITALS = ApiUrls.getRegHospitalByAreaId;
    /**
     * 最近医院
     */
    private static final String URL_LAST_HOSPITAL = ApiUrls.getLatestRegHospital;
    /**
     * 获取所有客户关联医院
     */
    protected static final String URL_ALL_CUSTOMER_HOSPITALS = ApiUrls.getAllCustomerHospital;
    /**
     * 选择的city id
     */
    private int cityId = 445100;

    /**
     * Set when the "extra" string is all digits; initCityId then parses it as the city id. An
     * empty string also passes the pattern, but initCityId rules it out with the isEmpty check.
     */
    private boolean hasNumericExtra;
    /**
     * Raw "extra" intent string with several uses: it can hold a numeric city id, the value
     * "AddPersonActivity" shows the skip button, and it is forwarded as "from" to the query type
     * screen.
     */
    private String extraValue;
    /**
     * Flow selector: every branch in this class compares it with a string resource through
     * matchesLabel, so one screen serves several callers.
     */
    private CharSequence label;

    /**
     * 显示医院列表的listview
     */
    private ListView hospitalListView;

    /**
     * Created on the first non-empty result and reused afterwards through setHospitals.
     */
    private HospitalAdapter adapter;

    /**
     * Builds the okhttp calls; each one reports back to this activity as its HttpCallback.
     */
    private ApiClient requestFactory;
    /**
     * The list last handed to the adapter; onItemClick indexes into it by position, so
     * refreshHospitalList assigns it together with the adapter data.
     */
    private List<Hospital> hospitals;

    /**
     * At most one entry per endpoint URL; cancelCall removes and cancels the previous call before
     * a new one is put in.
     */
    private Map<String, Call> pendingCalls;

    public ChooseHospitalActivity() {
        super();
        // The client and the call map are built in the constructor, so both exist before onCreate
        // sends any request.
        requestFactory = (ApiClient) new RequestBuilder<ApiClient>().create(RequestBuilder.ApiType.NONE);
        pendingCalls = new HashMap<String, Call>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_hospital);
        // Order matters here: views are bound before showLastHospital and showSkipButton use them,
        // label and extraValue are read before the label branches and initCityId, and cityId is
        // set before loadHospitals reads it.
        bindViews();
        label = readLabelExtra();
        extraValue = readExtraValue();
        hasNumericExtra = isDigitsOnly(extraValue);
        initCityId();
        showLastHospital();
        showSkipButton();
        requestLastHospital();
        loadHospitals();
    }

    // 拿到所在的cityId
    private void initCityId() {
        // Example: extra "440300" gives cityId 440300. Extra "AddPersonActivity" falls back to the
        // session area uid. With no session area, the default 445100 stays.
        if (hasNumericExtra && !StringUtils.isEmpty(extraValue)) {
            cityId = Integer.parseInt(extraValue);
        } else {
            if (AppSession.getInstance().area != null) {
                cityId = AppSession.getInstance().area.uid;
            }
        }
    }

    private CharSequence readLabelExtra() {
        // getCharSequenceExtra yields null when the extra is absent, and matchesLabel treats a
        // null label as no match.
        return getIntent() != null ? getIntent().getCharSequenceExtra("label") : "";
    }

    public boolean isDigitsOnly(String str) {
        // matches() needs the whole string to fit "[0-9]*", so "123" gives true, "12a" gives
        // false, and "" gives true.
        Pattern pattern = Pattern.compile("[0-9]*");
        java.util.regex.Matcher isNum = pattern.matcher(str);
        return isNum.matches();
    }

    private boolean matchesLabel(String value) {
        // equals is called on the stored label, so it matches only when the label extra equals the
        // resource text exactly.
        return label == null ? false : label.equals(value);
    }

    private String readExtraValue() {
        return getIntent().getStringExtra("extra");
    }

    private void bindViews() {
        this.locationView = (TextView) findViewById(R.id.hospital_location);
        this.titleView = (TextView) findViewById(R.id.title);
        this.hospitalListView = (ListView) findViewById(R.id.hospital_listview);
        this.locationView.setOnClickListener(this);
        this.hospitalListView.setOnItemClickListener(this);
        findViewById(R.id.backBtn).setOnClickListener(this);
        // The city name stored in the session replaces the layout's default text on the location
        // button.
        String chooseCity = AppSession.getInstance().city;
        if (!TextUtils.isEmpty(chooseCity)) {
            locationView.setText(chooseCity);
        }
    }

    private void updateListVisibility() {
        // The visibility change goes through handler4 instead of running inline, because this
        // method is also called from the HTTP callbacks. A null or empty list swaps in the
        // unsupported layout.
        handler4.post(new Runnable() {
            @Override
            public void run() {
                if (hospitals == null || hospitals.isEmpty()) {
                    findViewById(R.id.hospital_listview).setVisibility(View.GONE);
                    findViewById(R.id.layout_unsurpport).setVisibility(View.VISIBLE);

                } else {
                    findViewById(R.id.hospital_listview).setVisibility(View.VISIBLE);
                    findViewById(R.id.layout_unsurpport).setVisibility(View.GONE);
                }
            }
        });
    }

    private void loadHospitals() {
        showLoading(ChooseHospitalActivity.this);
        // Registration fetches hospitals for the chosen city, and a cityId of -1 (no area id) is
        // sent as an empty string. Every other flow fetches the full customer hospital set.
        if (matchesLabel(getString(R.string.order_registration))) {
            requestHospitalsForCity(cityId == -1 ? "" : String.valueOf(cityId));
        } else {
            requestAllHospitals();
        }
    }

    private void showSkipButton() {
        // Only the AddPersonActivity caller gets a skip button; skipping returns RESULT_OK with no
        // data.
        if (readExtraValue().equals("AddPersonActivity")) {
            TextView skip = (TextView) findViewById(R.id.tv_skip);
            skip.setOnClickListener(this);
            skip.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 请求最近医院接口
     */
    private void requestLastHospital() {

        // Any earlier last-hospital request is cancelled first, so only the newest response
        // updates the stored record.
        cancelCall(URL_LAST_HOSPITAL);

        Call httpCall = requestFactory.requestByUrl(this, URL_LAST_HOSPITAL, this);

        pendingCalls.put(URL_LAST_HOSPITAL, httpCall);

    }

    // 显示上次查询医院
    private void showLastHospital() {
        // The name depends on the flow (see getLastHospitalName). When it is empty, the row keeps
        // whatever visibility the layout gives it.
        String lastName = getLastHospitalName();
        if (!TextUtils.isEmpty(lastName)) {
            findViewById(R.id.layout_last).setOnClickListener(this);
            TextView la = (TextView) findViewById(R.id.tv_last_hos);
            TextView tv = (TextView) findViewById(R.id.tv_last);

            la.setText(lastName);
            // The four report lookup flows share one stored "query" record and one header text;
            // medical report and registration use their own header texts.
            if (matchesLabel(getString(R.string.report_scan)) || matchesLabel(getString(R.string.report_phone_scan))
                    || matchesLabel(getString(R.string.report_medical_card))
                    || matchesLabel(getString(R.string.report_sfz_card))) {
                tv.setText(R.string.last_choose_hospital);
                findViewById(R.id.layout_last).setVisibility(View.VISIBLE);
            } else if (matchesLabel(getString(R.string.medical_report))) {
                tv.setText(R.string.last_order_organization);
                findViewById(R.id.layout_last).setVisibility(View.VISIBLE);
            } else if (matchesLabel(getString(R.string.order_registration))) {
                tv.setText(R.string.last_order_hospital);
                findViewById(R.id.layout_last).setVisibility(View.VISIBLE);
            } else if (matchesLabel(getString(R.string.report_remaind))) {
                tv.setText(R.string.last_choose_hospital);
                findViewById(R.id.layout_last).setVisibility(View.VISIBLE);
            }
        }
    }

    private void reloadHospitalsFromCache() {
        // Rebuilds from the local database instead of the response body, so the same flow filters
        // apply.
        refreshHospitalList();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.hospital_location:
                openAreaChooser();
                break;

            case R.id.backBtn:
                finish();
                break;

            // Looks up the cached hospital by both the remembered id and name, doubling single
            // quotes so each value stays inside its SQL string literal. If no cached row matches,
            // the tap does nothing.
            case R.id.layout_last:
                // 回显上次查询
                Hospital hos =
                        HospitalDao.findHospital(ChooseHospitalActivity.this,
                                "hid='" + String.valueOf(getLastHospitalId()).replace("'", "''") + "' AND name='"
                                        + String.valueOf(getLastHospitalName()).replace("'", "''") + "'", null,
                                false);
                if (hos != null) {
                    // Passes code as hid and the numeric hid as hospitalId, the same mapping
                    // onItemClick uses.
                    onHospitalSelected(hos.code, hos.name, hos.hid);
                }
                break;
            case R.id.tv_skip:
                // 跳过
                setResult(RESULT_OK);
                finish();
                break;
        }
    }

    public void openAreaChooser() {
        Intent intent = new Intent(this, ChooseArea.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, REQUEST_CHOOSE_AREA);
    }

    // 按地区从本地数据库查找医院列表
    private void refreshHospitalList() {
        // The whole query runs inside the posted Runnable, so it reads cityId and label at run
        // time, not when it was posted.
        handler4.post(new Runnable() {
            @Override
            public void run() {
                List<Hospital> hos;

                // 条件查询
                String where = "cityId=" + "'" + cityId + "'";
                // Each flow narrows the city query by feature flags. Example: cityId 445100 with
                // pick_hospital gives "cityId='445100' AND isbarcode='1'". The medical report and
                // reminder flows replace the clause instead of appending to it, and an unknown
                // label keeps the plain city filter.
                if (matchesLabel(getString(R.string.report_scan))) {
                    where += " AND (ismedicalcard='1' OR isMobile='1')";
                } else if (matchesLabel(getString(R.string.report_phone_scan))) {
                    where += " AND (ismedicalcard='1' OR isbarcode='1' OR isMobile='1')";
                } else if (matchesLabel(getString(R.string.report_medical_card))) {
                    where += " AND (ismedicalcard='1' OR isbarcode='1' OR isMobile='1')";
                } else if (matchesLabel(getString(R.string.report_sfz_card))) {
                    // 身份证查询 加上身份证查询权限
                    where += " AND (ismedicalcard='1' OR isbarcode='1' OR isMobile='1' OR isidcard='1')";
                } else if (matchesLabel(getString(R.string.pick_hospital))) {
                    where += " AND isbarcode='1'";
                } else if (matchesLabel(getString(R.string.medical_report))) {
                    where = "ischeckup='1'" + " AND " + "cityId=" + "'" + cityId + "'";
                } else if (matchesLabel(getString(R.string.report_remaind))) {
                    where = "(ismedicalcard='1' OR isbarcode='1' OR isMobile='1') AND " + "cityId=" + "'" + cityId
                            + "'";
                } else if (matchesLabel(getString(R.string.order_registration))) {
                    where += " AND isorder='1'";
                }

                // 获取该城市对应的医院
                if (cityId == -1 && !matchesLabel(getString(R.string.order_registration))
                        && !matchesLabel(getString(R.string.medical_report))) {
                    // With no area (-1) and any flow except registration or medical report, every
                    // cached hospital is shown with no feature filter.
                    hos = HospitalDao.findAllHospitals(ChooseHospitalActivity.this);
                } else if (cityId == -1 && !matchesLabel(getString(R.string.order_registration))) {
                    // A medical report with no area shows nothing, which leads to the unsupported
                    // layout.
                    hos = null;
                } else {
                    // Otherwise the filtered query runs, sorted by hospitallevel. Registration
                    // with cityId -1 also lands here and queries cityId='-1'.
                    hos =
                            HospitalDao.findHospitals(ChooseHospitalActivity.this, where,
                                    "hospitallevel", false);
                }

                // Assigned before the adapter update so that onItemClick positions line up with
                // the shown rows.
                hospitals = hos;
                if (hos == null || hos.isEmpty()) {
                    updateListVisibility();
                } else {
                    // The first non-empty result creates and attaches the adapter; later results
                    // swap its data and notify the view.
                    if (adapter == null) {
                        adapter = new HospitalAdapter(ChooseHospitalActivity.this, hos);
                        hospitalListView.setAdapter(adapter);
                    } else {
                        adapter.setHospitals(hos);
                        adapter.notifyDataSetChanged();
                    }
                    updateListVisibility();
                }
            }
        });
    }

    private void requestHospitalsForCity(String cityName) {

        // Stored under URL_CITY_HOSPITALS; onResponse takes the city branch only when the response
        // URL string equals this same constant.
        cancelCall(URL_CITY_HOSPITALS);
        showLoading(this);
        Call httpCall = requestFactory.requestHospitalsByArea(this, cityName, this);
        pendingCalls.put(URL_CITY_HOSPITALS, httpCall);
    }

    /**
     * 获取所有客户关联医院
     */
    protected void requestAllHospitals() {

        // The response of this request replaces the whole cached hospital table in onResponse.
        cancelCall(URL_ALL_CUSTOMER_HOSPITALS);
        Call call = requestFactory.requestByUrl(this, URL_ALL_CUSTOMER_HOSPITALS, this);
        pendingCalls.put(URL_ALL_CUSTOMER_HOSPITALS, call);
    }

    /**
     * 上次选择医院的名称
     */
    private String getLastHospitalName() {
        // Reads the current user's LastHospital row, which holds a separate id and name for each
        // flow. A name is returned only when that flow's id is non-empty. Example: report_remaind
        // with remindHospitalId "" gives null, so no last row is set up.
        String name = null;
        final LastHospital lastHospital =
                LastHospitalDao.findLastHospital(ChooseHospitalActivity.this, "uid='"
                        + UserDao.getInstance(ChooseHospitalActivity.this).uid + "'", null, false);
        if (lastHospital != null) {
            // 扫码、手机扫码、就诊卡、身份证查询使用查询医院记录
            if (matchesLabel(getString(R.string.report_scan)) || matchesLabel(getString(R.string.report_phone_scan))
                    || matchesLabel(getString(R.string.report_medical_card))
                    || matchesLabel(getString(R.string.report_sfz_card))) {
                if (lastHospital.queryHospitalId != null && !TextUtils.isEmpty(lastHospital.queryHospitalId)) {
                    name = lastHospital.queryHospitalName;
                } else {
                    name = null;
                }
            } else if (matchesLabel(getString(R.string.report_remaind))) {
                if (lastHospital.remindHospitalId != null && !TextUtils.isEmpty(lastHospital.remindHospitalId)) {
                    name = lastHospital.remindHospitalName;
                } else {
                    name = null;
                }
            } else if (matchesLabel(getString(R.string.medical_report))) {
                if (lastHospital.physicalHospitalId != null && !TextUtils.isEmpty(lastHospital.physicalHospitalId)) {
                    name = lastHospital.physicalHospitalName;
                } else {
                    name = null;
                }
            } else if (matchesLabel(getString(R.string.order_registration))) {
                if (lastHospital.orderHospitalId != null && !TextUtils.isEmpty(lastHospital.orderHospitalId)) {
                    name = lastHospital.orderHospitalName;
                } else {
                    name = null;
                }
            }
        }
        return name;
    }

    /**
     * 上次选择医院的id
     */
    private String getLastHospitalId() {
        // Unlike the name lookup, this returns the id even when it is empty; onClick always uses
        // it together with the name.
        String id = null;
        final LastHospital lastHospital =
                LastHospitalDao.findLastHospital(ChooseHospitalActivity.this, "uid='"
                        + UserDao.getInstance(ChooseHospitalActivity.this).uid + "'", null, false);
        if (lastHospital != null) {
            // 扫码、手机扫码、就诊卡、身份证查询使用查询医院记录
            if (matchesLabel(getString(R.string.report_scan)) || matchesLabel(getString(R.string.report_phone_scan))
                    || matchesLabel(getString(R.string.report_medical_card))
                    || matchesLabel(getString(R.string.report_sfz_card))) {
                id = lastHospital.queryHospitalId;
            } else if (matchesLabel(getString(R.string.report_remaind))) {
                id = lastHospital.remindHospitalId;
            } else if (matchesLabel(getString(R.string.medical_report))) {
                id = lastHospital.physicalHospitalId;
            } else if (matchesLabel(getString(R.string.order_registration))) {
                id = lastHospital.orderHospitalId;
            }
        }
        return id;
    }

    /**
     * 打开查询类型页面
     */
    private void openQueryType(final String id) {
        Intent intent = new Intent(this, QueryTypeActivity.class);
        // "from" carries the caller marker onward; the result comes back under REQUEST_QUERY_TYPE.
        intent.putExtra("from", readExtraValue());
        intent.putExtra("hospital_id", id);

        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, REQUEST_QUERY_TYPE);
    }

    /**
     * 选择医院时调用
     *
     * @param hid
     *            医院id
     * @param name
     *            医院name
     * @param hospitalId
     *            医院的数字id，预约挂号的科室页按它读取
     */
    private void onHospitalSelected(String hid, String name, int hospitalId) {
        // 体检报告
        if (matchesLabel(getString(R.string.medical_report))) {
            // Medical report opens the record screen with an empty extra and does not finish, so
            // pressing back returns here.
            Intent intent = new Intent(ChooseHospitalActivity.this, ObtainRecordActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("label", getString(R.string.medical_report));
            intent.putExtra("extra", "");
            intent.putExtra("hid", hid);
            startActivity(intent);

            // 报告提醒
        } else if (matchesLabel(getString(R.string.report_remaind))) {
            Intent intent = new Intent(ChooseHospitalActivity.this, ObtainRecordActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("label", getString(R.string.report_remaind));
            Logger.info(TAG, "病历页切换就诊人后传过来的fid=" + getIntent().getCharSequenceExtra("extra"));
            // The reminder flow forwards the incoming extra unchanged to the record screen.
            intent.putExtra("extra", getIntent().getCharSequenceExtra("extra"));
            intent.putExtra("hid", hid);
            startActivity(intent);
        } else if (matchesLabel(getString(R.string.order_registration))) {
            // 预约挂号
            Intent intent = new Intent(this, ChooseDepartmentActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("label", getString(R.string.order_registration));
            // The department screen receives the numeric id, not the code used by the other flows.
            intent.putExtra("hospital_id", hospitalId);
            intent.putExtra("hospital_name", name);
            startActivityForResult(intent, REQUEST_CHOOSE_DEPARTMENT);
            // 选择医院后返回结果
        } else if (matchesLabel(getString(R.string.pick_hospital))) {
            // Pick mode returns only the hid to the caller and closes.
            Intent result = new Intent();
            result.putExtra("hid", hid);

            setResult(RESULT_OK, result);
            finish();
        } else {
            // Any other label, including a missing one, goes to the query type screen with the
            // hid.
            openQueryType(hid);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CHOOSE_AREA && resultCode == RESULT_OK) {
            // When the area id is missing it defaults to -1, which loadHospitals and
            // refreshHospitalList treat as "no area".
            int areaId = data.getIntExtra("areaid", -1);
            String chooseCity = data.getStringExtra("choosecity");
            Logger.debug(TAG, "**********" + areaId);
            cityId = areaId;
            locationView.setText(chooseCity);
            loadHospitals();
        } else if (((requestCode == REQUEST_QUERY_TYPE) || (requestCode == REQUEST_CHOOSE_DEPARTMENT) || (requestCode == 101))
                && (resultCode == RESULT_OK)) {
            // A child flow finished with OK, so the OK is passed on and this screen closes as
            // well; request code 101 is accepted here too.
            setResult(RESULT_OK);
            finish();
        }
    }

    protected void cancelAllCalls() {
        // Cancels each call but leaves its entry in the map; this runs from onDestroy.
        for (Call call : pendingCalls.values()) {
            if (!call.isCanceled()) {
                call.cancel();
            }
        }
    }

    protected void cancelCall(String key) {
        // A key that is not present is a no-op. The entry is removed so the next put for the key
        // starts fresh.
        if (pendingCalls.containsKey(key)) {
            Call call = pendingCalls.remove(key);
            if (!call.isCanceled()) {
                call.cancel();
            }
        }
    }

    private void saveCityHospitals(String json) {
        // This local list shadows the field, so the shown list changes only through the later
        // database reload.
        List<Hospital> hospitals = new ArrayList<Hospital>();

        JSONArray dataArray = JsonParseUtil.parseObject(json).optJSONArray("data");
        for (int i = 0; i < dataArray.length(); i++) {
            Hospital hospital = null;
            JSONObject jo = dataArray.optJSONObject(i);
            hospital = JsonParseUtil.parseHospitalSummary(jo);
            // Each summary is marked isOrder=1 and tagged with the current cityId, so the
            // registration filter in refreshHospitalList (cityId plus isorder='1') finds it.
            hospital.isOrder = 1;
            hospital.cityId = cityId;
            hospitals.add(hospital);
        }
        // The city's old rows are deleted before the insert. Example: three items for city 445100
        // replace every row with cityId='445100'.
        HospitalDao.deleteHospitals(ChooseHospitalActivity.this, 1, "cityId='" + cityId + "'");
        HospitalDao.insertHospitals(ChooseHospitalActivity.this, hospitals);
    }

    @Override
    public void onFailure(Call call, IOException arg1) {
        Logger.debug(TAG, "获取医院名称请求失败 request: " + call.toString());
        // On failure the spinner is hidden and, if no list was loaded, the unsupported layout is
        // shown.
        hideLoading();
        updateListVisibility();
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        Logger.debug(TAG, "获取医院名称请求成功 response: " + response.toString());
        hideLoading();
        // The body is read once, before the status check, because both the success path and the
        // error path need the text.
        final String json = response.body().string();
        try {
            if (response.isSuccessful() && JsonParseUtil.isStatusOk(json)) {
                // Responses are told apart by comparing the full request URL string with each
                // endpoint constant.
                if (response.request().url().toString().equals(URL_LAST_HOSPITAL)) {
                    LastHospital lastHospital = GsonHelper.parseLastHospital(json);
                    if (lastHospital != null) {
                        // The record is stamped with the current uid, and any existing row for
                        // that uid is deleted before the save, so this path keeps one row per
                        // user. The last-hospital row is then redrawn.
                        lastHospital.uid = UserDao.getInstance(this).uid;

                        LastHospital lh =
                                LastHospitalDao.findLastHospital(ChooseHospitalActivity.this, "uid='" + lastHospital.uid + "'", null,
                                        false);
                        if (lh != null) {
                            LastHospitalDao.deleteLastHospital(ChooseHospitalActivity.this, lh);
                        }
                        LastHospitalDao.saveLastHospital(ChooseHospitalActivity.this, lastHospital);
                        handler4.post(new Runnable() {

                            @Override
                            public void run() {
                                showLastHospital();
                            }
                        });
                    }
                } else if (response.request().url().toString().equals(URL_CITY_HOSPITALS)) {
                    saveCityHospitals(json);
                    reloadHospitalsFromCache();
                    updateListVisibility();

                } else if (response.request().url().toString().equals(URL_ALL_CUSTOMER_HOSPITALS)) {
                    Logger.info(TAG, "获取所有客户医院接口返回实体为=" + json);
                    ArrayList<Hospital> hospitals = GsonHelper.parseHospitals(json);
                    Logger.info(TAG, " hospitals size : " + hospitals.size());
                    // The full customer set replaces every cached hospital, and the list is then
                    // rebuilt from the database.
                    HospitalDao.deleteHospitals(ChooseHospitalActivity.this, 0, null);
                    HospitalDao.insertHospitals(ChooseHospitalActivity.this, hospitals);
                    refreshHospitalList();

                } else {
                    // Any other URL: the current city's cached rows are removed, each parsed
                    // hospital is inserted one by one, and the list is rebuilt.
                    List<Hospital> hs = HospitalDao.findHospitals(this, "cityId=" + cityId, null, false);
                    if (hs != null) {
                        HospitalDao.removeHospitals(ChooseHospitalActivity.this, hs);
                    }
                    JSONObject jObject = new JSONObject(json);

                    JSONArray dataArray = jObject.getJSONArray("data");
                    Logger.debug(TAG, "获取医院名称请求成功3 dataArray: " + dataArray.toString());
                    for (int i = 0; i < dataArray.length(); i++) {
                        Hospital hospital = null;
                        JSONObject jo = (JSONObject) dataArray.opt(i);
                        hospital = JsonParseUtil.parseHospital(jo);
                        HospitalDao.insertHospital(ChooseHospitalActivity.this, hospital);
                    }
                    refreshHospitalList();

                }
            } else {
                // When showCrowdedOfflineIfNeeded does not handle the reply, the "msg" field is
                // shown as a toast, or an empty text if the body does not parse.
                if (!showCrowdedOfflineIfNeeded(json)) {
                    JSONObject jsonObject = JsonParseUtil.parseObject(json);
                    String showMessage = "";
                    if (jsonObject != null) {
                        showMessage = jsonObject.optString("msg");
                    }

                    showToast(ChooseHospitalActivity.this, showMessage, true);
                }
            }

        } catch (JSONException e) {
            // A JSON error while reading a successful response is only logged, so the list stays
            // as it was.
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Every pending call is cancelled and the loading indicator dismissed before the activity
        // is torn down.
        cancelAllCalls();
        hideLoading();
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the same list that was last handed to the adapter.
        Hospital hospital = hospitals.get(position);
        onHospitalSelected(hospital.code, hospital.name, hospital.hid);
    }
}
