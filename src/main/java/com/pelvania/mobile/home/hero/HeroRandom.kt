/*
 * Deterministic random numbers from one master seed, split into independent streams so draws on
 * one stream never shift another's sequence. Every draw goes through nextLong, which advances only
 * that stream's slot; forkForFx and unitFromSeed derive values without advancing any state.
 */
package com.pelvania.mobile.home.hero

import kotlin.math.max
import kotlin.math.sqrt

/**
 * Per-stream SplitMix64 RNG. Each stream advances its own state independently of the others.
 */
class HeroRandom(masterSeed: Long) {
    /**
     * One state per stream, indexed by ordinal; each starts from masterSeed offset by a different
     * multiple of the nextLong step, so even the first stream differs from the raw seed.
     */
    private val states = LongArray(HeroRandomStream.entries.size) { index ->
        mix(masterSeed + (index + 1) * -7046029254386353131L)
    }

    /**
     * The top 24 bits fit a Float exactly; dividing by 2^24 gives [0, 1).
     */
    fun nextUnit(stream: HeroRandomStream): Float = (nextLong(stream) ushr 40).toFloat() / ((1 shl 24).toFloat())

    fun nextLongRange(stream: HeroRandomStream, minInclusive: Long, maxInclusive: Long): Long {
        if (maxInclusive <= minInclusive) return minInclusive
        val span = maxInclusive - minInclusive + 1
        // ushr 1 clears the sign bit so rem stays non-negative; for 3..5 the span is 3, giving 3,
        // 4 or 5.
        return minInclusive + (nextLong(stream) ushr 1).rem(span)
    }

    fun nextSigned(stream: HeroRandomStream): Int = if (nextUnit(stream) < 0.5f) -1 else 1

    /**
     * Inverse-CDF triangular draw: for 0, 2, 10 and u = 0.1, u is below 2/10, so the result is
     * sqrt(0.1·10·2) ≈ 1.41, truncated to 1.
     */
    fun nextTriangular(stream: HeroRandomStream, minValue: Long, modeValue: Long, maxValue: Long): Long {
        if (maxValue <= minValue) return minValue
        val u = nextUnit(stream).coerceIn(0f, 0.999999f)
        val f = (modeValue - minValue).toFloat()
        val range = (maxValue - minValue).toFloat()
        return if (u < f / range) {
            minValue + sqrt(u * range * f).toLong()
        } else {
            maxValue - sqrt((1f - u) * range * (maxValue - modeValue)).toLong()
        }
    }

    fun chooseWeighted(stream: HeroRandomStream, weighted: IntArray): Int {
        var total = 0
        weighted.forEach { weight ->
            total += max(0, weight)
        }
        // Negative weights count as zero; if all are zero, -1 returns before any draw.
        if (total <= 0) return -1
        var cursor = (nextUnit(stream) * total).toInt().coerceIn(0, total - 1)
        weighted.forEachIndexed { index, raw ->
            val weight = max(0, raw)
            // For [2, -1, 3] and u = 0.5, cursor 2 passes index 0 (cursor becomes 0) and the zero
            // weight, then picks index 2.
            if (cursor < weight) return index
            cursor -= weight
        }
        return weighted.lastIndex
    }

    /**
     * Reads the Fx state without advancing it, so the seed changes only after Fx draws.
     */
    fun forkForFx(behaviorInstanceId: Long, cueId: Long, particleIndex: Int): Long =
        mix(behaviorInstanceId xor states[HeroRandomStream.Fx.ordinal] xor (cueId shl 17) xor particleIndex.toLong())

    private fun nextLong(stream: HeroRandomStream): Long {
        val index = stream.ordinal
        states[index] += -7046029254386353131L
        return mix(states[index])
    }

    companion object {
        fun mix(value: Long): Long {
            var z = value xor (value ushr 30)
            z *= -4658895280553007687L
            z = z xor (z ushr 27)
            z *= -7723592293110705685L
            return z xor (z ushr 31)
        }

        fun unitFromSeed(seed: Long): Float = (mix(seed) ushr 40).toFloat().div((1 shl 24).toFloat()).coerceIn(0f, 0.999999f)
    }
}
