package com.pelvania.mobile.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.rowMeasurePolicy
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Slider
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import com.pelvania.mobile.auth.NativeCoReadingRecordedClip

/**
 * Preview deck body: progress strip, seek slider, optional error notice, then a row of discard,
 * play/pause and publish controls. sliderOverrideMs holds the drag position while seeking.
 */
internal class SoloCoReadingPreviewDeckContent(private val previewPlayer: CoReadingPreviewPlayer, private val previewClip: NativeCoReadingRecordedClip, private val isActiveSurface: Boolean, private val busy: Boolean, private val sliderOverrideMs: MutableState<Float?>, private val actionErrorMessage: String?, private val onDiscardPreview: () -> Unit, private val onConfirmPreview: () -> Unit) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(soloCoReadingFloatingDeck: ColumnScope, composer: Composer, changed: Int) {
        // Skips the body when the inputs are unchanged and the composer allows skipping.
        if ((changed and 81) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(1332144221, changed, -1, "com.pelvania.mobile.chat.SoloCoReadingPreviewScene.<anonymous>.<anonymous> (SoloCoReadingRecorderRoute.kt:850)")
        }
        // The label prefers the slider override, so it follows the drag rather than playback.
        val elapsedLabel = formatCoReadingElapsedDurationLabel(sliderOverrideMs.value?.toLong() ?: previewPlayer.positionMs)
        // Uses the larger of player and clip duration, so a player still reporting 0 shows the
        // clip's length.
        val totalLabel = formatCoReadingElapsedDurationLabel(previewPlayer.durationMs.coerceAtLeast(previewClip.durationMs))
        // Example: position 1500 over max(0, 3000) = 3000 gives 0.5. The divisor is floored at 1
        // so zero durations never divide by zero, and the result is clamped to 0..1.
        val progress = ((sliderOverrideMs.value ?: previewPlayer.positionMs.toFloat()) / previewPlayer.durationMs.coerceAtLeast(previewClip.durationMs).toFloat().coerceAtLeast(1.0f)).coerceIn(0.0f, 1.0f)
        SoloCoReadingProgressStrip(progress, elapsedLabel, totalLabel, composer, 0)
        val sliderValue = sliderOverrideMs.value ?: previewPlayer.positionMs.toFloat()
        // Upper bound of at least 1 keeps the range from collapsing to 0..0 before durations are
        // known.
        val sliderRange = 0.0f..previewPlayer.durationMs.coerceAtLeast(previewClip.durationMs).toFloat().coerceAtLeast(1.0f)
        // Seeking needs an active surface, no busy action and a ready player.
        val sliderEnabled = isActiveSurface && !busy && previewPlayer.ready
        composer.startReplaceGroup(1403965860)
        val sliderStateChanged = composer.changed(sliderOverrideMs)
        var onSliderChange = composer.rememberedValue()
        // The change handler is rebuilt only when the state object changes; otherwise the
        // remembered one is reused.
        if (sliderStateChanged || onSliderChange === Composer.Empty) {
            onSliderChange = SoloCoReadingPreviewSliderChange(sliderOverrideMs)
            composer.updateRememberedValue(onSliderChange)
        }
        composer.endReplaceGroup()
        Slider(sliderValue, onSliderChange as (Float) -> Unit, null, sliderEnabled, sliderRange, 0, SoloCoReadingPreviewSliderFinished(previewPlayer, sliderOverrideMs), null, null, composer, 0, 420)
        // A null or blank message shows no notice.
        val errorMessage = if (actionErrorMessage == null || actionErrorMessage.isBlank()) null else actionErrorMessage
        composer.startReplaceGroup(1403982882)
        if (errorMessage != null) {
            SoloCoReadingNotice(errorMessage, composer, 0)
        }
        composer.endReplaceGroup()

