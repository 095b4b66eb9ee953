package com.dalrolor.net;

/** The same factory as RequestBuilder; ApiFactory.ApiType is RequestBuilder.ApiType. */
public class ApiFactory<T> extends RequestBuilder<T> {
}
