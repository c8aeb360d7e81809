/*
 * Renders the phone-based sign-in gate as one scrolling panel. A NativeAuthGateAppBoxContent
 * instance carries the current mode, live MutableState handles owned by the caller, precomputed
 * validity flags and suspend callbacks, and Content draws the step for that mode plus the shared
 * badges and messages. Content must be called from inside a BoxWithConstraints, because it reads
 * maxHeight from that scope. Step callbacks write straight into the shared states, so each edit
 * recomposes and the caller sees it, while the plain Boolean and String fields stay fixed until
 * the caller builds a new instance. Async actions launch in the supplied scope: post a helper
 * text, clear the error, raise busyState, await the callback, map any thrown error to error text,
 * then lower busyState.
 */
package com.pelvania.mobile.ui

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntSize
import com.pelvania.mobile.app.ListenBondColors
import com.pelvania.mobile.app.ListenBondMotionProfile
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.auth.NativeAccountConsentPolicy
import com.pelvania.mobile.auth.NativeAuthProfileHydrationState
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeOtpChallenge
import com.pelvania.mobile.auth.NativePasswordLoginResult
import com.pelvania.mobile.auth.NativePasswordResetResult
import com.pelvania.mobile.profile.AvatarCropTransform
import com.pelvania.mobile.runtime.RuntimeConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * This holds every piece of auth-gate state and every callback needed to draw one panel. The
 * MutableState fields are shared with the caller, so edits made here show up there.
 */
