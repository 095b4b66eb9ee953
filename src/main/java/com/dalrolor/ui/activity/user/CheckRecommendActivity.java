/*
 * Shows the users recommended within a date range, with their total count, in a pull-to-refresh
 * list. On start both date buttons are set to today and page 0 is requested in "today" mode
 * (dateMode 2). The today, yesterday, day-before and query buttons, and a pull-down, each clear
 * the list and request page 0 through requestData. A pull-up advances page and appends the next
 * page through requestMoreData. dateMode, page, items and the current request are shared by these
 * paths, and onRefresh relies on dateMode to rebuild the range of the last query.
 */
package com.dalrolor.ui.activity.user;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.datetimepicker.date.DatePickerDialog;
import com.dalrolor.R;
import com.dalrolor.common.log.Logger;
import com.dalrolor.common.utils.JsonParseUtil;
import com.dalrolor.common.utils.StringUtils;
import com.dalrolor.entities.RecommendCheck;
import com.dalrolor.net.HttpHelper;
import com.dalrolor.net.RecommendApi;
import com.dalrolor.net.RequestBuilder;
import com.dalrolor.ui.base.BaseActivity;
import com.dalrolor.ui.view.ToastHelper;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import okhttp3.Call;
import okhttp3.Response;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查询推荐用户
 */
