package com.pelvania.mobile.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import com.pelvania.mobile.lifecapsule.coshoot.CoShootSlotKey
import com.pelvania.mobile.lifecapsule.coshoot.CoShootViewModel

/**
 * The shell's capture-active handler ((Boolean, Long), built from the shell's surfaces and states)
 * and the same-shot body's capture-start handler (CoShootSlotKey, built from the route's states)
 * under one name; each constructor fills the members its invoke reads.
 */
internal class SharedMomentsCaptureHandler private constructor(
    private val displaySurface: MobileAppShellSurface?,
    private val renderedSurface: MobileAppShellSurface?,
    private val isActiveSurface: Boolean,
    private val captureActiveDelegate: MutableState<Boolean>,
    private val captureGenerationDelegate: MutableState<Long?>,
    private val captureHostFullBleedDelegate: MutableState<Boolean>,
    private val activeTabDelegate: MutableState<SharedMomentsChromeTab>?,
    private val coShootInteractionActive: Boolean,
    private val coShootViewModel: CoShootViewModel?,
    private val latestOnCaptureActiveChanged: State<(Boolean, Long) -> Unit>?,
    private val captureSceneLatched: MutableState<Boolean>,
    private val calendarVisible: MutableState<Boolean>,
    private val menuVisible: MutableState<Boolean>,
    private val captionEditorSlotId: MutableState<String?>,
    private val captionEditorScopeKey: MutableState<String?>,
    private val captionEditorError: MutableState<String?>,
) : (Boolean, Long) -> Unit, (CoShootSlotKey) -> Unit {
    constructor(
        displaySurface: MobileAppShellSurface,
        renderedSurface: MobileAppShellSurface,
        isActiveSurface: Boolean,
        captureActiveDelegate: MutableState<Boolean>,
        captureGenerationDelegate: MutableState<Long?>,
        captureHostFullBleedDelegate: MutableState<Boolean>,
        activeTabDelegate: MutableState<SharedMomentsChromeTab>
    ) : this(
        displaySurface, renderedSurface, isActiveSurface, captureActiveDelegate, captureGenerationDelegate,
        captureHostFullBleedDelegate, activeTabDelegate, false, null, null, mutableStateOf(false),
        mutableStateOf(false), mutableStateOf(false), mutableStateOf(null), mutableStateOf(null), mutableStateOf(null),
    )

    constructor(
        coShootInteractionActive: Boolean,
        coShootViewModel: CoShootViewModel,
        latestOnCaptureActiveChanged: State<(Boolean, Long) -> Unit>,
        captureSceneLatched: MutableState<Boolean>,
        calendarVisible: MutableState<Boolean>,
        menuVisible: MutableState<Boolean>,
        captionEditorSlotId: MutableState<String?>,
        captionEditorScopeKey: MutableState<String?>,
        captionEditorError: MutableState<String?>,
    ) : this(
        null, null, false, mutableStateOf(false), mutableStateOf(null), mutableStateOf(false), null,
        coShootInteractionActive, coShootViewModel, latestOnCaptureActiveChanged, captureSceneLatched,
        calendarVisible, menuVisible, captionEditorSlotId, captionEditorScopeKey, captionEditorError,
    )

    /**
     * Start and end events are handled separately, keyed by capture generation.
     */
    override fun invoke(captureActive: Boolean, generation: Long) {
        val displaySurface = displaySurface ?: return
        val activeTabDelegate = activeTabDelegate ?: return
        // An end event clears ownership only if shouldReleaseSharedMomentsCaptureOwner agrees;
        // otherwise all three values stay intact.
        if (!captureActive) {
            if (
                shouldReleaseSharedMomentsCaptureOwner(
                    displaySurface,
                    captureActiveDelegate.value,
                    captureGenerationDelegate.value,
                    generation
                )
            ) {
                // All three values reset together, so no full-bleed flag outlives its capture.
                captureActiveDelegate.value = false
                captureGenerationDelegate.value = null
                captureHostFullBleedDelegate.value = false
            }
            return
        }
        // Ignore capture events older than the generation already owned.
        val storedGeneration = captureGenerationDelegate.value
        // With stored 5, event 4 is dropped while 5 and 6 proceed.
        if (storedGeneration != null && generation < storedGeneration) {
            return
        }
        if (
            shouldPublishSharedMomentsCaptureActive(
                renderedSurface == displaySurface,
                isActiveSurface,
                true
            )
        ) {
            val activeGeneration = captureGenerationDelegate.value
            // Setup runs once per new generation; a repeat event for the owning generation keeps
            // the current tab and full-bleed value.
            if (!captureActiveDelegate.value || activeGeneration == null || activeGeneration != generation) {
                // Computed before the tab switches to SAME_SHOT, so it reflects the previous tab.
                captureHostFullBleedDelegate.value = mobileShellLifeSurfaceUsesFullBleed(
                    displaySurface,
                    activeTabDelegate.value,
                    false,
                    isActiveSurface = isActiveSurface
                )
                activeTabDelegate.value = SharedMomentsChromeTab.SAME_SHOT
            }
            captureGenerationDelegate.value = generation
            captureActiveDelegate.value = true
        }
    }

    /**
     * Runs only when interaction is active and the view model accepts the capture for this slot.
     */
    override fun invoke(key: CoShootSlotKey) {
        val coShootViewModel = coShootViewModel ?: return
        val latestOnCaptureActiveChanged = latestOnCaptureActiveChanged ?: return
        if (!coShootInteractionActive) return
        // A false result means no capture began, so nothing is latched, announced or closed.
        if (!coShootViewModel.beginCapture(key)) return
        captureSceneLatched.value = true
        // The generation is read after beginCapture has accepted the capture and is passed along
        // with the active flag.
        latestOnCaptureActiveChanged.value.invoke(true, coShootViewModel.state.value.captureState.generation)
        // Close calendar, menu and caption editor once a capture has started.
        calendarVisible.value = false
        menuVisible.value = false
        captionEditorSlotId.value = null
        captionEditorScopeKey.value = null
        captionEditorError.value = null
    }
}
