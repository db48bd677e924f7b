/*
 * Holds the current request's tags in a map private to each thread, created empty on the thread's
 * first access; the put methods write a tag, the get methods read it back, and an unset tag reads
 * as null.
 */
package org.springframework.tsf.core;

import java.util.HashMap;
import java.util.Map;

/**
 * The tags of the request that the current thread serves.
 */
public class TsfContextCore {
    private static final ThreadLocal<Map<String, String>> TAGS = ThreadLocal.withInitial(HashMap::new);

    public static String getRequestHttpMethod() {
        return TAGS.get().get("request.http.method");
    }

    public static void putRequestHttpMethod(String httpMethod) {
        TAGS.get().put("request.http.method", httpMethod);
    }

    public static String getDownstreamApi() {
        return TAGS.get().get("downstream.api");
    }

    public static void putDownstreamApi(String api) {
        TAGS.get().put("downstream.api", api);
    }

    public static void remove() {
        // Drops the whole map for this thread, so the next get or put on it starts again from a
        // new, empty map.
        TAGS.remove();
    }
}
