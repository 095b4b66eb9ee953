/*
 * Turns server JSON text and objects into the app's entity classes, and classifies a response's
 * status code. Most parsers use opt getters, so a missing key becomes an empty string or zero
 * instead of throwing. Some then pass such strings to Integer.parseInt, which throws on empty or
 * non-numeric text. parseFamilyMember and parseMedicalCards also read the logged-in user from
 * UserDao (the row matching state=0) and stamp its uid onto each entity, so they rely on that row
 * existing. The methods keep no state between calls.
 */
package com.dalrolor.common.utils;

import android.text.TextUtils;

import com.dalrolor.R;
import com.dalrolor.common.log.Logger;
import com.dalrolor.dao.UserDao;
import com.dalrolor.entities.Area;
import com.dalrolor.entities.Comment;
import com.dalrolor.entities.Department;
import com.dalrolor.entities.Family;
import com.dalrolor.entities.Hospital;
import com.dalrolor.entities.MedicalCard;
import com.dalrolor.entities.MedicalLRecord;
import com.dalrolor.entities.MedicalRecordAttach;
import com.dalrolor.entities.Message;
import com.dalrolor.entities.OrderDate;
import com.dalrolor.entities.OrderTimeSlot;
import com.dalrolor.entities.RankInfo;
import com.dalrolor.entities.RecMonthInfo;
import com.dalrolor.entities.UserInfo;
import com.dalrolor.ui.MyApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParseUtil {
    private static final String LOG_TAG = "JsonParseUtil";

    /**
     * Returns null rather than throwing when the text is not a JSON object, so callers such as
     * parseMedicalCards and parseRecMonthInfo get a null they go on to use.
     */
    public static JSONObject parseObject(String content) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public static JSONArray parseArray(String content) {
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

    /**
     * Status "0", "10004" and "10005" all count as success. A missing status (optString gives an
     * empty string), any other code, or text that is not a JSON object gives false.
     */
    public static boolean isStatusOk(String json) {
        boolean isStatusOK = false;
        try {
            JSONObject jsonObject = new JSONObject(json);
            Logger.debug("JsonparseUtil", "status ＝" + jsonObject.optString("status"));
            String status = jsonObject.optString("status");
            if (status.equals("0") || status.equals("10004") || status.equals("10005")) {
                isStatusOK = true;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isStatusOK;
    }

    /**
     * Independent of isStatusOk: "10001" and "10003" mean the user must log in again, and a
     * response can match neither check.
     */
    public static boolean isStatusRelogin(String json) {
        boolean isRelogin = false;
        try {
            JSONObject jsonObject = new JSONObject(json);
            Logger.debug("JsonparseUtil", "status ＝" + jsonObject.optString("status"));
            String status = jsonObject.optString("status");
            if (status.equals("10003") || status.equals("10001")) {
                isRelogin = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isRelogin;
    }

    /**
     * Every field is read as a string, so absent keys leave empty strings in the UserInfo rather
     * than null.
     */
    public static UserInfo parseUserInfo(JSONObject jsonUser) {
        UserInfo user = new UserInfo();
        user.uid = jsonUser.optString("uid");
        user.token = jsonUser.optString("token");
        user.deviceNum = jsonUser.optString("devicenum");
        user.mobile = jsonUser.optString("mobile");
        user.nickname = jsonUser.optString("nickname");
        user.headshotUrl = jsonUser.optString("headshoturl");

        user.isRecommend = jsonUser.optString("is_recommend");
        user.recommendNumber = jsonUser.optString("recommend_number");
        user.recommendQrCodeUrl = jsonUser.optString("recommend_qr_code_url");
        return user;
    }

    /**
     * When id is absent or 0, the departmentid value is used instead, narrowed from long to int by
     * the cast. Example: {"departmentid":57} yields id 57.
     */
    public static Department parseDepartment(JSONObject jsonDepartment) {
        int id = jsonDepartment.optInt("id");
        String name = jsonDepartment.optString("name");
        int parentid = jsonDepartment.optInt("parentid");
        String status = jsonDepartment.optString("status");
        String disorder = jsonDepartment.optString("disorder");
        long departmentid = jsonDepartment.optLong("departmentid");
        String departmentname = jsonDepartment.optString("departmentname");
        String children = jsonDepartment.optString("children");
        if (id == 0) {
            id = (int) departmentid;
        }
        return new Department(id, name, parentid, status, disorder,
                departmentname, children);
    }

    /**
     * JSON keys are case-sensitive, so the district id is read only from the key spelled
     * "Districtid". The three nulls fill constructor slots this JSON does not supply.
     */
    public static Hospital parseHospital(JSONObject jsonHospital) {
        int id = jsonHospital.optInt("id");
        String hospitalcode = jsonHospital.optString("hospitalcode");
        String hospitalname = jsonHospital.optString("hospitalname");
        String ismedicalcard = jsonHospital.optString("ismedicalcard");
        int provinceid = jsonHospital.optInt("provinceid");
        int cityid = jsonHospital.optInt("cityid");
        int districtid = jsonHospital.optInt("Districtid");
        String address = jsonHospital.optString("address");
        int status = jsonHospital.optInt("status");
        String createtime = jsonHospital.optString("createtime");
        String ismobile = jsonHospital.optString("ismobile");
        String isbarcode = jsonHospital.optString("isbarcode");
        String isprint = jsonHospital.optString("isprint");
        String isprehospitalwcf = jsonHospital.optString("isprehospitalwcf");
        String isdel = jsonHospital.optString("isdel");
        String prehospitalurl = jsonHospital.optString("prehospitalurl");
        String logo = jsonHospital.optString("logo");
        String is_idcard = jsonHospital.optString("isidcard");
        return new Hospital(id, hospitalname, hospitalcode, ismedicalcard,
                null, null, null, provinceid, cityid, districtid, address,
                createtime, ismobile, isbarcode, isprint, isprehospitalwcf,
                isdel, prehospitalurl, status, logo, is_idcard);
    }

    /**
     * The summary form reads its id from "hospitalid" rather than "id" and uses the shorter
     * Hospital constructor.
     */
    public static Hospital parseHospitalSummary(JSONObject jsonHospital) {
        int hospitalid = jsonHospital.optInt("hospitalid");
        String hospitalcode = jsonHospital.optString("hospitalcode");
        String hospitalname = jsonHospital.optString("hospitalname");
        String logo = jsonHospital.optString("logo");
        String hospitallevel = jsonHospital.optString("hospitallevel");
        String hospitaltype = jsonHospital.optString("hospitaltype");
        String hospitalnotice = jsonHospital.optString("hospitalnotice");
        String treatmentnotice = jsonHospital.optString("treatmentnotice");
        String city = jsonHospital.optString("city");
        String district = jsonHospital.optString("district");
        String districtname = jsonHospital.optString("districtname");
        String cityname = jsonHospital.optString("cityname");
        return new Hospital(hospitalid,
                hospitalname, hospitalcode, logo, hospitalnotice,
                treatmentnotice, city, district, hospitallevel, hospitaltype,
                districtname, cityname);
    }

    public static Area parseArea(JSONObject jsonArea) {
        // id and pid fall back to -1 when absent, while nodelevel falls back to 0 and iscustomer
        // explicitly to 0.
        int id = jsonArea.optInt("id", -1);
        int pid = jsonArea.optInt("pid", -1);
        String name = jsonArea.optString("name");
        int nodeLevel = jsonArea.optInt("nodelevel");
        int isCustomer = jsonArea.optInt("iscustomer", 0);
        return new Area(id, name, pid, isCustomer, nodeLevel);
    }

    public static Family parseFamilyMember(JSONObject jsonMember) {

        int riid = jsonMember.optInt("riid");
        String realname = jsonMember.optString("realname");
        String relation = jsonMember.optString("relation");
        String gender = jsonMember.optString("gender");
        String birthday = jsonMember.optString("birthday");
        String cid = jsonMember.optString("cid");
        String mobile = jsonMember.optString("mobile");
        int isregself = jsonMember.optInt("isregself");
        int isradiology = jsonMember.optInt("isauth");
        String insuranceid = jsonMember.optString("insuranceid");
        String cardlist = jsonMember.optString("cardlist");
        // The current user is looked up on every call; its uid string is later passed to
        // Integer.parseInt for the Family.
        UserInfo currentUser = UserDao.query(
                MyApplication.getAppContext(), "state=0", null, false);
        String uid = currentUser.getUid();
        // isSelf is "0" only when relation exactly equals the localized family_self string
        // resource, otherwise "1".
        String isSelf = relation.equals(MyApplication.getAppContext().getString(
                R.string.family_self)) ? "0"
                : "1";
        String headshoturl = jsonMember.optString("headshoturl");

        Logger.debug("JsonParseUtil", " parseJsonObject2Family headshoturl : "
                + headshoturl);

        String age = jsonMember.optString("age");
        String bloodtype = jsonMember.optString("blood_type");
        String height = jsonMember.optString("height");
        String weight = jsonMember.optString("weight");

        // An empty age becomes "0" and an empty mobile becomes "", so the Family never receives an
        // empty age.
        if (StringUtils.isEmpty(age)) {
            age = "0";
        }
        if (StringUtils.isEmpty(mobile)) {
            mobile = "";
        }

        Logger.debug("JsonParseUtil",
                " parseJsonObject2Family medicalcardlist : " + cardlist);

        String createtime = jsonMember.optString("createtime");
        // A JSON null comes back from optString as the text "null"; clearing it keeps it from
        // earning the insurance points below.
        if (insuranceid.equals("null")) {
            insuranceid = "";
        }
        // 个人资料完整度，满分100%：
        // 基础为15%，有手机号码时为25%
        // 有头像 +10，有身份证 +30，身高、体重、血型各 +5
        // 有医保 +10，有就诊卡 +10
        int percent = 15;// 个人资料完整度
        // Example: mobile present 25, headshot not ending in icon.png +10, cid +30, height "170.0"
        // +5, weight "0.0" +0, no blood type, no insurance, cardlist containing medicalnum +10,
        // giving "80%". The maximum is 25+10+30+15+10+10 = 100.
        if (!TextUtils.isEmpty(mobile)) {
            percent = 25;
        }
        // Any headshot value not ending in "icon.png", including an empty one, earns the 10
        // points.
        if (!headshoturl.endsWith("icon.png")) {
            percent += 10;
        }
        if (!StringUtils.isEmpty(cid)) {
            percent += 30;
        }
        // Only the exact text "0.0" counts as unset, so an empty or "0" height or weight still
        // adds 5.
        if (!height.equals("0.0")) { // 身高
            percent += 5;
        }
        if (!weight.equals("0.0")) { // 体重
            percent += 5;
        }
        if (!StringUtils.isEmpty(bloodtype)) { // 血型
            percent += 5;
        }
        Logger.debug("JsonParseUtil", "insuranceid=" + insuranceid);
        Logger.debug("JsonParseUtil", "判断条件=" + (insuranceid != ""));
        if (!insuranceid.equals("")) { // 医保
            percent += 10;
        }
        // This is a plain substring test on the raw card list text, not a parse of its entries.
        if (cardlist.contains("medicalnum")) { // 判断是否有就诊卡
            percent += 10;
        }
        String percent_complete = percent + "%"; // 完整度 百分比字符串
        Logger.debug("=====", "----" + isradiology);
        // uid comes from the stored user; a non-numeric or empty value makes Integer.parseInt
        // throw NumberFormatException out of this method.
        return new Family(Integer.parseInt(uid), riid, realname, null, mobile,
                cid, isregself, relation, isSelf, insuranceid, cardlist, gender,
                birthday, headshoturl, percent_complete, createtime, age,
                bloodtype, height, weight, isradiology);
    }

    /**
     * The family value is supplied by the caller, not read from the record JSON.
     */
    public static MedicalLRecord parseMedicalRecord(JSONObject jsonRecord,
                                                    String family) {
        String reportId = jsonRecord.optString("id");
        String checkTime = jsonRecord.optString("checktime");
        String hospital = jsonRecord.optString("hospitalname");
        String depart = jsonRecord.optString("departmentname");
        String createTime = jsonRecord.optString("createtime");
        String report_type = jsonRecord.optString("report_type");
        String upload_type = jsonRecord.optString("upload_type");
        String report_qr_url = jsonRecord.optString("report_qr_url");
        return new MedicalLRecord(reportId, family, checkTime, hospital, depart,
                createTime, report_type, report_qr_url, upload_type);
    }

    /**
     * Only id, size, type, thumbnail URL and creation time come from the attachment JSON; the
     * report-level fields are copied from the caller's arguments.
     */
    public static MedicalRecordAttach parseMedicalRecordAttach(
            JSONObject jsonAttach, String family, String reportId,
            String checkTime, String hospital, String depart,
            String report_type, String upload_type) {
        Logger.debug("JsonParseUtil",
                "parseJson2MedicalRecordAttach : onjec  --  " + jsonAttach);
        String id = jsonAttach.optString("id");
        String attachsize = jsonAttach.optString("attachsize");
        String attachtype = jsonAttach.optString("attachtype");
        String smallimgurl = jsonAttach.optString("smallimgurl");
        String createtime = jsonAttach.optString("createtime");

        Logger.debug("JsonParseUtil",
                "parseJson2MedicalRecordAttach :  id : " + id + " size "
                        + attachsize + " smallimgurl " + smallimgurl
                        + " createTime " + createtime);
        return new MedicalRecordAttach(id, family, reportId, checkTime,
                hospital, attachsize, smallimgurl, createtime, attachtype,
                depart, report_type, upload_type);
    }

    /**
     * Empty or null text yields an empty list. The catch sits outside the loop, so an exception on
     * one card stops parsing and returns only the cards added before it.
     */
    public static List<MedicalCard> parseMedicalCards(String jsonArray, int isautoadd) {
        Logger.debug("JsonParseUtil", "parseJsonObject2MedicalList : " + jsonArray);
        List<MedicalCard> medicalCards = new ArrayList<MedicalCard>();
        if (!TextUtils.isEmpty(jsonArray)) {
            try {
                JSONArray arrays = new JSONArray(jsonArray);
                Logger.debug("JsonParseUtil", " arrays size : " + arrays.length());
                int length = arrays.length();
                for (int i = 0; i < length; i++) {
                    // Each element is turned back into text and parsed again; an element that is
                    // not an object makes parseObject return null, and the following read throws
                    // into the catch.
                    JSONObject jsonObject2 = parseObject(arrays.optString(i));
                    String card_id = jsonObject2.optString("cardno");
                    String card_name = jsonObject2.optString("hospitalname");
                    String card_hospitalcode = jsonObject2
                            .optString("hospitalcode");
                    String pkcard = jsonObject2.optString("pkcard");
                    int card_type = jsonObject2.optInt("cardtype");
                    String card_area = jsonObject2.optString("area");
                    String areaname = jsonObject2.optString("areaname");
                    // The current user is queried once per card inside the loop; its uid and the
                    // card's pkcard must both be numeric strings.
                    UserInfo currentUser = UserDao.query(
                            MyApplication.getAppContext(), "state=0", null, false);
                    String uid = currentUser.getUid();
                    String logo = jsonObject2.optString("logo");
                    medicalCards.add(
                            new MedicalCard(Integer.parseInt(uid), Integer
                                    .parseInt(pkcard), card_hospitalcode,
                                    card_name, card_id, isautoadd, logo, card_type,
                                    card_area, areaname));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return medicalCards;
    }

    public static Message parseMessage(JSONObject jsonMessage) {
        String id = jsonMessage.optString("id");
        String uid = jsonMessage.optString("uid");
        String devicenum = jsonMessage.optString("devicenum");
        String msgcontent = jsonMessage.optString("msgcontent");
        String state = jsonMessage.optString("state");
        String sendtime = jsonMessage.optString("sendtime");
        String sendstate = jsonMessage.optString("sendstate");
        String createtime = jsonMessage.optString("createtime");
        int mriid = jsonMessage.optInt("mriid");
        int riid = jsonMessage.optInt("riid");
        // id and uid arrive as strings and must hold integers, otherwise Integer.parseInt throws
        // NumberFormatException out of this method.
        return new Message(Integer.parseInt(id), Integer.parseInt(uid),
                devicenum, msgcontent, state, sendtime, sendstate, createtime,
                mriid, riid);
    }

    public static RecMonthInfo parseRecMonthInfo(JSONObject jsonMonthInfo) {
        // The "data" field is read as text and parsed again as a nested object; the RecMonthInfo
        // always gets "1" as its first argument.
        JSONObject jsondata = parseObject(jsonMonthInfo.optString("data"));
        String count = jsondata.optString("count");
        String year_month = jsondata.optString("year_month");
        String rank = jsondata.optString("rank");
        String phase_difference = jsondata.optString("phase_difference");
        return new RecMonthInfo("1", year_month, rank, phase_difference, count);
    }

    public static RankInfo parseRankInfo(JSONObject jsonRankInfo) {
        String id = jsonRankInfo.optString("id");
        String rid = jsonRankInfo.optString("rid");
        String rank = jsonRankInfo.optString("rank");
        String mobile = jsonRankInfo.optString("mobile");
        String count = jsonRankInfo.optString("count");
        // The returned RankInfo carries rid, rank, mobile and count.
        return new RankInfo(rid, rank, mobile, count);
    }

    /**
     * A null array yields an empty list; otherwise entries are added in array order.
     */
    public static List<Comment> parseComments(JSONArray jsonArray) {
        List<Comment> commentList;
        if (jsonArray == null) {
            commentList = new ArrayList<Comment>();
        } else {
            commentList = new ArrayList<Comment>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonComment = jsonArray.optJSONObject(i);
                Comment comment = new Comment();
                comment.level = jsonComment.optInt("level");
                comment.content = jsonComment.optString("content");
                comment.realName = jsonComment.optString("realname");
                comment.isAnonymous = jsonComment.optInt("isanonymous");
                comment.createTime = jsonComment.optString("createtime");
                commentList.add(comment);
            }
        }
        return commentList;

    }

    public static List<OrderDate> parseWorkSchedules(JSONArray json) {
        List<OrderDate> dates;
        if (json == null) {
            dates = new ArrayList<OrderDate>();
        } else {
            dates = new ArrayList<OrderDate>();
            for (int i = 0; i < json.length(); i++) {
                JSONObject jsonDate = json.optJSONObject(i);
                OrderDate date = new OrderDate();
                date.workDate = jsonDate.optString("workdate");
                date.workType = jsonDate.optInt("worktype");
                // These two keys are camel-cased, unlike the other lowercase keys, and must match
                // exactly.
                date.workWeek = jsonDate.optString("workWeek");
                date.hasNo = jsonDate.optInt("hasNo");
                dates.add(date);
            }
        }
        return dates;
    }

    public static List<OrderTimeSlot> parseSlots(JSONArray json) {
        List<OrderTimeSlot> slots = new ArrayList<OrderTimeSlot>();
        // Unlike parseComments and parseWorkSchedules, there is no null check here, so json must
        // not be null.
        for (int i = 0; i < json.length(); i++) {
            JSONObject jsonSlot = json.optJSONObject(i);
            OrderTimeSlot slot = new OrderTimeSlot();
            slot.timeQuantum = jsonSlot.optString("timequantum");
            slot.workType = jsonSlot.optInt("worktype");
            // A missing fee becomes NaN through optDouble's default, not 0.
            slot.registerFee = jsonSlot.optDouble("registerfee");
            slot.isOrder = jsonSlot.optInt("isorder");
            slots.add(slot);
        }
        return slots;
    }

    /**
     * Builds a comma-joined string of headshot URL, name, id, completion and age. With no Family,
     * it emits "null,<fc>,-1,-1,0", with fc standing in the name position.
     */
    public static String toFamilyString(Family fam, String fc) {
        String famStr;
        if (fam != null) {
            famStr = fam.headshotUrl + ","
                    + fam.name + "," + fam.id
                    + "," + fam.infoCompletion + ","
                    + fam.age;
        } else {
            famStr = "null," + fc + ",-1,-1,0";
        }
        return famStr;
    }
}
