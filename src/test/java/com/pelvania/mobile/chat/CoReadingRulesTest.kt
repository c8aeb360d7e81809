package com.pelvania.mobile.chat

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Test

class CoReadingRulesTest {
    @Test
    fun scrollSpeedMovesInTenthsWithinTheSessionRange() {
        assertEquals(1.1f, stepSoloCoReadingScrollSpeed(1.0f, 1), 0f)
        assertEquals(0.9f, stepSoloCoReadingScrollSpeed(1.0f, -1), 0f)
        assertEquals(1.5f, stepSoloCoReadingScrollSpeed(1.5f, 1), 0f)
        assertEquals(0.5f, stepSoloCoReadingScrollSpeed(0.5f, -1), 0f)
    }

    @Test
    fun recordingHighlightFollowsTheTimelineAndNeverMovesBack() {
        // Out-of-order offsets are made increasing, and missing lines follow at 1200 ms steps.
        assertEquals(listOf(500, 501, 1701), effectiveCoReadingLineTimelineMs(3, listOf(500, 300)))
        assertEquals(1, resolveCoReadingRecordingLineIndex(3, listOf(0, 1200, 2400), 0, 1300, 0))
        assertEquals(2, resolveCoReadingRecordingLineIndex(3, listOf(0, 1200, 2400), 1, 1200, 0))
        // A highlight already further on is kept; a clock running backwards counts as no time.
        assertEquals(2, resolveCoReadingRecordingLineIndex(3, listOf(0, 1200, 2400), 0, -50, 2))
    }

    @Test
    fun aLiveRecordingKeepsBothSidesPastFiveMinutes() {
        // 15,000,000 samples at 48 kHz is 5 min 12.5 s a side, inside the ten-minute limit.
        val count = 15_000_000
        fun pcm(value: Short) = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN)
            .apply { asShortBuffer().put(ShortArray(count) { value }) }
        val collector = CoReadingLivePcmSegmentCollector()
        collector.recordLocalFrame(pcm(100), 16, 48_000, 1, count, 1L)
        collector.recordRemoteFrame(pcm(200), 16, 48_000, 1, count, 1L)
        assertEquals(300.toShort(), collector.buildClip()!!.samples.last())
    }
}
