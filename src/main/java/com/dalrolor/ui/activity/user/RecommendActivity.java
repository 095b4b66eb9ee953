/*
 * Shows a pager of months and, below it, a paged ranking list for the selected month. onCreate
 * builds the month pages from the saved start month. If that value is still the default, it first
 * asks the server for the start month, saves it, rebuilds the pager and then requests month info.
 * Each month-info response for the selected page fills that page and starts the first rank
 * request; rank responses replace or extend the list. The callbacks share curPage, isLoading and
 * the calls map, and post their UI work through handler4.
 */
package com.dalrolor.ui.activity.user;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolor.R;
import com.dalrolor.common.constants.ApiUrls;
import com.dalrolor.common.log.Logger;
import com.dalrolor.common.utils.JsonParseUtil;
import com.dalrolor.common.utils.StringUtils;
import com.dalrolor.net.HttpHelper;
import com.dalrolor.net.RecommendApi;
import com.dalrolor.net.RequestBuilder;
import com.dalrolor.entities.MonthItem;
import com.dalrolor.entities.RankInfo;
import com.dalrolor.entities.RecMonthInfo;
import com.dalrolor.ui.base.BaseActivity;
import com.dalrolor.ui.view.ToastHelper;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecommendActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, HttpHelper.HttpCallback{
    private static final String TAG = "RecommendActivity";

    /**
     * Number of rank entries asked for per request; curPage is the page index sent with it.
     */
    private static final int PAGE_SIZE = 10;

    private ViewPager mMonthViewPager;
    private MonthPagerAdapter monthPagerAdapter;
    /**
     * In-flight calls keyed by endpoint URL, so a new start-month or rank request cancels the
     * previous one. Month-info calls are keyed by URL plus month and are never cancelled
     * individually, so several can be pending at once; onResponse drops the ones for a month that
     * is no longer selected.
     */
    private Map<String, Call> calls = new HashMap<>();
    private RecommendApi recommendApi = new RequestBuilder<RecommendApi>().create(RequestBuilder.ApiType.RECOMMEND);


    private RelativeLayout mTitleLayout;

    private PullToRefreshListView mPullToRefreshListView;
    private ListView mListView;
    private BaseAdapter rankingAdapter;
    /**
     * The same list instance is handed to RankingAdapter, so the adapter's replace, append and
     * clear methods change this field directly.
     */
    private List<RankInfo> rankList = new ArrayList<>();
    /**
     * Zero-based rank page. It grows by one when the list end is reached, drops back to 0 on
     * refresh or month change, and steps back by one when a rank request fails.
     */
    private int curPage = 0;
    /**
     * Guards against overlapping rank requests. It is set before each request and cleared when
     * that request completes or fails.
     */
    private boolean isLoading = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommend);
        StringUtils.init(RecommendActivity.this);
        mMonthViewPager = (ViewPager)findViewById(R.id.pager);
        mTitleLayout = (RelativeLayout)findViewById(R.id.title_family_layout);


        // init PullToRefreshListView
        initRefreshList();
        rankingAdapter = new RankingAdapter(this, rankList);
        mListView.setAdapter(rankingAdapter);
        findViewById(R.id.img_more).setOnClickListener(this);

        // init MonthViewPager
        initMonthPager();

        // get min month
        if(getMinMonth().equals("201512")){
            requestMinMonth();
        }else{
            // After initMonthPager the current item is the last page, i.e. the newest month.
            requestMonth(monthPagerAdapter.getCurMonth(mMonthViewPager.getCurrentItem()));
        }

        // Hidden again by hideLoading in the response and failure branches.
        showLoading(this);
    }

    private void initRefreshList(){
        mPullToRefreshListView = (PullToRefreshListView)findViewById(R.id.lv_ranking);
        mPullToRefreshListView.setScrollingWhileRefreshingEnabled(true);
        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                // A pull-refresh during a load just stops the spinner, so a second rank request is
                // not started on top of the first.
                if (!isLoading) {
                    curPage = 0;
                    requestRank(monthPagerAdapter.getCurMonth(mMonthViewPager.getCurrentItem()),curPage,PAGE_SIZE);
                } else {
                    mPullToRefreshListView.onRefreshComplete();
                }
            }
        });
        mPullToRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

            @Override
            public void onLastItemVisible() {
                // isLoading is set before the request so that repeated last-item callbacks during
                // the same load cannot advance curPage twice.
                if (!isLoading && mPullToRefreshListView.isRefreshing() == false) {
                    isLoading = true;
                    curPage++;
                    requestRank(monthPagerAdapter.getCurMonth(mMonthViewPager.getCurrentItem()),curPage,PAGE_SIZE);
                }
            }
        });

        // Must run before onCreate calls setAdapter on mListView, which is why initRefreshList
        // comes first there.
        mListView = mPullToRefreshListView.getRefreshableView();
    }

    private void initMonthPager(){
        List<MonthItem> monthItems = buildMonthList();
        monthPagerAdapter = new MonthPagerAdapter(this, monthItems);
        mMonthViewPager.setAdapter(monthPagerAdapter);
        // getCount() is one past the last index; ViewPager clamps it, so the pager opens on the
        // newest month.
        mMonthViewPager.setCurrentItem(monthPagerAdapter.getCount());
        // Removing before adding keeps one registration when this method runs again after the
        // start month arrives.
        mMonthViewPager.removeOnPageChangeListener(this);
        mMonthViewPager.addOnPageChangeListener(this);
    }

    /**
     * 获取初始月份
     */
    private void requestMinMonth(){
        cancelCall(ApiUrls.getStartYearMonth);
        Call call = recommendApi.getMinMonth(this,this);
        calls.put(ApiUrls.getStartYearMonth,call);
    }

    private void requestMonth(@NonNull String month){
        Call call = recommendApi.getRecMonth(this,month,this);
        calls.put(ApiUrls.getMyRecommended+month,call);
    }

    private void requestRank(@NonNull String month,int pageset,int size){
        // The cancelled call's failure reaches onFailure with the message "Canceled", and
        // onFailure returns early for it without touching paging state.
        cancelCall(ApiUrls.getRankingList);
       Call call = recommendApi.getRankList(this,month,pageset,size,this);
        calls.put(ApiUrls.getRankingList,call);
    }

    /**
     * Builds one MonthItem per month from the saved start month up to the current month, inclusive
     * and in order. For example, start "201512" and current March 2016 give 201512, 201601, 201602
     * and 201603.
     */
    private List<MonthItem> buildMonthList(){
        List<MonthItem> items = new ArrayList<>();
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        int yearsCur = calendar.get(Calendar.YEAR);
        int monthCur = calendar.get(Calendar.MONTH) + 1;
        String tmpDate = getMinMonth();
        Logger.log(TAG, " tmpdate : " + tmpDate);
        // The start month must be at least six numeric characters with the year first; a
        // non-numeric value makes parseInt throw NumberFormatException.
        int yearsMin = Integer.parseInt(tmpDate.substring(0, 4));
        int monthMin = Integer.parseInt(tmpDate.substring(4, tmpDate.length()));
        // Months between the two dates inclusive. With start 2015/12 and current 2016/3:
        // (2016-2015+1)*12 - 12 - (12-3) + 1 = 4.
        int monthCount = (yearsCur - yearsMin + 1) * 12 - monthMin - (12 - monthCur) + 1;
        for (int i = 0; i < monthCount; i++) {
            // tmpM is taken before the year wrap below, so the wrapping step still produces 13,
            // which the modulo turns into month 1.
            int tmpM = monthMin + i;
            if (monthMin + i > 12) {
                yearsMin++; // 第一个月，往年月加1，月变为1；
                monthMin = 1;
                // On wrap the remaining count shrinks by i and i restarts at 0, so the total
                // number of items is unchanged. In the 4-month example, at i=1 the count becomes 3
                // and i becomes 0, and the loop then yields 01, 02 and 03.
                monthCount = monthCount - i;
                i = 0;
            }
            Logger.log(TAG, " tmpyear : " + yearsMin + " monthCount : "
                    + monthCount + " i : " + i);
            MonthItem item = new MonthItem();
            item.year = yearsMin + "";
            // Maps multiples of 12 to 12 rather than 0, and 13 to 1.
            int month = tmpM % 12 == 0 ? 12 : tmpM % 12;
            // Zero-pads so that year plus month forms the six-character "yyyyMM" key used by
            // getCurMonth and compared with info.month.
            item.month = month < 10 ? "0" + month : "" + month;
            Logger.log(TAG, " date to string : " + item.toString());
            items.add(item);
        }

        return items;
    }

    /**
     * Removes the call from the map as well as cancelling it, so the tag can be reused by the next
     * request.
     */
    private void cancelCall(@NonNull String tag){
        if (calls.containsKey(tag)) {
            Call call = calls.remove(tag);
            if(!call.isCanceled()){
                call.cancel();
            }
        }
    }

    /**
     * Cancels without clearing the map; it is only used from onDestroy.
     */
    protected void cancelAllCalls(){
        for (Call call : calls.values()) {
            if(!call.isCanceled()){
                call.cancel();
            }
        }
    }

    private void showPopupMenu(){
        Rect rect = new Rect();
        // 取得状态栏的高度
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

        // The top of the visible display frame is taken as the status bar height.
        int statusBarHeight = rect.top;
        // Places the popup just below the title bar, pulled up by dimen c6; offsetX is measured
        // from the right edge because of Gravity.RIGHT.
        int offsetY = statusBarHeight+ mTitleLayout.getHeight() - (int) getResources().getDimension(R.dimen.c6);
        int offsetX = (int)getResources().getDimension(R.dimen.c8);
        final View anchorView = mTitleLayout.findViewById(R.id.img_more);
        View popContent =  getLayoutInflater().inflate(R.layout.pup_dialog_recommned, null);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Dims the whole activity window while the popup is open; the dismiss listener restores
        // alpha to 1.
        lp.alpha = 0.5f;
        getWindow().setAttributes(lp);
        final PopupWindow popup = new PopupWindow(popContent, ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,true);
        // PopupWindow needs a non-null background for outside touches and Back to dismiss it on
        // older Android releases; here it is an empty bitmap drawable.
        popup.setBackgroundDrawable(new BitmapDrawable(getResources(),(Bitmap)null));
        popup.setOutsideTouchable(true);
        popup.setAnimationStyle(android.R.style.Animation_Dialog);

        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().setAttributes(lp);
            }
        });

        popup.showAtLocation(anchorView, Gravity.RIGHT | Gravity.TOP, offsetX, offsetY);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()){
                    case R.id.btn_query:
                        Logger.log(TAG," btn_query");
                        Intent intent = new Intent(RecommendActivity.this,CheckRecommendActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                        // Each button dismisses the popup, which also triggers the alpha restore.
                        popup.dismiss();
                        break;
                    case R.id.btn_know:
                        Logger.log(TAG," btn_query");
                        popup.dismiss();
                        Intent gui = new Intent(RecommendActivity.this,RecommendGuidelinesActivity.class);
                        gui.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(gui);
                        break;
                }
            }
        };
        popup.getContentView().findViewById(R.id.btn_query).setOnClickListener(listener);
        popup.getContentView().findViewById(R.id.btn_know).setOnClickListener(listener);
    }

    /**
     * 获取月份起始对外的推荐数据月份
     */
    private String getMinMonth(){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Stored as a "yyyyMM" string under "minmonth"; buildMonthList parses it by position.
        return sharedPreferences.getString("minmonth", "201512");
    }

    /**
     * 保存月份起始默认时间
     */
    private void saveMinMonth(@NonNull String month){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // commit() writes synchronously, so the pager rebuild posted afterwards in onResponse
        // already reads the new value.
        sharedPreferences.edit().putString("minmonth",month).commit();
    }

    /**
     * 解析排行榜数据
     */
    private List<RankInfo> parseRankList(@NonNull String content){
        List<RankInfo> items = new ArrayList<>();
        JSONObject root = JsonParseUtil.parseObject(content);
        // Expects a body shaped like {"data":[...]}; each array element becomes one RankInfo in
        // array order.
        JSONArray data = JsonParseUtil.parseArray(root.optString("data"));
        for(int i=0;i<data.length();i++){
            JSONObject tmpObject = data.optJSONObject(i);
            RankInfo tmpItem = JsonParseUtil.parseRankInfo(tmpObject);
            Logger.log(TAG, tmpItem.toString());
            items.add(tmpItem);
        }
        return items;
    }

    @Override
    protected void onDestroy() {
        // The listener is removed first so page callbacks cannot start new requests while the
        // activity is torn down.
        mMonthViewPager.removeOnPageChangeListener(this);
        super.onDestroy();
        cancelAllCalls();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Switching month drops the pending rank request, resets paging and clears the list. The
        // rank list for the new month is requested only after its month info arrives.
        cancelCall(ApiUrls.getRankingList);
        isLoading = false;
        curPage = 0;
        showLoading(this);
        requestMonth(monthPagerAdapter.getCurMonth(position));
        mPullToRefreshListView.onRefreshComplete();
        ((RankingAdapter)rankingAdapter).clearData();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.img_more:
                showPopupMenu();
                break;
        }
    }

    @Override
    public void onFailure(Call request, IOException e) {
        Logger.log(TAG, e.toString());
        String msg = e.getMessage();
        // Cancelled calls and failures without a message return here without hiding the loading
        // indicator or resetting isLoading.
        if(msg == null || msg.equals("Canceled")){
            return;
        }
        // Dispatch compares the full request URL string with the endpoint constants; a URL equal
        // to none of them is ignored.
        String requestName = request.request().url().toString();
        if(requestName.equals(ApiUrls.getStartYearMonth)){
            hideLoading();
        }else if(requestName.equals(ApiUrls.getMyRecommended)){
            hideLoading();
        }else if(requestName.equals(ApiUrls.getRankingList)){
            hideLoading();
            // Undoes the increment from onLastItemVisible, so the next scroll to the end asks for
            // the same page again, for example 2 -> 1 -> retry 2.
            if (curPage > 0) {
                curPage--;
            }
            isLoading = false;
            handler4.post(new Runnable() {
                @Override
                public void run() {
                    mPullToRefreshListView.onRefreshComplete();
                }
            });
        }
    }

    @Override
    public void onResponse(Call request, Response response) throws IOException {
        Logger.log(TAG, " onResponse : " + response.toString());
        // The body can only be read once, so it is read here and the string is used by every
        // branch below.
        final String content = response.body().string();
        Logger.log(TAG, " onResponse : " + content);
        final String requestName = response.request().url().toString();
        // Success needs both an HTTP success code and an OK status inside the JSON body.
        if (response.isSuccessful() && JsonParseUtil.isStatusOk(content)) {
            if(requestName.equals(ApiUrls.getStartYearMonth)){
                saveMinMonth(JsonParseUtil.parseObject(content).optString("data"));
                handler4.post(new Runnable() {
                    @Override
                    public void run() {
                        // Rebuilds the month list from the value just saved and jumps to the
                        // newest month before requesting its info.
                        initMonthPager();
                        String month = monthPagerAdapter.getCurMonth(mMonthViewPager.getCurrentItem());
                        requestMonth(month);
                    }
                });
            }else if(requestName.equals(ApiUrls.getMyRecommended)){
               final RecMonthInfo info = JsonParseUtil.parseRecMonthInfo(JsonParseUtil.parseObject(content));
                handler4.post(new Runnable() {
                    @Override
                    public void run() {
                        // Drops month info whose month no longer matches the selected page, such
                        // as a late reply after the user swiped. Otherwise it fills that page and
                        // requests rank page curPage, which is 0 after a month change.
                        if(monthPagerAdapter.getCurMonth(mMonthViewPager.getCurrentItem()).equals(info.month)){
                            monthPagerAdapter.setMonthInfo(mMonthViewPager.getCurrentItem(),info);
                            isLoading = true;
                            requestRank(monthPagerAdapter.getCurMonth(mMonthViewPager.getCurrentItem()),curPage,PAGE_SIZE);
                        }else{
                            hideLoading();
                        }
                    }
                });
            }else if(requestName.equals(ApiUrls.getRankingList)){
                hideLoading();
                final List<RankInfo> rankInfos = parseRankList(content);
                handler4.post(new Runnable() {
                    @Override
                    public void run() {
                        mPullToRefreshListView.onRefreshComplete();
                        // Page 0 (first load, pull-refresh or new month) replaces the list; later
                        // pages are appended.
                        if (curPage == 0) {
                            ((RankingAdapter) rankingAdapter).replaceData(rankInfos);
                        } else {
                            ((RankingAdapter) rankingAdapter).appendData(rankInfos);
                        }
                        isLoading = false;
                    }
                });
            }
        } else {
            // Non-success path: stops loading state and the spinner, then reports the error.
            isLoading = false;
            hideLoading();
            handler4.post(new Runnable() {
                @Override
                public void run() {
                    mPullToRefreshListView.onRefreshComplete();
                }
            });
            // When this returns true no toast is shown here.
            boolean needRelogin = showCrowdedOfflineIfNeeded(content);
            if(!needRelogin){
                JSONObject tmpObject = JsonParseUtil.parseObject(content);
                String tmpMsg = "";
                if (tmpObject != null) {
                    tmpMsg = tmpObject.optString("msg");
                }
                // Without a "msg" field in the body, the generic network toast is shown.
                if (TextUtils.isEmpty(tmpMsg)) {
                    ToastHelper.showTextRes(this, R.string.toast_check_network, Toast.LENGTH_SHORT);
                } else {
                    showToast(this,tmpMsg,true);
                }
            }
        }
    }

    /**
     * Renders rank rows from the list it was given. The three mutators do nothing when that list
     * is null and notify the ListView after each change.
     */
    static class RankingAdapter extends BaseAdapter{
        private Context mContext;
        private LayoutInflater mInflater;
        private List<RankInfo> ranks;

        public RankingAdapter(Context context,List<RankInfo> data){
            mContext = context;
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ranks = data;
        }

        public void replaceData(List<RankInfo> data){
            if (ranks != null) {
                ranks.clear();
                ranks.addAll(data);
                notifyDataSetChanged();
            }
        }

        public void appendData(List<RankInfo> data){
            if (ranks != null) {
                ranks.addAll(data);
                notifyDataSetChanged();
            }
        }

        public void clearData() {
            if (ranks != null) {
                ranks.clear();
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return ranks.size();
        }

        @Override
        public Object getItem(int position) {
            return ranks.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null){
                // Recycled rows are reused as-is; every field is set again below, so nothing from
                // a previous row survives.
                convertView = mInflater.inflate(R.layout.item_ranking,null);
            }
            ImageView imageView = (ImageView)convertView.findViewById(R.id.img_rank);
            TextView tvRank = (TextView)convertView.findViewById(R.id.tv_ranking);
            TextView tvFamilies = (TextView)convertView.findViewById(R.id.tv_recommend);
            TextView tvPeoples= (TextView)convertView.findViewById(R.id.tv_num);
            setRankIcon(position,imageView);
            RankInfo tmpItem = ranks.get(position);
            tvRank.setText(tmpItem.ranking);
            tvFamilies.setText(tmpItem.referrerNum);
            tvPeoples.setText(mContext.getString(R.string.recommend_num_pe,tmpItem.recommendNum));
            return convertView;
        }

        /**
         * Only positions 0, 1 and 2 get a medal icon. Other rows use INVISIBLE rather than GONE,
         * so the text stays aligned.
         */
        private void setRankIcon(int position,ImageView iv) {
            if(position == 0){
                iv.setImageResource(R.drawable.ic_first_icon);
                iv.setVisibility(View.VISIBLE);
            }else if(position == 1 ){
                iv.setImageResource(R.drawable.ic_second_icon);
                iv.setVisibility(View.VISIBLE);
            }else if(position == 2 ){
                iv.setImageResource(R.drawable.ic_third_icon);
                iv.setVisibility(View.VISIBLE);
            }else{
                iv.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * One page per MonthItem. Currently instantiated page views are kept by position so that
     * setMonthInfo can write into the visible page.
     */
    static class MonthPagerAdapter extends PagerAdapter {
        private Context mContext;
        private LayoutInflater mInflater;
        private Map<String, Call> calls = new HashMap<>();
        private Map<Integer, View> items = new HashMap<>(); // key顺序不唯一存储当前view
        private List<MonthItem> datas;

        public MonthPagerAdapter(Context context, List<MonthItem> data) {
            mContext = context;
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.datas = data;
        }

        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Logger.log(TAG, "instantiateItem");
            View convertView = mInflater.inflate(R.layout.recommend_mounth, null);
            TextView mMonth = (TextView)convertView.findViewById(R.id.tv_month);
            container.addView(convertView);
            // The view is recorded by position; setMonthInfo can only update pages that are still
            // in this map.
            items.put(position, convertView);
            MonthItem item = datas.get(position);
            mMonth.setText(mContext.getString(R.string.month,item.month));
            Logger.log(TAG, "instantiateItem : " + convertView.toString());
            return convertView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            cancelCall(position + "");
            // destroy cancel request
            cancelCall(position + "");
            // Removing the view keeps setMonthInfo from writing into a page the pager has
            // discarded.
            items.remove(position);
            container.removeView((View) object);
        }

        /**
         * 获取当前月
         */
        public String getCurMonth(int pos) {
            MonthItem item = datas.get(pos);
            // Concatenates year and month, for example "2016" + "03" -> "201603", the key sent to
            // the server.
            String result = item.year + item.month;
            Logger.log(TAG, " getCurMonth : " + result);
            return result;
        }

        public View getItemView(int pos){
            return items.get(pos);
        }


        public void setMonthInfo(int pos,RecMonthInfo info) {
            // If the page view is not currently instantiated the info is silently not shown.
            if(items.containsKey(pos)){
                View item = items.get(pos);

                TextView tvRank = (TextView)item.findViewById(R.id.tv_ranking);
                TextView tvFamilies = (TextView)item.findViewById(R.id.tv_num);
                TextView tvTip = (TextView)item.findViewById(R.id.tv_month_tip);
                tvRank.setText(mContext.getString(R.string.month_rank,info.ranking));
                tvFamilies.setText(info.count);
                // The tip is chosen in order: ranking "1" gives the first-place tip; otherwise a
                // count of "0" gives the last tip; otherwise the tip shows rangeNum.
                if(info.ranking.equals("1")){
                    tvTip.setText(R.string.month_rank_tip_first);
                }else if (info.count.equals("0")){
                    tvTip.setText(R.string.month_rank_tip_last);
                }else{
                    tvTip.setText(mContext.getString(R.string.month_rank_tip_num,info.rangeNum));
                }
            }
        }

        private void cancelCall(String tag){
            if (calls.containsKey(tag)) {
                Call request = calls.remove(tag);
                if (null != request && !request.isCanceled()) {
                    request.cancel();
                }
            }
        }

        public void cancelAllCalls(){
            for (Call call : calls.values()) {
                if(!call.isCanceled()){
                    call.cancel();
                }
            }
        }
    }
}
