/*
 * Bundles settings, clips and optional daily work, where dailyWork defaults to null.
 */
package com.pelvania.mobile.records

data class LifeCapsuleToday(
    val settings: LifeCapsuleSettings,
    val clips: List<LifeCapsuleClip>,
    val dailyWork: LifeCapsuleDailyWork? = null,
)
