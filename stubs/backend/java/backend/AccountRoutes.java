package backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The replacement's addresses for user accounts, profile and settings.
 *
 * Third-party sign-in: loginbythirdparty signs in the account an identity (type and openid) is
 * bound to; an unbound identity answers 10006 and is kept until bindthirdparty binds it to a
 * mobile whose bind code bindcheckmobile accepted (that mobile's account, its password checked,
 * or a new account with the password given).
 *
 * Profile: getuserinfo gives the signed-in user with its own family member ("self"), whose gender
 * is the user's sex; updateuser changes the nickname and/or that gender. updatemobile moves the
 * account to a new mobile that got a code from getupdatemobilecode, the password checked; the
 * session stays. feedback keeps the text sent.
 *
 * The new version that getversioninfo offers is downloaded from the data file's version
 * "download", which this group serves as a placeholder file of that version.
 */
class AccountRoutes extends Routes {

    static final String NOT_BOUND = "10006";

    /** Identities that asked to sign in unbound: openid to its type. */
    private final Map<String, String> unbound = new HashMap<String, String>();
    /** Mobiles whose bind code was accepted, until they are bound. */
    private final Set<String> bindMobiles = new HashSet<String>();
    /** Feedback received: uid, content and createtime of each. */
    private final List<JsonObject> feedback = new ArrayList<JsonObject>();

    AccountRoutes(Backend backend, Store store) {
        super(backend, store);
    }

    @Override
    JsonObject answer(String path, Map<String, String> p, Map<String, byte[]> files) {
        switch (path) {
            case "/api/user/loginbythirdparty":
                return loginByThirdParty(p);
            case "/api/user/getbindcode":
                return getBindCode(p);
            case "/api/user/bindcheckmobile":
                return bindCheckMobile(p);
            case "/api/user/bindthirdparty":
                return bindThirdParty(p);
            case "/api/user/getuserinfo":
                return getUserInfo(p);
            case "/api/user/updateuser":
                return updateUser(p);
            case "/api/user/getupdatemobilecode":
                return getUpdateMobileCode(p);
            case "/api/user/updatemobile":
                return updateMobile(p);
            case "/api/user/feedback":
                return feedback(p);
            default:
                return null;
        }
    }

    /** The new version's file, named by the data file's version "download": a placeholder of that version. */
    @Override
    byte[] file(String path, Map<String, String> p) {
        JsonObject release = store.data.getAsJsonObject("version");
        if (path.equals(release.get("download").getAsString())) {
            return ("placeholder of version " + release.get("releaseversion").getAsString())
                    .getBytes(StandardCharsets.UTF_8);
        }
        return null;
    }

    // ---- third-party sign-in ----

    private JsonObject loginByThirdParty(Map<String, String> p) {
        String openId = Backend.param(p, "openid");
        String type = Backend.param(p, "type");
        if (openId.isEmpty() || Backend.param(p, "access_token").isEmpty()) {
            return Backend.fail(Backend.ERROR, "第三方授权失败");
        }
        for (Store.Account account : store.accounts.values()) {
            if (account.thirdParty.contains(type + ":" + openId)) {
                store.openSession(account);
                return Backend.ok(store.userJson(account));
            }
        }
        unbound.put(openId, type);
        return Backend.fail(NOT_BOUND, "请绑定手机号");
    }

    private JsonObject getBindCode(Map<String, String> p) {
        String mobile = Backend.decryptMobile(Backend.param(p, "mobile"));
        if (mobile == null || !Backend.isMobile(mobile)) {
            return Backend.fail(Backend.ERROR, "手机号错误");
        }
        backend.issueCode(mobile, "bind");
        return Backend.ok(null);
    }

    /** Accepts the bind code; data tells whether the mobile already has an account. */
    private JsonObject bindCheckMobile(Map<String, String> p) {
        String mobile = Backend.param(p, "mobile");
        if (!store.checkCode(mobile, "bind", Backend.param(p, "identifycode"), true)) {
            return Backend.fail(Backend.ERROR, "验证码错误或已过期");
        }
        bindMobiles.add(mobile);
        return Backend.ok(new JsonPrimitive(store.accountByMobile(mobile) != null));
    }

