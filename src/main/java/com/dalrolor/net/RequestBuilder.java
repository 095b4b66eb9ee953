package com.dalrolor.net;

/** Hands out the API implementation for a kind of request; T is the API interface the caller expects. */
public class RequestBuilder<T> {

    public enum ApiType {
        /** ApiClient */
        NONE,
        /** ApiService */
        USER,
        /** FamilyApi */
        FAMILY,
        /** ApiClient2 and RegistrationApi */
        REGISTRATION,
        /** RegistrationApi */
        MEDICAL,
        /** MessageApi and ArticleApi */
        MESSAGE,
        /** AreaRequest */
        AREA,
        /** RecommendApi */
        RECOMMEND
    }

    @SuppressWarnings("unchecked")
    public T create(ApiType type) {
        switch (type) {
            case USER:
                return (T) new UserApiImpl();
            case FAMILY:
                return (T) new FamilyApiImpl();
            case REGISTRATION:
            case MEDICAL:
                return (T) new RegistrationApiImpl();
            case MESSAGE:
                return (T) new MessageApiImpl();
            case AREA:
                return (T) new AreaRequestImpl();
            case RECOMMEND:
                return (T) new RecommendApiImpl();
            default:
                return (T) new CommonApiImpl();
        }
    }

    public T build(ApiType type) {
        return create(type);
    }

    public T getApi(ApiType type) {
        return create(type);
    }
}
