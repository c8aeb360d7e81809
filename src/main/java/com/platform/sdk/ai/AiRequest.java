/*
 * Builds and validates an LLM chat request, then serialises it to JSON by hand. The two factories
 * fix the capability to llm_chat and choose between a single prompt and a copied list of messages.
 * The private constructor checks the four identifiers for length in code points and for control
 * characters. toJson writes the identifiers and delegates to payloadJson, which emits the prompt
 * when one is set and otherwise joins each message's own JSON.
 */
package com.platform.sdk.ai;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Typed LLM request. A bare prompt is sent as
 * `{"payload":{"prompt": ...}}`; a complete chat conversation built with
 * {@link #llmMessages} is sent as `{"payload":{"messages":[...]}}`.
 */
public final class AiRequest {

    /**
     * A prompt may hold at most 32768 code points, and a conversation at most 128 messages.
     */
    private static final int MAX_PROMPT_CODE_POINTS = 32 * 1024;
    private static final int MAX_MESSAGES = 128;

    private final String sceneCode;
    private final String deviceId;
    private final String requestId;
    private final String idempotencyKey;
    private final String capabilityCode;
    /**
     * Exactly one payload form is used. llmPrompt sets a non-null prompt with an empty message
     * list, while llmMessages leaves prompt null and stores the copied messages.
     */
    private final String prompt;
    private final List<AiLlmMessage> messages;

    private AiRequest(
            String sceneCode,
            String deviceId,
            String requestId,
            String idempotencyKey,
            String capabilityCode,
            String prompt,
            List<AiLlmMessage> messages) {
        // Bounds are counted in code points: scene and device ids take 1 to 128, the request id 8
        // to 128 and the idempotency key 8 to 256. Capability, prompt and messages are checked by
        // the factories instead.
        this.sceneCode = requireIdentifier(sceneCode, "sceneCode", 1, 128);
        this.deviceId = requireIdentifier(deviceId, "deviceId", 1, 128);
        this.requestId = requireIdentifier(requestId, "requestId", 8, 128);
        this.idempotencyKey = requireIdentifier(
                idempotencyKey, "idempotencyKey", 8, 256);
        this.capabilityCode = capabilityCode;
        this.prompt = prompt;
        this.messages = messages;
    }

    /** Create a single-prompt LLM request for the given scene and device. */
    public static AiRequest llmPrompt(String sceneCode,
                                      String deviceId,
                                      String requestId,
                                      String idempotencyKey,
                                      String prompt) {
        return new AiRequest(
                sceneCode,
                deviceId,
                requestId,
                idempotencyKey,
                "llm_chat",
                requireText(prompt, "prompt", MAX_PROMPT_CODE_POINTS),
                Collections.emptyList());
    }

    /**
     * Create a complete-conversation LLM request. The messages are copied in
     * order into an unmodifiable list and none may be null.
     */
    public static AiRequest llmMessages(String sceneCode,
                                        String deviceId,
                                        String requestId,
                                        String idempotencyKey,
                                        List<AiLlmMessage> messages) {
        Objects.requireNonNull(messages, "messages");
        // An empty list, or one with 129 or more messages, is rejected before any element is
        // looked at.
        if (messages.isEmpty() || messages.size() > MAX_MESSAGES) {
            throw new IllegalArgumentException(
                    "messages must contain between 1 and "
                            + MAX_MESSAGES + " items");
        }
        // Copying before wrapping keeps later changes to the caller's list out of this request. A
        // null element fails during the copy, so no request is built.
        ArrayList<AiLlmMessage> copy = new ArrayList<>(messages.size());
        for (AiLlmMessage message : messages) {
            copy.add(Objects.requireNonNull(message, "message"));
        }
        return new AiRequest(
                sceneCode,
                deviceId,
                requestId,
                idempotencyKey,
                "llm_chat",
                null,
                Collections.unmodifiableList(copy));
    }

    public String sceneCode() {
        return sceneCode;
    }

    public String deviceId() {
        return deviceId;
    }

    public String requestId() {
        return requestId;
    }

    public String idempotencyKey() {
        return idempotencyKey;
    }

    public String capabilityCode() {
        return capabilityCode;
    }

    String toJson() {
        return "{\"scene_code\":\"" + AiJson.escape(sceneCode)
                + "\",\"device_id\":\"" + AiJson.escape(deviceId)
                + "\",\"request_id\":\"" + AiJson.escape(requestId)
                + "\",\"idempotency_key\":\""
                + AiJson.escape(idempotencyKey)
                + "\",\"capability_code\":\""
                + AiJson.escape(capabilityCode)
                + "\",\"payload\":" + payloadJson()
                + "}";
    }

    private String payloadJson() {
        // prompt alone decides the payload form. A non-null prompt is never empty, because
        // llmPrompt rejects empty text.
        if (prompt != null) {
            return "{\"prompt\":\"" + AiJson.escape(prompt) + "\"}";
        }
        StringBuilder builder = new StringBuilder("{\"messages\":[");
        for (int index = 0; index < messages.size(); index++) {
            // A comma goes before every message but the first; for example, three messages give
            // m0,m1,m2.
            if (index > 0) {
                builder.append(',');
            }
            builder.append(messages.get(index).toJson());
        }
        return builder.append("]}").toString();
    }

    static String requireText(
            String value, String field, int maxCodePoints) {
        // Null and empty both fail as missing. Length is counted in code points, so a surrogate
        // pair counts once; for example, 32768 emoji fit within the limit even though they take
        // 65536 chars.
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(field + " is required");
        }
        int length = value.codePointCount(0, value.length());
        if (length > maxCodePoints) {
            throw new IllegalArgumentException(field + " is too long");
        }
        return value;
    }

    private static String requireIdentifier(
            String value, String field, int minimumLength, int maximumLength) {
        // Null is reported with the same invalid-length message as an out-of-range value.
        if (value == null) {
            throw new IllegalArgumentException(field + " length is invalid");
        }
        int length = value.length();
        int codePoints = value.codePointCount(0, length);
        if (codePoints < minimumLength || codePoints > maximumLength) {
            throw new IllegalArgumentException(field + " length is invalid");
        }
        // The control check walks UTF-16 chars. It rejects the C0 range up to 0x1F and the span
        // 0x7F–0x9F, which covers DEL and the C1 range; surrogate halves lie above that span and
        // pass.
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (character <= 0x1F
                    || (character >= 0x7F && character <= 0x9F)) {
                throw new IllegalArgumentException(
                        field + " contains control characters");
            }
        }
        return value;
    }
}
