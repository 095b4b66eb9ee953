/*
 * Implements FamilyApi. Each method posts one form to its own ApiUrls address, built by
 * BaseApi.session: uid and ticket come first when a user is stored, then "riid" with the member
 * id, then the value being changed. Each update method changes a single attribute at a dedicated
 * address, so every change has its own Call and callback. Replies arrive on OkHttp's worker thread
 * through HttpHelper.
 */
package com.dalrolor.net;

import android.content.Context;

import com.dalrolor.common.constants.ApiUrls;

import okhttp3.Call;

/** FamilyApi over HTTP; a family member is named by its id in the "riid" field. */
class FamilyApiImpl extends BaseApi implements FamilyApi {

    @Override
    public Call addFamily(Context context, String realName, String relation, String cid,
                          HttpHelper.HttpCallback callback) {
        // The only write that sends no "riid"; the member is described by realname, relation and
        // cid.
        return post(ApiUrls.insertRelativeInfo, session(context, "realname", realName, "relation", relation,
                "cid", cid), callback);
    }

    @Override
    public Call queryUnverified(Context context, HttpHelper.HttpCallback callback) {
        // Posts session fields alone, so the stored user decides whose unverified relatives come
        // back.
        return post(ApiUrls.getUnverifiedRelatives, session(context), callback);
    }

    @Override
    public Call verifyRealName(Context context, String familyId, String cid, HttpHelper.HttpCallback callback) {
        return post(ApiUrls.verifyRealName, session(context, "riid", familyId, "cid", cid), callback);
    }

    @Override
    public Call updateRealName(Context context, String familyId, String realName, HttpHelper.HttpCallback callback) {
        return post(ApiUrls.updateRealName, session(context, "riid", familyId, "realname", realName), callback);
    }

    @Override
    public Call updateIdCard(Context context, String familyId, String cid, HttpHelper.HttpCallback callback) {
        return post(ApiUrls.updateIdCard, session(context, "riid", familyId, "cid", cid), callback);
    }

    @Override
    public Call updateMobile(Context context, String familyId, String mobile, HttpHelper.HttpCallback callback) {
        // Posts to updateMobileNumber with the mobile as given, without BaseApi.decode, unlike the
        // encoded numbers ApiService takes.
        return post(ApiUrls.updateMobileNumber, session(context, "riid", familyId, "mobile", mobile), callback);
    }

    @Override
    public Call updateBirthday(Context context, String familyId, String birthday, HttpHelper.HttpCallback callback) {
        return post(ApiUrls.updateBirthday, session(context, "riid", familyId, "birthday", birthday), callback);
    }

    @Override
    public Call updateGender(Context context, String familyId, String gender, HttpHelper.HttpCallback callback) {
        return post(ApiUrls.updateGender, session(context, "riid", familyId, "gender", gender), callback);
    }

    @Override
    public Call updateHeight(Context context, String familyId, String height, HttpHelper.HttpCallback callback) {
        return post(ApiUrls.updateHeight, session(context, "riid", familyId, "height", height), callback);
    }

    @Override
    public Call updateWeight(Context context, String familyId, String weight, HttpHelper.HttpCallback callback) {
        return post(ApiUrls.updateWeight, session(context, "riid", familyId, "weight", weight), callback);
    }

    @Override
    public Call updateBloodType(Context context, String familyId, String bloodType, HttpHelper.HttpCallback callback) {
        // The key is "blood_type" with an underscore, unlike run-together keys such as
        // "insuranceid" and "cardno".
        return post(ApiUrls.updateBloodType, session(context, "riid", familyId, "blood_type", bloodType), callback);
    }

    @Override
    public Call updateRelationship(Context context, String familyId, String relation,
                                   HttpHelper.HttpCallback callback) {
        return post(ApiUrls.updateRelationship, session(context, "riid", familyId, "relation", relation), callback);
    }

    @Override
    public Call updateInsuranceCard(Context context, String familyId, String insuranceId,
                                    HttpHelper.HttpCallback callback) {
        return post(ApiUrls.updateInsuranceCard, session(context, "riid", familyId, "insuranceid", insuranceId),
                callback);
    }

    @Override
    public Call addMedicalCard(Context context, String familyId, String cardNo, String hospitalName,
                               String hospitalCode, HttpHelper.HttpCallback callback) {
        // The LinkedHashMap in BaseApi.form keeps put order, so the body goes riid, cardno,
        // hospitalname, hospitalcode, whatever the parameter order.
        return post(ApiUrls.insertMedicalCard, session(context, "riid", familyId, "cardno", cardNo,
                "hospitalname", hospitalName, "hospitalcode", hospitalCode), callback);
    }

    @Override
    public Call updateMedicalCard(Context context, String familyId, String cardId, String hospitalCode,
                                  String hospitalName, String cardNo, HttpHelper.HttpCallback callback) {
        // cardId is sent as "mcid", the same key deleteMedicalCard uses to name the card.
        return post(ApiUrls.updateMedicalCard, session(context, "riid", familyId, "mcid", cardId,
                "hospitalcode", hospitalCode, "hospitalname", hospitalName, "cardno", cardNo), callback);
    }

    @Override
    public Call deleteMedicalCard(Context context, String familyId, String cardId, HttpHelper.HttpCallback callback) {
        return post(ApiUrls.deleteMedicalCard, session(context, "riid", familyId, "mcid", cardId), callback);
    }

    @Override
    public Call saveCard(Context context, String familyId, String pkcard, String cardType, String cardNo,
                         String hospitalCode, String hospitalName, String area, HttpHelper.HttpCallback callback) {
        // The card is keyed by "pkcard", here and in deleteCard, not by "mcid"; a null area or any
        // other null value is posted as empty text.
        return post(ApiUrls.saveCard, session(context, "riid", familyId, "pkcard", pkcard, "cardtype", cardType,
                "cardno", cardNo, "hospitalcode", hospitalCode, "hospitalname", hospitalName, "area", area), callback);
    }

    @Override
    public Call deleteCard(Context context, String familyId, String pkcard, HttpHelper.HttpCallback callback) {
        return post(ApiUrls.deleteCard, session(context, "riid", familyId, "pkcard", pkcard), callback);
    }

    @Override
    public Call getReportByMessage(Context context, String familyId, String reportId,
                                   HttpHelper.HttpCallback callback) {
        // reportId goes as "mriid", not the "mraid" that CommonApiImpl.queryReportDetail sends.
        return post(ApiUrls.findReportByMessage, session(context, "riid", familyId, "mriid", reportId), callback);
    }

    @Override
    public Call readRemindMessage(Context context, String messageId, HttpHelper.HttpCallback callback) {
        // The message id goes as plain "id" with no member id, to updateMessageRead;
        // MessageApiImpl.readMessage uses the same key at ApiUrls.readMessage.
        return post(ApiUrls.updateMessageRead, session(context, "id", messageId), callback);
    }
}
