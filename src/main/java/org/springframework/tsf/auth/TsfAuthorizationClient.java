package org.springframework.tsf.auth;

import java.util.Arrays;

import org.springframework.tsf.core.TsfContextCore;
import org.springframework.util.StringUtils;

/**
 * Judges the request whose HTTP method and downstream API path stand in TsfContextCore against the
 * rule read on each call from system properties: tsf.auth.type is W (white list: only the listed
 * APIs pass), B (black list: the listed APIs are refused) or unset (every request passes), and
 * tsf.auth.apis is a comma separated list of "METHOD path" entries, e.g. "GET /hello, POST /orders".
 */
public class TsfAuthorizationClient {

    public static boolean authenticate() {
        // An unset tag joins as "null", so such a request matches only an entry that spells out
        // "null".
        String api = TsfContextCore.getRequestHttpMethod() + " " + TsfContextCore.getDownstreamApi();
        // Entries are trimmed and empty ones dropped, so "GET /hello, POST /orders" matches
        // exactly, case included.
        boolean listed = Arrays.asList(
                StringUtils.tokenizeToStringArray(System.getProperty("tsf.auth.apis", ""), ",")).contains(api);
        // Read on each call, so a changed property applies to the next request. Any value but W or
        // B lets everything pass.
        switch (System.getProperty("tsf.auth.type", "")) {
            case "W":
                return listed;
            case "B":
                return !listed;
            default:
                return true;
        }
    }
}