private data class NativeAuthGateAppBoxContent(
    private val panelScrollState: ScrollState,
    private val imeVisible: Boolean,
    private val showConnectionBadge: Boolean,
    private val authServiceUrl: String,
    private val noticeMessage: String?,
    private val mode: NativeAuthMode,
    private val motionProfile: ListenBondMotionProfile,
    private val inlineAssistText: String?,
    private val colors: ListenBondColors,
    private val onEnterDebugSession: (() -> Unit)?,
    private val phoneInputState: MutableState<String>,
    private val otpChallengeIdState: MutableState<String>,
    private val otpCodeState: MutableState<String>,
    private val mfaChallengeIdState: MutableState<String>,
    private val mfaCodeState: MutableState<String>,
    private val resetPhoneInputState: MutableState<String>,
    private val resetChallengeIdState: MutableState<String>,
    private val resetCodeState: MutableState<String>,
    private val resetPasswordState: MutableState<String>,
    private val resetConfirmPasswordState: MutableState<String>,
    private val helperTextState: MutableState<String>,
    private val errorTextState: MutableState<String>,
    private val otpCooldownSecState: MutableIntState,
    private val resetCooldownSecState: MutableIntState,
    private val normalizedPhoneNumber: String,
    private val authServiceAvailable: Boolean,
    private val accountConsentReady: Boolean,
    private val agreedState: MutableState<Boolean>,
    private val passwordState: MutableState<String>,
    private val onModeChange: (NativeAuthMode) -> Unit,
    private val normalizedResetPhoneNumber: String,
    private val resetPasswordValid: Boolean,
    private val resetPasswordsMatch: Boolean,
    private val profileHydrationState: NativeAuthProfileHydrationState,
    private val profileHydrationErrorMessage: String,
    private val currentSession: NativeAuthSessionSnapshot,
    private val onboardingPasswordState: MutableState<String>,
    private val onboardingConfirmPasswordState: MutableState<String>,
    private val displayNameState: MutableState<String>,
    private val profileGenderKeyState: MutableState<String>,
    private val profileBirthYearState: MutableState<String>,
    private val profileBirthMonthState: MutableState<String>,
    private val profileBirthDayState: MutableState<String>,
    private val profileAvatarUriState: MutableState<String>,
    private val profileAvatarRevisionState: MutableIntState,
    private val uploadedProfileAvatarRevisionState: MutableIntState,
    private val uploadedProfileAvatarAccountIdState: MutableState<String>,
    private val uploadedProfileAvatarEndpointIdState: MutableState<String>,
    private val uploadedProfileAvatarMediaKeyState: MutableState<String>,
    private val profileAvatarCropOpenState: MutableState<Boolean>,
    private val profileAvatarTransformState: MutableState<AvatarCropTransform>,
    private val profileAvatarConfirmedCropFrameSizeState: MutableState<IntSize?>,
    private val profileAvatarDraftUriState: MutableState<String>,
    private val profileAvatarDraftTransformState: MutableState<AvatarCropTransform>,
    private val profileAvatarDraftCropFrameSizeState: MutableState<IntSize?>,
    private val onSwitchAccount: () -> Unit,
    private val onboardingPasswordValid: Boolean,
    private val onboardingPasswordsMatch: Boolean,
    private val selectedProfileGender: NativeAuthProfileGender?,
    private val onboardingDisplayNameValid: Boolean,
    private val onboardingBirthDateValid: Boolean,
    private val busyState: MutableState<Boolean>,
    private val runtimeConfig: RuntimeConfig,
    private val onSendOtp: suspend (String, String, List<com.pelvania.mobile.auth.NativeAccountConsentPolicy>) -> NativeOtpChallenge,
    private val accountConsentPoliciesState: MutableState<List<com.pelvania.mobile.auth.NativeAccountConsentPolicy>>,
    private val scope: CoroutineScope,
    private val accountConsentLoadingState: MutableState<Boolean>,
    private val accountConsentLoadFailedState: MutableState<Boolean>,
    private val accountConsentLoadNonceState: MutableIntState,
    private val onVerifyOtp: suspend (String, String, String) -> NativeAuthSessionSnapshot,
    private val onPasswordLogin: suspend (String, String, NativeAuthSessionSnapshot, List<com.pelvania.mobile.auth.NativeAccountConsentPolicy>) -> NativePasswordLoginResult,
    private val onVerifyPasswordMfa: suspend (String, String, String, NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot,
    private val onResetPassword: suspend (String, String, String, String, NativeAuthSessionSnapshot) -> NativePasswordResetResult,
    private val onRetryProfileHydration: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot?,
    private val onCompleteRegistration: suspend (NativeAuthSessionSnapshot, String, String, String, String, String) -> NativeAuthSessionSnapshot,
    private val normalizedDisplayName: String,
    private val profileBirthDate: String,
    private val profileAvatarBitmapState: State<Bitmap?>,
    private val profileAvatarLauncher: ManagedActivityResultLauncher<androidx.activity.result.PickVisualMediaRequest, Uri?>,
    private val onSaveRegistrationProfile: suspend (NativeAuthSessionSnapshot, String, String, String, String) -> NativeAuthSessionSnapshot
) {

        // This renders the auth panel for the current mode inside the caller's BoxWithConstraints.
        // Shared helper, error and busy state is written by the step callbacks below.
        @Composable
        internal fun Content(
            boxScope: BoxWithConstraintsScope
        ) {
                    // maxHeight comes from the enclosing box constraints and sizes the keyboard
                    // spacer below.
                    val maxHeight = boxScope.maxHeight
                    // The column scrolls and packs its children toward the bottom. Spacing between
                    // children is ListenBondSpacing.xl3.
                    Column(
                          modifier = Modifier
                              .fillMaxSize()
                              .verticalScroll(panelScrollState),
                          verticalArrangement = Arrangement.spacedBy(
                              ListenBondSpacing.xl3,
                              Alignment.Bottom
                          ),
                          horizontalAlignment = Alignment.Start
                      ) {
                          // The spacer is as tall as the whole box, so with the keyboard up the
                          // column is always taller than its viewport. It then depends on
                          // verticalScroll and panelScrollState to reach the form. Because
                          // children are packed toward the bottom, the spacer sits above
                          // everything else. With the keyboard hidden there is no spacer, and the
                          // bottom arrangement alone places the content.
                          if (imeVisible) {
                              // IME 出现时用整屏高度的占位，把表单推向键盘上方
                              Spacer(modifier = Modifier.height(maxHeight))
                          }
                          // The connection badge is built from authServiceUrl. The notice badge
                          // below is independent, so both can show at once.
                          if (showConnectionBadge) {
                              // The status text comes only from
                              // NativeAuthGateCopy.connectionStatus applied to the URL. The badge
                              // does not check authServiceAvailable, so it shows whenever
                              // showConnectionBadge is true, whatever the service state is.
                              ConnectionBadge(
                                  NativeAuthGateCopy.connectionStatus(authServiceUrl)
                              )
                          }
                          // Null, empty and whitespace-only notices are all skipped.
                          if (!noticeMessage.isNullOrBlank()) {
                              // isNullOrBlank carries a Kotlin contract, so noticeMessage is
                              // smart-cast to a non-null String inside this branch. That is why it
                              // can be passed to ConnectionBadge without a null check.
                              ConnectionBadge(noticeMessage)
                          }

                        // The lambda must use currentMode rather than mode. During a transition
                        // the outgoing content keeps rendering its own mode while the incoming one
                        // renders the new mode. The transition spec is remembered per
                        // motionProfile so it is only rebuilt when the profile changes.
                        AnimatedContent(
                            targetState = mode,
                            transitionSpec = remember(motionProfile) { nativeAuthModeTransition(motionProfile) },
                            label = "native-auth-mode"
                        ) { currentMode ->
                            Column(
                                verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.lg),
                                horizontalAlignment = Alignment.Start
                            ) {
                                // Six modes are routed here: the OTP, MFA and reset code steps,
                                // the two setup modes, which share one branch, and phone input.
                                // Each branch draws exactly one step inside this inner column,
                                // spaced by ListenBondSpacing.lg.
                                when (currentMode) {
                                    // The OTP step gets otpCode and agreed as live state handles,
                                    // while the cooldown is passed as a plain Int read from
                                    // otpCooldownSecState. Each change of that Int recomposes the
                                    // step with the new countdown.
                                    NativeAuthMode.OTP_VERIFY -> {
                                        // The resend handler here only changes the messages: it
                                        // posts the SMS notice and clears the error. It makes no
                                        // call to any send callback and does not change
                                        // otpCooldownSecState.
                                        OtpVerifyStep(
                                            normalizedPhoneNumber = normalizedPhoneNumber,
                                            otpCode = otpCodeState,
                                            agreed = agreedState,
                                            otpCooldownSec = otpCooldownSecState.intValue,
                                            onOtpCodeChange = { sanitizedCode ->
                                                otpCodeState.value = sanitizedCode
                                                if (sanitizedCode.length != 6) {
                                                    // Any edit clears the error, whatever its length.
                                                    // Helper text is kept until the code reaches exactly
                                                    // six characters. For example, typing "12345" leaves
                                                    // the helper visible and the error cleared, and
                                                    // typing "123456" clears both.
                                                    errorTextState.value = ""
                                                } else {
                                                    // Helper text is cleared only once a full
                                                    // six-character code has been entered, so a partial
                                                    // code never hides guidance that is already showing.
                                                    helperTextState.value = ""
                                                    errorTextState.value = ""
                                                }
                                            },
                                            onResend = {
                                                helperTextState.value =
                                                    "验证码已改走系统短信发送，请留意本机通知。"
                                                errorTextState.value = ""
                                            }
                                        )
                                    }
                                    // The MFA step uses the same six-character rule as the OTP
                                    // step, but it writes to its own mfaCodeState. The two codes
                                    // never overwrite each other when the mode changes.
                                    NativeAuthMode.PASSWORD_MFA -> {
                                        // The account label is derived from the same normalized
                                        // phone number that is shown in the step.
                                        PasswordMfaStep(
                                            phoneNumber = normalizedPhoneNumber,
                                            accountLabel = resolvePasswordAccountLabel(normalizedPhoneNumber),
                                            mfaCode = mfaCodeState,
                                            onMfaCodeChange = { sanitizedCode ->
                                                mfaCodeState.value = sanitizedCode
                                                if (sanitizedCode.length != 6) {
                                                    // As in the OTP step, a partial MFA code clears the
                                                    // error but keeps the helper text. Only a full
                                                    // six-character code clears both messages.
                                                    errorTextState.value = ""
                                                } else {
                                                    // This branch runs for a code of exactly six
                                                    // characters. Both messages are cleared so the panel
                                                    // is empty before submission.
                                                    helperTextState.value = ""
                                                    errorTextState.value = ""
                                                }
                                            },
                                            onResend = {
                                                helperTextState.value =
                                                    "动态验证码已改走系统短信发送，请留意本机通知。"
                                                errorTextState.value = ""
                                            }
                                        )
                                    }
                                    // The reset flow reads normalizedResetPhoneNumber, not the
                                    // sign-in number, so the reset phone and the login phone can
                                    // differ. Its code, cooldown and passwords live in separate
                                    // reset* states.
                                    NativeAuthMode.PASSWORD_RESET -> {
                                        // passwordWeak is false while the new password is blank,
                                        // so an empty field is never flagged as weak. With "abc"
                                        // typed and resetPasswordValid false, passwordWeak becomes
                                        // true. passwordMismatch is simply the inverse of
                                        // resetPasswordsMatch.
                                        PasswordResetStep(
                                            phoneNumber = normalizedResetPhoneNumber,
                                            otpCode = resetCodeState,
                                            newPassword = resetPasswordState,
                                            confirmPassword = resetConfirmPasswordState,
                                            passwordMismatch = !resetPasswordsMatch,
                                            passwordWeak = resetPasswordState.value.isNotBlank() && !resetPasswordValid,
                                            otpCooldownSec = resetCooldownSecState.intValue,
                                            onOtpCodeChange = { sanitizedCode ->
                                                resetCodeState.value = sanitizedCode
                                                if (sanitizedCode.length != 6) {
                                                    // The reset code follows the same rule as the other
                                                    // code steps. Every edit clears the error, and
                                                    // helper text goes only at six characters.
                                                    errorTextState.value = ""
                                                } else {
                                                    helperTextState.value = ""
                                                    errorTextState.value = ""
                                                }
                                            },
                                            onNewPasswordChange = { password ->
                                                resetPasswordState.value = password
                                                if (!resetPasswordValid) {
                                                    // resetPasswordValid and resetPasswordsMatch are
                                                    // values this instance was built with. They describe
                                                    // the fields as they stood when the panel was last
                                                    // composed, not the password that was just typed.
                                                    // The error is cleared when either flag is false,
                                                    // and it stays when both are true.
                                                    errorTextState.value = ""
                                                } else if (!resetPasswordsMatch) {
                                                    errorTextState.value = ""
                                                }
                                            },
                                            onConfirmPasswordChange = { password ->
                                                resetConfirmPasswordState.value = password
                                                if (!resetPasswordsMatch) {
                                                    // The confirm field clears the error only when the
                                                    // constructor-supplied resetPasswordsMatch is false.
                                                    // Otherwise the current error text is left as it is.
                                                    errorTextState.value = ""
                                                }
                                            },
                                            onResend = {
                                                helperTextState.value =
                                                    "验证码已改走系统短信发送，请留意本机通知。"
                                                errorTextState.value = ""
                                            }
                                        )
                                    }
                                    // Both setup modes draw the same hydration-gated content. The
                                    // password card inside is decided by
                                    // currentSession.requiresPasswordSetup, not by which of the
                                    // two modes is active.
                                    NativeAuthMode.PROFILE_SETUP,
                                    NativeAuthMode.PASSWORD_SETUP -> {
                                        // Both PROFILE_SETUP and PASSWORD_SETUP are gated on
                                        // hydration. CHECKING shows a loading card, FAILED_CLOSED
                                        // shows a retry card, and every other state falls through
                                        // to the editable form. The form is never shown while
                                        // hydration is CHECKING or FAILED_CLOSED.
                                        when (profileHydrationState) {
                                            // The loading card has no buttons, so nothing can be
                                            // submitted or retried while hydration is CHECKING.
                                            // The panel waits for the caller to supply a new
                                            // hydration state.
                                            NativeAuthProfileHydrationState.CHECKING -> {
                                                ProfileLoadingCard(
                                                    title = "正在整理你的账号资料",
                                                    description = "登录已经完成，正在同步资料和身份凭证状态。",
                                                    colors = colors
                                                )
                                            }
                                            // A blank hydration error message falls back to the
                                            // fixed fail-closed text.
                                            NativeAuthProfileHydrationState.FAILED_CLOSED -> {
                                                // The primary button retries hydration. The
                                                // secondary button discards local sign-in input and
                                                // hands control back through onSwitchAccount.
                                                ProfileRetryCard(
                                                    title = "暂时无法同步资料",
                                                    description = profileHydrationErrorMessage.ifBlank {
                                                        "授权检查失败，已安全停下。我们不会在未确认的情况下放你进入正式世界。"
                                                    },
                                                    primaryButtonText = "再次同步",
                                                    secondaryButtonText = "返回输入",
                                                    colors = colors,
                                                    onPrimaryClick = {
                                                        scope.launch {
                                                            // The helper is posted and the error cleared before
                                                            // busy is raised, so the sync notice shows as soon
                                                            // as the coroutine starts running.
                                                            helperTextState.value = "正在重新同步资料…"
                                                            errorTextState.value = ""
                                                            // busyState is shared with the save button and the
                                                            // debug link, so while this retry runs both of those
                                                            // are disabled.
                                                            busyState.value = true
                                                            val hydrated = try {
                                                                // The retry sends the currentSession snapshot held
                                                                // by this instance. A newer snapshot only takes
                                                                // effect through a newly built content instance.
                                                                onRetryProfileHydration(currentSession)
                                                            } catch (error: Throwable) {
                                                                // The thrown error is turned into user text by
                                                                // resolveProfileSetupErrorText, using runtimeConfig.
                                                                // The helper is then cleared so the sync notice and
                                                                // the error do not show together.
                                                                errorTextState.value =
                                                                    resolveProfileSetupErrorText(error, runtimeConfig)
                                                                helperTextState.value = ""
                                                                null
                                                            } finally {
                                                                // The finally block lowers busy on success, on a
                                                                // caught error and on cancellation, so the retry
                                                                // button can never stay locked after the call ends.
                                                                busyState.value = false
                                                            }
                                                            // A null result covers both a caught error and a
                                                            // retry that returns null. The success notice
                                                            // appears only for a non-null snapshot. A plain null
                                                            // return leaves the "syncing" helper text showing.
                                                            if (hydrated != null) {
                                                                // A null hydrated value covers both a caught error
                                                                // and a callback that returned null. This notice is
                                                                // posted only for a non-null snapshot.
                                                                helperTextState.value = "同步成功，正在进入资料页。"
                                                            }
                                                        }
                                                    },
                                                    onSecondaryClick = {
                                                        clearPasswordLoginState(
                                                            passwordState = passwordState,
                                                            onboardingPasswordState = onboardingPasswordState,
                                                            onboardingConfirmPasswordState = onboardingConfirmPasswordState,
                                                            profileDraft = AuthOnboardingProfileDraft(),
                                                            onboardingProfileBinding = AuthOnboardingProfileBinding(),
                                                            uploadedProfileAvatarRevision = -1,
                                                            uploadedProfileAvatarAccountId = "",
                                                            uploadedProfileAvatarEndpointId = "",
                                                            uploadedProfileAvatarMediaKey = "",
                                                            confirmedAvatarUri = "",
                                                            profileAvatarCropFrameSize = null,
                                                            draftProfileAvatarCropFrameSize = null
                                                        )
                                                        onSwitchAccount()
                                                    }
                                                )
                                            }
                                            else -> {
                                                // The form column uses the tighter
                                                // ListenBondSpacing.md between cards and places the
                                                // save button last.
                                                Column(
                                                    verticalArrangement = Arrangement.spacedBy(
                                                        ListenBondSpacing.md
                                                    ),
                                                    horizontalAlignment = Alignment.Start
                                                ) {
                                                    // The password card appears only when the session
                                                    // requires password setup. This is the same
                                                    // condition that adds the password rules to the
                                                    // button's enabled check below.
                                                    if (currentSession.requiresPasswordSetup) {
                                                        // The password fields write into the onboarding
                                                        // password states, which are kept apart from the
                                                        // login passwordState.
                                                        PasswordSetupCard(
                                                            passwordState = onboardingPasswordState,
                                                            confirmPasswordState = onboardingConfirmPasswordState,
                                                            onPasswordChange = { password ->
                                                                onboardingPasswordState.value = password
                                                                if (password.isNotBlank()) {
                                                                    // Typing any non-blank password removes the helper
                                                                    // text, and blanking the field leaves it in place.
                                                                    helperTextState.value = ""
                                                                }
                                                                if (password.isBlank() || password.length < 8) {
                                                                    // The error is cleared only for a blank or short
                                                                    // password. For example, "abc" has length 3 and
                                                                    // clears the error, while "abcdefgh" has length 8
                                                                    // and leaves it. The check reads the new text, not
                                                                    // onboardingPasswordValid.
                                                                    errorTextState.value = ""
                                                                }
                                                            },
                                                            onConfirmPasswordChange = { password ->
                                                                onboardingConfirmPasswordState.value = password
                                                                if (password.isNotBlank()) {
                                                                    // As in the first field, any non-blank confirmation
                                                                    // clears the helper text.
                                                                    helperTextState.value = ""
                                                                }
                                                                if (password.isBlank() || onboardingPasswordState.value == password) {
                                                                    // This reads onboardingPasswordState live, so the
                                                                    // comparison uses the current first password. Typing
                                                                    // "secret12" into both fields clears the error, and
                                                                    // a differing confirmation keeps it.
                                                                    errorTextState.value = ""
                                                                }
                                                            }
                                                        )
                                                    }
                                                    // The display name and birth fields are passed as
                                                    // live state handles and edited in place. Gender
                                                    // selection goes through a callback that stores the
                                                    // key and clears the error, so picking a gender
                                                    // removes any error text.
                                                    NativeAuthRegistrationProfileCard(
                                                        displayNameState = displayNameState,
                                                        onSelectGender = { key ->
                                                            profileGenderKeyState.value = key
                                                            errorTextState.value = ""
                                                        },
                                                        birthYearState = profileBirthYearState,
                                                        birthMonthState = profileBirthMonthState,
                                                        birthDayState = profileBirthDayState,
                                                        avatarUriState = profileAvatarUriState,
                                                        onPickAvatar = {
                                                            profileAvatarLauncher.launch(
                                                                PickVisualMediaRequest(
                                                                    ActivityResultContracts.PickVisualMedia.ImageOnly
                                                                )
                                                            )
                                                        },
                                                        onClearAvatar = clearAvatar@{
                                                            // Clearing works one layer per tap. A confirmed
                                                            // avatar is removed first, along with its transform
                                                            // and crop frame size, and the early return leaves
                                                            // any draft untouched. For example, with a confirmed
                                                            // avatar and an open crop draft, the first tap drops
                                                            // the confirmed image and a second tap discards the
                                                            // draft.
                                                            if (profileAvatarUriState.value.isNotBlank()) {
                                                                profileAvatarUriState.value = ""
                                                                profileAvatarTransformState.value = AvatarCropTransform()
                                                                profileAvatarConfirmedCropFrameSizeState.value = null
                                                                errorTextState.value = ""
                                                                return@clearAvatar
                                                            }
                                                            // This runs only when no confirmed avatar is left. A
                                                            // cropper that is open with a blank draft URI still
                                                            // counts, so the tap always closes it and resets the
                                                            // draft transform and frame size to their defaults.
                                                            if (
                                                                profileAvatarDraftUriState.value.isNotBlank() ||
                                                                profileAvatarCropOpenState.value
                                                            ) {
                                                                profileAvatarDraftUriState.value = ""
                                                                profileAvatarDraftTransformState.value = AvatarCropTransform()
                                                                profileAvatarDraftCropFrameSizeState.value = null
                                                                profileAvatarCropOpenState.value = false
                                                                errorTextState.value = ""
                                                            }
                                                        },
                                                        colors = colors
                                                    )
                                                    // For example, a session that does not require
                                                    // password setup, with a gender chosen, a valid name
                                                    // and a valid birth date, enables the button even
                                                    // when both password fields are empty. Any missing
                                                    // piece keeps it disabled.
                                                    NativeAuthPrimaryButton(
                                                        text = when {
                                                            // While busy, the button reads as saving and is also
                                                            // disabled by the enabled check.
                                                            busyState.value -> "保存中…"
                                                            else -> "保存并进入"
                                                        },
                                                        enabled = !busyState.value &&
                                                            (!currentSession.requiresPasswordSetup || (onboardingPasswordValid && onboardingPasswordsMatch)) &&
                                                            selectedProfileGender != null &&
                                                            onboardingDisplayNameValid &&
                                                            onboardingBirthDateValid,
                                                        colors = colors,
                                                        motionProfile = motionProfile,
                                                        onClick = {
                                                            scope.launch {
                                                                // The progress wording depends on whether a password
                                                                // is being set as well as the profile saved.
                                                                helperTextState.value =
                                                                    if (currentSession.requiresPasswordSetup) {
                                                                        "正在完成密码设置与资料保存…"
                                                                    } else {
                                                                        "正在保存资料…"
                                                                    }
                                                                // The error is cleared before busy is raised, so a
                                                                // message from an earlier attempt is gone by the
                                                                // time the button shows its saving label.
                                                                errorTextState.value = ""
                                                                busyState.value = true
                                                                // The outer finally returns busyState to false on
                                                                // every path out of the launched block. The inner
                                                                // catch turns a thrown error into error text and
                                                                // makes resultSession null, so the button is
                                                                // re-enabled after both success and failure.
                                                                try {
                                                                    // resultSession is null when the call throws, and
                                                                    // otherwise it is whatever snapshot
                                                                    // onCompleteRegistration returned.
                                                                    val resultSession = try {
                                                                        // The password is always passed from
                                                                        // onboardingPasswordState, so it is blank when no
                                                                        // password card was shown. A null gender becomes an
                                                                        // empty key through orEmpty. The avatar argument is
                                                                        // the confirmed URI, and any open crop draft is not
                                                                        // sent.
                                                                        onCompleteRegistration(
                                                                            currentSession,
                                                                            onboardingPasswordState.value,
                                                                            normalizedDisplayName,
                                                                            selectedProfileGender?.key.orEmpty(),
                                                                            profileBirthDate,
                                                                            profileAvatarUriState.value
                                                                        )
                                                                    } catch (error: Throwable) {
                                                                        // The catch covers only the registration call. The
                                                                        // messages are mapped the same way as in the
                                                                        // hydration retry, and the helper is cleared so only
                                                                        // the error shows.
                                                                        errorTextState.value =
                                                                            resolveProfileSetupErrorText(error, runtimeConfig)
                                                                        helperTextState.value = ""
                                                                        null
                                                                    }
                                                                    // The success notice needs a non-null session with
                                                                    // authenticated exactly true. When the call returns
                                                                    // an unauthenticated session without throwing, the
                                                                    // "saving" helper text set above stays on screen.
                                                                    if (resultSession?.authenticated == true) {
                                                                        // This notice needs authenticated to be exactly
                                                                        // true. A null session from a caught error skips it,
                                                                        // and so does a session where authenticated is
                                                                        // false.
                                                                        helperTextState.value = "资料已保存，正在进入资料页。"
                                                                    }
                                                                } finally {
                                                                    // Putting busy reset in finally means the button is
                                                                    // re-enabled on success, on a mapped failure and on
                                                                    // cancellation alike.
                                                                    busyState.value = false
                                                                }
                                                            }
                                                        }
                                                    )
                                                }
                                            }
                                        }
                                    }
                                    // The phone step is the only branch that passes a text
                                    // palette. rememberAuthInputTextPalette is keyed to the
                                    // supplied colors.
                                    NativeAuthMode.PHONE_INPUT -> {
                                        // The step gets the phone state for display, and the
                                        // change callback stores the sanitized number that the
                                        // step supplies.
                                        PhoneInputStep(
                                            phoneNumber = phoneInputState,
                                            textPalette = rememberAuthInputTextPalette(colors),
                                            onPhoneChange = { sanitizedPhone ->
                                                phoneInputState.value = sanitizedPhone
                                                if (isValidUnifiedAuthPhoneNumber(sanitizedPhone)) {
                                                    // Messages are cleared only once the sanitized
                                                    // number passes isValidUnifiedAuthPhoneNumber. While
                                                    // the number is still partial or invalid, the
                                                    // existing helper and error texts stay.
                                                    helperTextState.value = ""
                                                    errorTextState.value = ""
                                                }
                                            }
                                        )
                                    }
                                }
                            }
                        }

                        // Inline assist text is hidden while an error is showing, so the two never
                        // appear together.
                        if (!inlineAssistText.isNullOrBlank() && errorTextState.value.isBlank()) {
                            // The isNullOrBlank contract smart-casts inlineAssistText to a
                            // non-null String here. Any non-blank error text suppresses it, even
                            // if the helper is also showing.
                            Text(
                                text = inlineAssistText,
                                color = colors.textSecondary,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }

                        // Helper and error text can appear at the same time. The helper is always
                        // placed above the error.
                        if (helperTextState.value.isNotBlank() || errorTextState.value.isNotBlank()) {
                            // The message block is left out entirely when both texts are blank, so
                            // it adds no spacing to the outer column.
                            Column(
                                verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.xs)
                            ) {
                                // The helper is drawn in colors.authHelper, which sets it apart
                                // from the colors.danger styling used for the error.
                                if (helperTextState.value.isNotBlank()) {
                                    Text(
                                        text = helperTextState.value,
                                        color = colors.authHelper,
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                }
                                // The error is drawn under the helper in colors.danger. It is not
                                // tied to a field, and every step writes to this same state.
                                if (errorTextState.value.isNotBlank()) {
                                    Text(
                                        text = errorTextState.value,
                                        color = colors.danger,
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                }
                            }
                        }

                        // The debug link needs three things: a mode that allows it, the keyboard
                        // hidden, and a callback provided. It is disabled while busy, so it cannot
                        // start alongside a save or retry.
                        if (nativeAuthShowsDebugEntry(mode) && !imeVisible && onEnterDebugSession != null) {
                            // onEnterDebugSession is smart-cast to a non-null function by the null
                            // check in the condition above. nativeAuthShowsDebugEntry looks at the
                            // instance's mode, not the animated currentMode, so during a
                            // transition the link follows the target mode.
                            SingleLink(
                                text = "调试进入",
                                enabled = !busyState.value,
                                onClick = onEnterDebugSession
                            )
                        }

                    }
        }

}
