package com.dalrolor.net;

import java.io.File;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * The app's one OkHttp client. Every request is asynchronous; its callback runs on OkHttp's
 * worker thread, so screens post view work to their own handlers.
 */
public class HttpHelper {

    /** What callers hand in to get the outcome of one request. */
    public interface HttpCallback extends Callback {
    }

    private static final MediaType FILE_TYPE = MediaType.parse("application/octet-stream");

    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build();

    /**
     * GET url with params as its query string (none when params is null or empty) and headers
     * added to the request.
     */
    public static Call get(String url, Map<String, String> params, Map<String, String> headers,
                           HttpCallback callback) {
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                urlBuilder.addQueryParameter(param.getKey(), param.getValue());
            }
        }
        Request.Builder builder = new Request.Builder().url(urlBuilder.build());
        addHeaders(builder, headers);
        return enqueue(builder.build(), callback);
    }

    public static Call getAsync(String url, Map<String, String> params, Map<String, String> headers,
                                HttpCallback callback) {
        return get(url, params, headers, callback);
    }

    /**
     * POST params as a form. A null value is sent as empty text. The request URL stays exactly
     * url, so callers can match a reply by comparing its URL with an ApiUrls address.
     */
    public static Call post(String url, Map<String, String> params, HttpCallback callback) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            form.add(param.getKey(), param.getValue() == null ? "" : param.getValue());
        }
        Request request = new Request.Builder().url(url).post(form.build()).build();
        return enqueue(request, callback);
    }

    /**
     * POST a multipart form: every entry of params as a text part and the file as part "file"
     * named fileName.
     */
    public static Call postFile(String url, Map params, File file, String fileName,
                                HttpCallback callback) {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (params != null) {
            for (Object key : params.keySet()) {
                Object value = params.get(key);
                body.addFormDataPart(String.valueOf(key), value == null ? "" : String.valueOf(value));
            }
        }
        body.addFormDataPart("file", fileName, RequestBody.create(FILE_TYPE, file));
        Request request = new Request.Builder().url(url).post(body.build()).build();
        return enqueue(request, callback);
    }

    private static void addHeaders(Request.Builder builder, Map<String, String> headers) {
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                builder.addHeader(header.getKey(), header.getValue());
            }
        }
    }

    private static Call enqueue(Request request, HttpCallback callback) {
        Call call = client.newCall(request);
        call.enqueue(callback);
        return call;
    }
}
