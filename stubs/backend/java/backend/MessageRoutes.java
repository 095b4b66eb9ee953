package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * The replacement's addresses for messages. Every account receives the data file's "messages"
 * when it is made; send (Backend.sendMessage) sends one more. A reminder (category REMIND) has
 * "msgcontent", "sendtime" and "state" (1 once read through updatemessageread), and what opening
 * it does in "mtype": 0 shows the record "mriid" of member "riid" (findreportbymessage), 1 the
 * report "mraid" of member "riid", 2 the hospitals to scan a report at. Any other message is an
 * article: "bsTitle", "bsDescription", "bsPicUrl", "bsFileName" (its page), "bsPublishTime" and
 * "bsIsRead" (1 once read through readmessage).
 */
class MessageRoutes extends Routes {

    private static final String REMIND = "REMIND";

    MessageRoutes(Backend backend, Store store) {
        super(backend, store);
    }

    /** Sends the account of mobile the message given as JSON text; its id, or -1 when no account has mobile. */
    static int send(Store store, String mobile, String message) {
        Store.Account account = store.accountByMobile(mobile);
        if (account == null) {
            return -1;
        }
        return store.addMessage(account.uid, JsonParser.parseString(message).getAsJsonObject()).get("id").getAsInt();
    }

    @Override
    JsonObject answer(String path, Map<String, String> p, Map<String, byte[]> files) {
        switch (path) {
            case "/api/message/getmessages":
            case "/api/message/getnewmessage":
            case "/api/message/readmessage":
            case "/api/message/updatemessageread":
            case "/api/report/findreportbymessage":
                break;
            default:
                return null;
        }
        Store.Account account = backend.sessionAccount(p);
        if (account == null) {
            return backend.sessionError(p);
        }
        switch (path) {
            case "/api/message/getmessages":
                return Backend.ok(Backend.page(messages(account, Backend.param(p, "category"), false), p));
            case "/api/message/getnewmessage":
                return Backend.ok(Backend.page(messages(account, REMIND, true), p));
            case "/api/message/readmessage":
                return read(account, p, "bsIsRead");
            case "/api/message/updatemessageread":
                return read(account, p, "state");
            default:
                return findReportByMessage(account, p);
        }
    }

    /** The account's messages of category (only the unread ones when unread), newest first. */
    private List<JsonObject> messages(Store.Account account, String category, boolean unread) {
        final String time = category.equals(REMIND) ? "sendtime" : "bsPublishTime";
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonObject message : store.messages) {
            if (message.get("uid").getAsInt() == account.uid && message.get("category").getAsString().equals(category)
                    && !(unread && message.get("state").getAsInt() != 0)) {
                found.add(message);
            }
        }
        Collections.sort(found, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                int byTime = Long.compare(b.get(time).getAsLong(), a.get(time).getAsLong());
                return byTime != 0 ? byTime : b.get("id").getAsInt() - a.get("id").getAsInt();
            }
        });
        return found;
    }

    /** Marks the account's message "id" read in flag; the reply's data is that id. */
    private JsonObject read(Store.Account account, Map<String, String> p, String flag) {
        int id = Backend.number(Backend.param(p, "id"));
        for (JsonObject message : store.messages) {
            if (message.get("id").getAsInt() == id && message.get("uid").getAsInt() == account.uid) {
                message.addProperty(flag, 1);
                return Backend.ok(message.get("id"));
            }
        }
        return Backend.fail(Backend.ERROR, "消息不存在");
    }

    /** The record "mriid" of the account's member "riid", which a reminder names. */
    private JsonObject findReportByMessage(Store.Account account, Map<String, String> p) {
        JsonObject relative = store.relatives.get(Backend.number(Backend.param(p, "riid")));
        JsonArray records = relative == null || relative.get("owner").getAsInt() != account.uid ? null
                : store.records.get(relative.get("riid").getAsInt());
        for (JsonElement record : records == null ? new JsonArray() : records) {
            if (record.getAsJsonObject().get("id").getAsString().equals(Backend.param(p, "mriid"))) {
                return Backend.ok(record);
            }
        }
        return Backend.fail(Backend.ERROR, "报告不存在或已删除");
    }
}
