package backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The replacement's addresses for user accounts, profile and settings.
 *
 * Third-party sign-in: loginbythirdparty signs in the account an identity (type and openid) is
 * bound to; an unbound identity answers 10006 and is kept until bindthirdparty binds it to a
 * mobile whose bind code bindcheckmobile accepted (that mobile's account, its password checked,
 * or a new account with the password given).
 */
class AccountRoutes extends Routes {

    static final String NOT_BOUND = "10006";

    /** Identities that asked to sign in unbound: openid to its type. */
    private final Map<String, String> unbound = new HashMap<String, String>();
    /** Mobiles whose bind code was accepted, until they are bound. */
    private final Set<String> bindMobiles = new HashSet<String>();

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
            default:
                return null;
        }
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
}
