/*
 * Provides Compose widgets for the sign-in gate, plus the layout, transition and effect helpers
 * around them. The widgets keep no form state of their own: values come in as parameters, changes
 * go out through callbacks, and enabled flags are computed by the caller with the support helpers.
 * The phone field sanitizes each edit before it reaches the caller. The avatar widgets draw a
 * bitmap under an AvatarCropTransform whose offsets are in pixels of the frame they were set in,
 * and reframe them to the size actually drawn. The effect classes are suspend callables that reset
 * focus and scroll on a mode change, or keep the form scrolled to its end while the keyboard
 * shows.
 */
package com.pelvania.mobile.ui

import android.graphics.Bitmap
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.ListenBondMotionProfile
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.auth.NativeAccountConsentPolicy
import com.pelvania.mobile.profile.AvatarCropTransform
import com.pelvania.mobile.profile.reframeAvatarCropTransform
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun StyledTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String,
    keyboardOptions: KeyboardOptions = NativeAuthFieldDefaults.textKeyboardOptions,
    password: Boolean = false,
) {
    // Every gate field is single-line and full width. Password fields mask their text, and the
    // others show it plainly.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        placeholder = { Text(placeholder) },
        singleLine = true,
        keyboardOptions = keyboardOptions,
        visualTransformation = if (password) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
internal fun PhoneField(value: String, onValueChange: (String) -> Unit) {
    // Each edit is sanitized before reaching the caller, so pasting "+86 13800000000" stores
    // "86138000000", its first 11 digits.
    StyledTextField(value, { onValueChange(sanitizeMainlandPhone(it)) }, "手机号", "请输入 11 位手机号", NativeAuthFieldDefaults.phoneKeyboardOptions)
}

@Composable
internal fun PasswordField(
    label: String,
    placeholder: String,
    value: String,
    onValueChange: (String) -> Unit,
    imeAction: ImeAction = ImeAction.Done,
) {
    // copy keeps the password keyboard defaults and only swaps the IME action, so a caller can
    // chain fields with Next.
    StyledTextField(value, onValueChange, label, placeholder, NativeAuthFieldDefaults.passwordKeyboardOptions.copy(imeAction = imeAction), password = true)
}

@Composable
internal fun OtpField(value: String, onValueChange: (String) -> Unit, imeAction: ImeAction = ImeAction.Done) {
    // The raw text is passed through; sanitizeOtpCode is not applied here, so the caller's
    // onValueChange decides what is kept.
    StyledTextField(value, onValueChange, "验证码", "请输入短信验证码", NativeAuthFieldDefaults.otpKeyboardOptions.copy(imeAction = imeAction))
}

/** The code field with the send button beside it. */
@Composable
internal fun OtpActionRow(
    value: String,
    onValueChange: (String) -> Unit,
    actionLabel: String,
    actionEnabled: Boolean,
    actionBusy: Boolean,
    onAction: () -> Unit,
    imeAction: ImeAction = ImeAction.Done,
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.md)) {
        // Weight 1f gives the field all the width the button leaves.
        Box(Modifier.weight(1f)) { OtpField(value, onValueChange, imeAction) }
        TextButton(onClick = onAction, enabled = actionEnabled) {
            // While busy, a spinner replaces the label. Whether the button can be tapped still
            // depends only on actionEnabled.
            if (actionBusy) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp) else Text(actionLabel)
        }
    }
}

/** The agreement box over the required consent policies, with loading and retry states. */
@Composable
internal fun AccountConsentAgreementRow(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    policies: List<NativeAccountConsentPolicy>,
    loadingPolicies: Boolean,
    policyLoadFailed: Boolean,
    onRetryPolicies: () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The box can't be ticked until at least one policy is loaded.
        Checkbox(checked = checked, onCheckedChange = onCheckedChange, enabled = policies.isNotEmpty())
        // A policy with a blank title is shown by its consent code.
        val titles = policies.map { it.title.ifBlank { it.consentCode } }
        Text(
            text = when {
                loadingPolicies -> "正在加载协议…"
                policyLoadFailed -> "协议加载失败"
                titles.isEmpty() -> NativeAuthRedesignCopy.agreement
                else -> "已阅读并同意" + titles.joinToString("、") { "《$it》" }
            },
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.weight(1f),
        )
        if (policyLoadFailed) TextButton(onClick = onRetryPolicies, content = `lambda-1`)
    }
}

@Composable
internal fun PrimaryBrandButton(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Button(onClick = onClick, enabled = enabled, modifier = modifier.fillMaxWidth()) { Text(text) }
}

