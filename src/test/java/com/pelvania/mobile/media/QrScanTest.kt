/*
 * Checks the QR scan screen's cancel result and the parser that pulls a pairing code out of
 * scanned text. The parser tries a pairingCode query parameter first, then the path segment after
 * bind, then the trimmed raw text, and decodes a path code once.
 */
package com.pelvania.mobile.media

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QrScanTest {
    @Test
    fun backWhileScanningCancelsWithError() {
        val activity = Robolectric.buildActivity(QrScanActivity::class.java).setup().get()
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        // The cancel result carries an error message under EXTRA_ERROR, not just the result code.
        assertEquals("扫描已取消", shadowOf(activity).resultIntent.getStringExtra(QrScanActivity.EXTRA_ERROR))
    }

    @Test
    fun parserTakesPairingCodeThenPathThenRawText() {
        val parser = QrScanResultParser()
        // The pairingCode parameter wins, and the other query parameters are ignored.
        assertEquals("ABC123", parser.parse("https://pair.test/bind?pairingCode=ABC123&x=1"))
        // Without the parameter, the segment after bind is taken and the trailing slash is
        // dropped.
        assertEquals("XYZ", parser.parse("pelvania://bind/XYZ/"))
        assertEquals("plain-code", parser.parse("  plain-code "))
        // Blank text gives null rather than an empty code.
        assertNull(parser.parse("   "))
    }

    @Test
    fun parserDecodesThePathCodeOnce() {
        val parser = QrScanResultParser()
        // %25 is decoded a single time into %, and the resulting "%of" is left undecoded.
        assertEquals("50%off", parser.parse("pelvania://bind/50%25off"))
        // A plus sign stays a plus, so path decoding does not turn it into a space the way form
        // decoding would.
        assertEquals("A+B", parser.parse("pelvania://bind/A+B"))
    }
}
