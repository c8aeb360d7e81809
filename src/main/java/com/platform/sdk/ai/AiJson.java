/*
 * Gives the AI package short, package-private names for JSON helpers. Each method passes its
 * arguments straight to the PlatformJson method of the same name and returns that result
 * unchanged. Behaviour on missing fields, empty strings or malformed input is therefore whatever
 * PlatformJson does.
 */
package com.platform.sdk.ai;

import com.platform.sdk.core.PlatformJson;

import java.util.List;

/** The AI package's JSON reads, over PlatformJson. */
final class AiJson {
    /**
     * The class holds only static forwards, so instances are never made.
     */
    private AiJson() {
    }

    static String escape(String value) { return PlatformJson.escape(value); }
    static String requiredString(String json, String field) { return PlatformJson.requiredString(json, field); }
    static String requiredStringAllowEmpty(String json, String field) { return PlatformJson.requiredStringAllowEmpty(json, field); }
    static boolean requiredBoolean(String json, String field) { return PlatformJson.requiredBoolean(json, field); }
    static long requiredLong(String json, String field) { return PlatformJson.requiredLong(json, field); }
    static String requiredObject(String json, String field) { return PlatformJson.requiredObject(json, field); }
    static String stringField(String json, String field) { return PlatformJson.stringField(json, field); }
    /**
     * Unlike requiredLong, this returns the boxed Long exactly as PlatformJson gives it. Callers
     * should check it for null before unboxing.
     */
    static Long longField(String json, String field) { return PlatformJson.longField(json, field); }
    static String objectField(String json, String field) { return PlatformJson.objectField(json, field); }
    static List<String> objectKeys(String json) { return PlatformJson.objectKeys(json); }
    static List<String> objectArray(String json, String field) { return PlatformJson.objectArray(json, field); }
    static List<String> stringArray(String json, String field) { return PlatformJson.stringArray(json, field); }
}
