package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The replacement's addresses for hospital appointments: the bookable hospitals of an area, their
 * departments, doctors and schedules from the data file, and the bookings, comments and collected
 * doctors that requests make, kept here.
 *
 * A schedule's date is today plus its "dayoffset"; each time slot has "numbers" places, and a
 * booking takes one until it is cancelled. A booking is 0 (booked) until its day comes; from then
 * on its number counts as taken (4) and it may be commented on once, which makes it 3 (visited).
 * Hospitals are named by their numeric id on the way to a department, and by their hospital code
 * ("hospitalid") in a doctor's page and in bookings; both are accepted. The articles an account has
 * collected are given by the data file's "articleCollections", by mobile.
 */
class RegistrationRoutes extends Routes {

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-M-d");
    private static final String[] WEEKDAYS = {"星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日"};
    private static final int BOOKED = 0;
    private static final int CANCELLED = 1;
    private static final int VISITED = 3;
    private static final int NUMBER_TAKEN = 4;

    /** Every booking, oldest first, with its owner's uid under "owner" and what it takes under "scheduleid" and "slotid". */
    private final List<JsonObject> bookings = new ArrayList<JsonObject>();
    /** Comments by doctor id, oldest first. */
    private final Map<Integer, List<JsonObject>> comments = new HashMap<Integer, List<JsonObject>>();
    /** The doctors each account collected, by uid, in the order collected. */
    private final Map<Integer, Set<Integer>> collected = new HashMap<Integer, Set<Integer>>();
    private int nextBooking = 1;

    RegistrationRoutes(Backend backend, Store store) {
        super(backend, store);
    }

    @Override
    JsonObject answer(String path, Map<String, String> p, Map<String, byte[]> files) {
        switch (path) {
            case "/api/data/getallcustomerhospital":
                return Backend.ok(store.hospitals());
            case "/api/registration/gethospitalbyarea":
                return hospitalsByArea(p);
            case "/api/registration/getdepartmentlist":
                return departments(p);
            case "/api/registration/getdoctorsbydept":
                return doctors(p, null);
            case "/api/registration/getdoctorsbydate":
                LocalDate date = date(Backend.param(p, "date"));
                return date == null ? Backend.fail(Backend.ERROR, "日期格式不正确") : doctors(p, date);
            case "/api/registration/getdoctorinfo":
                return doctorInfo(p);
            case "/api/registration/getschedulelist":
                return slots(p);
            case "/api/registration/getcomments":
                return comments(p);
            case "/api/registration/getlatesthospital":
            case "/api/registration/getlatestdepartment":
            case "/api/registration/getlatestdoctor":
            case "/api/registration/collectdoctor":
            case "/api/registration/addcomment":
            case "/api/registration/confirmreserve":
            case "/api/registration/cancelreserve":
            case "/api/registration/getmyregisterlist":
            case "/api/registration/getregisterrecords":
            case "/api/registration/getquickregisterlist":
            case "/api/registration/getmyattentionlist":
            case "/api/info/getmycollectlist":
                Store.Account account = backend.sessionAccount(p);
                return account == null ? backend.sessionError(p) : answerSignedIn(path, account, p);
            default:
                return null;
        }
    }

    private JsonObject answerSignedIn(String path, Store.Account account, Map<String, String> p) {
        switch (path) {
            case "/api/registration/getlatesthospital":
                return latestHospitals(account);
            case "/api/registration/getlatestdepartment":
                return latest(account, "hid", hospitalId(Backend.param(p, "hospitalid")),
                        "departmentid", "departmentid", "departmentname", "departmentname");
            case "/api/registration/getlatestdoctor":
                return latest(account, "departmentid", Backend.number(Backend.param(p, "departmentid")),
                        "doctorid", "doctorid", "doctorname", "doctorname");
            case "/api/registration/collectdoctor":
                return collect(account, p);
            case "/api/registration/addcomment":
                return addComment(account, p);
            case "/api/registration/confirmreserve":
                return reserve(account, p);
            case "/api/registration/cancelreserve":
                return cancel(account, p);
            case "/api/registration/getmyregisterlist":
            case "/api/registration/getregisterrecords":
                return myBookings(account, p, false);
            case "/api/registration/getquickregisterlist":
                return myBookings(account, p, true);
            case "/api/registration/getmyattentionlist":
                return attentions(account);
            default:
                return collectedArticles(account);
        }
    }

