/*
 * Home-screen fragment that fetches two advertising slots and a health-news list from the server,
 * keeps each in the local database, and draws them from there. It also sends taps on the feature
 * tiles to other activities, and most tiles require a logged-in user. onCreateView binds the
 * views, builds the carousel loader, and fires the top and bottom banner requests. Each response
 * callback replaces the cached rows of its kind and then posts view work to handler2. Keyword
 * events from EventBus go through loadHotInfos, which shows cached news and then requests fresh
 * news. Every request's Call is collected so onDestroy can cancel it, clear queued handler work
 * and unregister both listeners.
 */
package com.dalrolor.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.dalrolor.R;
import com.dalrolor.callback.HotInfoRefreshListener;
import com.dalrolor.callback.KeywordListener;
import com.dalrolor.common.constants.ApiUrls;
import com.dalrolor.common.dialog.GsonHelper;
import com.dalrolor.common.core.EventBus;
import com.dalrolor.common.log.Logger;
import com.dalrolor.common.tools.NetworkUtils;
import com.dalrolor.common.image.loader.ImageLoaderHelper;
import com.dalrolor.common.utils.JsonParseUtil;
import com.dalrolor.common.utils.ListUtils;
import com.dalrolor.dao.AdDao;
import com.dalrolor.dao.FamilyDao;
import com.dalrolor.dao.HospitalDao;
import com.dalrolor.dao.InfoMessageDao;
import com.dalrolor.dao.UserDao;
import com.dalrolor.entities.ADInfo2;
import com.dalrolor.entities.Family;
import com.dalrolor.entities.Hospital;
import com.dalrolor.entities.InfoMessage;
import com.dalrolor.net.ApiClient;
import com.dalrolor.net.HttpHelper;
import com.dalrolor.net.RequestBuilder;
import com.dalrolor.ui.adapter.HotInfoAdapter;
import com.dalrolor.ui.activity.records.BaseObtainRecordFragment;
import com.dalrolor.ui.activity.records.ObtainRecordActivity;
import com.dalrolor.ui.activity.records.UpLoadMedicaRecordActivity;
import com.dalrolor.ui.activity.user.BottomAdInfoActivity;
import com.dalrolor.ui.activity.user.ChooseHospitalActivity;
import com.dalrolor.ui.activity.user.ChoosePatientActivity;
import com.dalrolor.ui.activity.user.QueryTypeActivity;
import com.dalrolor.ui.gallery.activity.GalleryActivity;
import com.dalrolor.ui.view.ImageCycleView;
import com.dalrolor.ui.view.ToastHelper;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MainFragment extends BaseObtainRecordFragment implements View.OnClickListener, KeywordListener, HotInfoRefreshListener {
    private static final String TAG3 = "MainFragment";
    private static final int REQUEST_GALLERY = 1;
    private static final int REQUEST_QUERY_TYPE=14;
    private ImageCycleView cycleView;
    /**
     * A single client serves the top banner, bottom banner and news requests.
     */
    private ApiClient apiClient = (ApiClient) new RequestBuilder<>().build(RequestBuilder.ApiType.NONE);

    private ImageView bottomAdView;
    private ListView hotInfoList;
    /**
     * Declared as a Runnable but only ever assigned a BannerLoader; initAds casts it back to read
     * its view reference.
     */
    private Runnable bannerLoader;
    private HotInfoAdapter hotInfoAdapter;
    private List<InfoMessage> hotInfos = new ArrayList<>();
    /**
     * Holds the most recently started request and is overwritten by every load; calls keeps each
     * one, so cancelCall also reaches earlier requests.
     */
    private Call call;
    private final List<Call> calls = new ArrayList<>();
    /**
     * Starts empty and changes only when onKeywordChanged gets non-empty text; the booking tile
     * passes it on as an extra.
     */
    private String keyword = "";
    private RelativeLayout hotTitleLayout;
    /**
     * Stays null until a bottom-banner response passes the status check; after that it may be an
     * empty list, which is why onClick checks both null and size.
     */
    private ArrayList<ADInfo2> bottomAds;
    /**
     * File name of the first bottom ad; the ad detail page receives it.
     */
    private String bottomAdFileName;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The keyword listener is registered in onCreate and the hot-info listener in
        // onCreateView; onDestroy removes both.
        EventBus.getInstance().registerKeywordListener((KeywordListener) this);
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without a parent; the fragment framework attaches the returned
        // view.
        View root = inflater.inflate(R.layout.fragment_main, null);
        // bindViews has to come first, because initAds captures cycleView and the bottom-banner
        // callback writes into bottomAdView.
        bindViews(root);
        initAds();
        loadBottomBanner();
        // Family and config data are requested only when a user is present; the banners load for
        // everyone.
        if(hasUser()){
            requestCheckupFamilies();
            requestConfig();
        }

        EventBus.getInstance().registerHotInfoListener((HotInfoRefreshListener) this);
        return root;
    }

    /**
     * Shows a toast and nothing else; callers still send their requests when offline.
     */
    private void checkNetwork() {
        if (!NetworkUtils.isConnected(getActivity())) {
            ToastHelper.showTextRes(getActivity(), R.string.toast_check_network, Toast.LENGTH_SHORT);
        }
    }

    private void initAds() {
        // Must run after bindViews, because the loader captures cycleView when it is created. It
        // is created again whenever the carousel view is recreated, and reused otherwise.
        if (bannerLoader == null || ((BannerLoader) bannerLoader).viewRef.get() != cycleView) {
            bannerLoader = new BannerLoader(getActivity(), cycleView);
        }
        // The warning comes before the request, but the request is sent anyway.
        checkNetwork();
        loadTopBanner();
    }

    private void loadTopBanner() {
        cancelRequest(ApiUrls.getHomePublicity);
        // Asks for the BANNER_1 slot; the returned Call is stored in both call and calls.
        call = apiClient.requestHomePublicity(getActivity(), "BANNER_1", new HttpHelper.HttpCallback() {

            @Override
            public void onFailure(Call call, IOException exception) {
                Logger.debug(TAG3, "广告轮播请求失败 request: " + call.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // An OkHttp body can be read only once, so the string is kept for both logging and
                // parsing.
                String response1 = response.body().string();

                Logger.debug(TAG3, "广告轮播请求成功 response: " + response1);
                // On an HTTP error or a bad status in the JSON, the cached rows stay as they are
                // and the carousel is not refreshed.
                if (!response.isSuccessful() || !JsonParseUtil.isStatusOk(response1)) {
                    return;
                }
                // 每向数据库添加新的广告数据之前先要将表中的数据清空
                List<ADInfo2> listAd = AdDao.query(getActivity(), "type='" + "BANNER_1" + "'", null, false);
                // Only the rows returned by the BANNER_1 query are deleted; rows of other types
                // stay.
                AdDao.deleteAll(getActivity(), listAd);
                ArrayList<ADInfo2> infos = GsonHelper.parseBannerAds(response1);
                AdDao.insertAll(getActivity(), infos);
                // The carousel is filled by the posted loader re-reading the database, not from
                // infos, so it shows exactly what was stored.
                handler2.post(bannerLoader);
            }
        });
        calls.add(call);
    }

    private void loadBottomBanner() {
        checkNetwork();
        cancelRequest(ApiUrls.getAdvList);
        // Same flow as the top banner, but for the BANNER_2 slot, which shows as a single image
        // under the carousel.
        call = apiClient.requestAdvList(getActivity(), "BANNER_2", new HttpHelper.HttpCallback() {
            @Override
            public void onFailure(Call call, IOException exception) {
                Logger.debug(TAG3, "首页底部广告请求失败 request: " + call.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String response1;
                Logger.debug(TAG3, "首页底部广告请求成功1 response: " + response.toString());
                response1 = response.body().string();

                Logger.debug(TAG3, "首页底部广告请求成功2 response: " + response1);
                if (!response.isSuccessful() || !JsonParseUtil.isStatusOk(response1)) {
                    return;
                }
                // 每向数据库添加新的广告数据之前先要将表中的数据清空
                List<ADInfo2> listAd = AdDao.query(getActivity(), "type='" + "BANNER_2" + "'", null, false);
                AdDao.deleteAll(getActivity(), listAd);
                bottomAds = GsonHelper.parseAdList(response1);
                // On an empty result the old BANNER_2 rows are already gone, nothing is drawn, and
                // bottomAds stays empty, so the ad tap does nothing.
                if(bottomAds.size()==0)return;
                // Tags each parsed ad with BANNER_2 so the type-filtered query above finds it next
                // time.
                for(ADInfo2 ad:bottomAds){
                    ad.type="BANNER_2";
                }
                AdDao.insertAll(getActivity(), bottomAds);
                // The image view is touched only inside the posted runnable, not directly in the
                // network callback.
                handler2.post(new Runnable() {
                    @Override
                    public void run() {
                       // Decodes the image downsampled by a power of two to limit memory use.
                       ImageScaleType cacheMode = ImageScaleType.IN_SAMPLE_POWER_OF_2;
                       ImageLoaderHelper.displayImage(bottomAds.get(0).bsPicUrl, bottomAdView, buildImageOptions(true, cacheMode));

                    }
                });
                // Set after the display is posted; the ad click handler reads it.
                bottomAdFileName=bottomAds.get(0).bsFileName;
            }
        });
        calls.add(call);
    }

    /**
     * Shared display options: the small_banner drawable for an empty URI, disk caching, EXIF
     * orientation and a 300 ms fade-in.
     */
    private DisplayImageOptions buildImageOptions(boolean needRound, ImageScaleType cacheMode) {
        return new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.small_banner)
                .cacheOnDisk(true).considerExifParams(true).imageScaleType(cacheMode)
                .displayer(new FadeInBitmapDisplayer(300))
                .bitmapConfig(needRound ? Bitmap.Config.RGB_565 : Bitmap.Config.RGB_565)
                .build();
    }

    /**
     * call is usually also in calls; the isCanceled checks skip requests that were already
     * cancelled.
     */
    private void cancelCall() {
        if (call != null && !call.isCanceled()) {
            call.cancel();
        }
        for (Call pending : calls) {
            if (pending != null && !pending.isCanceled()) {
                pending.cancel();
            }
        }
    }

    /**
     * Static, and holds the carousel only through a weak reference. If it runs after the view is
     * gone, it finds null and draws nothing. The context is held strongly.
     */
    static class BannerLoader implements Runnable {
        final WeakReference<ImageCycleView> viewRef;
        Context context;

        public BannerLoader(Context context, ImageCycleView cycleView) {
            this.context = context;
            viewRef = new WeakReference<>(cycleView);
        }

        @Override
        public void run() {
            // Null when getActivity() returned null at construction time, for example before the
            // fragment was attached.
            if (context == null) {
                return;
            }
            List listAd = AdDao.queryList(context, "type='" + "BANNER_1" + "'", null, false);
            // With no cached BANNER_1 rows, the carousel keeps whatever it was showing.
            if (listAd.size() == 0) {
                return;
            }
            Logger.info(TAG3,"---listAd.size()----"+listAd.size());
            ImageCycleView imageCycleView = viewRef.get();
            if (imageCycleView != null) {
                // Cleared first and then given the full cached list, so each run shows the current
                // cache contents.
                imageCycleView.clearImages();
                imageCycleView.setImageResources(listAd, null);

                Logger.debug(TAG3, "广告轮播请求成功6 infos.length: " + listAd.size());
            }
        }
    }

    @Override
    protected void startActivityClearTop(Class clazz) {
        Intent intent = new Intent(getActivity(), clazz);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Shows cached news at once, then refreshes from the server. Both branches end in
     * loadHealthNews, so a null cache result only skips the immediate display.
     */
    public void loadHotInfos(String keywords) {
        // The cache query ignores keywords; every stored type '1' row is shown until the fresh
        // response arrives.
        hotInfos = InfoMessageDao.query(getActivity(), "type='1'", null, false);
        if (hotInfos != null) {
            hotInfoAdapter = new HotInfoAdapter(getActivity(), hotInfos);
            hotInfoList.setAdapter(hotInfoAdapter);
            resetListPosition(hotInfoList, hotInfoAdapter, hotInfos.size());
            loadHealthNews(keywords);
        }else loadHealthNews(keywords);

    }
    public void loadHealthNews(String keywords) {
        // The Call joins calls so onDestroy can cancel it; the fixed arguments go to the client
        // unchanged.
        call = apiClient.requestInfoList(getActivity(), "1", "0", 1, "5", keywords, new HttpHelper.HttpCallback() {
            @Override
            public void onFailure(Call call, IOException exception) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String response1 = response.body().string();

                Logger.debug(TAG3, "健康头条返回：" + response1);
                if (!response.isSuccessful() || !JsonParseUtil.isStatusOk(response1)) {
                    return;
                }
                final List<InfoMessage> infos;
                // Locks on the class, so delete-parse-insert runs from overlapping responses, such
                // as quick keyword changes, do not interleave, even across fragment instances.
                synchronized (MainFragment.class) {
                    // 每向数据库添加新的资讯数据之前先要将表中的数据清空
                    List<InfoMessage> listAd = InfoMessageDao.query(getActivity(), "type=1 AND cityinfo=1", null, false);
                    // Only rows with type=1 and cityinfo=1 are deleted; the new rows get both
                    // values below so the next cache read picks them up.
                    InfoMessageDao.deleteAll(getActivity(), listAd);
                    infos = GsonHelper.parseInfoMessages(response1);
                    for (InfoMessage infoMessage : infos) {
                        infoMessage.type = "1";
                        infoMessage.cityinfo = 1;
                    }
                    InfoMessageDao.insertAll(getActivity(), infos);
                }
                Logger.info(TAG3,"333---"+infos.size());
                // The list swap happens on handler2 because the network callback must not touch
                // views.
                handler2.post(new Runnable() {
                    @Override
                    public void run() {
                        hotInfos = infos;
                        // An empty result hides the section title; the list still gets an empty
                        // adapter, so old entries disappear.
                        if(hotInfos.size()==0){
                            hotTitleLayout.setVisibility(View.GONE);
                        }else {
                            hotTitleLayout.setVisibility(View.VISIBLE);
                        }
                        // A new adapter is built on each refresh rather than updating the old
                        // one's data.
                        hotInfoAdapter = new HotInfoAdapter(getActivity(), hotInfos);
                        hotInfoList.setAdapter(hotInfoAdapter);
                        hotInfoAdapter.notifyDataSetChanged();
                        resetListPosition(hotInfoList, hotInfoAdapter, hotInfos.size());
                    }
                });
            }
        });
        calls.add(call);
    }


    /**
     * Every clickable view routes to this fragment's onClick. This must run before any code that
     * uses hotInfoList, cycleView, bottomAdView or hotTitleLayout.
     */
    private void bindViews(View root) {
        root.findViewById(R.id.layout_checkReport).setOnClickListener(this);
        root.findViewById(R.id.layout_bookingRegister).setOnClickListener(this);
        root.findViewById(R.id.layout_upload).setOnClickListener(this);
        root.findViewById(R.id.layout_quick_checkReport).setOnClickListener(this);
        root.findViewById(R.id.layout_Reportremind).setOnClickListener(this);
        hotInfoList = (ListView) root.findViewById(R.id.list_hotInfos);
        TextView more_hotinfo = (TextView) root.findViewById(R.id.more_hotinfo);
        hotTitleLayout =(RelativeLayout) root.findViewById(R.id.layout_hotTitle);
        cycleView = (ImageCycleView) root.findViewById(R.id.ad_view);
        more_hotinfo.setOnClickListener(this);
        bottomAdView = (ImageView) root.findViewById(R.id.iv_bottomAd);
        bottomAdView.setOnClickListener(this);
        hotTitleLayout.setOnClickListener(this);

    }

    /**
     * Delegates to ListUtils.adjustListView with zero for both numeric arguments.
     */
    private void resetListPosition(ListView list, HotInfoAdapter adapter, int size) {
        ListUtils.adjustListView(list, 0, 0);
    }

    /**
     * Sends both values as strings under the keys "label" and "extra".
     */
    protected void launchActivityWithExtras(Class activity, String label, String extra) {
        Intent intent = new Intent(getActivity(), activity);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("label", label);
        intent.putExtra("extra", extra);
        startActivity(intent);
    }

    /**
     * 携带返回值启动其他Activity
     */
    protected void launchActivityForResult(Class activity, int requestCode) {
        // The result comes back through onActivityResult with the given request code.
        Intent intent = new Intent(getActivity(), activity);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, requestCode);
    }


    private Family getSelfPatient() {
        // Matches the current user's uid together with the relation value that marks the user's
        // own record.
        String whereClause = "userID='" + UserDao.getCurrentUser(getActivity()).uid + "' AND relation='本人'";
        return FamilyDao.queryOne(getActivity(), whereClause, null, false);
    }

    /**
     * Passes the selected image paths under "data" with flag 0.
     */
    private void uploadRecords(ArrayList<String> imageList) {
        Intent intent = new Intent(getActivity(), UpLoadMedicaRecordActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putStringArrayListExtra("data", imageList);
        intent.putExtra("flag", 0);
        startActivity(intent);
    }

    /**
     * 协带Int型参数启动其他Activity
     */
    private void launchActivityWithIntExtra(Class activity, String label, int extra) {
        // Uses the same "extra" key as launchActivityWithExtras but stores an int, so the receiver
        // must read it as an int.
        Intent intent = new Intent(getActivity(), activity);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("label", label);
        intent.putExtra("extra", extra);
        startActivity(intent);
    }

    /**
     * Routes by view id, and only the hospital code passed as type is forwarded: to
     * QueryTypeActivity as "hospital_id" and to ObtainRecordActivity as "hid".
     */
    private void handleRecordClick(int id, int hospitalId,String type) {

        if (id == R.id.layout_checkReport) {
            openQueryType(type);

        } else if (id == R.id.layout_Reportremind) {
            Intent intent = new Intent(getContext(), ObtainRecordActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("label", getString(R.string.report_remaind));
            intent.putExtra("extra", "");
            intent.putExtra("hid",type);
            startActivity(intent);
        }
    }

    private void openQueryType(String hospitalId) {
        Intent intent = new Intent(getContext(), QueryTypeActivity.class);
        intent.putExtra("hospital_id",hospitalId);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Started for a result with code REQUEST_QUERY_TYPE.
        startActivityForResult(intent, REQUEST_QUERY_TYPE);
    }


    @Override
    public void onClick(View v) {
        // Every tile except the two news links requires a logged-in user; otherwise the login
        // screen opens.
        switch (v.getId()) {
            case R.id.layout_checkReport:

                if (hasUser()) {
                    Logger.info(TAG3, "查报告");
                    // Looks up one fixed hospital code in the local table; if that row is not
                    // cached, the tap does nothing.
                    Hospital hospital =HospitalDao.queryOne(getContext(),"code='PSA1608020301'",null,false);
                    if(hospital!=null)
                    handleRecordClick(R.id.layout_checkReport, hospital.hid, hospital.code);
                } else startLoginActivity();

                break;
            case R.id.layout_bookingRegister:
                if (hasUser()) {
                    launchActivityWithExtras(ChooseHospitalActivity.class,getString(R.string.order_registration),keyword);
                } else startLoginActivity();

                break;
            case R.id.layout_Reportremind:
                if (hasUser()) {
                    Hospital hospital =HospitalDao.queryOne(getContext(),"code='PSA1608020301'",null,false);
                    if(hospital!=null)
                    handleRecordClick(R.id.layout_Reportremind, hospital.hid, hospital.code);
                } else startLoginActivity();
                break;
            case R.id.layout_upload:

                if (hasUser()) {
                    launchActivityForResult(GalleryActivity.class, REQUEST_GALLERY);
                }  else startLoginActivity();
                break;
            case R.id.layout_quick_checkReport:
                if (hasUser()) {
                    launchActivityWithIntExtra(ChoosePatientActivity.class, getString(R.string.quick_check_report), 1);
                } else startLoginActivity();

                break;
            case R.id.iv_bottomAd:
                if (hasUser()) {
                    // Checks connectivity first, because the detail page depends on the network.
                    if (!NetworkUtils.isConnected(getActivity())) {
                        ToastHelper.showTextRes(getActivity(), R.string.toast_check_network, Toast.LENGTH_SHORT);
                        return;
                    }
                    // The detail page opens only if the last bottom-banner response contained at
                    // least one ad.
                    if (bottomAds != null && bottomAds.size() > 0) {
                        Logger.info(TAG3, "底部广告详情页面");
                        Intent intent = new Intent(getActivity(), BottomAdInfoActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("bsFileName",bottomAdFileName);
                        startActivity(intent);
                    }
                }    else startLoginActivity();
                break;
            case R.id.layout_hotTitle:
            case R.id.more_hotinfo:
                Logger.info(TAG3, "点击更多资讯");
                // Switches the host activity's ViewPager to page index 3 without animation, then
                // posts a page-change event with value 1.
                ViewPager pager = (ViewPager) getActivity().findViewById(R.id.pager);
                pager.setCurrentItem(3, false);
                EventBus.getInstance().postPageChange(1);
                break;
        }

    }

    @Override
    public void onResume() {
        // Carousel cycling follows the fragment's visibility: it starts in onResume and stops in
        // onPause.
        cycleView.startImageCycle();
        super.onResume();
    }

    @Override
    public void onPause() {
        cycleView.stopImageCycle();
        super.onPause();
    }

    @Override
    protected void onRequestResult(boolean isCache, String url, String result) {
        if (isCache) {
            if (url.equals(CONFIG_URL)) {
            }
        } else if (url.equals(CONFIG_URL)) {
        }
    }

    @Override
    public void onDestroy() {
        // Network requests are cancelled first, then queued handler work is removed, so no posted
        // callback touches the carousel after it is released.
        cancelCall();
        cycleView.releaseImageCycle();
        ImageLoaderHelper.clearCache();
        handler2.removeCallbacksAndMessages(null);
        EventBus.getInstance().unregisterHotInfoListener((HotInfoRefreshListener) this);
        EventBus.getInstance().unregisterKeywordListener((KeywordListener) this);

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            // The returned string is stored in the inherited medicalCardNo and opens
            // ObtainRecordActivity with the scan label.
            medicalCardNo = data.getStringExtra("result");
            launchActivityWithExtras(ObtainRecordActivity.class,
                    getString(R.string.report_scan), medicalCardNo);
        } else if (requestCode == REQUEST_GALLERY && resultCode == Activity.RESULT_OK) {
            // The gallery returns paths under "datas", which are forwarded to the upload screen
            // under "data".
            uploadRecords(data.getStringArrayListExtra("datas"));
        }
    }

    @Override
    public void onHotInfoRefresh() {
        // Only logs; the list refresh itself is driven by keyword events.
        Logger.info(TAG3, "热门--刷新回调");
    }

    @Override
    public void onKeywordChanged(final String text) {
        // Posts to handler2 so loadHotInfos, which touches the list view, does not run on the
        // caller's thread.
        handler2.post(new Runnable() {
            @Override
            public void run() {
                // Empty text leaves the stored keyword unchanged, so the booking tile keeps the
                // previous keyword while the news list is loaded with an empty one.
                if (!text.equals("")) {
                    keyword = text;
                    loadHotInfos(keyword);
                } else {

                    loadHotInfos("");
                }
            }
        });
    }
}
