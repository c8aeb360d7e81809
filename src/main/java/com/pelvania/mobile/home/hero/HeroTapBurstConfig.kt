/*
 * Holds the tuning limits for tap-burst detection: required count, press-duration cutoffs, burst
 * window, gap between adjacent taps and rearm quiet period.
 */
package com.pelvania.mobile.home.hero

data class HeroTapBurstConfig(
    /** 连续点按达到此次数后立即结算一次生气反馈。 */
    val requiredTapCount: Int = 10,
    /** 单次按压不超过此时长才计入次数。 */
    val maxQualifiedTapDurationMillis: Long = 350L,
    /** 超过此时长的按压视为长按或移动，直接按不计数处理。 */
    val maxTapDurationMillis: Long = 600L,
    /** 连续点按必须在此窗口内完成。 */
    val maxWindowMillis: Long = 2800L,
    /** 相邻两次轻点的上一次抬起到下一次抬起最大间隔。 */
    val maxAdjacentMillis: Long = 450L,
    /** 触发后锁定，静止一段时间后才允许下一轮。 */
    val rearmQuietMillis: Long = 700L,
)