@Composable
internal fun CompactOptionLink(text: String, enabled: Boolean, onClick: () -> Unit, alignStart: Boolean = false) {
    // alignStart drops the small leading padding so the link lines up with the field edge.
    TextButton(onClick = onClick, enabled = enabled, modifier = if (alignStart) Modifier else Modifier.padding(start = ListenBondSpacing.xs)) {
        Text(text)
    }
}

@Composable
internal fun SingleLink(text: String, enabled: Boolean, onClick: () -> Unit) {
    TextButton(onClick = onClick, enabled = enabled) { Text(text) }
}

@Composable
internal fun ConnectionBadge(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.secondaryContainer)
            .padding(horizontal = ListenBondSpacing.md, vertical = ListenBondSpacing.xs),
    )
}

@Composable
internal fun BrandWordmark() {
    Column {
        Text(NativeAuthGateCopy.brandTitle, style = MaterialTheme.typography.displaySmall)
        Text(NativeAuthGateCopy.brandSubtitle, style = MaterialTheme.typography.titleSmall)
    }
}

@Composable
internal fun ProfileGenderSelector(
    selectedGender: NativeAuthProfileGender?,
    onGenderChange: (NativeAuthProfileGender) -> Unit,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.md)) {
        // One chip per enum entry, in declaration order; tapping the selected chip reports it
        // again.
        NativeAuthProfileGender.entries.forEach { gender ->
            FilterChip(selected = gender == selectedGender, onClick = { onGenderChange(gender) }, label = { Text(gender.label) })
        }
    }
}

/** Year, month and day chips that step through their ranges on tap. */
@Composable
internal fun ProfileBirthDateSelector(
    selectedYear: String,
    selectedMonth: String,
    selectedDay: String,
    onYearChange: (String) -> Unit,
    onMonthChange: (String) -> Unit,
    onDayChange: (String) -> Unit,
) {
    // The default year comes from the device clock.
    val thisYear = LocalDate.now().year
    Row(horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.md), verticalAlignment = Alignment.CenterVertically) {
        Text("生日", style = MaterialTheme.typography.bodyMedium)
        BirthPart(selectedYear, ProfileBirthYearSuffix) {
            // Each tap goes one year back. An empty year starts at the current year minus 20, so
            // the first tap shows the current year minus 21, and 1900 is the floor.
            onYearChange(((selectedYear.toIntOrNull() ?: (thisYear - 20)) - 1).coerceAtLeast(1900).toString())
        }
        // Cycles through 1 to 12: "" gives 1, "12" wraps to 1, and "5" gives 6.
        BirthPart(selectedMonth, ProfileBirthMonthSuffix) { onMonthChange(((selectedMonth.toIntOrNull() ?: 0) % 12 + 1).toString()) }
        BirthPart(selectedDay, ProfileBirthDaySuffix) {
            // Cycles through the days of the picked month, so in February 2023 "28" wraps to 1.
            // With no month picked it cycles through 31.
            onDayChange(((selectedDay.toIntOrNull() ?: 0) % authBirthDateDaysInMonth(selectedYear, selectedMonth) + 1).toString())
        }
    }
}

@Composable
private fun BirthPart(value: String, suffix: (String) -> String, onStep: () -> Unit) {
    // An empty part shows "--" and an unselected chip.
    FilterChip(selected = value.isNotBlank(), onClick = onStep, label = { Text(suffix(value.ifBlank { "--" })) })
}

/** The avatar circle: the picked image under its crop, or a plain placeholder. */
@Composable
internal fun ProfileAvatarSetupCard(
    avatarBitmap: Bitmap?,
    avatarTransform: AvatarCropTransform,
    confirmedCropFrameSize: IntSize,
    onPickAvatar: () -> Unit,
    clearEnabled: Boolean,
    onAvatarChange: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        // The whole circle is tappable and opens the same picker as the first button.
        AvatarImage(avatarBitmap, avatarTransform, confirmedCropFrameSize, 96.dp, Modifier.clickable(onClick = onPickAvatar))
        Row {
            TextButton(onClick = onPickAvatar) { Text("选择头像") }
            TextButton(onClick = onAvatarChange, enabled = clearEnabled) { Text("使用默认头像") }
        }
    }
}

@Composable
private fun AvatarImage(bitmap: Bitmap?, transform: AvatarCropTransform, frame: IntSize, size: Dp, modifier: Modifier = Modifier) {
    Box(
        modifier.size(size).clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer),
        contentAlignment = Alignment.Center,
    ) {
        // Without a bitmap, the circle shows a text placeholder on the container color.
        if (bitmap == null) {
            Text("头像", color = MaterialTheme.colorScheme.onPrimaryContainer)
        } else {
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize().graphicsLayer {
                    // The offsets are pixels of the crop frame; this image may be drawn at another size.
                    val shown = transform.reframeAvatarCropTransform(frame, IntSize(this.size.width.toInt(), this.size.height.toInt()))
                    // Scale and rotation come from the stored transform; only the translation uses
                    // the reframed offsets.
                    scaleX = transform.scale
                    scaleY = transform.scale
                    rotationZ = transform.rotationDegrees
                    translationX = shown.offsetX
                    translationY = shown.offsetY
                },
            )
        }
    }
}

