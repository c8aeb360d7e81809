/*
 * One immutable chat message. It is built only through of(), which checks the role and content,
 * and toJson renders it as a JSON object with both values escaped.
 */
package com.platform.sdk.ai;

/** One turn of an LLM conversation: a role (system, user or assistant) and its text. */
public final class AiLlmMessage {
    /**
     * 32 * 1024 = 32768 code points is the content cap handed to AiRequest.requireText.
     */
    private static final int MAX_CONTENT_CODE_POINTS = 32 * 1024;

    private final String role;
    private final String content;

    private AiLlmMessage(String role, String content) {
        // The match is exact and case-sensitive, so "User" or null is rejected before the content
        // is checked.
        if (!"system".equals(role) && !"user".equals(role) && !"assistant".equals(role)) {
            throw new IllegalArgumentException("message role is invalid");
        }
        this.role = role;
        this.content = AiRequest.requireText(content, "content", MAX_CONTENT_CODE_POINTS);
    }

    public static AiLlmMessage of(String role, String content) {
        return new AiLlmMessage(role, content);
    }

    public String role() {
        return role;
    }

    public String content() {
        return content;
    }

    String toJson() {
        return "{\"role\":\"" + AiJson.escape(role) + "\",\"content\":\"" + AiJson.escape(content) + "\"}";
    }
}