public class CheckRecommendActivity extends BaseActivity implements View.OnClickListener,
        DatePickerDialog.OnDateSetListener, PullToRefreshBase.OnLastItemVisibleListener, PullToRefreshBase.OnRefreshListener {

    public static final String TAG = "CheckRecommendActivity";
    private Button startButton;
    private Button endButton;
    private Button sureButton;
    private Button todayButton;
    private Button yesterdayButton;
    private Button anotherDayButton;

    private TextView countText;
    private ListView listView;
    private PullToRefreshListView pullListView;

    private LinearLayout noDataLayout ;//没有数据界面
    private TextView defaultText ;//等待数据显示界面

    /**
     * The last date chosen in the picker. pickedMonth is zero-based as delivered by onDateSet and
     * goes straight into Calendar.set. pickerTarget is set by onClick before the picker opens (1 =
     * start button, 2 = end button) and tells applyPickedDate which button to update.
     */
    private int pickedYear;
    private int pickedMonth;
    private int pickedDay;
    private int pickerTarget;

    // 日期方式（今天=2，昨天=3，前天=4，选择日期=1）
    private int dateMode;

    //判断时间大小
    private Date startDate;
    /**
     * Paired with startDate. Both hold midnight values, made by formatting to yyyy-MM-dd and
     * parsing back, so applyPickedDate compares whole days only when it enables or disables the
     * query button.
     */
    private Date endDate;

    /**
     * items backs the adapter and is what the list shows. moreItems is a staging list: each
     * load-more response fills it, and its rows are then appended to items.
     */
    private List<RecommendCheck> items;
    private List<RecommendCheck> moreItems;
    /**
     * The most recent network call. requestData cancels it before issuing a new one and onDestroy
     * cancels it. requestMoreData replaces it without cancelling.
     */
    private Call request;
    private BaseAdapter adapter;

    /**
     * Taken from the response's "count" field. It is shown in countText and copied into every
     * parsed row.
     */
    private int totalCount ;//记录推荐人数

    /**
     * Captured once when the activity is constructed. It supplies the picker's initial date, its
     * maximum date and currentYear, so the picker cannot go past the day this screen was opened.
     */
    private Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
    private int minYear = 1900;
    private int currentYear = calendar.get(Calendar.YEAR);
    /**
     * Built once in the field initializer with this activity as the listener, so every pick
     * arrives in onDateSet.
     */
    private DatePickerDialog datePicker = DatePickerDialog.newInstance(CheckRecommendActivity.this, currentYear, calendar.get(Calendar.MONTH),
    		calendar.get(Calendar.DAY_OF_MONTH));

    /**
     * Zero-based page index. Every new query and every pull-down reset it to 0, and each pull-up
     * increments it before requesting.
     */
    private int page = 0;
    private RecommendApi recommendApi = new RequestBuilder<RecommendApi>().build(RequestBuilder.ApiType.RECOMMEND);

    private boolean loadingMore = false;
    /**
     * Caches a row's two text views in the row's tag so getView avoids repeated findViewById calls
     * on recycled rows.
     */
    class ViewHolder {
        TextView dayView;
        TextView numView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_checkrecommend);

        StringUtils.initActivity(this);

        // 初始化界面
        initViews();
        // Order matters here. initDates writes to buttons that initViews looks up, and
        // loadDefaultData reads the button texts that initDates sets.
        initDates();
        loadDefaultData();

    }

    /**
     * Requests the first page for the dates currently shown on the buttons, which are today's
     * after initDates. Setting dateMode to 2 makes a later pull-down reload "today" and not the
     * picked range.
     */
    private void loadDefaultData() {
        // 1.获取当前时间期限
        String startDate = startButton.getText() + "";
        String endDate = endButton.getText() + "";
        // 2.赋值默认值
        dateMode = 2;// (今天=2，昨天=3，前天=4，选择日期=1)
        Logger.debug(TAG, "参数：s1日期+s2日期：" + startDate + "  " + endDate);
        requestData(startDate, endDate, page, "8", dateMode);

    }



    /**
     * The lists are created before the adapter is attached, because RecordAdapter.getCount reads
     * items directly.
     */
    private void initViews(){
        items = new ArrayList<RecommendCheck>();
        moreItems = new ArrayList<RecommendCheck>();
        noDataLayout = (LinearLayout) findViewById(R.id.no_data_display);// 初始化没有数据显示界面
        defaultText = (TextView) findViewById(R.id.default_txt);  //默认等待拉取数据的提示等待界面
        startButton = (Button) findViewById(R.id.btn_start);
        endButton = (Button) findViewById(R.id.btn_end);
        sureButton = (Button) findViewById(R.id.btn_sure);
        todayButton = (Button) findViewById(R.id.today_btn);
        yesterdayButton = (Button) findViewById(R.id.yesterday_btn);
        anotherDayButton = (Button) findViewById(R.id.annotherday_btn);

        countText = (TextView) findViewById(R.id.recommend_count);
        pullListView = (PullToRefreshListView) findViewById(R.id.listView2);

        adapter = new RecordAdapter(this);

        //注册监听器
        startButton.setOnClickListener(this);
        endButton.setOnClickListener(this);
        sureButton.setOnClickListener(this);
        todayButton.setOnClickListener(this);
        yesterdayButton.setOnClickListener(this);
        anotherDayButton.setOnClickListener(this);
        //设置上拉加载，下拉刷新监听
        pullListView.setOnRefreshListener(this);
        pullListView.setOnLastItemVisibleListener(this);
        // 设置可以同时滑动以及上拉刷新
        pullListView.setScrollingWhileRefreshingEnabled(true);
        // BOTH enables header and footer pulls, and onRefresh tells them apart by the current
        // mode. The labels below use getLoadingLayoutProxy(false, true), so they change only the
        // footer (pull-up) indicator.
        pullListView.setMode(PullToRefreshBase.Mode.BOTH);
        pullListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");
        pullListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
        pullListView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");

        // The adapter goes on the inner ListView that the pull wrapper hosts, not on the wrapper
        // itself.
        listView = pullListView.getRefreshableView();
        listView.setAdapter(adapter);
    }

    /**
     * Puts today's date on both buttons in yyyy-MM-dd form. Parsing the formatted text back gives
     * a Date at midnight, for example 14:30 becomes 00:00 of the same day, so it compares by day
     * with dates picked later.
     */
    private void initDates(){
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        startButton.setText(sdf.format(cal.getTime()));//得到今天的日期
        endButton.setText(sdf.format(cal.getTime()));//得到今天的日期
        try {
            startDate = sdf.parse(sdf.format(cal.getTime()));
            endDate = sdf.parse(sdf.format(cal.getTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the list with one page of results. It shows the loading indicator, cancels any
     * pending call, then queries. Callers clear items first, so rows parsed here rebuild the list
     * rather than extend it.
     */
    private void requestData(String startTime, String endTime, int page, String type, int dateMode){

        showLoading(this);
        try {
            cancelRequest();
            request = recommendApi.queryRecommend(this, startTime, endTime, page, type, new HttpHelper.HttpCallback() {
                @Override
                public void onFailure(Call call, IOException exception) {
                    Logger.info(TAG,"请求失败。");
                    hideLoading();
                    finishRefresh();
                    // View changes are routed through handler4 rather than made directly inside
                    // the network callback.
                    handler4.post(new Runnable() {
                        @Override
                        public void run() {
                            countText.setText("0");
                            items.clear();
                            adapter.notifyDataSetChanged();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    hideLoading();
                    finishRefresh();
                    // The body stream can be read only once, so its text is kept in bodyStr for
                    // logging and parsing.
                    final String bodyStr = response.body().string();
                    Logger.info(TAG,"请求成功。"+bodyStr);
                    // Parsing happens only when the HTTP status is successful and
                    // JsonParseUtil.isStatusOk accepts the body. Otherwise a failure toast is
                    // shown and the list stays as the caller left it.
                    if (response.isSuccessful() && JsonParseUtil.isStatusOk(bodyStr)){
                        JSONObject object = null;
                        try {
                            object = new JSONObject(bodyStr);
                            // get returns the raw value, so this cast needs "count" to be a JSON
                            // integer. requestMoreData reads the same field with optInt, which
                            // yields 0 when the field is absent.
                            totalCount = (Integer) object.get("count");// 记录推荐人数
                            Logger.debug(TAG, "data为＝" + object.getString("data"));
                            // A second check on the "status" string. When it is not "0", nothing
                            // is posted, so the list stays as the caller cleared it.
                            if (object.getString("status").equals("0")) {
                                final JSONObject finalObject = object;
                                handler4.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Each element of "data" becomes one RecommendCheck:
                                        // "datetime" fills registerDay and "mobile" fills
                                        // registerNum, and each row carries totalCount. For
                                        // example, a page of 3 rows and a count of 12 adds 3 rows
                                        // to the list and shows 12 in countText.
                                        JSONArray jsonArray = finalObject.optJSONArray("data");
                                        Logger.debug(TAG, "+++++++++jsonArray.data.size++++++++++++++" + jsonArray.length());
                                        int lenght = jsonArray.length();
                                        for (int i = 0; i < lenght; i++) {
                                            // 实体
                                            RecommendCheck recordEntity = new RecommendCheck();
                                            // 取出每个对象
                                            JSONObject jsonObject = jsonArray.optJSONObject(i);
                                            recordEntity.registerDay = jsonObject.optString("datetime");// 注册时间
                                            recordEntity.registerNum = jsonObject.optString("mobile");// 用户号
                                            recordEntity.count = totalCount;
                                            items.add(recordEntity);
                                        }
                                        Logger.debug(TAG, "子线程mListItems.size()------>>>>>" + items.size());
                                        countText.setText("" + totalCount);//设置推荐人数显示
                                        adapter.notifyDataSetChanged();
                                        // 完成下拉刷新后的UI更新
                                        pullListView.onRefreshComplete();
                                        // Switches between the no-data layout and the normal text
                                        // once the new rows are in place.
                                        updateEmptyView();
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }else {
                        ToastHelper.showText(CheckRecommendActivity.this,"查询失败。",Toast.LENGTH_SHORT);
                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called on both success and failure, so the pull indicator always stops. It posts through
     * handler4 like the other view changes.
     */
    private void finishRefresh(){
        handler4.post(new Runnable() {
            @Override
            public void run() {
                pullListView.onRefreshComplete();
            }
        });
    }

    /**
     * A null request (nothing issued yet) or one already cancelled is left alone.
     */
    private void cancelRequest(){
        if (request != null && !request.isCanceled()){
            request.cancel();
        }
    }

    /**
     * Reads the activity's items list directly rather than keeping its own copy. Clearing items
     * and calling notifyDataSetChanged is therefore enough to refresh the rows.
     */
    class RecordAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater inflater;


        public RecordAdapter(Context context){
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Used by load-more. addAll copies the element references into items, so clearing
         * moreItems before the next page does not remove rows that are already shown.
         */
        public void addItems(List<RecommendCheck> moreListItems){
            if(items != null){
                items.addAll(moreListItems);
                notifyDataSetChanged(); // 通知adapter数据发生变化，重新绘制
            }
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
            // Rows have no stable id, so the position is used.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row layout is inflated only when there is no recycled view; otherwise the holder
            // stored in the tag is reused.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_resister, null);
                // 找到控件
                holder.dayView = (TextView) convertView.findViewById(R.id.rankDay);
                holder.numView = (TextView) convertView.findViewById(R.id.rankNum);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Logger.debug(TAG , ">>--2-->>    " + items.size());
            // Rows are filled only while items has data. A row keeps its previous text if the list
            // is empty when it is bound.
            if (items.size() != 0) {
                holder.dayView.setText(items.get(position).registerDay);
                String str = items.get(position).registerNum;
                holder.numView.setText(str);
            }
            return convertView;
        }

    }

    /**
     * 根据列表是否有数据切换显示的界面
     */
    private void updateEmptyView(){
        // With no rows the no-data layout is shown and the normal text hidden; with rows it is the
        // reverse.
        if(items.size() == 0){
            noDataLayout.setVisibility(View.VISIBLE);
            defaultText.setVisibility(View.GONE);
        }else{
            noDataLayout.setVisibility(View.GONE);
            defaultText.setVisibility(View.VISIBLE);
        }
    }

    // 重写onclick
    @Override
    public void onClick(View v) {
        // The query and preset-day buttons share one pattern. Each sets dateMode, resets page to
        // 0, updates the selected state of the three preset buttons, clears both lists and
        // requests the range. The start and end buttons only open the picker.
        String startDate = null;
        String endDate =null ;
        switch (v.getId()) {

            /** 查询时 */
            case R.id.btn_sure:// 查询

                // Mode 1 makes a later pull-down or pull-up reread the start and end button texts
                // instead of computing a day.
                dateMode = 1;// （1=查询）
                page = 0;// 页数
                todayButton.setSelected(false);
                yesterdayButton.setSelected(false);
                anotherDayButton.setSelected(false);
                items.clear();//请求数据前清除原来的数据
                moreItems.clear();// 把数据清除
                startDate = startButton.getText() + "";
                endDate = endButton.getText() + "";
                Logger.debug(TAG,"参数：startBtn日期+endBtn日期："+ startButton.getText()+ "  "+endButton.getText());
                requestData(startDate,endDate, page, "8", dateMode);

                break;
            /** (1)点击选择开始日期时 */
            case R.id.btn_start: // 选择第一个日期
                // pickerTarget must be set before the picker shows, because applyPickedDate reads
                // it to decide which button the pick belongs to.
                pickerTarget = 1;
                showDatePicker();
                break;
            /** (2)点击选择结束时间时 */
            case R.id.btn_end:
                pickerTarget = 2;
                showDatePicker();
                break;
            /** （3）查询今天时 */
            case R.id.today_btn:
                dateMode = 2;// (今天=2)
                page = 0;// 页数
                todayButton.setSelected(true);
                yesterdayButton.setSelected(false);
                anotherDayButton.setSelected(false);
                items.clear();//请求数据前清除原来的数据

                moreItems.clear();// 把数据清除
                // Today is computed at click time, not taken from initDates, so it stays correct
                // if the screen stays open past midnight.
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                String todaystr = sdf.format(cal.getTime());
                startDate = todaystr;
                endDate = todaystr;
                Logger.debug(TAG,"今天的日期-------》》》" + sdf.format(cal.getTime()));
                requestData(startDate, endDate, page, "8", dateMode);
                break;
            /** （4）查询昨天时 */
            case R.id.yesterday_btn:
                dateMode = 3;// (昨天=3)
                page = 0;// 页数
                todayButton.setSelected(false);
                yesterdayButton.setSelected(true);
                anotherDayButton.setSelected(false);
                items.clear();//请求数据前清除原来的数据

                moreItems.clear();// 把数据清除
                Calendar cal1 = Calendar.getInstance();
                // Calendar.add rolls across month and year boundaries, so on the first of a month
                // this gives the last day of the previous month.
                cal1.add(Calendar.DATE, -1);
                SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd ");
                String yesterstr = sdf1.format(cal1.getTime());
                startDate = yesterstr;
                endDate = yesterstr;
                Logger.debug(TAG,"昨天的日期-------》》》" + yesterstr);
                requestData(startDate, endDate, page, "8", dateMode);

                break;
            /** （5）查询前天时 */
            case R.id.annotherday_btn:
                dateMode = 4;// (前天=4)
                page = 0;// 页数
                todayButton.setSelected(false);
                yesterdayButton.setSelected(false);
                anotherDayButton.setSelected(true);
                items.clear();//请求数据前清除原来的数据

                moreItems.clear();// 把数据清除
                Calendar cal3 = Calendar.getInstance();
                // Two days back, with the same rollover across month and year boundaries as the
                // yesterday case.
                cal3.add(Calendar.DATE, -2);
                SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd ");
                String yesterstr21 = sdf2.format(cal3.getTime());

                startDate = yesterstr21;
                endDate = yesterstr21;
                Logger.debug(TAG,"前天的日期-------》》》" + yesterstr21);

                requestData(startDate, endDate, page, "8", dateMode);
                break;

        }

    }

    // 打开日期选择器
    private void showDatePicker() {

        // The maximum date is the calendar captured at construction, and the year range runs from
        // minYear (1900) up to that calendar's year.
        datePicker.setMaxDate(calendar);
        datePicker.setYearRange(minYear, currentYear);
        datePicker.show(getFragmentManager(), "datePicker");

    }

    @Override
    public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
        pickedYear = year;
        pickedMonth = monthOfYear;
        pickedDay = dayOfMonth;
        applyPickedDate();
    }

    // 应用选择的日期
    private void applyPickedDate() {
        // Calendar.set keeps the current time of day. Formatting and parsing back drops it, so the
        // stored Date is midnight, like those from initDates.
        Calendar cal = Calendar.getInstance();
        cal.set(pickedYear, pickedMonth, pickedDay);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Only one of the two branches runs per pick, chosen by pickerTarget (1 or 2).
        if (pickerTarget == 1){
            startButton.setText(sdf.format(cal.getTime()));
            String starttime = sdf.format(cal.getTime());
            try {
                startDate = sdf.parse(starttime);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if (pickerTarget == 2){
            endButton.setText(sdf.format(cal.getTime()));
            String endtime = sdf.format(cal.getTime());
            try {
                endDate = sdf.parse(endtime);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        //当开始大于结束时，搜索的时间是错误的
        if (startDate != null &&  endDate != null) {
            if (startDate.compareTo(endDate)>0) {

                ToastHelper.showText(this, "请选择正确的日期", Toast.LENGTH_LONG);
                sureButton.setClickable(false);//将“点击查询”变灰
                sureButton.setBackgroundResource(R.drawable.cancel_f);
            }else {
                sureButton.setClickable(true);
                sureButton.setBackgroundResource(R.drawable.btn_nor);
            }
        }
    }

    /**
     * 下拉刷新与上拉加载
     */
    @Override
    public void onRefresh(PullToRefreshBase refreshView) {

        // A header pull reloads page 0 for the current dateMode, and a footer pull requests the
        // next page; their requests complete the refresh. If dateMode matches no branch, nothing
        // is requested.
        if (pullListView.getCurrentMode().showHeaderLoadingLayout()) {
            // A pull-down clears both lists first, so the page-0 response rebuilds the list from
            // scratch for the range the current dateMode describes.
            items.clear();//请求数据前清除原来的数据
            moreItems.clear();
            if (dateMode == 1) {// （1=查询）
                page = 0;

                String startTime = startButton.getText() + "";
                String endTime = endButton.getText() + "";
                requestData(startTime,endTime,page,"8",1);
                Logger.debug(TAG,"***onRefresh2:mPage的值： *****" + page);
            }
            if (dateMode == 2) {// （2=今天）
                page = 0;
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                String todaystr = sdf.format(cal.getTime());
                moreItems.clear();
                requestData(todaystr,todaystr,page,"8",2);
            }
            if (dateMode == 3) {// （3=查询昨日）
                page = 0;
                Calendar cal1 = Calendar.getInstance();
                cal1.add(Calendar.DATE, -1);

                SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd ");

                String yesterstr = sdf1.format(cal1.getTime());

                moreItems.clear();
                requestData(yesterstr, yesterstr, page, "8", 3);
            }
            if (dateMode == 4) {// （4=查询前日）
                page = 0;
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.DATE, -2);
                SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd ");
                String yesterdystr = sdf1.format(cal.getTime());
                moreItems.clear();
                requestData(yesterdystr, yesterdystr, page, "8", 4);
            }

        } else if (pullListView.getCurrentMode().showFooterLoadingLayout()) {
            // A pull-up increments page before requesting. After the initial page 0, the first
            // pull-up asks for page 1 and the next for page 2; any button or pull-down resets it
            // to 0. The response is appended through moreItems.
            if (dateMode == 1) {// （1=查询）
                // 上拉加载更多
                page++;
                String startTime = startButton.getText() + "";
                String endTime = endButton.getText() + "";
                moreItems.clear();
                requestMoreData(startTime, endTime, page, "8");
                Logger.debug(TAG,"***onRefresh2:mPage的值： *****" + page);
            }
            if (dateMode == 2) {// （2=今天）
                page++;
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                String todaystr = sdf.format(cal.getTime());
                moreItems.clear();
                requestMoreData(todaystr,todaystr,page,"8");
            }
            if (dateMode == 3) {// （3=查询昨日）
                page++;
                Calendar cal1 = Calendar.getInstance();
                cal1.add(Calendar.DATE, -1);

                SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd ");

                String yesterstr = sdf1.format(cal1.getTime());

                moreItems.clear();
                requestMoreData(yesterstr,yesterstr,page,"8");

            }
            if (dateMode == 4) {// （4=查询前日）
                page++;
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.DATE, -2);
                SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd ");
                String yesterdystr = sdf1.format(cal.getTime());
                moreItems.clear();
                requestMoreData(yesterdystr,yesterdystr,page,"8");

            }
        } else {
            // Neither the header nor the footer is showing, so there is nothing to load and the
            // indicator is simply stopped.
            pullListView.onRefreshComplete();
        }
    }

    // 滑动到最后一项
    @Override
    public void onLastItemVisible() {
    }

    /**
     * Uses the same query as requestData but appends the returned page instead of replacing the
     * list. mPage carries the page index that onRefresh has already advanced.
     */
    public void requestMoreData(String starttime, String endtime, int mPage, String type){
        showLoading(this);
        Logger.debug(TAG,"*里面的**onRefresh:mPage的值： *****"+page);
        try {
        	request = recommendApi.queryRecommend(this, starttime, endtime, mPage, type, new HttpHelper.HttpCallback() {
                @Override
                public void onFailure(Call call, IOException exception) {
                    hideLoading();
                    finishRefresh();
                    handler4.post(new Runnable() {
                        @Override
                        public void run() {
                            countText.setText("0");
                            items.clear();
                            adapter.notifyDataSetChanged();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    hideLoading();
                    finishRefresh();
                    final String bodyStr = response.body().string();
                    Logger.info(TAG,"下拉请求成功。"+bodyStr);
                    // When the HTTP status or JsonParseUtil.isStatusOk rejects the body, only the
                    // loader and the refresh indicator are stopped; no message is shown.
                    if (response.isSuccessful() && JsonParseUtil.isStatusOk(bodyStr)){

                        try {
                            JSONObject objectmore = new JSONObject(bodyStr);
                            totalCount = objectmore.optInt("count");
                            handler4.post(new Runnable() {
                                @Override
                                public void run() {
                                    // 获取返回对象的Data
                                    JSONArray jsonArray = objectmore.optJSONArray("data");
                                    // An empty page leaves the list unchanged. page is not rolled
                                    // back, so the next pull-up asks for the index after it.
                                    if (jsonArray.length() != 0) {
                                        Logger.debug(TAG, "+++++++++++++++++++++++");
                                        Logger.debug(TAG, "+++++++++jsonArray.data.size++++++++++++++" + jsonArray.length());
                                        int lengh = jsonArray.length();
                                        for (int i = 0; i < lengh; i++) {
                                            // 实体
                                            RecommendCheck recordEntity = new RecommendCheck();
                                            // 取出每个对象
                                            JSONObject jsonObject = jsonArray.optJSONObject(i);
                                            recordEntity.registerDay = jsonObject.optString("datetime");
                                            recordEntity.registerNum = jsonObject.optString("mobile");// 用户号
                                            recordEntity.count = totalCount;
                                            // Rows are staged in moreItems, which onRefresh
                                            // cleared before this call, and then appended to items
                                            // in one step by addItems.
                                            moreItems.add(recordEntity);

                                        }

                                        pullListView.onRefreshComplete();
                                        ((RecordAdapter) adapter).addItems(moreItems); // 即时更新
                                    } else {
                                        adapter.notifyDataSetChanged();
                                        pullListView.onRefreshComplete();

                                    }
                                    loadingMore = false;
                                }
                            });


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onDestroy() {
        // Cancels a pending call so its callbacks stop before the activity is torn down.
        cancelRequest();
        super.onDestroy();
    }
}
