package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * The replacement's addresses for reports obtained from hospitals. The hospitals' reports are the
 * data file's "reports" (each with its hospital, the patient's mobile, medical card, barcode, QR
 * code and id card, and items with values and reference ranges; "reportIndicators" explain the
 * items). Obtaining a report copies it into the member's records (Store.records) under the
 * report's own id; the hospital that a query names is the account's last query hospital. An item
 * is abnormal when its value lies outside its range.
 */
class ReportRoutes extends Routes {

    private static final Pattern REPORT_FILE = Pattern.compile("/download/report/(\\d+)\\.(png|pdf)");
    private static final Pattern PRINT_FILE = Pattern.compile("/download/report/print/(\\w+)-(bar|qr)\\.png");

    ReportRoutes(Backend backend, Store store) {
        super(backend, store);
    }

    @Override
    JsonObject answer(String path, Map<String, String> p, Map<String, byte[]> files) {
        switch (path) {
            case "/api/report/getdepartments":
                return departments(p);
            case "/api/relative/getmobilecode":
                return mobileCode(p);
            case "/api/report/getreportbymobile":
            case "/api/report/getreportbymedicalcard":
            case "/api/report/getreportbybarcode":
            case "/api/report/getallreport":
                return obtain(path, p);
            case "/api/report/getreportbyqrcode":
                return byQrCode(p);
            case "/api/report/getupdatelist":
            case "/api/report/getreportdetail":
            case "/api/report/getprintcode":
            case "/api/report/analyzereport":
            case "/api/report/getexceptionreportlist":
            case "/api/report/getexceptionindexlist":
            case "/api/report/getindicatordetail":
            case "/api/report/reportremind":
                return ofMember(path, p);
            default:
                return null;
        }
    }

    /** The departments of hospital "hospitalid" whose reports can be queried. */
    private JsonObject departments(Map<String, String> p) {
        JsonArray list = new JsonArray();
        for (JsonElement hospital : store.list("hospitals")) {
            if (hospital.getAsJsonObject().get("id").getAsString().equals(Backend.param(p, "hospitalid"))) {
                for (JsonElement id : hospital.getAsJsonObject().getAsJsonArray("departments")) {
                    for (JsonElement department : store.list("departments")) {
                        if (department.getAsJsonObject().get("id").getAsInt() == id.getAsInt()) {
                            list.add(department);
                        }
                    }
                }
            }
        }
        return Backend.ok(list);
    }

    /** Sends a code to the mobile a hospital keeps for the patient; the report queries check it. */
    private JsonObject mobileCode(Map<String, String> p) {
        if (backend.sessionAccount(p) == null) {
            return backend.sessionError(p);
        }
        String mobile = Backend.param(p, "mobile");
        if (!Backend.isMobile(mobile)) {
            return Backend.fail(Backend.ERROR, "请输入正确的手机号");
        }
        backend.issueCode(mobile, "report");
        return Backend.ok(null);
    }

