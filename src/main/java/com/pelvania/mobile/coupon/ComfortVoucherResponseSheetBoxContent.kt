/*
 * Draws the body of a voucher-response sheet inside a BoxWithConstraints: a scrollable, centred
 * column of details about the voucher, plus a "later" button that floats over it. The class holds
 * the shared states, and invoke reads and writes them on each composition. Each tap on the button
 * moves it to the opposite corner of the free area, raises the tap counter, clears the earlier
 * error and passes the response token to onLater. The counter, position and error states live
 * outside the class, so they outlast recomposition and can be reset by whoever owns them.
 */
package com.pelvania.mobile.coupon

import androidx.compose.animation.core.animateIntOffsetAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.ListenBondMotionProfile
import com.pelvania.mobile.app.ListenBondSizing
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.ListenBondStroke
import com.pelvania.mobile.app.listenBondValueAnimationSpec

/**
 * The MutableIntState and MutableState fields are written by the button's click handler and read
 * back on the next composition. laterButtonProgress only scales the button's width.
 */
internal class ComfortVoucherResponseSheetBoxContent(
    private val motionProfile: ListenBondMotionProfile,
    private val promptScrollState: ScrollState,
    private val busy: Boolean,
    private val laterButtonTapCount: MutableIntState,
    private val laterButtonX: MutableIntState,
    private val laterButtonY: MutableIntState,
    private val laterActionError: MutableState<String?>,
    private val onLater: (receiptId: String) -> Boolean,
    private val prompt: ComfortVoucherResponseRecord,
    private val laterButtonProgress: State<Float>,
    private val counterpartAvatarUrl: String?,
    private val mode: MutableState<ComfortVoucherResponseSheetMode>,
    private val sending: MutableState<Boolean>
) {
  /**
   * Each layout size is converted to whole pixels once, so the offset maths and the clamps below
   * all work in the same Int units.
   */
  @Composable
  operator fun invoke(scope: BoxWithConstraintsScope) {
    val density = LocalDensity.current
    val sm = ListenBondSpacing.sm
    val maxWidthPx: Int = with(density) { scope.maxWidth.roundToPx() }
    val maxHeightPx: Int = with(density) { scope.maxHeight.roundToPx() }
    val smPx: Int = with(density) { sm.roundToPx() }
    val laterButtonHeight = minOf(ListenBondSizing.primaryButtonHeight, scope.maxHeight)
    val laterButtonHeightPx: Int = with(density) { laterButtonHeight.roundToPx() }
    // Inset of the later button from the box edges, limited so it never exceeds half the box
    val laterButtonSlotPx: Int = minOf(smPx, maxWidthPx / 2)
    // The vertical inset is capped at half of the height the button leaves free. For example, with
    // a 60px box and a 48px button, the spare 12px allows at most 6px, even if sm is larger.
    val laterButtonSlotYPx: Int = minOf(smPx, (maxHeightPx - laterButtonHeightPx).coerceAtLeast(0) / 2)
    val laterButtonSlot = with(density) { laterButtonSlotPx.toDp() }
    val laterAreaWidthPx: Int = (maxWidthPx - laterButtonSlotPx * 2).coerceAtLeast(0)
    val laterAreaHeightPx: Int = (maxHeightPx - laterButtonSlotYPx * 2).coerceAtLeast(0)
    // Width budget is 200.dp, or the box width minus both insets, whichever is smaller. It never
    // falls below zero.
    val laterMaxWidth = minOf(200.dp, (scope.maxWidth - laterButtonSlot * 2).coerceAtLeast(0.dp))
    // The button shrinks towards 168.dp as the progress grows
    val laterButtonWidth = laterMaxWidth - (laterMaxWidth - minOf(168.dp, laterMaxWidth)) * laterButtonProgress.value
    // The rest position and the tap range use the full, unshrunk width, so the button's anchor
    // does not move while its drawn width changes with progress.
    val laterWidthPx: Int = with(density) { laterMaxWidth.roundToPx() }
    val laterRestX: Int = maxWidthPx - laterButtonSlotPx - laterWidthPx
    val laterRestY: Int = maxHeightPx - laterButtonSlotYPx - laterButtonHeightPx
    val laterResetPosition = IntOffset(laterRestX, laterRestY)
    // These floors keep coerceIn's lower bound no greater than its upper bound when the box is too
    // small for the button. coerceIn throws in that case.
    val maxX: Int = laterRestX.coerceAtLeast(laterButtonSlotPx)
    val maxY: Int = laterRestY.coerceAtLeast(laterButtonSlotYPx)
    // With no taps, the button rests in the bottom-right corner. After that, it goes to the stored
    // X/Y, clamped into the allowed area, and every change of target is animated.
    val laterButtonOffset by animateIntOffsetAsState(
      targetValue = if (laterButtonTapCount.intValue == 0) laterResetPosition else IntOffset(
        laterButtonX.intValue.coerceIn(laterButtonSlotPx, maxX),
        laterButtonY.intValue.coerceIn(laterButtonSlotYPx, maxY)
      ),
      animationSpec = listenBondValueAnimationSpec(motionProfile),
      label = "comfort-voucher-later-position"
    )
    // The bottom padding reserves the button's height plus sm, so the end of the content can
    // scroll above the resting button.
    Column(
      modifier = Modifier.fillMaxSize().verticalScroll(promptScrollState).padding(bottom = ListenBondSizing.primaryButtonHeight + sm),
      verticalArrangement = Arrangement.Center,
      horizontalAlignment = Alignment.CenterHorizontally
    ) {
      // A null, empty or whitespace-only display name falls back to the literal "TA". Otherwise
      // the trimmed name is used.
      val counterpartName: String = prompt.counterpartDisplayName?.trim()?.takeIf { it.isNotEmpty() } ?: "TA"
      Text(text = counterpartName + " \u4f7f\u7528\u4e86\u4e00\u5f20\u54c4\u54c4\u5238", color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, style = MaterialTheme.typography.titleMedium)
      Spacer(modifier = Modifier.height(ListenBondSpacing.xl5))
      CounterpartAvatar(counterpartName, counterpartAvatarUrl)
      Spacer(modifier = Modifier.height(ListenBondSpacing.xl7))
      Text(text = "\u8d60\u9001\u539f\u56e0", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
      Spacer(modifier = Modifier.height(ListenBondSpacing.md))
      Text(text = prompt.title, color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center, style = MaterialTheme.typography.headlineSmall)
      // The reason block, with its spacer, is skipped when the reason is blank.
      if (prompt.reason.isNotBlank()) {
        Spacer(modifier = Modifier.height(ListenBondSpacing.md))
        Text(text = prompt.reason, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyLarge)
      }
      // The grant-time block appears only when the formatter returns a non-null string.
      val grantedAt: String? = prompt.grantedAt.formatComfortVoucherGrantedAt()
      if (grantedAt != null) {
        Spacer(modifier = Modifier.height(ListenBondSpacing.xl6))
        Text(text = "\u8d60\u9001\u65f6\u95f4", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
        Spacer(modifier = Modifier.height(ListenBondSpacing.xs))
        Text(text = grantedAt, color = MaterialTheme.colorScheme.onSurface, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyLarge)
      }
      // Stages in RESPONSE_FAILURE_STAGES show the record's failureMessage, or a fixed fallback
      // text when that is null.
      if (RESPONSE_FAILURE_STAGES.contains(prompt.stage)) {
        Spacer(modifier = Modifier.height(ListenBondSpacing.xl3))
        Text(text = prompt.failureMessage ?: "\u8fd9\u6b21\u56de\u5e94\u8fd8\u6ca1\u5b8c\u6210\uff0c\u53ef\u4ee5\u518d\u8bd5\u4e00\u6b21\u3002", color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
      }
      // This error is cleared by the next tap, so it stays on screen only until the user tries
      // again.
      val laterError: String? = laterActionError.value
      if (laterError != null) {
        Spacer(modifier = Modifier.height(ListenBondSpacing.xl3))
        Text(text = laterError, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
      }
    }
    // The floating button exists only in HOME mode.
    if (mode.value == ComfortVoucherResponseSheetMode.HOME) {
      // The offset is read when the tap happens, so a tap mid-animation mirrors the in-between
      // position. Example: box 400px, inset 16px, width 200px gives rest x 184 and rangeX 168. A
      // tap from 184 moves to 16, and the next tap moves back to 184.
      OutlinedButton(onClick = {
        val currentOffset = laterButtonOffset
        val rangeX: Int = (laterAreaWidthPx - laterWidthPx).coerceAtLeast(0)
        val rangeY: Int = (laterAreaHeightPx - laterButtonHeightPx).coerceAtLeast(0)
        laterButtonTapCount.intValue = laterButtonTapCount.intValue + 1
        // Jump to the opposite side of the free area
        laterButtonX.intValue = laterButtonSlotPx + rangeX - (currentOffset.x - laterButtonSlotPx).coerceIn(0, rangeX)
        laterButtonY.intValue = laterButtonSlotYPx + rangeY - (currentOffset.y - laterButtonSlotYPx).coerceIn(0, rangeY)
        laterActionError.value = null
        onLater(prompt.responseToken)
      }, modifier = Modifier.offset { laterButtonOffset }.width(laterButtonWidth).heightIn(min = laterButtonHeight).semantics {
        // Exposes the tap count to accessibility services as the button's state.
        stateDescription = laterButtonTapCount.intValue.toString()
      }, enabled = !busy && !sending.value, shape = CircleShape, colors = ButtonDefaults.outlinedButtonColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh, contentColor = MaterialTheme.colorScheme.onSurfaceVariant), border = BorderStroke(width = ListenBondStroke.hairline, color = MaterialTheme.colorScheme.outlineVariant)) {
        Text(text = "\u7a0d\u540e\u518d\u8bf4")
      }
    }
  }
}
