package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The replacement's addresses for articles, ads and recommendations, with the pages and pictures
 * they name: an article's or ad's page under /static/info/ and the recommendation guidelines page
 * are made from their entries in the data file; every picture the data file names is a plain
 * solid-coloured rectangle.
 *
 * Recommendations come from the accounts: an account registered with another's recommend number
 * counts for that account in the month (and on the day) it registered. The recommendation screens
 * count pages from 0, RECOMMEND_PAGE_SIZE rows each unless "size" says otherwise.
 */
class InfoRoutes extends Routes {

    private static final int RECOMMEND_PAGE_SIZE = 10;

    InfoRoutes(Backend backend, Store store) {
        super(backend, store);
    }

    @Override
    JsonObject answer(String path, Map<String, String> p, Map<String, byte[]> files) {
        switch (path) {
            case "/api/info/getinfolistbytype":
                return getInfoListByType(p);
            case "/api/recommend/getstartyearmonth":
                return getStartYearMonth();
            case "/api/recommend/getmyrecommended":
                return getMyRecommended(p);
            case "/api/recommend/getrankinglist":
                return getRankingList(p);
            case "/api/recommend/getrecommendlist":
                return getRecommendList(p);
            case "/api/user/getnotice":
                return Backend.ok(store.data.getAsJsonObject("recommendNotice").get("page"));
            default:
                return null;
        }
    }

    // ---- articles ----