    /**
     * Obtains the hospital's reports that match the query into member "riid"'s records: by mobile
     * and the code sent to it, medical card, barcode (or the text of a scanned code), or id card
     * ("cid", at every hospital).
     */
    private JsonObject obtain(String path, Map<String, String> p) {
        Store.Account account = backend.sessionAccount(p);
        if (account == null) {
            return backend.sessionError(p);
        }
        JsonObject member = member(account, p);
        if (member == null) {
            return Backend.fail(Backend.ERROR, "没有这个家庭成员");
        }
        String mobile = Backend.param(p, "mobile");
        String code = Backend.param(p, "hospitalcode");
        if (path.endsWith("bymobile") && !Backend.isMobile(mobile)) {
            return Backend.fail(Backend.ERROR, "请输入正确的手机号");
        }
        if (path.endsWith("bymobile") && !store.checkCode(mobile, "report", Backend.param(p, "identifycode"), true)) {
            return Backend.fail(Backend.ERROR, "验证码错误或已过期");
        }
        String wanted;
        String missing;
        if (path.endsWith("bymobile")) {
            wanted = mobile;
            missing = "未查询到该手机号的报告";
        } else if (path.endsWith("bymedicalcard")) {
            wanted = Backend.param(p, "cardno");
            missing = "未查询到该就诊卡的报告";
        } else if (path.endsWith("bybarcode")) {
            wanted = Backend.param(p, "barcode");
            missing = "未查询到该条码的报告";
        } else {
            wanted = Backend.param(p, "cid");
            code = "";
            missing = "未查询到该身份证号的报告";
        }
        for (JsonElement hospital : store.list("hospitals")) {
            if (hospital.getAsJsonObject().get("hospitalcode").getAsString().equals(code)) {
                account.lastQueryHospital = hospital.getAsJsonObject();
            }
        }
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonElement element : store.list("reports")) {
            JsonObject report = element.getAsJsonObject();
            boolean matches = path.endsWith("bymobile") ? report.get("mobile").getAsString().equals(wanted)
                    : path.endsWith("bymedicalcard") ? report.get("cardno").getAsString().equals(wanted)
                    : path.endsWith("bybarcode") ? report.get("barcode").getAsString().equals(wanted)
                            || report.get("qrcode").getAsString().equals(wanted)
                    : report.get("cid").getAsString().equals(wanted);
            if (matches && !wanted.isEmpty() && (code.isEmpty() || report.get("hospitalcode").getAsString().equals(code))) {
                found.add(report);
            }
        }
        if (found.isEmpty()) {
            return Backend.fail(Backend.ERROR, missing);
        }
        JsonArray records = store.records.get(member.get("riid").getAsInt());
        JsonArray obtained = new JsonArray();
        for (JsonObject report : found) {
            JsonObject record = store.record(member.get("riid").getAsInt(), report.get("id").getAsString());
            if (record == null) {
                record = recordOf(report);
                records.add(record);
            }
            obtained.add(record);
        }
        JsonObject reply = Backend.ok(obtained);
        reply.addProperty("count", obtained.size());
        return reply;
    }

    /** The report a scanned QR code names, to look at; it is not added to any member's records. */
    private JsonObject byQrCode(Map<String, String> p) {
        if (backend.sessionAccount(p) == null) {
            return backend.sessionError(p);
        }
        for (JsonElement report : store.list("reports")) {
            if (report.getAsJsonObject().get("qrcode").getAsString().equals(Backend.param(p, "qrcode"))) {
                JsonArray list = new JsonArray();
                list.add(recordOf(report.getAsJsonObject()));
                return Backend.ok(list);
            }
        }
        return Backend.fail(Backend.ERROR, "无法识别该二维码");
    }

    /** The addresses about the reports of member "riid". */
    private JsonObject ofMember(String path, Map<String, String> p) {
        Store.Account account = backend.sessionAccount(p);
        if (account == null) {
            return backend.sessionError(p);
        }
        if (path.endsWith("getindicatordetail")) {
            return indicator(account, Backend.param(p, "id"));
        }
        if (path.endsWith("getprintcode")) {
            return printCode(account, Backend.param(p, "reportid"));
        }
        JsonObject member = member(account, p);
        if (member == null) {
            return Backend.fail(Backend.ERROR, "没有这个家庭成员");
        }
        int riid = member.get("riid").getAsInt();
        switch (path) {
            case "/api/report/getupdatelist":
                return Backend.ok(store.records.get(riid));
            case "/api/report/getreportdetail":
                return detail(riid, Backend.param(p, "mraid"));
            case "/api/report/analyzereport":
                return analyze(riid, Backend.param(p, "mraids"));
            case "/api/report/getexceptionreportlist":
                return Backend.ok(exceptionReports(store, riid));
            case "/api/report/getexceptionindexlist":
                return Backend.ok(Backend.page(exceptionItems(store, riid), p));
            default:
                return remind(riid, p);
        }
    }

    /** One report's results, abnormal and normal, and where its PDF is; the report counts as read. */
    private JsonObject detail(int riid, String id) {
        JsonObject record = store.record(riid, id);
        JsonObject report = record == null ? null : store.hospitalReport(record.get("id").getAsString());
        if (report == null) {
            return Backend.fail(Backend.ERROR, "该报告暂无解读结果");
        }
        record.addProperty("isread", 1);
        JsonArray abnormal = new JsonArray();
        JsonArray normal = new JsonArray();
        for (JsonObject item : items(store, report)) {
            (item.get("abnormal").getAsBoolean() ? abnormal : normal).add(item);
        }
        JsonObject detail = new JsonObject();
        detail.addProperty("hospitalName", record.get("hospitalname").getAsString());
        detail.addProperty("deptName", record.get("departmentname").getAsString());
        detail.addProperty("date", record.get("checktime").getAsString());
        detail.add("exItemList", abnormal);
        detail.add("itemList", normal);
        detail.addProperty("pdfurl", "/download/report/" + report.get("id").getAsString() + ".pdf");
        return Backend.ok(detail);
    }

    /** The code a hospital's self-service printer prints the report by, as a barcode and a QR code. */
    private JsonObject printCode(Store.Account account, String id) {
        if (ownRecord(account, id) == null || store.hospitalReport(id) == null) {
            return Backend.fail(Backend.ERROR, "该报告不支持自助打印");
        }
        JsonArray images = new JsonArray();
        for (String type : new String[]{"0", "1"}) {
            JsonObject image = new JsonObject();
            image.addProperty("type", type);
            image.addProperty("imagepath", "/download/report/print/PR" + id + (type.equals("0") ? "-bar.png" : "-qr.png"));
            images.add(image);
        }
        return Backend.ok(images);
    }

    /** Each attachment's analysis: a hospital report's counts of abnormal and normal items; an uploaded image can't be read. */
    private JsonObject analyze(int riid, String ids) {
        JsonArray list = new JsonArray();
        for (String id : ids.split(",")) {
            JsonObject record = store.record(riid, id);
            if (record == null) {
                continue;
            }
            JsonObject result = new JsonObject();
            result.addProperty("mraid", Integer.parseInt(id));
            for (JsonElement attach : record.getAsJsonArray("attachlist")) {
                if (attach.getAsJsonObject().get("id").getAsString().equals(id)) {
                    result.addProperty("smallImageUrl", attach.getAsJsonObject().get("smallimgurl").getAsString());
                }
            }
            JsonObject report = store.hospitalReport(record.get("id").getAsString());
            if (report == null) {
                result.addProperty("status", 1);
                result.addProperty("message", "未能识别图片中的检验结果");
            } else {
                int abnormal = 0;
                List<JsonObject> items = items(store, report);
                for (JsonObject item : items) {
                    abnormal += item.get("abnormal").getAsBoolean() ? 1 : 0;
                }
                result.addProperty("status", 0);
                result.addProperty("numOfExItems", abnormal);
                result.addProperty("numOfItems", items.size() - abnormal);
                result.addProperty("message", "异常指标" + abnormal + "项，正常指标" + (items.size() - abnormal) + "项");
            }
            list.add(result);
        }
        return Backend.ok(list);
    }

    /** What an item ("reportid-index") measures and what a high value means. */
    private JsonObject indicator(Store.Account account, String itemId) {
        int dash = itemId.indexOf('-');
        JsonObject report = dash < 0 || ownRecord(account, itemId.substring(0, dash)) == null ? null
                : store.hospitalReport(itemId.substring(0, dash));
        if (report != null) {
            for (JsonObject item : items(store, report)) {
                if (item.get("itemId").getAsString().equals(itemId)) {
                    JsonObject detail = indicatorOf(store, item.get("projectId").getAsInt()).deepCopy();
                    detail.addProperty("compValue", item.get("compValue").getAsString());
                    return Backend.ok(detail);
                }
            }
        }
        return Backend.fail(Backend.ERROR, "没有这个指标");
    }

    /** The reports at a hospital for a mobile that member riid has not read yet, listed in msg. */
    private JsonObject remind(int riid, Map<String, String> p) {
        String mobile = Backend.param(p, "mobile");
        if (!Backend.isMobile(mobile)) {
            return Backend.fail(Backend.ERROR, "请输入正确的手机号");
        }
        JsonArray unread = new JsonArray();
        StringBuilder names = new StringBuilder();
        for (JsonElement element : store.list("reports")) {
            JsonObject report = element.getAsJsonObject();
            JsonObject record = store.record(riid, report.get("id").getAsString());
            if (report.get("mobile").getAsString().equals(mobile)
                    && report.get("hospitalcode").getAsString().equals(Backend.param(p, "hospitalcode"))
                    && (record == null || record.get("isread").getAsInt() == 0)) {
                unread.add(recordOf(report));
                names.append(names.length() == 0 ? "" : "、").append(report.get("title").getAsString())
                        .append('(').append(report.get("checktime").getAsString()).append(')');
            }
        }
        String msg = unread.size() == 0 ? "暂无未读报告" : "您有" + unread.size() + "份报告未读：" + names;
        return Backend.reply(Backend.OK, msg, unread);
    }

    @Override
    byte[] file(String path, Map<String, String> p) throws IOException {
        Matcher report = REPORT_FILE.matcher(path);
        if (report.matches() && store.hospitalReport(report.group(1)) != null) {
            if (report.group(2).equals("png")) {
                return png(null, 120, 160);
            }
            Store.Account account = backend.sessionAccount(p);
            return account == null || ownRecord(account, report.group(1)) == null ? null
                    : pdf(store.hospitalReport(report.group(1)));
        }
        Matcher print = PRINT_FILE.matcher(path);
        if (print.matches()) {
            try {
                return print.group(2).equals("bar")
                        ? png(new Code128Writer().encode(print.group(1), BarcodeFormat.CODE_128, 300, 80), 300, 80)
                        : png(new QRCodeWriter().encode(print.group(1), BarcodeFormat.QR_CODE, 200, 200), 200, 200);
            } catch (WriterException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }

    // ---- the model ----

    /** The member "riid" of account, or null. */
    JsonObject member(Store.Account account, Map<String, String> p) {
        JsonObject member = store.relatives.get(Backend.number(Backend.param(p, "riid")));
        return member == null || member.get("owner").getAsInt() != account.uid ? null : member;
    }

    /** The record with this id (or attachment id) of any of account's members, or null. */
    JsonObject ownRecord(Store.Account account, String id) {
        for (JsonObject member : store.relativesOf(account.uid)) {
            JsonObject record = store.record(member.get("riid").getAsInt(), id);
            if (record != null) {
                return record;
            }
        }
        return null;
    }

    /** A hospital report as a member's record: the report's id for the record and its one image. */
    JsonObject recordOf(JsonObject report) {
        String id = report.get("id").getAsString();
        String hospitalName = "";
        for (JsonElement hospital : store.list("hospitals")) {
            if (hospital.getAsJsonObject().get("hospitalcode").getAsString()
                    .equals(report.get("hospitalcode").getAsString())) {
                hospitalName = hospital.getAsJsonObject().get("hospitalname").getAsString();
            }
        }
        JsonObject attach = new JsonObject();
        attach.addProperty("id", id);
        attach.addProperty("attachsize", "0");
        attach.addProperty("attachtype", "1");
        attach.addProperty("smallimgurl", "/download/report/" + id + ".png");
        attach.addProperty("createtime", Store.now());
        JsonObject record = new JsonObject();
        record.addProperty("id", id);
        record.addProperty("checktime", report.get("checktime").getAsString());
        record.addProperty("hospitalname", hospitalName);
        record.addProperty("departmentname", report.get("departmentname").getAsString());
        record.addProperty("createtime", Store.now());
        record.addProperty("report_type", report.get("report_type").getAsString());
        record.addProperty("upload_type", "0");
        record.addProperty("report_qr_url", "/download/report/print/PR" + id + "-qr.png");
        record.addProperty("isread", 0);
        JsonArray attachList = new JsonArray();
        attachList.add(attach);
        record.add("attachlist", attachList);
        return record;
    }

    static JsonObject indicatorOf(Store store, int projectId) {
        for (JsonElement indicator : store.list("reportIndicators")) {
            if (indicator.getAsJsonObject().get("projectId").getAsInt() == projectId) {
                return indicator.getAsJsonObject();
            }
        }
        throw new IllegalStateException("no indicator " + projectId);
    }

    /**
     * A report's items as the app reads them: "itemId" (report id, '-', index), the range as
     * "compValue", the value with its unit and an arrow when out of range as "checkResult", and
     * "abnormal".
     */
    static List<JsonObject> items(Store store, JsonObject report) {
        List<JsonObject> items = new ArrayList<JsonObject>();
        JsonArray list = report.getAsJsonArray("items");
        for (int i = 0; i < list.size(); i++) {
            JsonObject item = list.get(i).getAsJsonObject();
            JsonObject indicator = indicatorOf(store, item.get("projectId").getAsInt());
            double value = Double.parseDouble(item.get("value").getAsString());
            String arrow = value < item.get("low").getAsDouble() ? " ↓" : value > item.get("high").getAsDouble() ? " ↑" : "";
            JsonObject row = new JsonObject();
            row.addProperty("itemId", report.get("id").getAsString() + "-" + i);
            row.addProperty("projectId", indicator.get("projectId").getAsString());
            row.addProperty("mraid", report.get("id").getAsString());
            row.addProperty("projectName", indicator.get("projectName").getAsString());
            row.addProperty("checkResult", item.get("value").getAsString() + " " + indicator.get("unit").getAsString() + arrow);
            row.addProperty("compValue", item.get("low").getAsString() + "-" + item.get("high").getAsString());
            row.addProperty("abnormal", !arrow.isEmpty());
            items.add(row);
        }
        return items;
    }

    /** Member riid's obtained reports that have an abnormal item. */
    static JsonArray exceptionReports(Store store, int riid) {
        JsonArray list = new JsonArray();
        for (JsonElement element : store.records.get(riid)) {
            JsonObject record = element.getAsJsonObject();
            JsonObject report = store.hospitalReport(record.get("id").getAsString());
            boolean abnormal = false;
            for (JsonObject item : report == null ? new ArrayList<JsonObject>() : items(store, report)) {
                abnormal |= item.get("abnormal").getAsBoolean();
            }
            if (abnormal) {
                JsonObject row = new JsonObject();
                row.addProperty("mraid", record.get("id").getAsString());
                row.addProperty("date", record.get("checktime").getAsString());
                row.addProperty("hospitalName", record.get("hospitalname").getAsString());
                row.addProperty("deptName", record.get("departmentname").getAsString());
                list.add(row);
            }
        }
        return list;
    }

    /** The abnormal items of member riid's obtained reports. */
    static List<JsonObject> exceptionItems(Store store, int riid) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonElement element : store.records.get(riid)) {
            JsonObject report = store.hospitalReport(element.getAsJsonObject().get("id").getAsString());
            for (JsonObject item : report == null ? new ArrayList<JsonObject>() : items(store, report)) {
                if (item.get("abnormal").getAsBoolean()) {
                    list.add(item);
                }
            }
        }
        return list;
    }

    /** The image as PNG: black where the matrix is set, white elsewhere (all white without one). */
    static byte[] png(BitMatrix matrix, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, matrix != null && matrix.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A one-page PDF of the report: its id, date and hospital, then each item's code, value and range. */
    private byte[] pdf(JsonObject report) {
        StringBuilder text = new StringBuilder("BT /F1 12 Tf 50 780 Td 18 TL\n");
        text.append("(Report ").append(report.get("id").getAsString()).append("  ")
                .append(report.get("checktime").getAsString()).append("  ")
                .append(report.get("hospitalcode").getAsString()).append(") Tj T*\n");
        for (JsonObject item : items(store, report)) {
            JsonObject indicator = indicatorOf(store, item.get("projectId").getAsInt());
            text.append('(').append(indicator.get("code").getAsString()).append("  ")
                    .append(item.get("checkResult").getAsString().replace(" ↑", "  H").replace(" ↓", "  L"))
                    .append("  \\(").append(item.get("compValue").getAsString()).append("\\)) Tj T*\n");
        }
        text.append("ET");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >>"
                        + " /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<Integer>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
