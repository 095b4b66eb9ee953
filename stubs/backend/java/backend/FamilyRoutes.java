/*
 * Answers the /api/relative/ actions for the account behind the session: it adds members, lists
 * unverified ones, or finds the member named by riid, checks that the account owns it, and passes
 * it to change(), which returns either a refusal message or null after editing the member in
 * place. Real-name verification here checks only the ID number's format, date and check character,
 * and that no other verified member of the same owner already uses that number. Cards live as JSON
 * text in the member's cardlist, which saveCard and deleteCard parse and write back whole. Card
 * ids and headshot file names come from counters on this instance. The QR card is a 240x240
 * black-and-white PNG drawn from the recommend number.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * The replacement's addresses for family members, their cards and real-name checks, for the
 * signed-in account. Those that change a member name it by "riid" and answer with the member as
 * getallrelativeinfo gives it (updatemedicalcard: with the card's id). A member's cards are kept in its "cardlist" (JSON text), each
 * with "pkcard", "cardtype" (1 medical visit, 2 social security, 3 health, 4 citizen), "cardno",
 * "hospitalname", "hospitalcode", "area" and "areaname". An ID number ("cid") must be a valid
 * 18-character resident ID number; it sets the member's gender, birthday and age. The user's QR
 * card is served at /static/qrcode/{recommend number}.png.
 */
class FamilyRoutes extends Routes {

    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK_CHARS = "10X98765432";
    private static final Pattern QR_PATH = Pattern.compile("/static/qrcode/(\\w+)\\.png");
    private static final int MAX_CARDS_OF_TYPE = 3;
    private static final Set<String> ACTIONS = new HashSet<String>(Arrays.asList("insertrelativeinfo",
            "getunverified", "verifyrealname", "updaterealname", "updateidcard", "updatemobile",
            "updatebirthday", "updategender", "updateheight", "updateweight", "updatebloodtype",
            "updaterelationship", "updateinsurancecard", "insertmedicalcard", "updatemedicalcard",
            "deletemedicalcard", "savecard", "deletecard", "uploadheadshot"));
    private static final String[] CARD_NAMES = {"", "就诊卡", "社保卡", "健康卡", "市民卡"};

    private int nextCard = 30001;
    private int nextUpload = 1;

    FamilyRoutes(Backend backend, Store store) {
        super(backend, store);
    }

    @Override
    JsonObject answer(String path, Map<String, String> p, Map<String, byte[]> files) {
        String action = path.startsWith("/api/relative/") ? path.substring("/api/relative/".length()) : "";
        if (!ACTIONS.contains(action)) {
            return null;
        }
        Store.Account account = backend.sessionAccount(p);
        if (account == null) {
            return backend.sessionError(p);
        }
        switch (action) {
            case "insertrelativeinfo":
                return insert(account, p);
            case "getunverified":
                return unverified(account);
            default:
                break;
        }
        JsonObject member = store.relatives.get(Backend.number(Backend.param(p, "riid")));
        if (member == null || member.get("owner").getAsInt() != account.uid) {
            return Backend.fail(Backend.ERROR, "该家庭成员不存在");
        }
        String refusal = change(action, member, p, files);
        if (refusal != null) {
            return Backend.fail(Backend.ERROR, refusal);
        }
        if (action.equals("updatemedicalcard")) {
            return Backend.ok(new JsonPrimitive(Backend.number(Backend.param(p, "mcid"))));
        }
        JsonObject json = Store.relativeJson(member);
        if (action.equals("insertmedicalcard")) {
            json.addProperty("medicalcardlist", json.get("cardlist").getAsString());
        }
        return Backend.ok(json);
    }

    /** Serves the QR card of the account whose recommend number the path names. */
    @Override
    byte[] file(String path, Map<String, String> p) throws IOException {
        Matcher matcher = QR_PATH.matcher(path);
        if (!matcher.matches() || store.accountByRecommendNumber(matcher.group(1)) == null) {
            return null;
        }
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(matcher.group(1), BarcodeFormat.QR_CODE, 240, 240);
        } catch (WriterException e) {
            throw new IOException(e);
        }
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private JsonObject insert(Store.Account account, Map<String, String> p) {
        String name = Backend.param(p, "realname");
        String relation = Backend.param(p, "relation");
        String cid = Backend.param(p, "cid").toUpperCase();
        String refusal = checkName(name);
        if (refusal == null && relation.isEmpty()) {
            refusal = "请选择关系";
        }
        if (refusal == null && relation.equals(store.data.get("selfRelation").getAsString())
                && store.selfRelative(account.uid) != null) {
            refusal = "已经添加过本人了";
        }
        for (JsonObject other : store.relativesOf(account.uid)) {
            if (refusal == null && other.get("realname").getAsString().equals(name)) {
                refusal = "真实姓名存在，请不要重复添加";
            }
        }
        if (refusal == null && !cid.isEmpty() && !isIdNumber(cid)) {
            refusal = "身份证号码填写错误，请重新输入";
        }
        if (refusal != null) {
            return Backend.fail(Backend.ERROR, refusal);
        }
        JsonObject member = store.newRelative(account.uid);
        member.addProperty("realname", name);
        member.addProperty("relation", relation);
        if (!cid.isEmpty()) {
            setIdNumber(member, cid);
        }
        return Backend.ok(Store.relativeJson(member));
    }

