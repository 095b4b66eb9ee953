/*
 * Declares requests on the signed-in user's family members: adding one, listing the unverified,
 * real-name verification, one update per attribute, hospital and medical cards, and reports and
 * reminders reached from messages. FamilyApiImpl sends every String familyId as the "riid" field.
 * Each attribute has its own update call, so editing several attributes takes several requests.
 */
package com.dalrolor.net;

import android.content.Context;

import okhttp3.Call;

/** Requests on the current user's family members (relatives), their cards and their message reports. */
public interface FamilyApi {

    /**
     * Names no existing member; the new one is described only by realName, relation and cid.
     */
    Call addFamily(Context context, String realName, String relation, String cid, HttpHelper.HttpCallback callback);

    Call queryUnverified(Context context, HttpHelper.HttpCallback callback);

    Call verifyRealName(Context context, String familyId, String cid, HttpHelper.HttpCallback callback);

    Call updateRealName(Context context, String familyId, String realName, HttpHelper.HttpCallback callback);

    Call updateIdCard(Context context, String familyId, String cid, HttpHelper.HttpCallback callback);

    /**
     * In FamilyApiImpl this mobile is posted as given, without the BaseApi.decode step.
     */
    Call updateMobile(Context context, String familyId, String mobile, HttpHelper.HttpCallback callback);

    Call updateBirthday(Context context, String familyId, String birthday, HttpHelper.HttpCallback callback);

    Call updateGender(Context context, String familyId, String gender, HttpHelper.HttpCallback callback);

    Call updateHeight(Context context, String familyId, String height, HttpHelper.HttpCallback callback);

    Call updateWeight(Context context, String familyId, String weight, HttpHelper.HttpCallback callback);

    Call updateBloodType(Context context, String familyId, String bloodType, HttpHelper.HttpCallback callback);

    Call updateRelationship(Context context, String familyId, String relation, HttpHelper.HttpCallback callback);

    Call updateInsuranceCard(Context context, String familyId, String insuranceId, HttpHelper.HttpCallback callback);

    /**
     * The argument order differs from updateMedicalCard (cardNo first, hospitalName before
     * hospitalCode). All of them are Strings, so a swapped call still compiles.
     */
    Call addMedicalCard(Context context, String familyId, String cardNo, String hospitalName, String hospitalCode,
                        HttpHelper.HttpCallback callback);

    Call updateMedicalCard(Context context, String familyId, String cardId, String hospitalCode, String hospitalName,
                           String cardNo, HttpHelper.HttpCallback callback);

    Call deleteMedicalCard(Context context, String familyId, String cardId, HttpHelper.HttpCallback callback);

    /**
     * pkcard keys the card here and in deleteCard, apart from the cardId of the medical-card
     * calls.
     */
    Call saveCard(Context context, String familyId, String pkcard, String cardType, String cardNo, String hospitalCode,
                  String hospitalName, String area, HttpHelper.HttpCallback callback);

    Call deleteCard(Context context, String familyId, String pkcard, HttpHelper.HttpCallback callback);

    /**
     * reportId is the report named in a message, sent as "mriid".
     */
    Call getReportByMessage(Context context, String familyId, String reportId, HttpHelper.HttpCallback callback);

    Call readRemindMessage(Context context, String messageId, HttpHelper.HttpCallback callback);
}
