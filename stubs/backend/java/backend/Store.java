package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The replacement server's memory: reference data read from the data file, and the accounts,
 * sessions, family members, verification codes, records and messages that requests create.
 * Not thread-safe; Backend calls it under its own lock.
 */
class Store {

    /** One registered user. ticket is the current session, null when logged out. */
    static class Account {
        int uid;
        String mobile;
        String password;
        String nickname;
        String devicenum = "";
        String recommendNumber;
        String referrer;
        String ticket;
        /** When the account registered (ms); the recommendation counts go by it. */
        long registeredAt = System.currentTimeMillis();
        /** Tickets this account had before, so a replaced one can be told apart from a never-valid one. */
        final List<String> endedTickets = new ArrayList<String>();

        // ---- third-party sign-in and profile (AccountRoutes) ----
        /** Third-party identities bound to this account, each "type:openid". */
        final java.util.Set<String> thirdParty = new java.util.HashSet<String>();

        // ---- report queries (ReportRoutes; getlatesthospital in RegistrationRoutes reads it) ----
        /** The hospital (its data-file entry) that the account's last report query named, or null. */
        JsonObject lastQueryHospital;
    }

    /** One issued verification code. */
    static class Code {
        String mobile;
        String purpose;
        String code;
        long issuedAt;
        boolean used;
    }

    final JsonObject data;
    final Map<Integer, Account> accounts = new LinkedHashMap<Integer, Account>();
    /** Family members by riid; each carries its owner's uid under "owner". */
    final Map<Integer, JsonObject> relatives = new LinkedHashMap<Integer, JsonObject>();
    /** Medical records by the riid they belong to. */
    final Map<Integer, JsonArray> records = new LinkedHashMap<Integer, JsonArray>();
    /** Messages sent to users (addMessage); each has "id", "uid", "category" and "createtime". */
    final List<JsonObject> messages = new ArrayList<JsonObject>();
    final List<Code> codes = new ArrayList<Code>();
    /** Uploaded files by the path they are served at, e.g. "/static/upload/1.jpg". */
    final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();

    private final SecureRandom random = new SecureRandom();
    private int nextUid = 10001;
    private int nextRiid = 20001;

    Store(JsonObject data) {
        this.data = data;
    }