    // ---- hospitals and departments ----

    /** The hospitals in the province, city or district "areaid", with their id as "hospitalid". */
    private JsonObject hospitalsByArea(Map<String, String> p) {
        int area = Backend.number(Backend.param(p, "areaid"));
        JsonArray found = new JsonArray();
        for (JsonElement element : store.hospitals()) {
            JsonObject hospital = element.getAsJsonObject();
            if (hospital.get("provinceid").getAsInt() == area || hospital.get("cityid").getAsInt() == area
                    || hospital.get("districtid").getAsInt() == area) {
                hospital.add("hospitalid", hospital.get("id"));
                found.add(hospital);
            }
        }
        return Backend.ok(found);
    }

    /** The hospital whose id or hospital code is key, or null. */
    private JsonObject hospital(String key) {
        for (JsonElement element : store.list("hospitals")) {
            JsonObject hospital = element.getAsJsonObject();
            if (hospital.get("id").getAsString().equals(key) || hospital.get("hospitalcode").getAsString().equals(key)) {
                return hospital;
            }
        }
        return null;
    }

    private int hospitalId(String key) {
        JsonObject hospital = hospital(key);
        return hospital == null ? -1 : hospital.get("id").getAsInt();
    }

    private static JsonObject byId(JsonArray list, String idName, int id) {
        for (JsonElement element : list) {
            if (element.getAsJsonObject().get(idName).getAsInt() == id) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    /** A hospital's top departments, each with the hospital's departments under it as "children". */
    private JsonObject departments(Map<String, String> p) {
        JsonObject hospital = hospital(Backend.param(p, "hospitalid"));
        if (hospital == null) {
            return Backend.fail(Backend.ERROR, "医院不存在");
        }
        JsonArray ids = hospital.getAsJsonArray("departments");
        JsonArray tops = new JsonArray();
        for (JsonElement element : store.list("departments")) {
            JsonObject department = element.getAsJsonObject();
            if (department.get("parentid").getAsInt() != 0 || !ids.contains(department.get("id"))) {
                continue;
            }
            JsonObject top = departmentJson(department);
            JsonArray children = new JsonArray();
            for (JsonElement child : store.list("departments")) {
                if (child.getAsJsonObject().get("parentid").getAsInt() == department.get("id").getAsInt()
                        && ids.contains(child.getAsJsonObject().get("id"))) {
                    children.add(departmentJson(child.getAsJsonObject()));
                }
            }
            top.add("children", children);
            tops.add(top);
        }
        return Backend.ok(tops);
    }

    private static JsonObject departmentJson(JsonObject department) {
        JsonObject json = new JsonObject();
        json.add("departmentid", department.get("id"));
        json.add("departmentname", department.get("name"));
        return json;
    }

    // ---- doctors, schedules and comments ----

    /** The doctors of a hospital's department; with a date, only those who work that day. */
    private JsonObject doctors(Map<String, String> p, LocalDate date) {
        int hospital = hospitalId(Backend.param(p, "hospitalid"));
        int department = Backend.number(Backend.param(p, "departmentid"));
        JsonArray found = new JsonArray();
        for (JsonElement element : store.list("doctors")) {
            JsonObject doctor = element.getAsJsonObject();
            if (doctor.get("hospitalid").getAsInt() == hospital && doctor.get("departmentid").getAsInt() == department
                    && (date == null || !schedules(doctor.get("doctorid").getAsInt(), date).isEmpty())) {
                found.add(doctorJson(doctor));
            }
        }
        return Backend.ok(found);
    }

    private JsonObject doctor(int doctorId) {
        return byId(store.list("doctors"), "doctorid", doctorId);
    }

    /** A doctor with the counts of bookings, collections and comments. */
    private JsonObject doctorJson(JsonObject doctor) {
        int id = doctor.get("doctorid").getAsInt();
        JsonObject json = new JsonObject();
        json.addProperty("doctorid", id);
        json.add("doctorname", doctor.get("doctorname"));
        json.add("doctorphoto", doctor.get("doctorphoto"));
        json.add("doctorrank", doctor.get("doctorrank"));
        json.add("doctorspecialty", doctor.get("doctorspecialty"));
        int orders = 0;
        for (JsonObject booking : bookings) {
            if (booking.get("doctorid").getAsInt() == id && booking.get("status").getAsInt() != CANCELLED) {
                orders++;
            }
        }
        int collections = 0;
        for (Set<Integer> doctors : collected.values()) {
            collections += doctors.contains(id) ? 1 : 0;
        }
        json.addProperty("countofreghistory", orders);
        json.addProperty("countofcollection", collections);
        json.addProperty("countofreview", commentsOf(id).size());
        return json;
    }

    /** The doctor's page: details, hospital, notices, the coming schedules and the newest comments. */
    private JsonObject doctorInfo(Map<String, String> p) {
        JsonObject doctor = doctor(Backend.number(Backend.param(p, "doctorid")));
        if (doctor == null) {
            return Backend.fail(Backend.ERROR, "医生不存在");
        }
        int id = doctor.get("doctorid").getAsInt();
        JsonObject hospital = byId(store.list("hospitals"), "id", doctor.get("hospitalid").getAsInt());
        JsonObject info = doctorJson(doctor);
        info.add("doctorintro", doctor.get("doctorintroduction"));
        info.addProperty("isexpert", doctor.has("isexpert") ? doctor.get("isexpert").getAsInt() : 0);
        info.add("hospitalid", hospital.get("hospitalcode"));
        info.add("hospitalname", hospital.get("hospitalname"));
        info.add("departmentname", byId(store.list("departments"), "id", doctor.get("departmentid").getAsInt()).get("name"));
        info.add("hospitalnotice", hospital.get("hospitalnotice"));
        info.add("treatmentnotice", hospital.get("treatmentnotice"));
        Store.Account account = backend.sessionAccount(p);
        Set<Integer> mine = account == null ? null : collected.get(account.uid);
        info.addProperty("iscollected", mine != null && mine.contains(id) ? 1 : 0);
        JsonArray schedules = new JsonArray();
        for (JsonObject schedule : schedules(id, null)) {
            JsonObject day = new JsonObject();
            day.add("workdate", schedule.get("workdate"));
            day.add("worktype", schedule.get("worktype"));
            day.add("workWeek", schedule.get("workWeek"));
            day.add("hasNo", schedule.get("hasNo"));
            schedules.add(day);
        }
        info.add("schedulelist", schedules);
        JsonArray reviews = new JsonArray();
        for (JsonObject comment : newestFirst(commentsOf(id))) {
            if (reviews.size() < 5) {
                reviews.add(comment);
            }
        }
        info.add("reviewlist", reviews);
        return Backend.ok(info);
    }

    /**
     * The doctor's schedules from today on (only those of date, when given), by date, each with
     * its "workdate", "workWeek", its slots' free places ("free") and "hasNo" (1 while any is free).
     */
    private List<JsonObject> schedules(int doctorId, LocalDate date) {
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonElement element : store.list("schedules")) {
            JsonObject schedule = element.getAsJsonObject().deepCopy();
            LocalDate day = LocalDate.now().plusDays(schedule.get("dayoffset").getAsInt());
            if (schedule.get("doctorid").getAsInt() != doctorId || day.isBefore(LocalDate.now())
                    || (date != null && !day.equals(date))) {
                continue;
            }
            schedule.addProperty("workdate", day.toString());
            schedule.addProperty("workWeek", WEEKDAYS[day.getDayOfWeek().getValue() - DayOfWeek.MONDAY.getValue()]);
            int hasNo = 0;
            for (JsonElement slot : schedule.getAsJsonArray("slots")) {
                int free = slot.getAsJsonObject().get("numbers").getAsInt()
                        - taken(schedule.get("id").getAsInt(), slot.getAsJsonObject().get("id").getAsInt(), day.toString());
                slot.getAsJsonObject().addProperty("free", free);
                hasNo = free > 0 ? 1 : hasNo;
            }
            schedule.addProperty("hasNo", hasNo);
            found.add(schedule);
        }
        Collections.sort(found, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return a.get("workdate").getAsString().compareTo(b.get("workdate").getAsString());
            }
        });
        return found;
    }

    /** How many bookings that are not cancelled hold a place of the slot on day. */
    private int taken(int scheduleId, int slotId, String day) {
        int taken = 0;
        for (JsonObject booking : bookings) {
            if (booking.get("scheduleid").getAsInt() == scheduleId && booking.get("slotid").getAsInt() == slotId
                    && booking.get("regdate").getAsString().equals(day) && booking.get("status").getAsInt() != CANCELLED) {
                taken++;
            }
        }
        return taken;
    }

    /** The time slots of the doctor on "date", each "isorder" 1 while it has a free place. */
    private JsonObject slots(Map<String, String> p) {
        LocalDate date = date(Backend.param(p, "date"));
        JsonArray slots = new JsonArray();
        if (date != null) {
            for (JsonObject schedule : schedules(Backend.number(Backend.param(p, "doctorid")), date)) {
                for (JsonElement element : schedule.getAsJsonArray("slots")) {
                    JsonObject slot = element.getAsJsonObject();
                    slot.addProperty("isorder", slot.remove("free").getAsInt() > 0 ? 1 : 0);
                    slot.remove("numbers");
                    slots.add(slot);
                }
            }
        }
        return Backend.ok(slots);
    }

    /** A date as the app writes it ("2030-1-7" or "2030-01-07"), or null. */
    private static LocalDate date(String text) {
        try {
            return LocalDate.parse(text, DATE);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private List<JsonObject> commentsOf(int doctorId) {
        List<JsonObject> list = comments.get(doctorId);
        return list == null ? new ArrayList<JsonObject>() : list;
    }

    private static List<JsonObject> newestFirst(List<JsonObject> items) {
        List<JsonObject> reversed = new ArrayList<JsonObject>(items);
        Collections.reverse(reversed);
        return reversed;
    }

    /** A doctor's comments, newest first, page "page" of "size". */
    private JsonObject comments(Map<String, String> p) {
        return Backend.ok(Backend.page(newestFirst(commentsOf(Backend.number(Backend.param(p, "doctorid")))), p));
    }

    /** Comments on the visit of booking "recordid": once, after its number was taken, with a level and a text. */
    private JsonObject addComment(Store.Account account, Map<String, String> p) {
        JsonObject booking = booking(account, "reghistoryid", Backend.param(p, "recordid"));
        int level = Backend.number(Backend.param(p, "level"));
        String content = Backend.param(p, "content");
        if (booking == null) {
            return Backend.fail(Backend.ERROR, "挂号记录不存在");
        }
        if (booking.get("isreviewed").getAsInt() == 1) {
            return Backend.fail(Backend.ERROR, "您已评价过本次就诊");
        }
        if (status(booking) != NUMBER_TAKEN) {
            return Backend.fail(Backend.ERROR, "就诊后才能评价");
        }
        if (level < 1 || level > 5) {
            return Backend.fail(Backend.ERROR, "请为医生评分");
        }
        if (content.isEmpty()) {
            return Backend.fail(Backend.ERROR, "请填写评价内容");
        }
        boolean anonymous = Backend.param(p, "isanonymous").equals("1");
        JsonObject comment = new JsonObject();
        comment.addProperty("level", level);
        comment.addProperty("content", content);
        comment.addProperty("realname", anonymous ? "匿名用户" : booking.get("realname").getAsString());
        comment.addProperty("isanonymous", anonymous ? 1 : 0);
        comment.addProperty("createtime", Store.now());
        int doctorId = booking.get("doctorid").getAsInt();
        if (!comments.containsKey(doctorId)) {
            comments.put(doctorId, new ArrayList<JsonObject>());
        }
        comments.get(doctorId).add(comment);
        booking.addProperty("isreviewed", 1);
        booking.addProperty("status", VISITED);
        return Backend.ok(null);
    }

    /** Collects the doctor, or lets go of a collected one. */
    private JsonObject collect(Store.Account account, Map<String, String> p) {
        JsonObject doctor = doctor(Backend.number(Backend.param(p, "doctorid")));
        if (doctor == null) {
            return Backend.fail(Backend.ERROR, "医生不存在");
        }
        int id = doctor.get("doctorid").getAsInt();
        if (!collected.containsKey(account.uid)) {
            collected.put(account.uid, new LinkedHashSet<Integer>());
        }
        Set<Integer> mine = collected.get(account.uid);
        if (!mine.remove(id)) {
            mine.add(id);
        }
        JsonObject state = new JsonObject();
        state.addProperty("iscollected", mine.contains(id) ? 1 : 0);
        state.add("countofcollection", doctorJson(doctor).get("countofcollection"));
        return Backend.ok(state);
    }

    /** The doctors the account collected, in the order collected. */
    private JsonObject attentions(Store.Account account) {
        JsonArray list = new JsonArray();
        Set<Integer> mine = collected.get(account.uid);
        for (int id : mine == null ? Collections.<Integer>emptySet() : mine) {
            JsonObject doctor = doctor(id);
            JsonObject json = new JsonObject();
            json.addProperty("doctorid", String.valueOf(id));
            json.add("doctorname", doctor.get("doctorname"));
            json.add("doctorrank", doctor.get("doctorrank"));
            json.add("doctorphoto", doctor.get("doctorphoto"));
            json.add("hospitalname", byId(store.list("hospitals"), "id", doctor.get("hospitalid").getAsInt()).get("hospitalname"));
            json.add("departmentname", byId(store.list("departments"), "id", doctor.get("departmentid").getAsInt()).get("name"));
            json.addProperty("attended", "true");
            list.add(json);
        }
        return Backend.ok(list);
    }

    // ---- bookings ----

    /**
     * Books family member "riid" with doctor "doctorid" on "ddate" in the slot of period "ctime"
     * (1 morning, 2 afternoon) and time "dtime", while the slot has a free place.
     */
    private JsonObject reserve(Store.Account account, Map<String, String> p) {
        JsonObject member = store.relatives.get(Backend.number(Backend.param(p, "riid")));
        JsonObject doctor = doctor(Backend.number(Backend.param(p, "doctorid")));
        LocalDate date = date(Backend.param(p, "ddate"));
        if (member == null || member.get("owner").getAsInt() != account.uid) {
            return Backend.fail(Backend.ERROR, "就诊人不存在");
        }
        if (doctor == null || date == null) {
            return Backend.fail(Backend.ERROR, "该医生当日没有出诊");
        }
        for (JsonObject schedule : schedules(doctor.get("doctorid").getAsInt(), date)) {
            for (JsonElement element : schedule.getAsJsonArray("slots")) {
                JsonObject slot = element.getAsJsonObject();
                if (slot.get("worktype").getAsString().equals(Backend.param(p, "ctime"))
                        && slot.get("timequantum").getAsString().equals(Backend.param(p, "dtime"))) {
                    if (slot.get("free").getAsInt() <= 0) {
                        return Backend.fail(Backend.ERROR, "该时段已约满，请选择其他时段");
                    }
                    JsonObject booking = book(account, member, doctor, schedule, slot);
                    JsonObject reply = new JsonObject();
                    reply.addProperty("status", "1");
                    reply.add("reserveid", booking.get("reserveid"));
                    reply.add("password", booking.get("password"));
                    return Backend.ok(reply);
                }
            }
        }
        return Backend.fail(Backend.ERROR, "该时段没有号源");
    }

    private JsonObject book(Store.Account account, JsonObject member, JsonObject doctor, JsonObject schedule,
                            JsonObject slot) {
        JsonObject hospital = byId(store.list("hospitals"), "id", doctor.get("hospitalid").getAsInt());
        int number = nextBooking++;
        JsonObject booking = new JsonObject();
        booking.addProperty("owner", account.uid);
        booking.add("scheduleid", schedule.get("id"));
        booking.add("slotid", slot.get("id"));
        booking.add("hid", hospital.get("id"));
        booking.add("departmentid", doctor.get("departmentid"));
        booking.addProperty("reghistoryid", String.valueOf(number));
        booking.addProperty("reserveid", String.format("Y%08d", number));
        booking.addProperty("password", String.format("%06d", (number * 7919 + account.uid) % 1000000));
        booking.add("doctorid", doctor.get("doctorid"));
        booking.add("doctorname", doctor.get("doctorname"));
        booking.add("hospitalid", hospital.get("hospitalcode"));
        booking.add("hospitalname", hospital.get("hospitalname"));
        booking.add("departmentname", byId(store.list("departments"), "id", doctor.get("departmentid").getAsInt()).get("name"));
        booking.add("realname", member.get("realname"));
        booking.add("regdate", schedule.get("workdate"));
        booking.addProperty("regtime", (slot.get("worktype").getAsInt() == 1 ? "上午" : "下午")
                + slot.get("timequantum").getAsString());
        booking.addProperty("isexpert", doctor.has("isexpert") ? doctor.get("isexpert").getAsString() : "0");
        booking.add("hospitalnotice", hospital.get("hospitalnotice"));
        booking.add("treatmentnotice", hospital.get("treatmentnotice"));
        booking.addProperty("status", BOOKED);
        booking.addProperty("isreviewed", 0);
        bookings.add(booking);
        return booking;
    }

    /** The booking's status, turning a booked one whose day has come into a taken number. */
    private static int status(JsonObject booking) {
        if (booking.get("status").getAsInt() == BOOKED
                && !LocalDate.parse(booking.get("regdate").getAsString()).isAfter(LocalDate.now())) {
            booking.addProperty("status", NUMBER_TAKEN);
        }
        return booking.get("status").getAsInt();
    }

    /** The account's booking whose field name is value, or null. */
    private JsonObject booking(Store.Account account, String name, String value) {
        for (JsonObject booking : bookings) {
            if (booking.get("owner").getAsInt() == account.uid && booking.get(name).getAsString().equals(value)) {
                return booking;
            }
        }
        return null;
    }

    /** Cancels booking "reserveid" while it is booked ("flag" 1), freeing its place; otherwise "flag" 2 says why not. */
    private JsonObject cancel(Store.Account account, Map<String, String> p) {
        JsonObject booking = booking(account, "reserveid", Backend.param(p, "reserveid"));
        if (booking == null) {
            return Backend.fail(Backend.ERROR, "预约记录不存在");
        }
        JsonObject flag = new JsonObject();
        if (status(booking) != BOOKED) {
            flag.addProperty("flag", 2);
            return Backend.reply(Backend.OK, "该预约已不能取消", flag);
        }
        booking.addProperty("status", CANCELLED);
        flag.addProperty("flag", 1);
        return Backend.ok(flag);
    }

    /**
     * The account's bookings, newest first (one a doctor when quick), page "page" of "size"; also
     * the treatment records, of which the screen keeps those of one member by "realname".
     */
    private JsonObject myBookings(Store.Account account, Map<String, String> p, boolean quick) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        Set<Integer> doctors = new LinkedHashSet<Integer>();
        for (JsonObject booking : newestFirst(bookings)) {
            if (booking.get("owner").getAsInt() != account.uid || (quick && !doctors.add(booking.get("doctorid").getAsInt()))) {
                continue;
            }
            status(booking);
            JsonObject json = booking.deepCopy();
            for (String name : new String[] {"owner", "scheduleid", "slotid", "hid", "departmentid"}) {
                json.remove(name);
            }
            JsonObject doctor = doctorJson(doctor(booking.get("doctorid").getAsInt()));
            for (String name : new String[] {"doctorname", "doctorphoto", "doctorrank", "doctorspecialty",
                    "countofreghistory", "countofcollection", "countofreview"}) {
                json.add(name, doctor.get(name));
            }
            json.addProperty("doctorid", booking.get("doctorid").getAsString());
            list.add(json);
        }
        return Backend.ok(Backend.page(list, p));
    }

    /**
     * The values of the account's newest booking (among those whose "key" is keyValue, when key
     * is given): the booking's idName and name fields under the names the app reads; {} when none.
     */
    private JsonObject latest(Store.Account account, String key, Integer keyValue, String idName, String idAs,
                              String name, String nameAs) {
        JsonObject latest = new JsonObject();
        for (JsonObject booking : newestFirst(bookings)) {
            if (booking.get("owner").getAsInt() == account.uid
                    && (key == null || booking.get(key).getAsInt() == keyValue)) {
                latest.addProperty(idAs, booking.get(idName).getAsString());
                latest.add(nameAs, booking.get(name));
                break;
            }
        }
        return Backend.ok(latest);
    }

    /** The hospital of the account's newest booking, and the one its last report query named (ReportRoutes). */
    private JsonObject latestHospitals(Store.Account account) {
        JsonObject reply = latest(account, null, null, "hid", "rhospitalid", "hospitalname", "rhospitalname");
        if (account.lastQueryHospital != null) {
            reply.getAsJsonObject("data").addProperty("qhospitalid", account.lastQueryHospital.get("id").getAsString());
            reply.getAsJsonObject("data").add("qhospitalname", account.lastQueryHospital.get("hospitalname"));
        }
        return reply;
    }

    // ---- collected articles ----

    /** The articles that the data file's "articleCollections" gives to the account's mobile. */
    private JsonObject collectedArticles(Store.Account account) {
        JsonArray articles = new JsonArray();
        for (JsonElement element : store.list("articleCollections")) {
            if (element.getAsJsonObject().get("mobile").getAsString().equals(account.mobile)) {
                for (JsonElement id : element.getAsJsonObject().getAsJsonArray("articles")) {
                    articles.add(byId(store.list("articles"), "id", id.getAsInt()));
                }
            }
        }
        return Backend.ok(articles);
    }
}