    /** The local articles (cityinfo 1), newest first, page "page" (from 1) of "size". */
    private JsonObject getInfoListByType(Map<String, String> p) {
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonElement element : store.list("articles")) {
            if (element.getAsJsonObject().get("cityinfo").getAsInt() == 1) {
                found.add(element.getAsJsonObject());
            }
        }
        Collections.sort(found, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Long.compare(b.get("bsPublishTime").getAsLong(), a.get("bsPublishTime").getAsLong());
            }
        });
        return Backend.ok(Backend.page(found, p));
    }

    // ---- recommendations ----

    /** The month (yyyyMM) of the first registration with a recommend number; this month when none. */
    private JsonObject getStartYearMonth() {
        long first = System.currentTimeMillis();
        for (Store.Account account : store.accounts.values()) {
            if (account.referrer != null) {
                first = Math.min(first, account.registeredAt);
            }
        }
        return Backend.ok(new JsonPrimitive(month(first)));
    }

    /**
     * The caller's month "month" (yyyyMM): how many registered with the caller's number then, the
     * caller's place among those who brought anyone in (0 when the caller brought in nobody) and
     * how many the caller is behind the place above.
     */
    private JsonObject getMyRecommended(Map<String, String> p) {
        Store.Account account = backend.sessionAccount(p);
        if (account == null) {
            return backend.sessionError(p);
        }
        String month = Backend.param(p, "month");
        Map<String, Integer> counts = countsIn(month);
        Integer own = counts.get(account.recommendNumber);
        int count = own == null ? 0 : own;
        int rank = 1;
        int above = 0;
        for (int other : counts.values()) {
            if (other > count) {
                rank++;
                above = above == 0 ? other : Math.min(above, other);
            }
        }
        JsonObject info = new JsonObject();
        info.addProperty("year_month", month);
        info.addProperty("rank", count == 0 ? 0 : rank);
        info.addProperty("phase_difference", above == 0 ? 0 : above - count);
        info.addProperty("count", count);
        return Backend.ok(info);
    }

    /** Those who brought anyone in during "month", most first (equal counts share a place), a page of them. */
    private JsonObject getRankingList(Map<String, String> p) {
        final Map<String, Integer> counts = countsIn(Backend.param(p, "month"));
        List<Store.Account> ranked = new ArrayList<Store.Account>();
        for (Store.Account account : store.accounts.values()) {
            if (counts.containsKey(account.recommendNumber)) {
                ranked.add(account);
            }
        }
        Collections.sort(ranked, new Comparator<Store.Account>() {
            @Override
            public int compare(Store.Account a, Store.Account b) {
                return counts.get(b.recommendNumber) - counts.get(a.recommendNumber);
            }
        });
        List<JsonObject> rows = new ArrayList<JsonObject>();
        for (int i = 0; i < ranked.size(); i++) {
            int count = counts.get(ranked.get(i).recommendNumber);
            JsonObject row = new JsonObject();
            row.addProperty("rid", ranked.get(i).uid);
            row.addProperty("rank", i > 0 && rows.get(i - 1).get("count").getAsInt() == count
                    ? rows.get(i - 1).get("rank").getAsInt() : i + 1);
            row.addProperty("mobile", ranked.get(i).mobile);
            row.addProperty("count", count);
            rows.add(row);
        }
        return Backend.ok(recommendPage(rows, p));
    }

    /**
     * Those who registered with the caller's number from day "starttime" to day "endtime"
     * (yyyy-MM-dd, both included), newest first, a page of them; "count" tells how many in all.
     */
    private JsonObject getRecommendList(Map<String, String> p) {
        Store.Account account = backend.sessionAccount(p);
        if (account == null) {
            return backend.sessionError(p);
        }
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        day.setLenient(false);
        long from;
        long to;
        try {
            from = day.parse(Backend.param(p, "starttime")).getTime();
            to = day.parse(Backend.param(p, "endtime")).getTime() + 24L * 3600 * 1000;
        } catch (ParseException e) {
            return Backend.fail(Backend.ERROR, "请选择正确的日期");
        }
        List<Store.Account> found = new ArrayList<Store.Account>();
        for (Store.Account other : store.accounts.values()) {
            if (account.recommendNumber.equals(other.referrer) && other.registeredAt >= from
                    && other.registeredAt < to) {
                found.add(0, other);
            }
        }
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        List<JsonObject> rows = new ArrayList<JsonObject>();
        for (Store.Account other : found) {
            JsonObject row = new JsonObject();
            row.addProperty("datetime", time.format(new Date(other.registeredAt)));
            row.addProperty("mobile", other.mobile);
            rows.add(row);
        }
        JsonObject reply = Backend.ok(recommendPage(rows, p));
        reply.addProperty("count", rows.size());
        return reply;
    }

    /** How many registered with each recommend number in month (yyyyMM). */
    private Map<String, Integer> countsIn(String month) {
        Map<String, Integer> counts = new HashMap<String, Integer>();
        for (Store.Account account : store.accounts.values()) {
            if (account.referrer != null && month(account.registeredAt).equals(month)) {
                Integer count = counts.get(account.referrer);
                counts.put(account.referrer, count == null ? 1 : count + 1);
            }
        }
        return counts;
    }

    private static String month(long millis) {
        return new SimpleDateFormat("yyyyMM").format(new Date(millis));
    }

    /** Page "page" (from 0) of "size" rows, RECOMMEND_PAGE_SIZE when size is missing. */
    private static JsonArray recommendPage(List<JsonObject> rows, Map<String, String> p) {
        Map<String, String> fromOne = new HashMap<String, String>();
        int size = Backend.number(Backend.param(p, "size"));
        fromOne.put("size", String.valueOf(size > 0 ? size : RECOMMEND_PAGE_SIZE));
        fromOne.put("page", String.valueOf(Backend.number(Backend.param(p, "page")) + 1));
        return Backend.page(rows, fromOne);
    }

    // ---- pages and pictures ----

    @Override
    byte[] file(String path, Map<String, String> p) throws IOException {
        JsonObject notice = store.data.getAsJsonObject("recommendNotice");
        if (path.equals(notice.get("page").getAsString())) {
            StringBuilder body = new StringBuilder("<h1>" + text(notice, "title") + "</h1>");
            for (JsonElement item : notice.getAsJsonArray("items")) {
                body.append("<p>").append(escape(item.getAsString())).append("</p>");
            }
            return page(text(notice, "title"), body.toString());
        }
        if (path.startsWith("/static/info/")) {
            String name = path.substring("/static/info/".length());
            for (JsonElement element : store.list("articles")) {
                JsonObject article = element.getAsJsonObject();
                if (article.get("bsFileName").getAsString().equals(name)) {
                    return page(text(article, "bsTitle"), "<h1>" + text(article, "bsTitle") + "</h1><h2>"
                            + text(article, "bsSubTitle") + "</h2><p>" + text(article, "bsSource") + " "
                            + text(article, "bsAuthor") + " " + text(article, "createtime") + "</p><img src=\""
                            + text(article, "bsPicUrl") + "\"><p>" + text(article, "bsDescription") + "</p>");
                }
            }
            for (JsonElement element : store.list("ads")) {
                JsonObject ad = element.getAsJsonObject();
                if (ad.get("bsFileName").getAsString().equals(path)) {
                    return page(text(ad, "bsTitle"), "<h1>" + text(ad, "bsTitle") + "</h1><img src=\""
                            + text(ad, "bsPicUrl") + "\">");
                }
            }
        }
        if ((path.endsWith(".png") || path.endsWith(".jpg")) && names(store.data, path)) {
            BufferedImage image = new BufferedImage(160, 100, BufferedImage.TYPE_INT_RGB);
            int colour = path.hashCode() & 0xFFFFFF;
            for (int x = 0; x < image.getWidth(); x++) {
                for (int y = 0; y < image.getHeight(); y++) {
                    image.setRGB(x, y, colour);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, path.endsWith(".png") ? "png" : "jpg", out);
            return out.toByteArray();
        }
        return null;
    }

    /** Whether the data file names path anywhere. */
    private static boolean names(JsonElement element, String path) {
        if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                if (names(entry.getValue(), path)) {
                    return true;
                }
            }
        } else if (element.isJsonArray()) {
            for (JsonElement item : element.getAsJsonArray()) {
                if (names(item, path)) {
                    return true;
                }
            }
        } else if (element.isJsonPrimitive()) {
            return element.getAsString().equals(path);
        }
        return false;
    }

    private static byte[] page(String title, String body) {
        return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>"
                + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    private static String text(JsonObject entry, String name) {
        return escape(entry.get(name).getAsString());
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
