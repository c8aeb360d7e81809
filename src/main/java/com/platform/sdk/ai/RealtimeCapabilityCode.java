/*
 * Names the three capability codes a realtime grant or session accepts, and checks a code against
 * them.
 */
package com.platform.sdk.ai;

/** Capability codes a realtime session may run. */
final class RealtimeCapabilityCode {
    static final String ASR_STREAM = "asr_stream";
    static final String TTS_SYNTHESIZE = "tts_synthesize";
    static final String MEETING_REALTIME = "meeting_realtime";

    private RealtimeCapabilityCode() {
    }

    /**
     * The comparison is exact and case-sensitive. A null code returns false, because equals is
     * called on the constant.
     */
    static boolean isValid(String code) {
        return ASR_STREAM.equals(code) || TTS_SYNTHESIZE.equals(code) || MEETING_REALTIME.equals(code);
    }
}
