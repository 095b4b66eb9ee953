/*
 * Implements the ApiClient2 and RegistrationApi requests by posting a form either to a fixed
 * ApiUrls address or to a URL the caller gives. Every method builds its body with session(context,
 * ...) from alternating name and value arguments, then hands the callback to post and returns its
 * Call. Methods that take a Family read family.id first, so a null family throws before anything
 * is sent. No fields are kept between calls, so one instance can serve any number of requests.
 */
package com.dalrolor.net;

import android.content.Context;

import com.dalrolor.common.constants.ApiUrls;
import com.dalrolor.entities.Family;

import okhttp3.Call;

/**
 * ApiClient2 and RegistrationApi over HTTP. Each records call goes to the address its screen
 * files the call under and matches the reply by.
 */
class RegistrationApiImpl extends BaseApi implements ApiClient2, RegistrationApi {

    @Override
    public Call request(Context context, String url, String hospitalId, HttpHelper.HttpCallback callback) {
        // The caller picks the endpoint, and only "hospitalid" is added to the session fields.
        return post(url, session(context, "hospitalid", hospitalId), callback);
    }

    @Override
    public Call fetch(Context context, String apiBaseUrl, String hospitalId, HttpHelper.HttpCallback callback) {
        // The path is joined to apiBaseUrl with plain string concatenation: base B gives B +
        // "/report/getdepartments". A base ending in "/" therefore produces a double slash.
        return post(apiBaseUrl + "/report/getdepartments", session(context, "hospitalid", hospitalId), callback);
    }

    @Override
    public Call getComments(Context context, String doctorId, String page, String pageSize,
                            HttpHelper.HttpCallback callback) {
        // Here page and pageSize are already strings, and they go out unchanged as "page" and
        // "size".
        return post(ApiUrls.getComments, session(context, "doctorid", doctorId, "page", page, "size", pageSize),
                callback);
    }

    @Override
    public Call addComment(Context context, String recordId, String isAnonymous, String star, String content,
                           HttpHelper.HttpCallback callback) {
        // The star rating is sent under "level" and the anonymity flag under "isanonymous", both
        // as the caller's text.
        return post(ApiUrls.addComment, session(context, "recordid", recordId, "isanonymous", isAnonymous,
                "level", star, "content", content), callback);
    }

    @Override
    public Call getLatestDoctor(Context context, String departmentId, HttpHelper.HttpCallback callback) {
        // Only the department id goes with the session.
        return post(ApiUrls.getLatestRegDoctor, session(context, "departmentid", departmentId), callback);
    }

    @Override
    public Call getDoctorsByDept(Context context, String departmentId, String hospitalId,
                                 HttpHelper.HttpCallback callback) {
        // Neither id is checked for null or empty here; both are passed on as given.
        return post(ApiUrls.getRegDoctorListByDeptId, session(context, "departmentid", departmentId,
                "hospitalid", hospitalId), callback);
    }

    @Override
    public Call getDoctorsByDate(Context context, String date, String hospitalId, String departmentId,
                                 HttpHelper.HttpCallback callback) {
        // The date is sent as the caller's string and is not reformatted.
        return post(ApiUrls.getRegDoctorListByDate, session(context, "date", date, "hospitalid", hospitalId,
                "departmentid", departmentId), callback);
    }

    @Override
    public Call getDoctorInfo(Context context, String doctorId, HttpHelper.HttpCallback callback) {
        return post(ApiUrls.getRegDoctorInfo, session(context, "doctorid", doctorId), callback);
    }

    @Override
    public Call collectDoctor(Context context, String doctorId, HttpHelper.HttpCallback callback) {
        // Sends the same "doctorid" field as getDoctorInfo, but to the collection address.
        return post(ApiUrls.collectionReg, session(context, "doctorid", doctorId), callback);
    }

    @Override
    public Call getScheduleList(Context context, String doctorId, String date, HttpHelper.HttpCallback callback) {
        // Together the doctor id and date select one doctor's schedule for that day.
        return post(ApiUrls.getRegScheduleList, session(context, "doctorid", doctorId, "date", date), callback);
    }

    @Override
    public Call getConfig(Context context, String url, HttpHelper.HttpCallback callback) {
        // No fields beyond the session are added, and the whole address comes from the caller.
        return post(url, session(context), callback);
    }

    @Override
    public Call requestMraidDetail(Context context, String url, HttpHelper.HttpCallback callback) {
        // Works the same way as getConfig: the caller's address with the session body only.
        return post(url, session(context), callback);
    }

    @Override
    public Call fetchMedicalRecords(Context context, HttpHelper.HttpCallback callback, String familyId) {
        // The family member's id is sent as "riid".
        return post(ApiUrls.findReport, session(context, "riid", familyId), callback);
    }

    @Override
    public Call fetchReportCategories(Context context, HttpHelper.HttpCallback callback) {
        // Only the session fields are sent; there are no filters.
        return post(ApiUrls.getReportTypeList, session(context), callback);
    }

    @Override
    public Call requestUserInfo(Context context, HttpHelper.HttpCallback callback) {
        return post(ApiUrls.getReportTypeList, session(context), callback);
    }

    @Override
    public Call requestRecordList(Context context, HttpHelper.HttpCallback callback, String familyId) {
        // Sends the same "riid" field as fetchMedicalRecords, but to the update list address.
        return post(ApiUrls.getMedicalRecordUpdateList, session(context, "riid", familyId), callback);
    }