    private JsonObject bindThirdParty(Map<String, String> p) {
        String openId = Backend.param(p, "openid");
        String mobile = Backend.param(p, "mobile");
        String password = Backend.param(p, "password");
        if (!unbound.containsKey(openId)) {
            return Backend.fail(Backend.ERROR, "请先使用第三方账号登录");
        }
        if (!bindMobiles.contains(mobile)) {
            return Backend.fail(Backend.ERROR, "请先验证手机号");
        }
        if (password.isEmpty()) {
            return Backend.fail(Backend.ERROR, "请输入密码");
        }
        Store.Account account = store.accountByMobile(mobile);
        if (account != null && !account.password.equals(password)) {
            return Backend.fail(Backend.ERROR, "密码错误");
        }
        if (account == null) {
            String code = Backend.param(p, "recommendcode");
            Store.Account referrer = code.isEmpty() ? null : store.accountByRecommendNumber(code);
            if (!code.isEmpty() && referrer == null) {
                return Backend.fail(Backend.ERROR, "推荐码不存在");
            }
            account = store.createAccount(mobile, password, referrer == null ? null : referrer.recommendNumber);
        }
        account.thirdParty.add(unbound.remove(openId) + ":" + openId);
        bindMobiles.remove(mobile);
        store.openSession(account);
        return Backend.ok(store.userJson(account));
    }

    // ---- profile, mobile and feedback ----

    private JsonObject getUserInfo(Map<String, String> p) {
        Store.Account account = backend.sessionAccount(p);
        if (account == null) {
            return backend.sessionError(p);
        }
        JsonObject user = store.userJson(account);
        user.add("self", Store.relativeJson(store.selfRelative(account.uid)));
        return Backend.ok(user);
    }

    private JsonObject updateUser(Map<String, String> p) {
        Store.Account account = backend.sessionAccount(p);
        if (account == null) {
            return backend.sessionError(p);
        }
        String nickname = Backend.param(p, "nickname");
        String gender = Backend.param(p, "gender");
        if (p.containsKey("nickname") && nickname.isEmpty()) {
            return Backend.fail(Backend.ERROR, "昵称不能为空");
        }
        if (p.containsKey("gender") && !gender.equals("男") && !gender.equals("女")) {
            return Backend.fail(Backend.ERROR, "性别请填写男或女");
        }
        if (p.containsKey("nickname")) {
            account.nickname = nickname;
        }
        if (p.containsKey("gender")) {
            store.selfRelative(account.uid).addProperty("gender", gender);
        }
        return Backend.ok(store.userJson(account));
    }

    private JsonObject getUpdateMobileCode(Map<String, String> p) {
        if (backend.sessionAccount(p) == null) {
            return backend.sessionError(p);
        }
        String mobile = Backend.decryptMobile(Backend.param(p, "mobile"));
        if (mobile == null || !Backend.isMobile(mobile)) {
            return Backend.fail(Backend.ERROR, "手机号错误");
        }
        if (store.accountByMobile(mobile) != null) {
            return Backend.fail(Backend.ERROR, "该手机号已注册");
        }
        backend.issueCode(mobile, "updatemobile");
        return Backend.ok(null);
    }

    private JsonObject updateMobile(Map<String, String> p) {
        Store.Account account = backend.sessionAccount(p);
        if (account == null) {
            return backend.sessionError(p);
        }
        String mobile = Backend.param(p, "mobile");
        if (!Backend.isMobile(mobile)) {
            return Backend.fail(Backend.ERROR, "手机号错误");
        }
        if (store.accountByMobile(mobile) != null) {
            return Backend.fail(Backend.ERROR, "该手机号已注册");
        }
        if (!account.password.equals(Backend.param(p, "password"))) {
            return Backend.fail(Backend.ERROR, "密码错误");
        }
        if (!store.checkCode(mobile, "updatemobile", Backend.param(p, "identifycode"), true)) {
            return Backend.fail(Backend.ERROR, "验证码错误或已过期");
        }
        account.mobile = mobile;
        store.selfRelative(account.uid).addProperty("mobile", mobile);
        return Backend.ok(store.userJson(account));
    }

    private JsonObject feedback(Map<String, String> p) {
        Store.Account account = backend.sessionAccount(p);
        if (account == null) {
            return backend.sessionError(p);
        }
        String content = Backend.param(p, "content");
        if (content.isEmpty()) {
            return Backend.fail(Backend.ERROR, "请输入反馈内容");
        }
        JsonObject item = new JsonObject();
        item.addProperty("uid", account.uid);
        item.addProperty("content", content);
        item.addProperty("createtime", Store.now());
        feedback.add(item);
        return Backend.ok(null);
    }
}
