/*
 * Implements the general app requests: departments, hospitals by area, ads, info lists, areas,
 * registrations and reservations, the health archive and reports, attention and collect lists, and
 * the medical-record update. Each is one form POST. The fields come from BaseApi.session, so the
 * stored user's uid and ticket lead the form when a user is stored. BaseApi.post then hands the
 * form to HttpHelper.post, so the returned Call is already enqueued and its callback runs on an
 * OkHttp worker thread. The keys are the server's short field names: renaming a Java parameter
 * changes nothing, but changing a key string changes the request.
 */
package com.dalrolor.net;

import android.content.Context;

import com.dalrolor.common.constants.ApiUrls;

import okhttp3.Call;

/** ApiClient over HTTP. */
class CommonApiImpl extends BaseApi implements ApiClient {

    /**
     * Posts only the session fields to the url the caller gives, not to an ApiUrls address; with
     * no stored user the form is empty.
     */
    @Override
    public Call getDepartments(Context context, String url, HttpHelper.HttpCallback callback) {
        return post(url, session(context), callback);
    }

    /**
     * Same request shape as getDepartments: session fields only, posted to the caller's url.
     */
    @Override
    public Call requestByUrl(Context context, String url, HttpHelper.HttpCallback callback) {
        return post(url, session(context), callback);
    }

    @Override
    public Call requestHospitalsByArea(Context context, String areaId, HttpHelper.HttpCallback callback) {
        return post(ApiUrls.getRegHospitalByAreaId, session(context, "areaid", areaId), callback);
    }

    @Override
    public Call requestHomePublicity(Context context, String adType, HttpHelper.HttpCallback callback) {
        return post(ApiUrls.getHomePublicity, session(context, "type", adType), callback);
    }

    @Override
    public Call requestAdvList(Context context, String adType, HttpHelper.HttpCallback callback) {
        return post(ApiUrls.getAdvList, session(context, "type", adType), callback);
    }

    @Override
    public Call getZiXunTypes(Context context, HttpHelper.HttpCallback callback) {
        return post(ApiUrls.getInfoTypes, session(context), callback);
    }

    @Override
    public Call requestInfoList(Context context, String zType, String typeId, int page, String pageSize,
                                String keywords, HttpHelper.HttpCallback callback) {
        // page is an int turned into text, while pageSize already arrives as text; e.g. page 2 and
        // pageSize "10" post page=2 and size=10. A null keywords or typeId is sent as empty text
        // by HttpHelper.post.
        return post(ApiUrls.getInfoList, session(context, "ztype", zType, "tid", typeId, "page", String.valueOf(page),
                "size", pageSize, "keywords", keywords), callback);
    }

    @Override
    public Call requestInfoListByType(Context context, int page, String pageSize, HttpHelper.HttpCallback callback) {
        return post(ApiUrls.getInfoListByType, session(context, "page", String.valueOf(page), "size", pageSize),
                callback);
    }

    @Override
    public Call getAreas(Context context, String cityId, HttpHelper.HttpCallback callback) {
        // getAreas and getSubAreas both send the parent as "pid"; here the city id is passed on as
        // text, unchanged.
        return post(ApiUrls.getAreaList, session(context, "pid", cityId), callback);
    }

    @Override
    public Call getSubAreas(Context context, int areaCode, HttpHelper.HttpCallback callback) {
        // The numeric areaCode becomes text, e.g. 42 is posted as pid=42.
        return post(ApiUrls.getSubAreaList, session(context, "pid", String.valueOf(areaCode)), callback);
    }

    @Override
    public Call getRegisterList(Context context, int page, String pageSize, HttpHelper.HttpCallback callback) {
        // Same page/size form as getRegisterRecords and requestPage; only the ApiUrls address
        // differs. HttpHelper.post keeps that address as the exact request URL, so a reply can be
        // told apart by it.
        return post(ApiUrls.getMyRegisterList, session(context, "page", String.valueOf(page), "size", pageSize),
                callback);
    }

    @Override
    public Call getRegisterRecords(Context context, int page, String pageSize, HttpHelper.HttpCallback callback) {
        return post(ApiUrls.getRegisterRecords, session(context, "page", String.valueOf(page), "size", pageSize),
                callback);
    }

