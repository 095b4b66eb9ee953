package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The replacement's addresses for family health records and their uploads. An upload adds its
 * image to the member's record of that date, hospital, department and kind (made by the first
 * image), served at /static/upload/(id).jpg; the records are Store.records, beside the reports
 * obtained from hospitals (ReportRoutes).
 */
class RecordRoutes extends Routes {

    private final ReportRoutes reports;

    RecordRoutes(Backend backend, Store store) {
        super(backend, store);
        reports = new ReportRoutes(backend, store);
    }

    @Override
    JsonObject answer(String path, Map<String, String> p, Map<String, byte[]> files) {
        switch (path) {
            case "/api/report/upload":
            case "/api/report/updatemedicalrecord":
            case "/api/report/deleteattachment":
            case "/api/report/gethealtharchive":
                break;
            default:
                return null;
        }
        Store.Account account = backend.sessionAccount(p);
        if (account == null) {
            return backend.sessionError(p);
        }
        JsonObject member = reports.member(account, p);
        if (member == null) {
            return Backend.fail(Backend.ERROR, "没有这个家庭成员");
        }
        int riid = member.get("riid").getAsInt();
        switch (path) {
            case "/api/report/upload":
                return upload(riid, p, files.get("file"));
            case "/api/report/updatemedicalrecord":
                return update(account, riid, p);
            case "/api/report/deleteattachment":
                return delete(riid, Backend.param(p, "mraid"));
            default:
                return archive(riid);
        }
    }

    /** Adds one image to the member's record of the form's date, hospital, department and kind. */
    private JsonObject upload(int riid, Map<String, String> p, byte[] image) {
        if (image == null || image.length == 0) {
            return Backend.fail(Backend.ERROR, "请选择要上传的图片");
        }
        JsonObject attach = new JsonObject();
        int id = store.nextRecordId();
        String path = "/static/upload/" + id + ".jpg";
        store.files.put(path, image);
        attach.addProperty("id", String.valueOf(id));
        attach.addProperty("attachsize", String.valueOf(image.length));
        attach.addProperty("attachtype", "1");
        attach.addProperty("smallimgurl", path);
        attach.addProperty("createtime", Store.now());
        record(riid, Backend.param(p, "checktime"), Backend.param(p, "hospitalname"),
                Backend.param(p, "department"), Backend.param(p, "reporttype")).getAsJsonArray("attachlist").add(attach);
        JsonObject data = new JsonObject();
        data.addProperty("id", String.valueOf(id));
        return Backend.ok(data);
    }

    /** Moves the uploaded images "ids" to member riid's record of the new date, hospital, department and kind. */
    private JsonObject update(Store.Account account, int riid, Map<String, String> p) {
        List<JsonObject> moved = new ArrayList<JsonObject>();
        for (String id : Backend.param(p, "ids").split(",")) {
            for (JsonObject member : store.relativesOf(account.uid)) {
                JsonObject record = store.record(member.get("riid").getAsInt(), id);
                if (record != null && record.get("upload_type").getAsString().equals("1")) {
                    moved.add(remove(member.get("riid").getAsInt(), record, id));
                }
            }
        }
        if (moved.isEmpty()) {
            return Backend.fail(Backend.ERROR, "没有要修改的附件");
        }
        JsonArray attachList = record(riid, Backend.param(p, "checktime"), Backend.param(p, "hospitalname"),
                Backend.param(p, "departmentname"), Backend.param(p, "reporttype")).getAsJsonArray("attachlist");
        for (JsonObject attach : moved) {
            attachList.add(attach);
        }
        return Backend.ok(null);
    }

    private JsonObject delete(int riid, String id) {
        JsonObject record = store.record(riid, id);
        if (record == null) {
            return Backend.fail("10004", "该附件已删除");
        }
        remove(riid, record, id);
        return Backend.ok(null);
    }

    /** The member's exception reports and exception items with their counts. */
    private JsonObject archive(int riid) {
        JsonArray exReports = ReportRoutes.exceptionReports(store, riid);
        JsonArray exItems = new JsonArray();
        for (JsonObject item : ReportRoutes.exceptionItems(store, riid)) {
            exItems.add(item);
        }
        JsonObject archive = new JsonObject();
        archive.add("exReportList", exReports);
        archive.addProperty("numOfExReports", exReports.size());
        archive.add("exItemList", exItems);
        archive.addProperty("numOfItems", exItems.size());
        return Backend.ok(archive);
    }

    /** Takes attachment id off the record; a record left without attachments goes too. */
    private JsonObject remove(int riid, JsonObject record, String id) {
        JsonArray attachList = record.getAsJsonArray("attachlist");
        JsonObject removed = null;
        for (int i = attachList.size() - 1; i >= 0; i--) {
            if (attachList.get(i).getAsJsonObject().get("id").getAsString().equals(id)) {
                removed = attachList.remove(i).getAsJsonObject();
            }
        }
        if (attachList.size() == 0) {
            store.records.get(riid).remove(record);
        }
        return removed;
    }

    /** The member's uploaded record with these fields, made when there is none. */
    private JsonObject record(int riid, String checkTime, String hospitalName, String department, String type) {
        for (JsonElement element : store.records.get(riid)) {
            JsonObject record = element.getAsJsonObject();
            if (record.get("upload_type").getAsString().equals("1")
                    && record.get("checktime").getAsString().equals(checkTime)
                    && record.get("hospitalname").getAsString().equals(hospitalName)
                    && record.get("departmentname").getAsString().equals(department)
                    && record.get("report_type").getAsString().equals(type)) {
                return record;
            }
        }
        JsonObject record = new JsonObject();
        record.addProperty("id", String.valueOf(store.nextRecordId()));
        record.addProperty("checktime", checkTime);
        record.addProperty("hospitalname", hospitalName);
        record.addProperty("departmentname", department);
        record.addProperty("createtime", Store.now());
        record.addProperty("report_type", type);
        record.addProperty("upload_type", "1");
        record.addProperty("report_qr_url", "");
        record.add("attachlist", new JsonArray());
        store.records.get(riid).add(record);
        return record;
    }

    /** An attachment's image at /api/report/downloadattachment, for the signed-in owner; the record counts as read. */
    @Override
    byte[] file(String path, Map<String, String> p) throws IOException {
        Store.Account account = backend.sessionAccount(p);
        if (!path.equals("/api/report/downloadattachment") || account == null) {
            return null;
        }
        String id = Backend.param(p, "mraid");
        JsonObject record = reports.ownRecord(account, id);
        if (record == null) {
            return store.hospitalReport(id) == null ? null : ReportRoutes.png(null, 120, 160);
        }
        record.addProperty("isread", 1);
        for (JsonElement attach : record.getAsJsonArray("attachlist")) {
            if (attach.getAsJsonObject().get("id").getAsString().equals(id)) {
                String image = attach.getAsJsonObject().get("smallimgurl").getAsString();
                return image.startsWith("/static/") ? store.files.get(image) : ReportRoutes.png(null, 120, 160);
            }
        }
        return null;
    }
}