    static JsonObject load(File file) throws IOException {
        Reader reader = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8);
        try {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } finally {
            reader.close();
        }
    }

    JsonArray list(String name) {
        JsonArray array = data.getAsJsonArray(name);
        return array == null ? new JsonArray() : array;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    // ---- accounts and sessions ----

    Account accountByMobile(String mobile) {
        for (Account account : accounts.values()) {
            if (account.mobile.equals(mobile)) {
                return account;
            }
        }
        return null;
    }

    Account accountByRecommendNumber(String number) {
        for (Account account : accounts.values()) {
            if (account.recommendNumber.equals(number)) {
                return account;
            }
        }
        return null;
    }

    Account createAccount(String mobile, String password, String referrer) {
        Account account = new Account();
        account.uid = nextUid++;
        account.mobile = mobile;
        account.password = password;
        account.nickname = mobile;
        account.recommendNumber = "R" + account.uid;
        account.referrer = referrer;
        accounts.put(account.uid, account);

        JsonObject self = newRelative(account.uid);
        self.addProperty("relation", data.get("selfRelation").getAsString());
        self.addProperty("mobile", mobile);
        self.addProperty("isregself", 1);
        for (JsonElement message : list("messages")) {
            addMessage(account.uid, message.getAsJsonObject());
        }
        return account;
    }

    /** Starts a new session, ending the one before it. */
    String openSession(Account account) {
        if (account.ticket != null) {
            account.endedTickets.add(account.ticket);
        }
        account.ticket = newTicket();
        return account.ticket;
    }

    void closeSession(Account account) {
        if (account.ticket != null) {
            account.endedTickets.add(account.ticket);
            account.ticket = null;
        }
    }

    private String newTicket() {
        StringBuilder ticket = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            ticket.append(Character.forDigit(random.nextInt(16), 16));
        }
        return ticket.toString();
    }

    /** The user as login and register return it; "token" (also sent as "ticket") is the session. */
    JsonObject userJson(Account account) {
        JsonObject user = new JsonObject();
        user.addProperty("uid", String.valueOf(account.uid));
        user.addProperty("token", account.ticket == null ? "" : account.ticket);
        user.addProperty("ticket", account.ticket == null ? "" : account.ticket);
        user.addProperty("devicenum", account.devicenum);
        user.addProperty("mobile", account.mobile);
        user.addProperty("nickname", account.nickname);
        JsonObject self = selfRelative(account.uid);
        user.addProperty("headshoturl", self == null ? "" : self.get("headshoturl").getAsString());
        user.addProperty("is_recommend", "1");
        user.addProperty("recommend_number", account.recommendNumber);
        // The QR card FamilyRoutes serves: a QR code of the recommend number.
        user.addProperty("recommend_qr_code_url", "/static/qrcode/" + account.recommendNumber + ".png");
        return user;
    }

    // ---- family members ----

    JsonObject newRelative(int owner) {
        JsonObject relative = new JsonObject();
        int riid = nextRiid++;
        relative.addProperty("riid", riid);
        relative.addProperty("owner", owner);
        relative.addProperty("realname", "");
        relative.addProperty("relation", "");
        relative.addProperty("gender", "");
        relative.addProperty("birthday", "");
        relative.addProperty("age", "0");
        relative.addProperty("cid", "");
        relative.addProperty("mobile", "");
        relative.addProperty("isregself", 0);
        relative.addProperty("isauth", 0);
        relative.addProperty("insuranceid", "");
        relative.addProperty("cardlist", "[]");
        relative.addProperty("headshoturl", data.get("defaultHeadshot").getAsString());
        relative.addProperty("blood_type", "");
        relative.addProperty("height", "0.0");
        relative.addProperty("weight", "0.0");
        relative.addProperty("createtime", now());
        relatives.put(riid, relative);
        records.put(riid, new JsonArray());
        return relative;
    }

    List<JsonObject> relativesOf(int owner) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject relative : relatives.values()) {
            if (relative.get("owner").getAsInt() == owner) {
                list.add(relative);
            }
        }
        return list;
    }

    JsonObject selfRelative(int owner) {
        for (JsonObject relative : relativesOf(owner)) {
            if (relative.get("isregself").getAsInt() == 1) {
                return relative;
            }
        }
        return null;
    }

    /** The member as the app reads it: every stored field but the owner. */
    static JsonObject relativeJson(JsonObject relative) {
        JsonObject copy = relative.deepCopy();
        copy.remove("owner");
        return copy;
    }

    // ---- verification codes ----

    Code issueCode(String mobile, String purpose) {
        Code code = new Code();
        code.mobile = mobile;
        code.purpose = purpose;
        code.code = String.format("%06d", random.nextInt(1000000));
        code.issuedAt = System.currentTimeMillis();
        codes.add(code);
        return code;
    }

    /** Whether code is the latest unused, unexpired code issued to mobile for purpose; consume marks it used. */
    boolean checkCode(String mobile, String purpose, String code, boolean consume) {
        long validMillis = data.get("codeValidMinutes").getAsLong() * 60000L;
        for (int i = codes.size() - 1; i >= 0; i--) {
            Code issued = codes.get(i);
            if (issued.mobile.equals(mobile) && issued.purpose.equals(purpose)) {
                boolean ok = !issued.used && issued.code.equals(code)
                        && System.currentTimeMillis() - issued.issuedAt <= validMillis;
                if (ok && consume) {
                    issued.used = true;
                }
                return ok;
            }
        }
        return false;
    }

    String lastCode(String mobile) {
        for (int i = codes.size() - 1; i >= 0; i--) {
            if (codes.get(i).mobile.equals(mobile)) {
                return codes.get(i).code;
            }
        }
        return null;
    }

    // ---- reference data ----

    JsonObject areaByName(String name) {
        String wanted = trimCitySuffix(name);
        for (JsonElement area : list("areas")) {
            if (trimCitySuffix(area.getAsJsonObject().get("name").getAsString()).equals(wanted)) {
                return area.getAsJsonObject();
            }
        }
        return null;
    }

    private static String trimCitySuffix(String name) {
        String trimmed = name.trim();
        return trimmed.endsWith("市") ? trimmed.substring(0, trimmed.length() - 1) : trimmed;
    }

    /** Hospitals without their department id list, as the app reads them. */
    JsonArray hospitals() {
        JsonArray hospitals = new JsonArray();
        for (JsonElement hospital : list("hospitals")) {
            JsonObject copy = hospital.getAsJsonObject().deepCopy();
            copy.remove("departments");
            hospitals.add(copy);
        }
        return hospitals;
    }

    // ---- reports and records ----

    /** Ids of uploaded records and of their attachments: one sequence, so no two of them clash. */
    private int nextRecordId = 50001;

    int nextRecordId() {
        return nextRecordId++;
    }

    /** The hospital report (data file "reports") with this id, or null. */
    JsonObject hospitalReport(String id) {
        for (JsonElement report : list("reports")) {
            if (report.getAsJsonObject().get("id").getAsString().equals(id)) {
                return report.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * The record of member riid that has this id or holds an attachment with it, or null. A report
     * obtained from a hospital keeps the hospital report's id as the id of its record and of its
     * one attachment, so the same id finds it however it was obtained.
     */
    JsonObject record(int riid, String id) {
        JsonArray list = records.get(riid);
        for (int i = 0; list != null && i < list.size(); i++) {
            JsonObject record = list.get(i).getAsJsonObject();
            if (record.get("id").getAsString().equals(id)) {
                return record;
            }
            for (JsonElement attach : record.getAsJsonArray("attachlist")) {
                if (attach.getAsJsonObject().get("id").getAsString().equals(id)) {
                    return record;
                }
            }
        }
        return null;
    }

    /** The newest message of category sent to uid, or null. */
    JsonObject latestMessage(int uid, String category) {
        JsonObject latest = null;
        for (JsonObject message : messages) {
            if (message.get("uid").getAsInt() == uid && message.get("category").getAsString().equals(category)
                    && (latest == null || message.get("createtime").getAsString()
                    .compareTo(latest.get("createtime").getAsString()) >= 0)) {
                latest = message;
            }
        }
        return latest;
    }

    // ---- messages ----

    /**
     * Sends uid a copy of fields (the message's "category" and the fields the app reads), with an
     * id, the creation time, a send time unless it has one (reminders "sendtime", the other
     * categories "bsPublishTime", in milliseconds) and unread ("state" or "bsIsRead" 0).
     */
    JsonObject addMessage(int uid, JsonObject fields) {
        JsonObject message = fields.deepCopy();
        boolean remind = message.get("category").getAsString().equals("REMIND");
        message.addProperty("id", messages.size() + 1);
        message.addProperty("uid", uid);
        message.addProperty("createtime", now());
        if (!message.has(remind ? "sendtime" : "bsPublishTime")) {
            message.addProperty(remind ? "sendtime" : "bsPublishTime", System.currentTimeMillis());
        }
        message.addProperty(remind ? "state" : "bsIsRead", 0);
        messages.add(message);
        return message;
    }
}
