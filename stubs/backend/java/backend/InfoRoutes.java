package backend;

import com.google.gson.JsonObject;

import java.util.Map;

/** The replacement's addresses for articles, ads and recommendations. */
class InfoRoutes extends Routes {

    InfoRoutes(Backend backend, Store store) {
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
