package com.dalrolor.net;

/** Holds the callback type some screens name as HttpRequest.HttpCallback. */
public class HttpRequest {

    public interface HttpCallback extends HttpHelper.HttpCallback {
    }
}
