/*
 * Gathers the shared playback constants: a notification id and channel, the intent action strings,
 * the skip step and the extra keys that carry playback arguments. Actions and extra keys are
 * matched by exact string, so renaming one changes what any handler reading it recognises.
 */
package com.pelvania.mobile.coreadingrecords

object CoReadingPlaybackContracts {
    const val NOTIFICATION_ID                      = 4201
    const val CHANNEL_ID                           = "coreading_playback"
    const val PRIVACY_TITLE                        = "聆伴 · 正在播放共读作品"
    /**
     * The package prefix keeps these action strings distinct from actions defined by other apps.
     */
    const val ACTION_PLAY                          = "com.pelvania.mobile.coreadingrecords.PLAY"
    const val ACTION_PAUSE                         = "com.pelvania.mobile.coreadingrecords.PAUSE"
    const val ACTION_STOP                          = "com.pelvania.mobile.coreadingrecords.STOP"
    const val ACTION_SEEK                          = "com.pelvania.mobile.coreadingrecords.SEEK"
    const val ACTION_SKIP_FORWARD                  = "com.pelvania.mobile.coreadingrecords.SKIP_FORWARD"
    const val ACTION_SKIP_BACK                     = "com.pelvania.mobile.coreadingrecords.SKIP_BACK"
    // 每次向前 / 退 15 秒。
    const val SKIP_INTERVAL_MS                     = 15_000L
    /**
     * Unlike the actions, the extra keys are plain names with no package prefix.
     */
    const val EXTRA_ACCOUNT_ID                     = "account_id"
    const val EXTRA_RECORD_ID                      = "record_id"
    const val EXTRA_AUDIO_URL                      = "audio_url"
    const val EXTRA_POSITION_MS                    = "position_ms"
    const val EXTRA_DURATION_MS                    = "duration_ms"
}
