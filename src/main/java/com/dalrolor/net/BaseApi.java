package com.dalrolor.net;

import android.content.Context;

import com.dalrolor.dao.UserDao;
import com.dalrolor.entities.UserInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;

/** Base of the API implementations: builds a request's form fields and posts them to an ApiUrls address. */
abstract class BaseApi {

    /** Fields from name/value pairs, e.g. form("mobile", m, "password", p). */
    protected Map<String, String> form(String... namesAndValues) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            params.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        return params;
    }

    /**
     * Like {@link #form(String...)}, led by the stored user's session ("uid" and "ticket"), which
     * is left out when no user is stored.
     */
    protected Map<String, String> session(Context context, String... namesAndValues) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        UserInfo user = UserDao.getUser(context);
        if (user != null) {
            params.put("uid", String.valueOf(user.getUid()));
            params.put("ticket", user.getTicket());
        }
        params.putAll(form(namesAndValues));
        return params;
    }

    protected Call post(String url, Map<String, String> params, HttpHelper.HttpCallback callback) {
        return HttpHelper.post(url, params, callback);
    }

    /** Callers URL-encode encrypted mobile numbers; the form encodes them again, so this undoes the first. */
    protected static String decode(String encoded) {
        try {
            return URLDecoder.decode(encoded, "utf-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static String join(String[] values) {
        StringBuilder joined = new StringBuilder();
        if (values != null) {
            for (String value : values) {
                if (joined.length() > 0) {
                    joined.append(',');
                }
                joined.append(value);
            }
        }
        return joined.toString();
    }
}
