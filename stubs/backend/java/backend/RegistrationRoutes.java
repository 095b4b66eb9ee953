package backend;

import com.google.gson.JsonObject;

import java.util.Map;

/** The replacement's addresses for hospital appointments. */
class RegistrationRoutes extends Routes {

    RegistrationRoutes(Backend backend, Store store) {
        super(backend, store);
    }

    @Override
    JsonObject answer(String path, Map<String, String> p, Map<String, byte[]> files) {
        switch (path) {
            default:
                return null;
        }
    }
}