        // Inlined Row holding the discard, play and publish controls.
        val modifier = Modifier.fillMaxWidth()
        val verticalAlignment = Alignment.CenterVertically
        sourceInformationMarkerStart(composer, 693286680, "CC(Row)P(2,1,3)99@5018L58,100@5081L130:Row.kt#2w3rfo")
        val measurePolicy = rowMeasurePolicy(Arrangement.Start, verticalAlignment, composer, 48)
        sourceInformationMarkerStart(composer, -1323940314, "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh")
        val compositeKeyHash = composer.compositeKeyHash
        val localMap = composer.currentCompositionLocalMap
        val materializedModifier = composer.materializeModifier(modifier)
        val constructor = ComposeUiNode.Constructor
        sourceInformationMarkerStart(composer, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp")
        if (composer.applier !is Applier<*>) {
            invalidApplier()
        }
        composer.startReusableNode()
        // The node is created on first insertion; later passes reuse the existing node.
        if (composer.inserting) {
            composer.createNode(constructor)
        } else {
            composer.useNode()
        }
        val nodeUpdater = Updater<ComposeUiNode>(composer)
        nodeUpdater.set(measurePolicy, ComposeUiNode.SetMeasurePolicy)
        nodeUpdater.set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
        val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
        // The key hash is pushed only on insertion or when it differs from the remembered one.
        if (composer.inserting || composer.rememberedValue() != compositeKeyHash) {
            composer.updateRememberedValue(compositeKeyHash)
            composer.apply(compositeKeyHash, setCompositeKeyHash)
        }
        nodeUpdater.set(materializedModifier, ComposeUiNode.SetModifier)
        sourceInformationMarkerStart(composer, -407840262, "C101@5126L9:Row.kt#2w3rfo")
        val rowScope: RowScope = RowScopeInstance
        val closeIcon = Icons.Rounded.Close
        val discardEnabled = isActiveSurface && !busy
        composer.startReplaceGroup(-556217247)
        // Rebuilt when either captured value changes, so the action never sees a stale flag or
        // callback.
        val discardChanged = composer.changed(isActiveSurface) or composer.changed(onDiscardPreview)
        var discardAction = composer.rememberedValue()
        if (discardChanged || discardAction === Composer.Empty) {
            discardAction = SoloCoReadingPreviewDiscardAction(isActiveSurface, onDiscardPreview)
            composer.updateRememberedValue(discardAction)
        }
        composer.endReplaceGroup()
        // Unlike play, discard does not wait for the player to be ready.
        SoloCoReadingIconButton(closeIcon, "放弃预览", discardEnabled, discardAction as () -> Unit, null, 0.0f, composer, 48, 48)
        Spacer(with(rowScope) { Modifier.weight(1.0f) }, composer, 0)
        // Icon and label follow the playing flag; the action is built anew on every pass.
        SoloCoReadingPrimaryButton(if (previewPlayer.playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow, if (previewPlayer.playing) "暂停试听" else "播放试听", isActiveSurface && !busy && previewPlayer.ready, SoloCoReadingPreviewPlayAction(isActiveSurface, previewPlayer), composer, 0)
        Spacer(with(rowScope) { Modifier.weight(1.0f) }, composer, 0)
        val checkIcon = Icons.Rounded.Check
        val confirmEnabled = isActiveSurface && !busy
        composer.startReplaceGroup(-556194239)
        val confirmChanged = composer.changed(isActiveSurface) or composer.changed(onConfirmPreview)
        var confirmAction = composer.rememberedValue()
        if (confirmChanged || confirmAction === Composer.Empty) {
            confirmAction = SoloCoReadingPreviewConfirmAction(isActiveSurface, onConfirmPreview)
            composer.updateRememberedValue(confirmAction)
        }
        composer.endReplaceGroup()
        // Publish uses the same gating as discard.
        SoloCoReadingIconButton(checkIcon, "发布共读录音", confirmEnabled, confirmAction as () -> Unit, null, 0.0f, composer, 48, 48)
        // Ends pair with the starts above, innermost first; endNode must close the node before the
        // layout and row markers end.
        sourceInformationMarkerEnd(composer)
        composer.endNode()
        sourceInformationMarkerEnd(composer)
        sourceInformationMarkerEnd(composer)
        sourceInformationMarkerEnd(composer)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
