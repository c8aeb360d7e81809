/*
 * Counts quick taps from their release times and reports when requiredTapCount of them land in a
 * row. Each processTap call first rejects presses that are out of order, too long or ineligible,
 * and clears the count when it does. After a completed round, the recognizer stays disarmed until
 * it sees a gap of rearmQuietMillis without qualifying taps. Accepted release times go into a ring
 * buffer. The buffer is cleared when adjacent taps are more than maxAdjacentMillis apart and
 * trimmed to maxWindowMillis.
 */
package com.pelvania.mobile.home.hero

/**
 * 根据点击抬起时间判定十连快速点击。
 */
class HeroTapBurstRecognizer(
    private val config: HeroTapBurstConfig = HeroTapBurstConfig(),
) {
    /**
     * Ring buffer of release times, where startIndex is the oldest slot and size is the live
     * count, so capacity equals requiredTapCount.
     */
    private val upTimes = LongArray(config.requiredTapCount)
    private var startIndex = 0
    private var size = 0
    private var disarmed = false
    private var disarmedSinceUptimeMillis = Long.MIN_VALUE
    private var lastObservedUpUptimeMillis = Long.MIN_VALUE

    fun reset() {
        startIndex = 0
        size = 0
        disarmed = false
        disarmedSinceUptimeMillis = Long.MIN_VALUE
        lastObservedUpUptimeMillis = Long.MIN_VALUE
    }

    /**
     * [eligibleForEgg] 为 false 时本次点击不计数并清空计数。
     * 每个真实抬起事件只应传入一次；达到 N 次的同一个事件立即完成结算。
     */
    fun processTap(
        upUptimeMillis: Long,
        durationMillis: Long,
        eligibleForEgg: Boolean = true,
    ): HeroTapBurstResult {
        // 抬起时间必须严格递增；若乱序或重复到达，清空计数并拒绝本次点击。
        if (upUptimeMillis <= lastObservedUpUptimeMillis) {
            clearCount()
            return rejected()
        }
        // This is recorded before the duration checks, so even a rejected tap raises the floor for
        // the next one.
        lastObservedUpUptimeMillis = upUptimeMillis

        if (durationMillis > config.maxTapDurationMillis || durationMillis < 0L) {
            clearCount()
            return rejected()
        }
        if (durationMillis > config.maxQualifiedTapDurationMillis || !eligibleForEgg) {
            clearCount()
            return rejected()
        }

        if (disarmed) {
            // Each tap inside the quiet period pushes the rearm clock forward, so with the
            // defaults, taps every 500 ms keep it locked for as long as they continue.
            if (upUptimeMillis - disarmedSinceUptimeMillis < config.rearmQuietMillis) {
                disarmedSinceUptimeMillis = upUptimeMillis
                return HeroTapBurstResult(
                    angryCandidate = false,
                    annoyanceGain = 0f,
                    acceptedForBurst = true,
                    qualifiedTapCount = 0,
                )
            } else {
                // The first tap after the quiet period lifts the lock, then starts a fresh count
                // that includes itself.
                disarmed = false
                clearCount()
            }
        }

        // 与上一次抬起间隔过长则重新计数，再剔除窗口外的旧记录。
        lastOrNull()?.let { previous ->
            if (upUptimeMillis - previous > config.maxAdjacentMillis) clearCount()
        }
        trimWindow(upUptimeMillis)
        append(upUptimeMillis)
        // For example, with the defaults, ten taps 300 ms apart span 2700 ms, which is within
        // 2800, so the tenth tap returns angryCandidate.
        return if (size >= config.requiredTapCount) {
            consumeRound(upUptimeMillis)
            HeroTapBurstResult(
                angryCandidate = true,
                annoyanceGain = 0f,
                acceptedForBurst = true,
                qualifiedTapCount = config.requiredTapCount,
            )
        } else {
            HeroTapBurstResult(
                angryCandidate = false,
                annoyanceGain = when {
                    // Feedback steps up at the fourth and seventh counted taps.
                    size >= 7 -> 0.35f
                    size >= 4 -> 0.18f
                    else -> 0f
                },
                acceptedForBurst = true,
                qualifiedTapCount = size,
            )
        }
    }

    private fun rejected() = HeroTapBurstResult(
        angryCandidate = false,
        annoyanceGain = 0f,
        acceptedForBurst = false,
        qualifiedTapCount = 0,
    )

    private fun consumeRound(upUptimeMillis: Long) {
        clearCount()
        disarmed = true
        disarmedSinceUptimeMillis = upUptimeMillis
    }

    private fun trimWindow(currentUp: Long) {
        // Drops the oldest times that lie more than maxWindowMillis before the current release.
        while (size > 0 && currentUp - first() > config.maxWindowMillis) {
            startIndex = (startIndex + 1) % upTimes.size
            size--
        }
    }

    private fun append(value: Long) {
        val end = (startIndex + size) % upTimes.size
        upTimes[end] = value
        if (size < upTimes.size) size++ else startIndex = (startIndex + 1) % upTimes.size
    }

    private fun clearCount() {
        startIndex = 0
        size = 0
    }

    private fun first(): Long = upTimes[startIndex]
    private fun lastOrNull(): Long? =
        if (size == 0) null else upTimes[(startIndex + size - 1) % upTimes.size]
}
