/*
 * Package-private shortcuts to PlatformJson's required and optional string readers, so auth code
 * reads fields with the same parsing and errors.
 */
package com.platform.sdk.auth;

import com.platform.sdk.core.PlatformJson;

/** The auth package's JSON reads, over PlatformJson. */
final class JsonSupport {
    private JsonSupport() {
    }

    static String requireString(String json, String field) { return PlatformJson.requiredString(json, field); }
    static String stringField(String json, String field) { return PlatformJson.stringField(json, field); }
}