/** Full-screen framing of a picked avatar; drag moves the draft. */
@Composable
internal fun ProfileAvatarCropOverlay(
    bitmap: Bitmap?,
    transform: AvatarCropTransform,
    cropFrameSize: IntSize,
    onTransformChange: (AvatarCropTransform) -> Unit,
    onFrameSizeChange: (IntSize) -> Unit,
    canConfirm: Boolean,
    onPickAnother: () -> Unit,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
) {
    // pointerInput(Unit) keeps one gesture handler for the life of the overlay, so the handler
    // reads the newest transform through this holder. Without it, each drag would start from the
    // transform of the first composition.
    val latestTransform = rememberUpdatedState(transform)
    Column(
        Modifier.fillMaxSize().background(Color(0xCC000000)).padding(ListenBondSpacing.xl6),
        verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.xl3, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier.size(240.dp).onSizeChanged { if (it != cropFrameSize) onFrameSizeChange(it) }
                .pointerInput(Unit) {
                    detectDragGestures { change, drag ->
                        change.consume()
                        // Drag deltas are in pixels of this crop frame, the same frame size passed
                        // to AvatarImage and reported through onFrameSizeChange.
                        latestTransform.value.let { onTransformChange(it.copy(offsetX = it.offsetX + drag.x, offsetY = it.offsetY + drag.y)) }
                    }
                },
        ) {
            AvatarImage(bitmap, transform, cropFrameSize, 240.dp)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.md)) {
            TextButton(onClick = onCancel) { Text("取消") }
            TextButton(onClick = onPickAnother) { Text("重新选择") }
            // Confirming is gated by the caller's canConfirm; cancel and pick-another are always
            // enabled.
            Button(onClick = onConfirm, enabled = canConfirm) { Text("确定") }
        }
    }
}

/**
 * Both fades use the profile's duration, so the old form fades out while the new one fades in.
 */
internal fun nativeAuthModeTransition(
    motionProfile: ListenBondMotionProfile,
): AnimatedContentTransitionScope<NativeAuthMode>.() -> ContentTransform = {
    fadeIn(tween(motionProfile.fadeDurationMs)) togetherWith fadeOut(tween(motionProfile.fadeDurationMs))
}

/** Compact spacing below 720 dp of height. */
internal fun resolveNativeAuthLayoutSpec(availableHeight: Dp): NativeAuthLayoutSpec {
    // For example, 700 dp of height is compact: horizontal padding 20 dp, vertical padding 12 dp,
    // top spacer 24 dp, panel padding 16 dp and a 560 dp hero reserve. At 720 dp or more it uses
    // 24, 20, 56, 20 and 600.
    val compact = availableHeight < 720.dp
    return NativeAuthLayoutSpec(
        compact = compact,
        horizontalPadding = if (compact) 20.dp else 24.dp,
        verticalPadding = if (compact) 12.dp else 20.dp,
        topSpacer = if (compact) 24.dp else 56.dp,
        bottomSpacer = 16.dp,
        panelCorner = 24.dp,
        panelPadding = if (compact) 16.dp else 20.dp,
        panelSpacing = 16.dp,
        brandGlowWidth = 220.dp,
        brandGlowHeight = 120.dp,
        brandGlowBlur = 48.dp,
        brandTopPadding = 8.dp,
        captionTopPadding = 8.dp,
        captionMaxWidth = 320.dp,
        heroToPanelSpacing = 24.dp,
        heroReserveHeight = if (compact) 560.dp else 600.dp,
    )
}

/** On a mode change the focus is dropped and the form scrolls back to its top. */
internal class NativeAuthGateFocusEffect(
    private val focusManager: FocusManager,
    private val scrollState: ScrollState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Focus is cleared before scrolling, so a field from the previous mode doesn't keep the
        // keyboard open. The jump to the top is immediate, not animated.
        focusManager.clearFocus()
        scrollState.scrollTo(0)
    }
}

/** While the keyboard shows, the form scrolls to its end so the focused field stays in view. */
internal class NativeAuthGateImeScrollEffect(
    private val imeVisible: Boolean,
    private val scrollState: ScrollState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Only scrolls while the keyboard is visible; when it hides, the position is left as is.
        if (imeVisible) scrollState.animateScrollTo(scrollState.maxValue)
    }
}
