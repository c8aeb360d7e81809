/*
 * Handles taps on the later button. While fewer than two taps are counted, each tap moves the
 * button to a random spot in the safe area. After that, each tap passes the prompt's response
 * token to onLater. A false result sets a fixed error text and leaves the count at two, so the
 * next tap retries onLater.
 */
package com.pelvania.mobile.coupon

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset

import com.pelvania.mobile.app.ListenBondSpacing

private class ComfortVoucherLaterAction(
    private val horizontalInsetPx: Int,
    private val verticalInsetPx: Int,
    private val safeWidthPx: Int,
    private val safeHeightPx: Int,
    private val placementWidthPx: Int,
    private val buttonHeightPx: Int,
    private val density: Density,
    private val onLater: (String) -> Boolean,
    private val prompt: ComfortVoucherResponseRecord,
    private val tapCountState: MutableIntState,
    private val animatedOffset: State<IntOffset>,
    private val laterButtonXState: MutableIntState,
    private val laterButtonYState: MutableIntState,
    private val laterActionErrorState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The button moves away on the first two taps; only the third tap triggers onLater.
        if (tapCountState.intValue < 2) {
            // The animated offset includes the insets, and removing them gives a position in the
            // safe area. For example, (116, 224) with insets 16 and 24 becomes (100, 200).
            val currentOffset = animatedOffset.value.copy(
                x = animatedOffset.value.x - horizontalInsetPx,
                y = animatedOffset.value.y - verticalInsetPx,
            )
            val nextOffset = randomComfortVoucherLaterOffset(
                availableWidthPx = safeWidthPx,
                availableHeightPx = safeHeightPx,
                buttonWidthPx = placementWidthPx,
                buttonHeightPx = buttonHeightPx,
                previous = currentOffset,
                minMovementPx = with(density) {
                    ListenBondSpacing.xl7.roundToPx()
                },
            )
            // Adding the insets back keeps the stored position in the same coordinate space as the
            // animated offset.
            laterButtonXState.intValue = nextOffset.x + horizontalInsetPx
            laterButtonYState.intValue = nextOffset.y + verticalInsetPx
            // The count rises only in this branch, so it stops at two.
            tapCountState.intValue += 1
            laterActionErrorState.value = null
        } else if (onLater(prompt.responseToken)) {
            laterActionErrorState.value = null
        } else {
            laterActionErrorState.value = "\u7a0d\u540e\u5904\u7406\u5931\u8d25\uff0c\u8bf7\u518d\u8bd5\u4e00\u6b21\u3002"
        }
    }
}