    @Override
    public Call requestPage(Context context, int page, String pageSize, HttpHelper.HttpCallback callback) {
        return post(ApiUrls.getQuickRegisterList, session(context, "page", String.valueOf(page), "size", pageSize),
                callback);
    }

    @Override
    public Call confirmReserve(Context context, String familyId, String doctorId, String ctime, String ddate,
                               String dtime, HttpHelper.HttpCallback callback) {
        // familyId goes out as "riid", the family-member key FamilyApiImpl also uses; the date and
        // time strings are passed through as given.
        return post(ApiUrls.confirmReserve, session(context, "riid", familyId, "doctorid", doctorId, "ctime", ctime,
                "ddate", ddate, "dtime", dtime), callback);
    }

    @Override
    public Call cancelReserve(Context context, String hospitalId, String reserveId, HttpHelper.HttpCallback callback) {
        return post(ApiUrls.cancelReserve, session(context, "hospitalid", hospitalId, "reserveid", reserveId),
                callback);
    }

    @Override
    public Call queryMyRegister(Context context, int scheduleFamilyId, String familyId,
                                HttpHelper.HttpCallback callback) {
        // scheduleFamilyId is an int sent as "sfid" text, beside the text familyId sent as "riid".
        return post(ApiUrls.getMyRegister, session(context, "sfid", String.valueOf(scheduleFamilyId),
                "riid", familyId), callback);
    }

    @Override
    public Call fetchHealthArchive(Context context, String familyId, HttpHelper.HttpCallback callback) {
        return post(ApiUrls.getHealthArchive, session(context, "riid", familyId), callback);
    }

    @Override
    public Call queryExceptionIndexList(Context context, String familyId, int page, String pageSize,
                                        HttpHelper.HttpCallback callback) {
        // The member's abnormal indicators, one page at a time, with the same page and size
        // conversion as requestInfoList.
        return post(ApiUrls.getExceptionIndexList, session(context, "riid", familyId, "page", String.valueOf(page),
                "size", pageSize), callback);
    }

    @Override
    public Call queryIndicatorDetail(Context context, String indicatorId, HttpHelper.HttpCallback callback) {
        return post(ApiUrls.getIndicatorDetail, session(context, "id", indicatorId), callback);
    }

    @Override
    public Call queryExceptionReportList(Context context, String familyId, HttpHelper.HttpCallback callback) {
        return post(ApiUrls.getExceptionReportList, session(context, "riid", familyId), callback);
    }

    @Override
    public Call queryReportDetail(Context context, String familyId, String reportId,
                                  HttpHelper.HttpCallback callback) {
        // reportId goes as "mraid", not the "mriid" that FamilyApiImpl.getReportByMessage sends.
        return post(ApiUrls.getReportDetail, session(context, "riid", familyId, "mraid", reportId), callback);
    }

    @Override
    public Call getMyAttentions(Context context, HttpHelper.HttpCallback callback) {
        // Only the session identifies whose list is wanted; with no stored user neither uid nor
        // ticket is posted.
        return post(ApiUrls.getMyAttentionList, session(context), callback);
    }

    @Override
    public Call getMyCollects(Context context, HttpHelper.HttpCallback callback) {
        return post(ApiUrls.getMyCollectList, session(context), callback);
    }

    @Override
    public Call updateMedicalCard(Context context, String[] attachIds, int familyId, String hospitalCode,
                                  String hospitalName, String departmentName, String checkTime, String reportType,
                                  HttpHelper.HttpCallback callback) {
        // attachIds are joined with commas by BaseApi.join, e.g. {"7","9"} becomes "7,9"; a null
        // or empty array gives empty text. familyId is an int here, unlike the String familyId
        // elsewhere. This posts to ApiUrls.updateMedicalRecord, a different request from
        // FamilyApiImpl.updateMedicalCard.
        return post(ApiUrls.updateMedicalRecord, session(context, "ids", join(attachIds),
                "riid", String.valueOf(familyId), "hospitalcode", hospitalCode, "hospitalname", hospitalName,
                "departmentname", departmentName, "checktime", checkTime, "reporttype", reportType), callback);
    }
}