    @Override
    public Call requestReportDetail(Context context, HttpHelper.HttpCallback callback, String familyId,
                                    String attachId) {
        // The member and the attachment are sent together, as "riid" and "mraid".
        return post(ApiUrls.reportUrl, session(context, "riid", familyId, "mraid", attachId), callback);
    }

    @Override
    public Call submitQrCode(Context context, HttpHelper.HttpCallback callback, String qrCode) {
        // The scanned code text goes out unchanged as "qrcode".
        return post(ApiUrls.getReportByQrCode, session(context, "qrcode", qrCode), callback);
    }

    @Override
    public Call submitMraidBatch(Context context, HttpHelper.HttpCallback callback, String familyId,
                                 String[] attachIds) {
        // The ids are merged by join into the one "mraids" field, beside the member's "riid".
        return post(ApiUrls.analyzeReport, session(context, "riid", familyId, "mraids", join(attachIds)), callback);
    }

    @Override
    public Call requestMraidStatus(Context context, String params, HttpHelper.HttpCallback callback) {
        // The params string must not start with "?", because one is already placed between the
        // address and params. The session still travels in the body.
        return post(ApiUrls.getPrintCode + "?" + params, session(context), callback);
    }

    @Override
    public Call getVerificationCode(Context context, HttpHelper.HttpCallback callback, String mobile,
                                    String hospitalName) {
        // Only the mobile and hospital name are sent beside the session.
        return post(ApiUrls.getRelativeMobileCode, session(context, "mobile", mobile, "hospitalname", hospitalName),
                callback);
    }

    @Override
    public Call getMedicalRecord(Context context, HttpHelper.HttpCallback callback, String mobile,
                                 String hospitalName, String hospitalCode, Family family, String cardNo, String code) {
        // The family.id is turned into text for "riid", and the code goes under "identifycode".
        return post(ApiUrls.submitMedicalRecord, session(context, "mobile", mobile, "hospitalname", hospitalName,
                "hospitalcode", hospitalCode, "riid", String.valueOf(family.id), "cardno", cardNo,
                "identifycode", code), callback);
    }

    @Override
    public Call requestSmsCode(Context context, HttpHelper.HttpCallback callback, String userId, String hospitalId) {
        return post(ApiUrls.getRelativeMobileCode, session(context, "mobile", userId, "hospitalname", hospitalId),
                callback);
    }

    @Override
    public Call requestMobileBinding(Context context, HttpHelper.HttpCallback callback, String userId) {
        // Only "mobile" is added to the session fields.
        return post(ApiUrls.getCheckupMobileCode, session(context, "mobile", userId), callback);
    }

    @Override
    public Call requestRegistrationDetail(Context context, HttpHelper.HttpCallback callback, String hospitalId,
                                          String magnetic, String password, Family family, String code,
                                          String userId) {
        // Posts to the same address as getMedicalRecord, but sends the magnetic value and password
        // in place of the mobile and card number.
        return post(ApiUrls.submitMedicalRecord, session(context, "hospitalid", hospitalId, "magnetic", magnetic,
                "password", password, "riid", String.valueOf(family.id), "identifycode", code, "userid", userId),
                callback);
    }

    @Override
    public Call submitRegistration(Context context, HttpHelper.HttpCallback callback, String userId,
                                   String hospitalId, String departmentId, Family family, String idCard) {
        return post(ApiUrls.getReportByMobile, session(context, "mobile", userId, "hospitalname", hospitalId,
                "hospitalcode", departmentId, "riid", String.valueOf(family.id), "identifycode", idCard), callback);
    }

    @Override
    public Call confirmRegistration(Context context, HttpHelper.HttpCallback callback, String userId, Family family,
                                    String idCard) {
        // Only three fields go out beside the session: "mobile", the member's "riid" and
        // "identifycode".
        return post(ApiUrls.checkupByMobile, session(context, "mobile", userId, "riid", String.valueOf(family.id),
                "identifycode", idCard), callback);
    }

    @Override
    public Call queryBarcodeInfo(Context context, HttpHelper.HttpCallback callback, String userId,
                                 String hospitalId, String departmentId, Family family, String medicalCardNo) {
        return post(ApiUrls.getReportByBarcode, session(context, "mobile", userId, "hospitalname", hospitalId,
                "hospitalcode", departmentId, "riid", String.valueOf(family.id), "barcode", medicalCardNo), callback);
    }

    @Override
    public Call queryBarcodeReport(Context context, HttpHelper.HttpCallback callback, String userId,
                                   String hospitalId, String departmentId, Family family, String mobile) {
        return post(ApiUrls.getReportByMedicalCard, session(context, "mobile", userId, "hospitalname", hospitalId,
                "hospitalcode", departmentId, "riid", String.valueOf(family.id), "cardno", mobile), callback);
    }

    @Override
    public Call bindCid(Context context, HttpHelper.HttpCallback callback, Family family, String magnetic) {
        // Only the member id and the magnetic value (sent as "cid") go with the session.
        return post(ApiUrls.getAllReport, session(context, "riid", String.valueOf(family.id), "cid", magnetic),
                callback);
    }

    @Override
    public Call queryRegistrationRecord(Context context, HttpHelper.HttpCallback callback, String userId,
                                        String hospitalId, String departmentId, int familyId) {
        // String.valueOf turns the int familyId into text; for example, 42 becomes "42".
        return post(ApiUrls.reportRemind, session(context, "mobile", userId, "hospitalname", hospitalId,
                "hospitalcode", departmentId, "riid", String.valueOf(familyId)), callback);
    }
}
