/*
 * Parses one realtime server message, given as a JSON object string, into a typed event chosen by
 * its type field. parse checks that the body has no keys outside a per-type allow list, reads and
 * checks the fields, and returns one of the five nested final subclasses. The private constructor
 * means only those nested classes can extend it. Callers use terminal() to learn whether an event
 * ends a session, which holds for Completed and ErrorEvent; the rejections written here throw
 * IllegalArgumentException.
 */
package com.platform.sdk.ai;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public abstract class RealtimeServerEvent {
    private final String type;

    private RealtimeServerEvent(String type) {
        this.type = type;
    }

    public String type() {
        return type;
    }

    /**
     * requireOnly runs before any field is read, so an unexpected key fails first; it only forbids
     * extra keys, leaving presence to the required accessors, so a session_started body without
     * started_at still passes requireOnly.
     */
    public static RealtimeServerEvent parse(String body) {
        String type = AiJson.requiredString(body, "type");
        return switch (type) {
            case "session_started" -> {
                requireOnly(body, "type", "session_id", "capability_code", "started_at");
                String capabilityCode = AiJson.requiredString(body, "capability_code");
                // Only codes that RealtimeCapabilityCode.isValid accepts are admitted.
                if (!RealtimeCapabilityCode.isValid(capabilityCode)) {
                    throw invalid("unsupported capability_code");
                }
                yield new SessionStarted(
                        AiJson.requiredString(body, "session_id"),
                        capabilityCode,
                        AiJson.requiredString(body, "started_at")
                );
            }
            case "transcript_delta", "transcript_final" -> {
                requireOnly(body, "type", "sequence", "text", "final", "start_ms", "end_ms", "speaker_label");
                boolean finalValue = AiJson.requiredBoolean(body, "final");
                // The type and the final flag must agree: transcript_final needs final true and
                // transcript_delta needs final false, so transcript_delta with final true is
                // rejected.
                if (("transcript_final".equals(type)) != finalValue) {
                    throw invalid("transcript type and final flag disagree");
                }
                long sequence = AiJson.requiredLong(body, "sequence");
                // text may be empty here, unlike the other string fields; start_ms, end_ms and
                // speaker_label are optional and read with the non-required accessors.
                String text = AiJson.requiredStringAllowEmpty(body, "text");
                Long startMs = AiJson.longField(body, "start_ms");
                Long endMs = AiJson.longField(body, "end_ms");
                yield new Transcript(type, sequence, text, finalValue, startMs, endMs, AiJson.stringField(body, "speaker_label"));
            }
            case "usage" -> {
                requireOnly(body, "type", "audio_seconds", "billable_units");
                String audioSeconds = AiJson.requiredString(body, "audio_seconds");
                // The decimal string must match in full: 12 and 12.5 pass, while .5, 12., -1 and
                // 1e3 fail.
                if (!audioSeconds.matches("[0-9]+(\\.[0-9]+)?")) {
                    throw invalid("audio_seconds is invalid");
                }
                yield new Usage(audioSeconds, AiJson.requiredLong(body, "billable_units"));
            }
            case "completed" -> {
                requireOnly(body, "type", "session_id", "status", "finished_at");
                String status = AiJson.requiredString(body, "status");
                // Only succeeded and aborted are accepted as completion statuses.
                if (!"succeeded".equals(status) && !"aborted".equals(status)) {
                    throw invalid("unsupported completion status");
                }
                yield new Completed(
                        AiJson.requiredString(body, "session_id"),
                        status,
                        AiJson.requiredString(body, "finished_at")
                );
            }
            case "error" -> {
                // code and message are taken as given, with no length or character checks;
                // retryable must be a boolean.
                requireOnly(body, "type", "code", "message", "retryable");
                yield new ErrorEvent(
                        AiJson.requiredString(body, "code"),
                        AiJson.requiredString(body, "message"),
                        AiJson.requiredBoolean(body, "retryable")
                );
            }
            default -> throw invalid("unsupported realtime server event: " + type);
        };
    }

    /**
     * Declared final so no subclass can change which events end a session.
     */
    public final boolean terminal() {
        return this instanceof Completed || this instanceof ErrorEvent;
    }

    /**
     * Builds a set from the allow list and checks each key present against it; listed keys may be
     * absent, and any key not listed fails with its name in the message.
     */
    private static void requireOnly(String value, String... allowed) {
        Set<String> allowedSet = new HashSet<>(Arrays.asList(allowed));
        for (String key : AiJson.objectKeys(value)) {
            if (!allowedSet.contains(key)) {
                throw invalid("unsupported realtime event field: " + key);
            }
        }
    }

    /**
     * Maps an absent speaker label to an empty string, so speakerLabel() never returns null.
     */
    private static String clean(String value) {
        return value == null ? "" : value;
    }

    private static IllegalArgumentException invalid(String message) {
        return new IllegalArgumentException(message);
    }

    public static final class SessionStarted extends RealtimeServerEvent {
        private final String sessionId;
        private final String capabilityCode;
        private final String startedAt;

        private SessionStarted(String sessionId, String capabilityCode, String startedAt) {
            super("session_started");
            this.sessionId = sessionId;
            this.capabilityCode = capabilityCode;
            this.startedAt = startedAt;
        }

        public String sessionId() { return sessionId; }
        public String capabilityCode() { return capabilityCode; }
        public String startedAt() { return startedAt; }
    }

    /**
     * sequence is stored as received; ordering and gaps between events are not checked here.
     */
    public static final class Transcript extends RealtimeServerEvent {
        private final long sequence;
        private final String text;
        private final boolean finalValue;
        private final Long startMs;
        private final Long endMs;
        private final String speakerLabel;

        private Transcript(
                String type,
                long sequence,
                String text,
                boolean finalValue,
                Long startMs,
                Long endMs,
                String speakerLabel
        ) {
            super(type);
            this.sequence = sequence;
            this.text = text;
            this.finalValue = finalValue;
            this.startMs = startMs;
            this.endMs = endMs;
            this.speakerLabel = clean(speakerLabel);
        }

        public long sequence() { return sequence; }
        public String text() { return text; }
        public boolean finalValue() { return finalValue; }
        public Long startMs() { return startMs; }
        public Long endMs() { return endMs; }
        public String speakerLabel() { return speakerLabel; }
    }

    /**
     * audioSeconds keeps the checked decimal text rather than a parsed number.
     */
    public static final class Usage extends RealtimeServerEvent {
        private final String audioSeconds;
        private final long billableUnits;

        private Usage(String audioSeconds, long billableUnits) {
            super("usage");
            this.audioSeconds = audioSeconds;
            this.billableUnits = billableUnits;
        }

        public String audioSeconds() { return audioSeconds; }
        public long billableUnits() { return billableUnits; }
    }

    public static final class Completed extends RealtimeServerEvent {
        private final String sessionId;
        private final String status;
        private final String finishedAt;

        private Completed(String sessionId, String status, String finishedAt) {
            super("completed");
            this.sessionId = sessionId;
            this.status = status;
            this.finishedAt = finishedAt;
        }

        public String sessionId() { return sessionId; }
        public String status() { return status; }
        public String finishedAt() { return finishedAt; }
    }

    public static final class ErrorEvent extends RealtimeServerEvent {
        private final String code;
        private final String message;
        private final boolean retryable;

        private ErrorEvent(String code, String message, boolean retryable) {
            super("error");
            this.code = code;
            this.message = message;
            this.retryable = retryable;
        }

        public String code() { return code; }
        public String message() { return message; }
        public boolean retryable() { return retryable; }
    }
}
