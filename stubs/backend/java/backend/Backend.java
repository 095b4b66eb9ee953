/*
 * README - the app's server, replaced
 * ===================================
 * The app talks to one HTTP server (the addresses in com.dalrolor.common.constants.ApiUrls). That
 * server is not part of this project, so this class stands in for it: a small working server on
 * the JDK's com.sun.net.httpserver, listening on 127.0.0.1 at a free port, that keeps its own
 * state in memory and answers the app's requests from that state.
 *
 * What it does:
 *  - accounts with passwords (the app sends passwords already encoded, and they are compared as
 *    sent), registration with a verification code, login, login status, logout, password change
 *    and password reset;
 *  - sessions: login and register return the session as "token" (and "ticket"); later requests
 *    carry "uid" and "ticket". A ticket replaced by a newer login answers status 10003, a missing
 *    or unknown one 10001;
 *  - verification codes: issued on request, checked and used up by register / reset. No SMS is
 *    sent: codes are kept in memory (lastCode(mobile) for tests) and, when started from main(),
 *    printed to standard output. The app sends the mobile number for a code encrypted
 *    (AES/ECB/PKCS5Padding, Base64, the key of com.dalrolor.common.utils.Encryptor);
 *  - family members of each account (the "self" member is made at registration) and their
 *    medical records (reports obtained from the hospitals' reports of the data file, see ReportRoutes);
 *  - messages: each new account receives the data file's "messages", and sendMessage sends one
 *    more, as the server does before it pushes one (MessageRoutes);
 *  - reference data read from stubs/backend/data.json (or the file named by the system property
 *    "backend.data"): areas, hospitals, departments, doctors, schedules, relationships, blood
 *    types, report types, article types, articles, ads, message categories and the current app
 *    version.
 *
 * Every answer is HTTP 200 with {"status": "0" | error code, "msg": text, "data": value}; an unknown
 * address is HTTP 404 and a request that breaks the server HTTP 500. Error codes: 1 refused (the
 * msg says why), 10001 not logged in, 10002 mobile not registered, 10003 logged in elsewhere.
 * Parameters are read from the query string and from a url-encoded or multipart form body (a
 * file part's bytes reach the routes by the part's name). Paths in the data file that start with
 * /static/ or /download/ are answered as absolute URLs on this server; a GET of such a path serves
 * an uploaded file (Store.files), else a file that a route makes, else the file of that name under
 * stubs/backend/static (as is /api/report/downloadattachment, a record's image, by RecordRoutes).
 * The addresses of each part of the app are answered in a Routes file of
 * their own (AccountRoutes, FamilyRoutes, RegistrationRoutes, ReportRoutes, RecordRoutes,
 * MessageRoutes, InfoRoutes).
 *
 * Use: String base = new Backend().start(); ApiUrls.setBaseUrl(base); ... backend.stop();
 * Or run main() to serve until killed; it prints the base URL and every issued code.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Backend {

    public static final String DATA_FILE_PROPERTY = "backend.data";
    private static final String DEFAULT_DATA_FILE = "stubs/backend/data.json";
    private static final String MOBILE_KEY = "dalrolor.mobile!";

    static final String OK = "0";
    static final String ERROR = "1";
    static final String NOT_REGISTERED = "10002";
    static final String NOT_LOGGED_IN = "10001";
    static final String LOGGED_IN_ELSEWHERE = "10003";

    private final Store store;
    /** The address groups beyond those answered here, one file each, asked in this order. */
    private final List<Routes> routes = new ArrayList<Routes>();
    private HttpServer server;
    /** The port the last server took; screens copy addresses into constants, so a new server takes it again if it can. */
    private static int lastPort;
    private ExecutorService executor;
    private String baseUrl;
    private PrintStream codeLog;
    /** Files served under /static/ and /download/ when no upload or route has that path. */
    private final File staticDir;

    /** A server over the data file named by the system property "backend.data", else stubs/backend/data.json. */
    public Backend() throws IOException {
        this(new File(System.getProperty(DATA_FILE_PROPERTY, DEFAULT_DATA_FILE)));
    }

    public Backend(File dataFile) throws IOException {
        store = new Store(Store.load(dataFile));
        staticDir = new File(dataFile.getAbsoluteFile().getParentFile(), "static");
        routes.add(new AccountRoutes(this, store));
        routes.add(new FamilyRoutes(this, store));
        routes.add(new RegistrationRoutes(this, store));
        routes.add(new ReportRoutes(this, store));
        routes.add(new RecordRoutes(this, store));
        routes.add(new MessageRoutes(this, store));
        routes.add(new InfoRoutes(this, store));
    }

    /** Starts listening on 127.0.0.1 at a free port (the last server's if it is free) and returns the base URL, e.g. "http://127.0.0.1:41234". */
    public synchronized String start() throws IOException {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), lastPort), 0);
        } catch (BindException e) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        }
        lastPort = server.getAddress().getPort();
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        return baseUrl;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public String baseUrl() {
        return baseUrl;
    }

    /** The newest verification code issued to mobile (plain number), or null. */
    public String lastCode(String mobile) {
        synchronized (store) {
            return store.lastCode(mobile);
        }
    }

    /** Sends the account of mobile a message, as the app's server does before pushing it (see MessageRoutes.send). */
    public int sendMessage(String mobile, String message) {
        synchronized (store) {
            return MessageRoutes.send(store, mobile, message);
        }
    }

    /** Every code issued from now on is also printed to out. */
    public void printCodesTo(PrintStream out) {
        codeLog = out;
    }

    public static void main(String[] args) throws Exception {
        Backend backend = new Backend();
        backend.printCodesTo(System.out);
        System.out.println("backend listening at " + backend.start());
    }

    // ---- HTTP ----

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = new HashMap<String, String>();
            Map<String, byte[]> files = new HashMap<String, byte[]>();
            parseInto(exchange.getRequestURI().getRawQuery(), params);
            byte[] body = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), params, files);
            } else {
                parseInto(new String(body, StandardCharsets.UTF_8), params);
            }
            if (path.startsWith("/static/") || path.startsWith("/download/") || path.endsWith("/downloadattachment")) {
                byte[] file;
                synchronized (store) {
                    file = file(path, params);
                }
                if (file == null) {
                    send(exchange, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
                } else {
                    String fileType = URLConnection.guessContentTypeFromName(path);
                    if (fileType == null) {
                        fileType = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(file));
                    }
                    send(exchange, 200, fileType == null ? "application/octet-stream" : fileType, file);
                }
                return;
            }
            JsonObject reply;
            synchronized (store) {
                reply = dispatch(path, params);
                for (int i = 0; reply == null && i < routes.size(); i++) {
                    reply = routes.get(i).answer(path, params, files);
                }
            }
            if (reply == null) {
                send(exchange, 404, "{\"status\":\"404\",\"msg\":\"no such address\"}");
            } else {
                send(exchange, 200, absolute(reply).toString());
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "{\"status\":\"500\",\"msg\":\"" + e + "\"}");
        } finally {
            exchange.close();
        }
    }

    /** An uploaded file, then a route's file, then one under stubs/backend/static (path without /static/). */
    private byte[] file(String path, Map<String, String> params) throws IOException {
        byte[] file = store.files.get(path);
        for (int i = 0; file == null && i < routes.size(); i++) {
            file = routes.get(i).file(path, params);
        }
        File onDisk = new File(staticDir, path.substring(path.indexOf('/', 1) + 1));
        if (file == null && onDisk.isFile() && onDisk.getCanonicalPath().startsWith(staticDir.getCanonicalPath())) {
            file = Files.readAllBytes(onDisk.toPath());
        }
        return file;
    }

    /** Text parts go to params; a file part's bytes go to files and its file name to params, both under the part's name. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> params,
                                       Map<String, byte[]> files) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary.replace("\"", "");
        int at = text.indexOf(delimiter);
        while (at >= 0) {
            int headersStart = at + delimiter.length() + 2;
            int headersEnd = text.indexOf("\r\n\r\n", headersStart);
            int next = text.indexOf("\r\n" + delimiter, headersStart);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = text.substring(headersStart, headersEnd);
            String name = headerValue(headers, "name");
            String fileName = headerValue(headers, "filename");
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next);
            if (fileName == null) {
                params.put(name, new String(content, StandardCharsets.UTF_8));
            } else {
                params.put(name, fileName);
                files.put(name, content);
            }
            at = next + 2;
        }
    }

    private static String headerValue(String headers, String name) {
        Matcher matcher = Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(headers);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static void parseInto(String encoded, Map<String, String> params) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(decode(name), decode(value));
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        send(exchange, code, "application/json;charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** Turns data-file paths (/static/..., /download/...) into URLs on this server. */
    private JsonElement absolute(JsonElement element) {
        if (element.isJsonObject()) {
            for (Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                entry.setValue(absolute(entry.getValue()));
            }
        } else if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                array.set(i, absolute(array.get(i)));
            }
        } else if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            String text = element.getAsString();
            if (text.startsWith("/static/") || text.startsWith("/download/")) {
                return new JsonPrimitive(baseUrl + text);
            }
        }
        return element;
    }

    // ---- replies ----

    static JsonObject reply(String status, String msg, JsonElement data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", status);
        reply.addProperty("msg", msg);
        reply.add("data", data == null ? new JsonPrimitive("") : data);
        return reply;
    }

    static JsonObject ok(JsonElement data) {
        return reply(OK, "ok", data == null ? null : data.deepCopy());
    }

    static JsonObject fail(String status, String msg) {
        return reply(status, msg, null);
    }

    private JsonObject dispatch(String path, Map<String, String> p) {
        switch (path) {
            case "/api/user/getregistercode":
                return getRegisterCode(p);
            case "/api/user/register":
                return register(p);
            case "/api/user/getloginstatus":
                return getLoginStatus(p);
            case "/api/user/login":
                return login(p);
            case "/api/user/logout":
                return logout(p);
            case "/api/user/updatepassword":
                return updatePassword(p);
            case "/api/user/getfindpwdcode":
                return getFindPasswordCode(p);
            case "/api/user/validatemobilecode":
                return validateMobileCode(p);
            case "/api/user/checkrealname":
                return checkRealName(p);
            case "/api/user/resetpassword":
                return resetPassword(p);
            case "/api/user/getversioninfo":
                return getVersionInfo(p);
            case "/api/data/getareabyname":
                return getAreaByName(p);
            case "/api/data/getareas":
            case "/api/data/getsubareas":
                return getAreas(p);
            case "/api/data/getalldepartment":
                return ok(store.list("departments"));
            case "/api/data/getbloodtype":
                return ok(store.list("bloodTypes"));
            case "/api/data/getrelationship":
                return ok(store.list("relationships"));
            case "/api/data/getreporttypelist":
                return ok(store.list("reportTypes"));
            case "/api/data/getallconfiginfo":
                return getAllConfigInfo(p);
            case "/api/info/gethomepublicity":
            case "/api/info/getadvlist":
                return getAds(p);
            case "/api/info/getinfotypes":
                return ok(store.list("infoTypes"));
            case "/api/info/getinfolist":
                return getInfoList(p);
            case "/api/message/getcategories":
                return getMessageCategories(p);
            case "/api/message/getmessagelist":
                return getMessageList(p);
            case "/api/relative/getallrelativeinfo":
                return getAllRelatives(p);
            case "/api/report/findreport":
                return findReport(p);
            default:
                return null;
        }
    }

    // ---- accounts and sessions ----

    static String param(Map<String, String> p, String name) {
        String value = p.get(name);
        return value == null ? "" : value.trim();
    }

    static boolean isMobile(String mobile) {
        return mobile.matches("1[3-9]\\d{9}");
    }

    /** The plain number from the encrypted "mobile" of a code request, or null when it does not decrypt. */
    static String decryptMobile(String encrypted) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE,
                    new SecretKeySpec(MOBILE_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
            return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    String issueCode(String mobile, String purpose) {
        String code = store.issueCode(mobile, purpose).code;
        PrintStream out = codeLog;
        if (out != null) {
            out.println("verification code for " + mobile + " (" + purpose + "): " + code);
        }
        return code;
    }

    /** The account of the session in "uid" and "ticket"; otherwise sessionError tells why. */
    Store.Account sessionAccount(Map<String, String> p) {
        Store.Account account = accountOf(param(p, "uid"));
        String ticket = param(p, "ticket");
        if (account != null && account.ticket != null && account.ticket.equals(ticket)) {
            return account;
        }
        return null;
    }

    JsonObject sessionError(Map<String, String> p) {
        Store.Account account = accountOf(param(p, "uid"));
        if (account != null && account.ticket != null && account.endedTickets.contains(param(p, "ticket"))) {
            return fail(LOGGED_IN_ELSEWHERE, "您的账号已在其他设备登录");
        }
        return fail(NOT_LOGGED_IN, "请先登录");
    }

    Store.Account accountOf(String uid) {
        try {
            return store.accounts.get(Integer.parseInt(uid));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private JsonObject getRegisterCode(Map<String, String> p) {
        String mobile = decryptMobile(param(p, "mobile"));
        if (mobile == null || !isMobile(mobile)) {
            return fail(ERROR, "手机号错误");
        }
        if (store.accountByMobile(mobile) != null) {
            return fail(ERROR, "该手机号已注册");
        }
        issueCode(mobile, "register");
        return ok(null);
    }

    private JsonObject register(Map<String, String> p) {
        String mobile = param(p, "mobile");
        String password = param(p, "password");
        String barcode = param(p, "barcode");
        if (!isMobile(mobile)) {
            return fail(ERROR, "手机号错误");
        }
        if (store.accountByMobile(mobile) != null) {
            return fail(ERROR, "该手机号已注册");
        }
        if (password.isEmpty()) {
            return fail(ERROR, "请输入密码");
        }
        Store.Account referrer = null;
        if (!barcode.isEmpty()) {
            referrer = store.accountByRecommendNumber(barcode);
            if (referrer == null) {
                return fail(ERROR, "推荐码不存在");
            }
        }
        if (!store.checkCode(mobile, "register", param(p, "identifycode"), true)) {
            return fail(ERROR, "验证码错误或已过期");
        }
        Store.Account account = store.createAccount(mobile, password,
                referrer == null ? null : referrer.recommendNumber);
        store.openSession(account);
        return ok(store.userJson(account));
    }

    private JsonObject getLoginStatus(Map<String, String> p) {
        Store.Account account = store.accountByMobile(param(p, "mobile"));
        return ok(new JsonPrimitive(account == null || account.ticket == null ? 0 : 1));
    }

    private JsonObject login(Map<String, String> p) {
        Store.Account account = store.accountByMobile(param(p, "mobile"));
        if (account == null || !account.password.equals(param(p, "password"))) {
            return fail(ERROR, "手机号或密码错误");
        }
        store.openSession(account);
        return ok(store.userJson(account));
    }

    private JsonObject logout(Map<String, String> p) {
        Store.Account account = sessionAccount(p);
        if (account == null) {
            return sessionError(p);
        }
        store.closeSession(account);
        return ok(null);
    }

    private JsonObject updatePassword(Map<String, String> p) {
        Store.Account account = sessionAccount(p);
        if (account == null) {
            return sessionError(p);
        }
        if (!account.password.equals(param(p, "oldpassword"))) {
            return fail(ERROR, "原密码错误");
        }
        if (param(p, "newpassword").isEmpty()) {
            return fail(ERROR, "请输入新密码");
        }
        account.password = param(p, "newpassword");
        store.closeSession(account);
        return ok(null);
    }

    private JsonObject getFindPasswordCode(Map<String, String> p) {
        String mobile = decryptMobile(param(p, "mobile"));
        if (mobile == null || !isMobile(mobile)) {
            return fail(ERROR, "手机号错误");
        }
        if (store.accountByMobile(mobile) == null) {
            return fail(NOT_REGISTERED, "该手机号未注册");
        }
        issueCode(mobile, "findpwd");
        return ok(null);
    }

    /** First step of a reset: data is 1 when the account has no real name to check, so that step is skipped. */
    private JsonObject validateMobileCode(Map<String, String> p) {
        if (!store.checkCode(param(p, "mobile"), "findpwd", param(p, "identifycode"), false)) {
            return fail(ERROR, "验证码错误或已过期");
        }
        Store.Account account = store.accountByMobile(param(p, "mobile"));
        JsonObject self = account == null ? null : store.selfRelative(account.uid);
        return ok(new JsonPrimitive(self == null || self.get("realname").getAsString().isEmpty() ? 1 : 0));
    }

    /** Second step of a reset: the name given must be the account owner's own member name. */
    private JsonObject checkRealName(Map<String, String> p) {
        String mobile = param(p, "mobile");
        if (!store.checkCode(mobile, "findpwd", param(p, "identifycode"), false)) {
            return fail(ERROR, "验证码错误或已过期");
        }
        Store.Account account = store.accountByMobile(mobile);
        JsonObject self = account == null ? null : store.selfRelative(account.uid);
        String name = self == null ? "" : self.get("realname").getAsString();
        if (name.isEmpty() || !name.equals(param(p, "realname"))) {
            return fail(ERROR, "姓名与该账号不符");
        }
        return ok(null);
    }

    private JsonObject resetPassword(Map<String, String> p) {
        String mobile = param(p, "mobile");
        Store.Account account = store.accountByMobile(mobile);
        if (account == null) {
            return fail(NOT_REGISTERED, "该手机号未注册");
        }
        if (param(p, "password").isEmpty()) {
            return fail(ERROR, "请输入新密码");
        }
        if (!store.checkCode(mobile, "findpwd", param(p, "identifycode"), true)) {
            return fail(ERROR, "验证码错误或已过期");
        }
        account.password = param(p, "password");
        store.closeSession(account);
        return ok(null);
    }

    /** isnewversion is 1 when the data file's release is newer than the "version" sent. */
    private JsonObject getVersionInfo(Map<String, String> p) {
        JsonObject release = store.data.getAsJsonObject("version");
        JsonObject info = new JsonObject();
        boolean newer = compareVersions(release.get("releaseversion").getAsString(), param(p, "version")) > 0;
        info.addProperty("isnewversion", newer ? 1 : 0);
        info.addProperty("isforced", newer ? release.get("isforced").getAsInt() : 0);
        info.addProperty("releaseversion", release.get("releaseversion").getAsString());
        info.addProperty("updateexplain", release.get("updateexplain").getAsString());
        info.addProperty("download", release.get("download").getAsString());
        return ok(info);
    }

    static int compareVersions(String a, String b) {
        String[] as = a.split("\\.");
        String[] bs = b.split("\\.");
        for (int i = 0; i < Math.max(as.length, bs.length); i++) {
            int x = i < as.length ? number(as[i]) : 0;
            int y = i < bs.length ? number(bs[i]) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    static int number(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- reference data ----

    private JsonObject getAreaByName(Map<String, String> p) {
        JsonObject area = store.areaByName(param(p, "name"));
        if (area == null) {
            return fail(ERROR, "未找到该地区");
        }
        return ok(area);
    }

    private JsonObject getAreas(Map<String, String> p) {
        int pid = number(param(p, "pid"));
        JsonArray areas = new JsonArray();
        for (JsonElement area : store.list("areas")) {
            if (area.getAsJsonObject().get("pid").getAsInt() == pid) {
                areas.add(area);
            }
        }
        return ok(areas);
    }

    /** Hospitals, departments and the caller's family members, for the record screens. */
    private JsonObject getAllConfigInfo(Map<String, String> p) {
        Store.Account account = sessionAccount(p);
        if (account == null) {
            return sessionError(p);
        }
        JsonObject config = new JsonObject();
        config.add("hospitalconfiglist", store.hospitals());
        config.add("departmentlist", store.list("departments"));
        config.add("relativelist", relativesJson(account));
        return ok(config);
    }

    private JsonObject getAds(Map<String, String> p) {
        String type = param(p, "type");
        JsonArray ads = new JsonArray();
        for (JsonElement ad : store.list("ads")) {
            if (ad.getAsJsonObject().get("type").getAsString().equals(type)) {
                ads.add(ad);
            }
        }
        return ok(ads);
    }

    /**
     * Articles, newest first: ztype "1" gives the headlines (hot ones) of every type, otherwise
     * those of type "tid" ("0" or empty for all). "keywords" (the home tab sends its area's id) is
     * not used.
     */
    private JsonObject getInfoList(Map<String, String> p) {
        boolean headlines = param(p, "ztype").equals("1");
        String typeId = param(p, "tid");
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonElement element : store.list("articles")) {
            JsonObject article = element.getAsJsonObject();
            if (headlines && article.get("hot").getAsInt() != 1) {
                continue;
            }
            if (!headlines && !typeId.isEmpty() && !typeId.equals("0")
                    && !article.get("pkCmsCatalog").getAsString().equals(typeId)) {
                continue;
            }
            found.add(article);
        }
        Collections.sort(found, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Long.compare(b.get("bsPublishTime").getAsLong(), a.get("bsPublishTime").getAsLong());
            }
        });
        return ok(page(found, p));
    }

    /** Page "page" (from 1) of "size" items; all items when size is missing. */
    static JsonArray page(List<JsonObject> items, Map<String, String> p) {
        int size = number(param(p, "size"));
        int page = Math.max(1, number(param(p, "page")));
        int from = size <= 0 ? 0 : (page - 1) * size;
        int to = size <= 0 ? items.size() : Math.min(items.size(), from + size);
        JsonArray array = new JsonArray();
        for (int i = from; i < to; i++) {
            array.add(items.get(i));
        }
        return array;
    }

    /**
     * Message categories, each with the caller's newest message of that category as JSON text:
     * a reminder (REMIND) in "remindContent", any other in "msgContent".
     */
    private JsonObject getMessageCategories(Map<String, String> p) {
        Store.Account account = sessionAccount(p);
        JsonArray categories = new JsonArray();
        for (JsonElement element : store.list("messageCategories")) {
            JsonObject category = element.getAsJsonObject().deepCopy();
            JsonObject latest = account == null ? null
                    : store.latestMessage(account.uid, category.get("bsCode").getAsString());
            boolean remind = category.get("bsCode").getAsString().equals("REMIND");
            category.addProperty("msgContent", latest == null || remind ? "" : latest.toString());
            category.addProperty("remindContent", latest == null || !remind ? "" : latest.toString());
            categories.add(category);
        }
        return ok(categories);
    }

    // ---- family members and records ----

    JsonArray relativesJson(Store.Account account) {
        JsonArray list = new JsonArray();
        for (JsonObject relative : store.relativesOf(account.uid)) {
            list.add(Store.relativeJson(relative));
        }
        return list;
    }

    /** The signed-in account's messages, oldest first. */
    private JsonObject getMessageList(Map<String, String> p) {
        Store.Account account = sessionAccount(p);
        if (account == null) {
            return sessionError(p);
        }
        JsonArray list = new JsonArray();
        for (JsonObject message : store.messages) {
            if (message.get("uid").getAsInt() == account.uid) {
                list.add(message);
            }
        }
        return ok(list);
    }

    private JsonObject getAllRelatives(Map<String, String> p) {
        Store.Account account = sessionAccount(p);
        if (account == null) {
            return sessionError(p);
        }
        return ok(relativesJson(account));
    }

    private JsonObject findReport(Map<String, String> p) {
        Store.Account account = sessionAccount(p);
        if (account == null) {
            return sessionError(p);
        }
        JsonObject relative = store.relatives.get(number(param(p, "riid")));
        if (relative == null || relative.get("owner").getAsInt() != account.uid) {
            return fail(ERROR, "该家庭成员不存在");
        }
        return ok(store.records.get(relative.get("riid").getAsInt()));
    }
}