    private JsonObject unverified(Store.Account account) {
        JsonArray list = new JsonArray();
        for (JsonObject member : store.relativesOf(account.uid)) {
            if (member.get("isauth").getAsInt() == 0) {
                list.add(Store.relativeJson(member));
            }
        }
        return Backend.ok(list);
    }

    /** Applies the change that path names to member; returns why it is refused, or null. */
    private String change(String action, JsonObject member, Map<String, String> p, Map<String, byte[]> files) {
        switch (action) {
            case "verifyrealname": {
                String cid = Backend.param(p, "cid").toUpperCase();
                if (member.get("realname").getAsString().isEmpty()) {
                    return "请先填写真实姓名";
                }
                if (!isIdNumber(cid)) {
                    return "认证失败，请输入真实合法的身份证号码。";
                }
                for (JsonObject other : store.relativesOf(member.get("owner").getAsInt())) {
                    if (other != member && other.get("isauth").getAsInt() == 1
                            && other.get("cid").getAsString().equals(cid)) {
                        return "该身份证号码已被其他成员认证";
                    }
                }
                setIdNumber(member, cid);
                member.addProperty("isauth", 1);
                return null;
            }
            case "updaterealname": {
                String name = Backend.param(p, "realname");
                String refusal = checkName(name);
                if (refusal == null) {
                    member.addProperty("realname", name);
                }
                return refusal;
            }
            case "updateidcard": {
                String cid = Backend.param(p, "cid").toUpperCase();
                if (!isIdNumber(cid)) {
                    return "身份证号码填写错误，请重新输入";
                }
                setIdNumber(member, cid);
                return null;
            }
            case "updatemobile":
                if (!Backend.isMobile(Backend.param(p, "mobile"))) {
                    return "手机号码格式错误";
                }
                member.addProperty("mobile", Backend.param(p, "mobile"));
                return null;
            case "updatebirthday": {
                Matcher date = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})").matcher(Backend.param(p, "birthday"));
                if (!date.matches() || !setBirthday(member, Integer.parseInt(date.group(1)),
                        Integer.parseInt(date.group(2)), Integer.parseInt(date.group(3)))) {
                    return "出生日期错误";
                }
                return null;
            }
            case "updategender":
                if (!Backend.param(p, "gender").matches("[男女]")) {
                    return "请选择性别";
                }
                member.addProperty("gender", Backend.param(p, "gender"));
                return null;
            case "updateheight":
            case "updateweight": {
                String value = Backend.param(p, action.substring(6));
                if (!value.matches("\\d{1,3}(\\.\\d{1,2})?") || Double.parseDouble(value) <= 0) {
                    return action.equals("updateheight") ? "身高填写错误，请重新输入" : "体重填写错误，请重新输入";
                }
                member.addProperty(action.substring(6), value);
                return null;
            }
            case "updatebloodtype":
                if (!named(store.list("bloodTypes"), Backend.param(p, "blood_type"))) {
                    return "请选择血型";
                }
                member.addProperty("blood_type", Backend.param(p, "blood_type"));
                return null;
            case "updaterelationship": {
                String relation = Backend.param(p, "relation");
                if (relation.isEmpty()) {
                    return "请选择关系";
                }
                if (member.get("isregself").getAsInt() == 1
                        || relation.equals(store.data.get("selfRelation").getAsString())) {
                    return "本人的关系不能修改";
                }
                member.addProperty("relation", relation);
                return null;
            }
            case "updateinsurancecard":
                member.addProperty("insuranceid", Backend.param(p, "insuranceid"));
                return null;
            case "insertmedicalcard":
                return saveCard(member, "", "1", Backend.param(p, "cardno"), Backend.param(p, "hospitalcode"), "");
            case "updatemedicalcard":
                return saveCard(member, Backend.param(p, "mcid"), "1", Backend.param(p, "cardno"),
                        Backend.param(p, "hospitalcode"), "");
            case "savecard":
                return saveCard(member, Backend.param(p, "pkcard"), Backend.param(p, "cardtype"),
                        Backend.param(p, "cardno"), Backend.param(p, "hospitalcode"), Backend.param(p, "area"));
            case "deletemedicalcard":
                return deleteCard(member, Backend.param(p, "mcid"));
            case "deletecard":
                return deleteCard(member, Backend.param(p, "pkcard"));
            case "uploadheadshot": {
                byte[] image = files.get("file");
                if (image == null || image.length == 0) {
                    return "请选择头像";
                }
                String url = "/static/upload/headshot/" + member.get("riid").getAsString() + "-" + nextUpload++ + ".jpg";
                store.files.put(url, image);
                member.addProperty("headshoturl", url);
                return null;
            }
            default:
                return null;
        }
    }

    /**
     * Adds (pkcard empty) or changes a card: a known hospital for a medical visit card, a known
     * area for the others, at most three cards of a type.
     */
    private String saveCard(JsonObject member, String pkcard, String type, String cardNo, String hospitalCode,
                            String area) {
        int cardType = Backend.number(type);
        if (cardType < 1 || cardType > 4) {
            return "卡类型错误";
        }
        if (cardNo.isEmpty()) {
            return "请输入卡号";
        }
        JsonObject hospital = null;
        for (JsonElement element : store.list("hospitals")) {
            if (element.getAsJsonObject().get("hospitalcode").getAsString().equals(hospitalCode)) {
                hospital = element.getAsJsonObject();
            }
        }
        JsonObject place = null;
        for (JsonElement element : store.list("areas")) {
            if (element.getAsJsonObject().get("id").getAsString().equals(area)) {
                place = element.getAsJsonObject();
            }
        }
        if (cardType == 1 && hospital == null) {
            return "请选择医院";
        }
        if (cardType != 1 && place == null) {
            return "请选择地区";
        }
        JsonArray cards = JsonParser.parseString(member.get("cardlist").getAsString()).getAsJsonArray();
        JsonObject card = null;
        int ofType = 0;
        for (JsonElement element : cards) {
            JsonObject stored = element.getAsJsonObject();
            if (stored.get("pkcard").getAsString().equals(pkcard)) {
                card = stored;
            } else if (stored.get("cardtype").getAsInt() == cardType) {
                ofType++;
            }
        }
        if (!pkcard.isEmpty() && card == null) {
            return "该卡不存在";
        }
        if (card == null && ofType >= MAX_CARDS_OF_TYPE) {
            return CARD_NAMES[cardType] + "最多添加三张";
        }
        if (card == null) {
            card = new JsonObject();
            card.addProperty("pkcard", nextCard++);
            cards.add(card);
        }
        card.addProperty("cardtype", cardType);
        card.addProperty("cardno", cardNo);
        card.addProperty("hospitalname", hospital == null ? "" : hospital.get("hospitalname").getAsString());
        card.addProperty("hospitalcode", hospital == null ? "" : hospitalCode);
        card.addProperty("area", place == null ? "" : area);
        card.addProperty("areaname", place == null ? "" : place.get("name").getAsString());
        card.addProperty("logo", "");
        if (cardType == 1) {
            card.addProperty("medicalnum", cardNo);
        }
        member.addProperty("cardlist", cards.toString());
        return null;
    }

    private String deleteCard(JsonObject member, String pkcard) {
        JsonArray cards = JsonParser.parseString(member.get("cardlist").getAsString()).getAsJsonArray();
        for (int i = 0; i < cards.size(); i++) {
            if (cards.get(i).getAsJsonObject().get("pkcard").getAsString().equals(pkcard)) {
                cards.remove(i);
                member.addProperty("cardlist", cards.toString());
                return null;
            }
        }
        return "该卡不存在";
    }

    private static String checkName(String name) {
        if (name.isEmpty()) {
            return "请输入真实姓名";
        }
        if (name.length() < 2 || name.length() > 20 || !name.matches("[\\u4e00-\\u9fa5a-zA-Z0-9\\u00b7]+")) {
            return "真实姓名错误，请重新输入";
        }
        return null;
    }

    private static boolean named(JsonArray items, String name) {
        for (JsonElement item : items) {
            if (item.getAsJsonObject().get("name").getAsString().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** 17 digits, a real birth date not in the future, then the ISO 7064 MOD 11-2 check character. */
    static boolean isIdNumber(String cid) {
        if (!cid.matches("\\d{17}[\\dX]") || !validDate(Integer.parseInt(cid.substring(6, 10)),
                Integer.parseInt(cid.substring(10, 12)), Integer.parseInt(cid.substring(12, 14)))) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (cid.charAt(i) - '0') * WEIGHTS[i];
        }
        return cid.charAt(17) == CHECK_CHARS.charAt(sum % 11);
    }

    /** The ID number with the gender (17th digit odd: 男) and the birthday it holds. */
    private static void setIdNumber(JsonObject member, String cid) {
        member.addProperty("cid", cid);
        member.addProperty("gender", (cid.charAt(16) - '0') % 2 == 1 ? "男" : "女");
        setBirthday(member, Integer.parseInt(cid.substring(6, 10)), Integer.parseInt(cid.substring(10, 12)),
                Integer.parseInt(cid.substring(12, 14)));
    }

    /** Stores the birthday as the app shows it, e.g. "1990年5月3日", with the age in full years. */
    private static boolean setBirthday(JsonObject member, int year, int month, int day) {
        if (!validDate(year, month, day)) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        int age = now.get(Calendar.YEAR) - year;
        if (now.get(Calendar.MONTH) + 1 < month || now.get(Calendar.MONTH) + 1 == month && now.get(Calendar.DAY_OF_MONTH) < day) {
            age--;
        }
        member.addProperty("birthday", year + "年" + month + "月" + day + "日");
        member.addProperty("age", String.valueOf(age));
        return true;
    }

    private static boolean validDate(int year, int month, int day) {
        Calendar date = Calendar.getInstance();
        date.setLenient(false);
        date.clear();
        date.set(year, month - 1, day);
        try {
            return year >= 1900 && !date.after(Calendar.getInstance());
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
