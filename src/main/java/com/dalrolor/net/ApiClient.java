/*
 * Declares the app's general server requests. Each method takes a Context and an
 * HttpHelper.HttpCallback and returns the okhttp3 Call, so the caller can cancel the request; the
 * reply reaches the callback. Paging methods take the page as an int but the page size as a
 * String.
 */
package com.dalrolor.net;

import android.content.Context;

import okhttp3.Call;

/** General requests: home screen, articles, areas, hospitals, bookings and health archive. */
public interface ApiClient {

    Call getDepartments(Context context, String url, HttpHelper.HttpCallback callback);

    /**
     * Like getDepartments, it takes the full URL from the caller.
     */
    Call requestByUrl(Context context, String url, HttpHelper.HttpCallback callback);

    Call requestHospitalsByArea(Context context, String cityName, HttpHelper.HttpCallback callback);

    Call requestHomePublicity(Context context, String adType, HttpHelper.HttpCallback callback);

    Call requestAdvList(Context context, String adType, HttpHelper.HttpCallback callback);

    Call getZiXunTypes(Context context, HttpHelper.HttpCallback callback);

    Call requestInfoList(Context context, String zType, String typeId, int page, String pageSize, String keywords,
                         HttpHelper.HttpCallback callback);

    Call requestInfoListByType(Context context, int page, String pageSize, HttpHelper.HttpCallback callback);

    /**
     * Areas are requested with a String cityId and sub-areas with an int areaCode. Hospitals are
     * requested by the city's name rather than its id.
     */
    Call getAreas(Context context, String cityId, HttpHelper.HttpCallback callback);

    Call getSubAreas(Context context, int areaCode, HttpHelper.HttpCallback callback);

    Call getRegisterList(Context context, int page, String pageSize, HttpHelper.HttpCallback callback);

    Call getRegisterRecords(Context context, int page, String pageSize, HttpHelper.HttpCallback callback);

    Call requestPage(Context context, int page, String typeId, HttpHelper.HttpCallback callback);

    /**
     * Every booking value, including the family and schedule ids, is passed as text.
     */
    Call confirmReserve(Context context, String familyId, String scheduleId, String ctime, String ddate, String dtime,
                        HttpHelper.HttpCallback callback);

    Call cancelReserve(Context context, String hospitalId, String reserveId, HttpHelper.HttpCallback callback);

    /**
     * This one takes the schedule's family id as an int alongside the family id as a String.
     */
    Call queryMyRegister(Context context, int scheduleFamilyId, String familyId, HttpHelper.HttpCallback callback);

    Call fetchHealthArchive(Context context, String familyId, HttpHelper.HttpCallback callback);

    Call queryExceptionIndexList(Context context, String familyId, int page, String pageSize,
                                 HttpHelper.HttpCallback callback);

    Call queryIndicatorDetail(Context context, String indicatorId, HttpHelper.HttpCallback callback);

    /** A family member's reports with abnormal results; data is an array of ExceptionReport. */
    Call queryExceptionReportList(Context context, String familyId, HttpHelper.HttpCallback callback);

    /** One report's results; data holds exItemList (abnormal) and itemList (normal) arrays. */
    Call queryReportDetail(Context context, String familyId, String reportId, HttpHelper.HttpCallback callback);

    /** The doctors the user follows; data is an array of MyAttentionEntity. */
    Call getMyAttentions(Context context, HttpHelper.HttpCallback callback);

    /** The articles the user collected; data is an array of MyCollectEntity. */
    Call getMyCollects(Context context, HttpHelper.HttpCallback callback);

    /**
     * Several attachment ids go in one call, with the family id as an int and the hospital,
     * department, check time and report type as text.
     */
    Call updateMedicalCard(Context context, String[] attachIds, int familyId, String hospitalCode, String hospitalName,
                           String departmentName, String checkTime, String reportType, HttpHelper.HttpCallback callback);
}
