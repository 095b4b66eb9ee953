package backend;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Map;

/**
 * One group of the replacement's addresses, in a file of its own. Backend answers its own
 * addresses first, then asks each group in turn, under the store's lock; its static helpers
 * (Backend.ok, fail, param, number, page) and session checks (sessionAccount, sessionError) serve every
 * group.
 */
abstract class Routes {
    final Backend backend;
    final Store store;

    Routes(Backend backend, Store store) {
        this.backend = backend;
        this.store = store;
    }

    /**
     * The reply to a request at path, or null when this group does not answer path. p holds the
     * query, form and text parts; files holds each uploaded file part's bytes under the part's
     * name (p gives its file name).
     */
    abstract JsonObject answer(String path, Map<String, String> p, Map<String, byte[]> files);

    /** The bytes this group serves at path (under /static/ or /download/), or null. */
    byte[] file(String path, Map<String, String> p) throws IOException {
        return null;
    }
}
