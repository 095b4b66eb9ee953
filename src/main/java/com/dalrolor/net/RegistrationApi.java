/*
 * Declares the doctor booking, medical record and report requests, which RegistrationApiImpl
 * implements and RequestBuilder hands out for both REGISTRATION and MEDICAL. Each method starts
 * one HTTP request and reports the reply to the given callback. The doctor lookups, getConfig,
 * requestMraidDetail and requestMraidStatus take the callback last. The other records and report
 * methods take it second, right after the context.
 */
package com.dalrolor.net;

import android.content.Context;

import com.dalrolor.entities.Family;

import okhttp3.Call;

/** Doctor booking requests and medical record / report requests. */
public interface RegistrationApi {

    /**
     * The department id is sent as "departmentid", with nothing else beside the session.
     */
    Call getLatestDoctor(Context context, String departmentId, HttpHelper.HttpCallback callback);

    Call getDoctorsByDept(Context context, String departmentId, String hospitalId, HttpHelper.HttpCallback callback);

    Call getDoctorsByDate(Context context, String date, String hospitalId, String departmentId,
                          HttpHelper.HttpCallback callback);

    Call getDoctorInfo(Context context, String doctorId, HttpHelper.HttpCallback callback);

    Call collectDoctor(Context context, String doctorId, HttpHelper.HttpCallback callback);

    /**
     * The date is passed on as the caller's text; no format is checked here.
     */
    Call getScheduleList(Context context, String doctorId, String date, HttpHelper.HttpCallback callback);

    /**
     * The url is the whole address, and only the session fields are posted to it.
     */
    Call getConfig(Context context, String url, HttpHelper.HttpCallback callback);

    /**
     * As with getConfig, the caller chooses the address and no extra fields are sent.
     */
    Call requestMraidDetail(Context context, String url, HttpHelper.HttpCallback callback);

    /**
     * The familyId goes out as "riid", the same field that carries the Family's id in the other
     * records calls.
     */
    Call fetchMedicalRecords(Context context, HttpHelper.HttpCallback callback, String familyId);

    Call fetchReportCategories(Context context, HttpHelper.HttpCallback callback);

    Call requestUserInfo(Context context, HttpHelper.HttpCallback callback);

    Call requestRecordList(Context context, HttpHelper.HttpCallback callback, String familyId);

    /**
     * The attachId picks one report of that member and is sent as "mraid".
     */
    Call requestReportDetail(Context context, HttpHelper.HttpCallback callback, String familyId, String attachId);

    Call submitQrCode(Context context, HttpHelper.HttpCallback callback, String qrCode);

    /**
     * The attachIds are combined by join into one "mraids" value, so the whole batch travels in a
     * single field.
     */
    Call submitMraidBatch(Context context, HttpHelper.HttpCallback callback, String familyId, String[] attachIds);

    /**
     * The params string is put after a "?" on the address as a ready-made query string.
     */
    Call requestMraidStatus(Context context, String params, HttpHelper.HttpCallback callback);

    Call getVerificationCode(Context context, HttpHelper.HttpCallback callback, String mobile, String hospitalName);

    /**
     * The family must not be null, because family.id is read for "riid" before any request is
     * made.
     */
    Call getMedicalRecord(Context context, HttpHelper.HttpCallback callback, String mobile, String hospitalName,
                          String hospitalCode, Family family, String cardNo, String code);

    Call requestSmsCode(Context context, HttpHelper.HttpCallback callback, String userId, String hospitalId);

    Call requestMobileBinding(Context context, HttpHelper.HttpCallback callback, String userId);

    Call requestRegistrationDetail(Context context, HttpHelper.HttpCallback callback, String hospitalId,
                                   String magnetic, String password, Family family, String code, String userId);

    Call submitRegistration(Context context, HttpHelper.HttpCallback callback, String userId, String hospitalId,
                            String departmentId, Family family, String idCard);

    Call confirmRegistration(Context context, HttpHelper.HttpCallback callback, String userId, Family family,
                             String idCard);

    Call queryBarcodeInfo(Context context, HttpHelper.HttpCallback callback, String userId, String hospitalId,
                          String departmentId, Family family, String medicalCardNo);

    Call queryBarcodeReport(Context context, HttpHelper.HttpCallback callback, String userId, String hospitalId,
                            String departmentId, Family family, String mobile);

    /**
     * The family must not be null; its id is sent together with the magnetic value.
     */
    Call bindCid(Context context, HttpHelper.HttpCallback callback, Family family, String magnetic);

    /**
     * The familyId here is an int and is sent as text under "riid".
     */
    Call queryRegistrationRecord(Context context, HttpHelper.HttpCallback callback, String userId, String hospitalId,
                                 String departmentId, int familyId);
}
