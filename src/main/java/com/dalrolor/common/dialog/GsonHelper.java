/*
 * Turns server responses into entity objects. Each parser reads the response through
 * JsonParseUtil.parseObject, takes its "data" member, and hands that JSON text to Gson with a
 * TypeToken for the target list or class. Several parsers then move the server's id into a
 * type-specific field and reset id to 0, so after parsing only that field carries the server
 * value. Only parseBannerAds and parseInfoMessages tolerate a missing or non-array "data" by
 * returning an empty list. The two single-object parsers return null when "data" is absent or
 * empty. Each call builds its own Gson instance.
 */
package com.dalrolor.common.dialog;

import android.text.TextUtils;

import com.dalrolor.common.log.Logger;
import com.dalrolor.common.utils.JsonParseUtil;
import com.dalrolor.entities.ADInfo2;
import com.dalrolor.entities.Category;
import com.dalrolor.entities.Department;
import com.dalrolor.entities.Doctor;
import com.dalrolor.entities.ExceptionIndicator;
import com.dalrolor.entities.ExceptionReport;
import com.dalrolor.entities.Family;
import com.dalrolor.entities.Hospital;
import com.dalrolor.entities.InfoMessage;
import com.dalrolor.entities.LastHospital;
import com.dalrolor.entities.MyAttentionEntity;
import com.dalrolor.entities.MyCollectEntity;
import com.dalrolor.entities.MyRegisterHospitalEntity;
import com.dalrolor.entities.QuickToRegisterEntity;
import com.dalrolor.entities.ReportCategory;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GsonHelper {
    public static final String logTag = "GsonHelper";

    public static ArrayList<ADInfo2> parseBannerAds(String json) {
        JSONObject jsonObject = JsonParseUtil.parseObject(json);
        JSONArray dataArray = jsonObject.optJSONArray("data");
        // optJSONArray returns null when "data" is missing or is not an array; this parser then
        // returns an empty list instead.
        if (dataArray == null) {
            return new ArrayList<ADInfo2>();
        }
        Gson gson = new Gson();
        Logger.info(logTag, "dataArray: " + dataArray.toString());
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds ADInfo2
        // objects rather than generic maps.
        ArrayList<ADInfo2> mADInfo = gson.fromJson(dataArray.toString(), new TypeToken<ArrayList<ADInfo2>>() {
        }.getType());
        // An empty "data" array, "[]", yields an empty list and the loop does nothing.
        for (int i = 0; i < mADInfo.size(); i++) {
            ADInfo2 mAdInfo = mADInfo.get(i);
            // Marks each entry as a BANNER_1 ad and moves the server id into uid as a string, e.g.
            // id 42 becomes uid "42" with id 0.
            mAdInfo.type = "BANNER_1";
            mAdInfo.uid = mAdInfo.id + "";
            mAdInfo.id = 0;
        }
        return mADInfo;
    }

    public static ArrayList<ADInfo2> parseAdList(String json) {
        JSONObject jsonObject = JsonParseUtil.parseObject(json);
        JSONArray dataArray = jsonObject.optJSONArray("data");
        Gson gson = new Gson();
        // Unlike parseBannerAds, a missing or non-array "data" leaves dataArray null and this
        // toString call throws a NullPointerException, so callers need "data" to be an array.
        Logger.info(logTag, "dataArray: " + dataArray.toString());
        ArrayList<ADInfo2> mADInfo = gson.fromJson(dataArray.toString(), new TypeToken<ArrayList<ADInfo2>>() {
        }.getType());
        for (int i = 0; i < mADInfo.size(); i++) {
            ADInfo2 mAdInfo = mADInfo.get(i);
            // Same id move as in the banner list, but the type field keeps whatever value was
            // parsed.
            mAdInfo.uid = mAdInfo.id + "";
            mAdInfo.id = 0;
        }
        return mADInfo;
    }

    public static ArrayList<Department> parseDepartments(String json) {
        JSONObject jsonObject = JsonParseUtil.parseObject(json);
        JSONArray dataArray = jsonObject.optJSONArray("data");
        Gson gson = new Gson();
        Logger.info(logTag, "dataArray: " + dataArray.toString());
        ArrayList<Department> departmentArrayList = gson.fromJson(dataArray.toString(), new TypeToken<ArrayList<Department>>() {
        }.getType());
        for (int i = 0; i < departmentArrayList.size(); i++) {
            Department mAdInfo = departmentArrayList.get(i);
            // The server id is copied into did unchanged and then reset to 0.
            mAdInfo.did = mAdInfo.id;
            mAdInfo.id = 0;
        }
        return departmentArrayList;
    }

    public static ArrayList<Hospital> parseHospitals(String json) {
        JSONObject jsonObject = JsonParseUtil.parseObject(json);
        JSONArray dataArray = jsonObject.optJSONArray("data");
        Gson gson = new Gson();
        Logger.info(logTag, "dataArray: " + dataArray.toString());
        ArrayList<Hospital> mADInfo = gson.fromJson(dataArray.toString(), new TypeToken<ArrayList<Hospital>>() {
        }.getType());
        for (int i = 0; i < mADInfo.size(); i++) {
            Hospital mAdInfo = mADInfo.get(i);
            mAdInfo.hid = mAdInfo.id;
            // Also forces isOrder to 0 on every hospital, whatever the response held.
            mAdInfo.isOrder = 0;
            mAdInfo.id = 0;
        }
        return mADInfo;
    }

    public static ArrayList<MyRegisterHospitalEntity> parseMyRegisterHospitals(String json) {
        JSONObject jsonObject = JsonParseUtil.parseObject(json);
        JSONArray dataArray = jsonObject.optJSONArray("data");
        Gson gson = new Gson();
        Logger.info(logTag, "dataArray: " + dataArray.toString());
        // Entries are returned exactly as Gson parsed them, with no id move.
        ArrayList<MyRegisterHospitalEntity> mADInfo = gson.fromJson(dataArray.toString(), new TypeToken<ArrayList<MyRegisterHospitalEntity>>() {
        }.getType());
        return mADInfo;
    }

    public static ArrayList<QuickToRegisterEntity> parseQuickToRegisterList(String json) {
        JSONObject jsonObject = JsonParseUtil.parseObject(json);
        JSONArray dataArray = jsonObject.optJSONArray("data");
        Gson gson = new Gson();
        Logger.info(logTag, "dataArray: " + dataArray.toString());
        ArrayList<QuickToRegisterEntity> quickToRegisterHospitals = gson.fromJson(dataArray.toString(), new TypeToken<ArrayList<QuickToRegisterEntity>>() {
        }.getType());
        return quickToRegisterHospitals;
    }

    public static ArrayList<MyCollectEntity> parseMyCollects(String json) {
        JSONObject jsonObject = JsonParseUtil.parseObject(json);
        JSONArray dataArray = jsonObject.optJSONArray("data");
        Gson gson = new Gson();
        Logger.info(logTag, "dataArray: " + dataArray.toString());
        ArrayList<MyCollectEntity> mADInfo = gson.fromJson(dataArray.toString(), new TypeToken<ArrayList<MyCollectEntity>>() {
        }.getType());
        for (int i = 0; i < mADInfo.size(); i++) {
            MyCollectEntity mAdInfo = mADInfo.get(i);
            // Same id-to-uid string move as in the ad lists.
            mAdInfo.uid = mAdInfo.id + "";
            mAdInfo.id = 0;
        }
        return mADInfo;
    }

    public static ArrayList<Family> parseGenericList(String json) {
        JSONObject jsonObject = JsonParseUtil.parseObject(json);
        JSONArray dataArray = jsonObject.optJSONArray("data");
        Gson gson = new Gson();
        Logger.info(logTag, "dataArray: " + dataArray.toString());
        // Despite the method name, the element type is fixed to Family.
        ArrayList<Family> genericList = gson.fromJson(dataArray.toString(), new TypeToken<ArrayList<Family>>() {
        }.getType());
        return genericList;
    }

    public static LastHospital parseLastHospital(String json) {
        JSONObject jsonObject = JsonParseUtil.parseObject(json);
        Gson gson = new Gson();
        // optString yields "" when "data" is missing, which maps to null here; an object held in
        // "data" comes back as its JSON text for Gson to parse.
        String lastHospitalJson = jsonObject.optString("data");
        return TextUtils.isEmpty(lastHospitalJson) ? null : gson.fromJson(lastHospitalJson, LastHospital.class);
    }

    public static ArrayList<InfoMessage> parseInfoMessages(String json) {
        JSONObject jsonObject = JsonParseUtil.parseObject(json);
        JSONArray dataArray = jsonObject.optJSONArray("data");
        ArrayList<InfoMessage> zixunlist;
        // A missing or non-array "data" gives an empty list, as in parseBannerAds.
        if (dataArray == null) {
            zixunlist = new ArrayList<InfoMessage>();
        } else {
            Gson gson = new Gson();
            Logger.info(logTag, "dataArray: " + dataArray.toString());
            zixunlist = gson.fromJson(dataArray.toString(), new TypeToken<ArrayList<InfoMessage>>() {
            }.getType());

            for (int i = 0; i < zixunlist.size(); i++) {
                InfoMessage zixun = zixunlist.get(i);
                // zid receives the id as a string, e.g. 7 becomes "7", and id goes to 0.
                zixun.zid = zixun.id + "";
                zixun.id = 0;
            }
            Logger.info(logTag, "zixunlist.size(): " + zixunlist.size());
        }
        return zixunlist;
    }

    public static ArrayList<MyAttentionEntity> parseMyAttentions(String json) {
        JSONObject jsonObject = JsonParseUtil.parseObject(json);
        JSONArray dataArray = jsonObject.optJSONArray("data");
        Gson gson = new Gson();
        // Like most parsers here, this requires "data" to be an array; otherwise dataArray is null
        // and this call throws.
        Logger.info(logTag, "dataArray: " + dataArray.toString());
        ArrayList<MyAttentionEntity> myAttentionArrayList = gson.fromJson(dataArray.toString(), new TypeToken<ArrayList<MyAttentionEntity>>() {
        }.getType());
        return myAttentionArrayList;
    }

    public static ArrayList<Doctor> parseDoctors(String json) {
        JSONObject jsonObject = JsonParseUtil.parseObject(json);
        JSONArray dataArray = jsonObject.optJSONArray("data");
        Gson gson = new Gson();
        Logger.info(logTag, "dataArray: " + dataArray.toString());
        ArrayList<Doctor> doctorList = gson.fromJson(dataArray.toString(), new TypeToken<ArrayList<Doctor>>() {
        }.getType());
        return doctorList;
    }

    public static ArrayList<Category> parseCategories(String json) {
        JSONObject jsonObject = JsonParseUtil.parseObject(json);
        JSONArray dataArray = jsonObject.optJSONArray("data");
        Gson gson = new Gson();
        Logger.info(logTag, "dataArray: " + dataArray.toString());
        ArrayList<Category> categoryList = gson.fromJson(dataArray.toString(), new TypeToken<ArrayList<Category>>() {
        }.getType());
        for (int i = 0; i < categoryList.size(); i++) {
            Category category = categoryList.get(i);
            // cid takes over the server id, and id is reset to 0.
            category.cid = category.id;
            category.id = 0;
        }
        return categoryList;
    }

    public static ArrayList<ReportCategory> parseReportCategories(String json) {
        JSONObject jsonObject = JsonParseUtil.parseObject(json);
        JSONArray dataArray = jsonObject.optJSONArray("data");
        Gson gson = new Gson();
        Logger.info(logTag, "dataArray: " + dataArray.toString());
        ArrayList<ReportCategory> reportCategoryList = gson.fromJson(dataArray.toString(), new TypeToken<ArrayList<ReportCategory>>() {
        }.getType());
        for (int i = 0; i < reportCategoryList.size(); i++) {
            ReportCategory reportCategory = reportCategoryList.get(i);
            // rid takes over the server id, and id is reset to 0.
            reportCategory.rid = reportCategory.id;
            reportCategory.id = 0;
        }
        return reportCategoryList;
    }

    public static ArrayList<ExceptionReport> parseExceptionReports(String json) {
        JSONObject jsonObject = JsonParseUtil.parseObject(json);
        JSONArray dataArray = jsonObject.optJSONArray("data");
        Gson gson = new Gson();
        Logger.info(logTag, "dataArray: " + dataArray.toString());
        // ExceptionReport entries keep their id as parsed.
        ArrayList<ExceptionReport> reportCategoryList = gson.fromJson(dataArray.toString(), new TypeToken<ArrayList<ExceptionReport>>() {
        }.getType());
        return reportCategoryList;
    }

    public static ExceptionIndicator parseExceptionIndicator(String json) {
        JSONObject jsonObject = JsonParseUtil.parseObject(json);
        Gson gson = new Gson();
        // As in parseLastHospital, an empty or missing "data" gives null.
        String dataJson = jsonObject.optString("data");
        return TextUtils.isEmpty(dataJson) ? null : gson.fromJson(dataJson, ExceptionIndicator.class);
    }
}
