/*
 * Holds optional audio format, sample rate and voice policy for a realtime session. The builder
 * leaves unset values null, the constructor rejects a non-positive rate, and toJson writes only
 * the values that are set.
 */
package com.platform.sdk.ai;

/** Audio and voice options of a realtime session; unset options are left out of the JSON. */
public final class RealtimeSessionOptions {
    private final String audioFormat;
    private final Integer sampleRateHz;
    private final String voicePolicyCode;

    private RealtimeSessionOptions(Builder builder) {
        // A rate of 0 or below throws. An unset rate stays null and is allowed.
        if (builder.sampleRateHz != null && builder.sampleRateHz <= 0) {
            throw new IllegalArgumentException("sampleRateHz must be positive");
        }
        this.audioFormat = builder.audioFormat;
        this.sampleRateHz = builder.sampleRateHz;
        this.voicePolicyCode = builder.voicePolicyCode;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String audioFormat() { return audioFormat; }
    public Integer sampleRateHz() { return sampleRateHz; }
    public String voicePolicyCode() { return voicePolicyCode; }

    public String toJson() {
        StringBuilder json = new StringBuilder("{");
        if (audioFormat != null) json.append("\"audio_format\":\"").append(AiJson.escape(audioFormat)).append('"');
        // A comma is added only if something already follows the opening brace. Setting only 16000
        // gives {"sample_rate_hz":16000}, while adding audioFormat "fmt" gives
        // {"audio_format":"fmt","sample_rate_hz":16000}.
        if (sampleRateHz != null) json.append(json.length() > 1 ? "," : "").append("\"sample_rate_hz\":").append(sampleRateHz);
        if (voicePolicyCode != null) {
            json.append(json.length() > 1 ? "," : "").append("\"voice_policy_code\":\"").append(AiJson.escape(voicePolicyCode)).append('"');
        }
        // With nothing set, the result is the empty object {}.
        return json.append('}').toString();
    }

    public static final class Builder {
        private String audioFormat;
        private Integer sampleRateHz;
        private String voicePolicyCode;

        public Builder audioFormat(String audioFormat) {
            this.audioFormat = audioFormat;
            return this;
        }

        /**
         * The int is boxed to Integer, so once this is called the rate can no longer be null. Its
         * range is checked in build().
         */
        public Builder sampleRateHz(int sampleRateHz) {
            this.sampleRateHz = sampleRateHz;
            return this;
        }

        public Builder voicePolicyCode(String voicePolicyCode) {
            this.voicePolicyCode = voicePolicyCode;
            return this;
        }

        public RealtimeSessionOptions build() {
            return new RealtimeSessionOptions(this);
        }
    }
}
