/*
 * Draws the scrolling sign-in and onboarding panel. NativeAuthGateInnerContent lays out the status
 * badges and the title and caption for the current NativeAuthMode, then an AnimatedContent that
 * calls AuthModeContent with the mode being shown, and last the assist, helper and error lines and
 * a debug link. AuthModeContent picks the fields and buttons for one mode and owns no state of its
 * own. It reads and writes only the MutableState holders the caller created, so the phone, code,
 * challenge, cooldown, profile and avatar values are shared by every mode. No network call starts
 * here: buttons receive whatever the action builders (such as OtpSendBusyAction or
 * SaveProfileAction) return from the holders, the CoroutineScope and the suspend callbacks. The
 * shared busy flag feeds the enabled check of every primary button, link and code-send action.
 */
package com.pelvania.mobile.ui

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContentScope
import com.pelvania.mobile.app.ListenBondMotionProfile
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.ScrollState
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.IntSize
import com.pelvania.mobile.app.ListenBondColors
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

/**
 * Renders the form of one auth mode inside the AnimatedContent of NativeAuthGateInnerContent. It
 * branches on activeMode, the mode handed to the content lambda, and not on the gate's target
 * mode. During a transition it is therefore composed twice, once for the outgoing mode and once
 * for the incoming one, and both copies read and write the same holders. Values typed in one mode
 * stay visible in any other mode that shows the same holder. Derived values such as
 * normalizedPhoneNumber and the validity flags are computed by the caller and only consulted here.
 */
@Composable
private fun AnimatedContentScope.AuthModeContent(
    phoneInput: MutableState<String>,
    otpChallengeId: MutableState<String>,
    otpCode: MutableState<String>,
    mfaChallengeId: MutableState<String>,
    mfaCode: MutableState<String>,
    resetPhoneInput: MutableState<String>,
    resetChallengeId: MutableState<String>,
    resetCode: MutableState<String>,
    resetPassword: MutableState<String>,
    resetConfirmPassword: MutableState<String>,
    helperText: MutableState<String>,
    errorText: MutableState<String>,
    otpCooldownSec: MutableIntState,
    resetCooldownSec: MutableIntState,
    normalizedPhoneNumber: String,
    authServiceAvailable: Boolean,
    accountConsentReady: Boolean,
    agreed: MutableState<Boolean>,
    password: MutableState<String>,
    onModeChange: (NativeAuthMode) -> Unit,
    normalizedResetPhoneNumber: String,
    resetPasswordValid: Boolean,
    resetPasswordsMatch: Boolean,
    profileHydrationState: NativeAuthProfileHydrationState,
    colors: ListenBondColors,
    profileHydrationErrorMessage: String?,
    currentSession: NativeAuthSessionSnapshot?,
    onboardingPassword: MutableState<String>,
    onboardingConfirmPassword: MutableState<String>,
    displayName: MutableState<String>,
    profileGenderKey: MutableState<String>,
    profileBirthYear: MutableState<String>,
    profileBirthMonth: MutableState<String>,
    profileBirthDay: MutableState<String>,
    profileAvatarUri: MutableState<String>,
    profileAvatarRevision: MutableIntState,
    uploadedProfileAvatarRevision: MutableIntState,
    uploadedProfileAvatarAccountId: MutableState<String>,
    uploadedProfileAvatarEndpointId: MutableState<String>,
    uploadedProfileAvatarMediaKey: MutableState<String>,
    profileAvatarCropOpen: MutableState<Boolean>,
    profileAvatarTransform: MutableState<AvatarCropTransform>,
    profileAvatarConfirmedCropFrameSize: MutableState<IntSize>,
    profileAvatarDraftUri: MutableState<String>,
    profileAvatarDraftTransform: MutableState<AvatarCropTransform>,
    profileAvatarDraftCropFrameSize: MutableState<IntSize>,
    onSwitchAccount: () -> Unit,
    onboardingPasswordValid: Boolean,
    onboardingPasswordsMatch: Boolean,
    selectedProfileGender: NativeAuthProfileGender?,
    onboardingDisplayNameValid: Boolean,
    onboardingBirthDateValid: Boolean,
    busy: MutableState<Boolean>,
    runtimeConfig: RuntimeConfig,
    onSendOtp: suspend (
        String,
        String,
        List<NativeAccountConsentPolicy>,
    ) -> NativeOtpChallenge,
    accountConsentPolicies: MutableState<List<NativeAccountConsentPolicy>>,
    scope: CoroutineScope,
    accountConsentLoading: MutableState<Boolean>,
    accountConsentLoadFailed: MutableState<Boolean>,
    accountConsentLoadNonce: MutableIntState,
    onVerifyOtp: suspend (
        String,
        String,
        String,
    ) -> NativeAuthSessionSnapshot,
    onPasswordLogin: suspend (
        String,
        String,
        NativeAuthSessionSnapshot?,
        List<NativeAccountConsentPolicy>,
    ) -> NativePasswordLoginResult,
    onVerifyPasswordMfa: suspend (
        String,
        String,
        String,
        NativeAuthSessionSnapshot?,
    ) -> NativeAuthSessionSnapshot,
    onResetPassword: suspend (
        String,
        String,
        String,
        String,
        NativeAuthSessionSnapshot?,
    ) -> NativePasswordResetResult,
    onRetryProfileHydration: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot,
    onCompleteRegistration: suspend (
        NativeAuthSessionSnapshot,
        String,
        String,
        String,
        String,
        String,
    ) -> NativeAuthSessionSnapshot,
    normalizedDisplayName: String,
    profileBirthDate: String?,
    profileAvatarBitmap: State<Bitmap?>,
    profileAvatarLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    onSaveRegistrationProfile: suspend (
        NativeAuthSessionSnapshot,
        String,
        String,
        String,
        String,
    ) -> NativeAuthSessionSnapshot,
    activeMode: NativeAuthMode,
) {
    // Every mode's controls stack in this one column with xl3 spacing and start alignment. The
    // PROFILE_SETUP avatar card overrides the alignment for itself only.
    Column(
        verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.xl3),
        horizontalAlignment = Alignment.Start,
    ) {
        // Each branch emits the controls of one mode. Any NativeAuthMode not listed falls into the
        // final else and leaves the column empty.
        when (activeMode) {
            // OTP mode shows the phone field, the code field with its send action, the consent
            // row, and a row holding the submit button and the link to password login.
            NativeAuthMode.OTP -> {
                // The remember keys are exactly the holders the lambda writes. The callback keeps
                // one identity across recompositions and is rebuilt only if the caller swaps a
                // holder instance.
                PhoneField(
                    value = phoneInput.value,
                    onValueChange = remember(
                        phoneInput,
                        otpChallengeId,
                        otpCode,
                        mfaChallengeId,
                        mfaCode,
                        resetPhoneInput,
                        resetChallengeId,
                        resetCode,
                        resetPassword,
                        resetConfirmPassword,
                        helperText,
                        errorText,
                        otpCooldownSec,
                        resetCooldownSec,
                    ) {
                        { phone: String ->
                            phoneInput.value = phone
                            // A challenge belongs to the number it was sent to, so editing the
                            // number drops it and the typed code. For example, a code requested
                            // for number A is followed by an edit to B. otpChallengeId becomes
                            // empty, canSubmitNativeOtpVerification then gets challengeReady =
                            // false, and the submit button stays off until a new code is requested
                            // for B.
                            otpChallengeId.value = ""
                            otpCode.value = ""
                            // A pending password MFA challenge is dropped for the same reason, so
                            // the MFA form cannot pair an old challenge with a new number.
                            mfaChallengeId.value = ""
                            mfaCode.value = ""
                            // The reset form's phone is kept equal to the login phone, so opening
                            // the forgot-password flow starts with the number already typed. The
                            // reset challenge, code and both new-password fields are emptied with
                            // it.
                            resetPhoneInput.value = phone
                            resetChallengeId.value = ""
                            resetCode.value = ""
                            resetPassword.value = ""
                            resetConfirmPassword.value = ""
                            // Messages refer to the previous number, so they are cleared before
                            // anything is shown for the new one.
                            helperText.value = ""
                            errorText.value = ""
                            // Zeroing both countdowns makes cooldownReady true at once. The send
                            // action shows its label again instead of the remaining seconds, and a
                            // code can be requested for the new number without waiting.
                            otpCooldownSec.intValue = 0
                            resetCooldownSec.intValue = 0
                        }
                    },
                )
                // The code input keeps digits only and at most eight of them. For example, typing
                // "12a34 5678 9" leaves "123456789", and take(8) stores "12345678". While
                // otpCooldownSec is above zero, the action label shows the remaining seconds, e.g.
                // 42 gives "42s". actionBusy is true only when busy is set and no cooldown is
                // running, so a running countdown hides the busy state. The send action receives
                // the challenge, code, helper, cooldown, busy and error holders and the current
                // consent policy list.
                OtpActionRow(
                    value = otpCode.value,
                    onValueChange = remember(otpCode) {
                        { value: String -> otpCode.value = value.filter(Char::isDigit).take(8) }
                    },
                    actionLabel = if (otpCooldownSec.intValue > 0) "${otpCooldownSec.intValue}s" else "获取验证码",
                    actionEnabled = canRequestNativeOtp(
                        hasPhoneNumber = normalizedPhoneNumber.isNotEmpty(),
                        cooldownReady = otpCooldownSec.intValue == 0,
                        serviceReady = authServiceAvailable,
                        agreementConfirmed = agreed.value,
                        accountConsentReady = accountConsentReady,
                        busy = busy.value,
                    ),
                    actionBusy = busy.value && otpCooldownSec.intValue == 0,
                    onAction = OtpSendBusyAction(
                        runtimeConfig = runtimeConfig,
                        otpChallengeId = otpChallengeId,
                        otpCode = otpCode,
                        helperText = helperText,
                        otpCooldownSec = otpCooldownSec,
                        onSendOtp = onSendOtp,
                        normalizedPhoneNumber = normalizedPhoneNumber,
                        accountConsentPolicies = accountConsentPolicies,
                        scope = scope,
                        busy = busy,
                        errorText = errorText,
                    ),
                )
                // This row loads nothing itself. Retry only increments accountConsentLoadNonce,
                // and the loading and failure flags it shows come back through the holders. The
                // checkbox writes the shared agreed holder, so the choice carries over to the
                // password form, which renders the same row.
                AccountConsentAgreementRow(
                    checked = agreed.value,
                    onCheckedChange = remember(agreed) {
                        { value: Boolean -> agreed.value = value }
                    },
                    policies = accountConsentPolicies.value,
                    loadingPolicies = accountConsentLoading.value,
                    policyLoadFailed = accountConsentLoadFailed.value,
                    onRetryPolicies = remember {
                        { accountConsentLoadNonce.intValue = accountConsentLoadNonce.intValue + 1 }
                    },
                )
                // The submit button takes the remaining width through weight(1f), and the
                // password-login link sits to its right with lg spacing.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.lg),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The code must be 4 to 8 characters. "123" gives otpCodeLooksValid = false
                    // and "1234" gives true. Because the input filter keeps at most eight digits,
                    // the upper bound only matters for values put into otpCode by other code.
                    // SubmitOtpAction is handed the phone and display-name holders as well as the
                    // code and challenge holders, and onModeChange to move on from this form.
                    PrimaryBrandButton(
                        text = if (busy.value) "登录中..." else "登录 / 注册",
                        enabled = canSubmitNativeOtpVerification(
                            hasPhoneNumber = normalizedPhoneNumber.isNotEmpty(),
                            otpCodeLooksValid = otpCode.value.length in 4..8,
                            challengeReady = otpChallengeId.value.isNotBlank(),
                            agreementConfirmed = agreed.value,
                            accountConsentReady = accountConsentReady,
                            serviceReady = authServiceAvailable,
                            busy = busy.value,
                        ),
                        modifier = Modifier.weight(1f),
                        onClick = SubmitOtpAction(
                            onModeChange = onModeChange,
                            phoneInputState = phoneInput,
                            displayNameState = displayName,
                            onVerifyOtp = onVerifyOtp,
                            normalizedPhoneNumber = normalizedPhoneNumber,
                            otpChallengeIdState = otpChallengeId,
                            otpCodeState = otpCode,
                            scope = scope,
                            busyState = busy,
                            errorTextState = errorText,
                            helperTextState = helperText,
                        ),
                    )
                    // Switching to password login clears only the two message holders. The OTP
                    // challenge, code and cooldown stay, so coming back to OTP keeps a code that
                    // was already requested.
                    CompactOptionLink(
                        text = "密码登录",
                        enabled = !busy.value,
                        alignStart = true,
                        onClick = remember(helperText, errorText, onModeChange) {
                            {
                                helperText.value = ""
                                errorText.value = ""
                                onModeChange(NativeAuthMode.PASSWORD)
                            }
                        },
                    )
                }
            }

            // PASSWORD mode shows the phone field, the password field, the consent row, a row with
            // the OTP-login link and the submit button, and a forgot-password link.
            NativeAuthMode.PASSWORD -> {
                // The same clearing handler as in OTP mode, because both forms edit the same phone
                // holder. The password holder is not in the list, so a typed password survives a
                // change of number.
                PhoneField(
                    value = phoneInput.value,
                    onValueChange = remember(
                        phoneInput,
                        otpChallengeId,
                        otpCode,
                        mfaChallengeId,
                        mfaCode,
                        resetPhoneInput,
                        resetChallengeId,
                        resetCode,
                        resetPassword,
                        resetConfirmPassword,
                        helperText,
                        errorText,
                        otpCooldownSec,
                        resetCooldownSec,
                    ) {
                        { phone: String ->
                            phoneInput.value = phone
                            // As in OTP mode, the challenge and code of the old number go away
                            // with it.
                            otpChallengeId.value = ""
                            otpCode.value = ""
                            // An MFA challenge started by a password login for the old number is
                            // dropped here as well.
                            mfaChallengeId.value = ""
                            mfaCode.value = ""
                            // The reset phone follows the login phone here too.
                            resetPhoneInput.value = phone
                            resetChallengeId.value = ""
                            resetCode.value = ""
                            resetPassword.value = ""
                            resetConfirmPassword.value = ""
                            // The old messages are cleared together with the state they described.
                            helperText.value = ""
                            errorText.value = ""
                            // Both countdowns restart from zero for the new number.
                            otpCooldownSec.intValue = 0
                            resetCooldownSec.intValue = 0
                        }
                    },
                )
                // The value is stored exactly as typed. Any trimming or checks happen in the
                // caller's action, and the enabled check only needs it to be non-blank.
                PasswordField(
                    label = "密码",
                    placeholder = "请输入密码",
                    value = password.value,
                    onValueChange = remember(password) {
                        { value: String -> password.value = value }
                    },
                )
                // Same holders as the OTP row. Ticking agreement in one form counts for the other,
                // and a retry from either form increments the same nonce.
                AccountConsentAgreementRow(
                    checked = agreed.value,
                    onCheckedChange = remember(agreed) {
                        { value: Boolean -> agreed.value = value }
                    },
                    policies = accountConsentPolicies.value,
                    loadingPolicies = accountConsentLoading.value,
                    policyLoadFailed = accountConsentLoadFailed.value,
                    onRetryPolicies = remember {
                        { accountConsentLoadNonce.intValue = accountConsentLoadNonce.intValue + 1 }
                    },
                )
                // In this row the OTP link comes first and the login button takes the rest of the
                // width, the reverse of the OTP form.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.md),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Going back to OTP clears the messages only, so a still-valid OTP challenge
                    // and code are shown again.
                    CompactOptionLink(
                        text = "验证码登录",
                        enabled = !busy.value,
                        onClick = remember(helperText, errorText, onModeChange) {
                            {
                                helperText.value = ""
                                errorText.value = ""
                                onModeChange(NativeAuthMode.OTP)
                            }
                        },
                    )
                    // Unlike OTP submission, no challenge is needed here. The phone must normalize
                    // to a non-empty number and the password must be non-blank: "   " leaves the
                    // button off. PasswordLoginAction also gets the mfaChallengeId holder, the one
                    // the MFA form tests before it enables confirmation, together with the current
                    // session and the consent policy list.
                    PrimaryBrandButton(
                        text = if (busy.value) "登录中..." else "登录",
                        enabled = !busy.value &&
                            agreed.value &&
                            accountConsentReady &&
                            normalizedPhoneNumber.isNotEmpty() &&
                            password.value.isNotBlank() &&
                            authServiceAvailable,
                        modifier = Modifier.weight(1f),
                        onClick = PasswordLoginAction(
                            onModeChange = onModeChange,
                            phoneInput = phoneInput,
                            displayName = displayName,
                            onPasswordLogin = onPasswordLogin,
                            normalizedPhoneNumber = normalizedPhoneNumber,
                            currentSession = currentSession,
                            password = password,
                            accountConsentPolicies = accountConsentPolicies,
                            scope = scope,
                            busy = busy,
                            errorText = errorText,
                            helperText = helperText,
                            mfaChallengeId = mfaChallengeId,
                        ),
                    )
                }
                // Opening reset clears the messages. resetPhoneInput already mirrors the login
                // phone through the phone handler, so the reset form opens with the same number.
                SingleLink(
                    text = "忘记密码",
                    enabled = !busy.value,
                    onClick = remember(helperText, errorText, onModeChange) {
                        {
                            helperText.value = ""
                            errorText.value = ""
                            onModeChange(NativeAuthMode.RESET)
                        }
                    },
                )
            }

            // MFA mode holds only a code field, a confirm button and a link back to password
            // login. The phone and password entered earlier stay in their holders.
            NativeAuthMode.MFA -> {
                // The MFA code follows the same digits-only, eight-character rule as the login and
                // reset codes.
                OtpField(
                    value = mfaCode.value,
                    onValueChange = remember(mfaCode) {
                        { value: String -> mfaCode.value = value.filter(Char::isDigit).take(8) }
                    },
                )
                // Needs a non-blank MFA challenge and a code of length 4 to 8. It does not consult
                // agreed or accountConsentReady, since those gates already applied to the password
                // step. MfaVerifyAction receives the phone and display-name holders along with the
                // MFA challenge and code.
                PrimaryBrandButton(
                    text = if (busy.value) "验证中..." else "确认登录",
                    enabled = !busy.value &&
                        mfaChallengeId.value.isNotBlank() &&
                        mfaCode.value.length in 4..8 &&
                        authServiceAvailable,
                    onClick = MfaVerifyAction(
                        onModeChange = onModeChange,
                        phoneInput = phoneInput,
                        displayName = displayName,
                        onVerifyPasswordMfa = onVerifyPasswordMfa,
                        normalizedPhoneNumber = normalizedPhoneNumber,
                        currentSession = currentSession,
                        mfaChallengeId = mfaChallengeId,
                        mfaCode = mfaCode,
                        scope = scope,
                        busy = busy,
                        errorText = errorText,
                        helperText = helperText,
                    ),
                )
                // Unlike the other back links, this one wipes the whole login and reset input set
                // before switching. The password holder is not part of it and keeps its value.
                SingleLink(
                    text = "返回密码登录",
                    enabled = !busy.value,
                    onClick = remember(
                        phoneInput,
                        otpChallengeId,
                        otpCode,
                        mfaChallengeId,
                        mfaCode,
                        resetPhoneInput,
                        resetChallengeId,
                        resetCode,
                        resetPassword,
                        resetConfirmPassword,
                        helperText,
                        errorText,
                        otpCooldownSec,
                        resetCooldownSec,
                        onModeChange,
                    ) {
                        {
                            // The phone is emptied too, so the password form reopens blank rather
                            // than on the number that required MFA.
                            phoneInput.value = ""
                            // The OTP challenge and code go with it, so no earlier request can be
                            // submitted afterwards.
                            otpChallengeId.value = ""
                            otpCode.value = ""
                            // The MFA challenge is cleared, so the confirm button stays off if the
                            // user comes back to this mode without a new password login.
                            mfaChallengeId.value = ""
                            mfaCode.value = ""
                            // Reset state is emptied as well, including its copy of the phone,
                            // keeping the two phone holders equal.
                            resetPhoneInput.value = ""
                            resetChallengeId.value = ""
                            resetCode.value = ""
                            resetPassword.value = ""
                            resetConfirmPassword.value = ""
                            // Both message lines are blanked before the new form appears.
                            helperText.value = ""
                            errorText.value = ""
                            // Both cooldowns restart from zero, so a code can be requested at once
                            // in either flow.
                            otpCooldownSec.intValue = 0
                            resetCooldownSec.intValue = 0
                            // The mode change is the last step, made only after every holder has
                            // been emptied.
                            onModeChange(NativeAuthMode.PASSWORD)
                        }
                    },
                )
            }

            // RESET mode shows the phone field, the code field with its send action, two
            // new-password fields, the submit button and a link back to password login.
            NativeAuthMode.RESET -> {
                // This field shows resetPhoneInput, but its handler writes both phone holders and
                // clears the same state as the login handler. A number corrected here is also the
                // one the login forms show afterwards.
                PhoneField(
                    value = resetPhoneInput.value,
                    onValueChange = remember(
                        resetPhoneInput,
                        phoneInput,
                        otpChallengeId,
                        otpCode,
                        mfaChallengeId,
                        mfaCode,
                        resetChallengeId,
                        resetCode,
                        resetPassword,
                        resetConfirmPassword,
                        helperText,
                        errorText,
                        otpCooldownSec,
                        resetCooldownSec,
                    ) {
                        { phone: String ->
                            resetPhoneInput.value = phone
                            // The login phone is copied from the reset edit, the mirror of the
                            // assignment in the login handler.
                            phoneInput.value = phone
                            // Challenges and codes from the old number in both flows are dropped.
                            otpChallengeId.value = ""
                            otpCode.value = ""
                            // Any pending MFA challenge for the previous number is dropped as
                            // well.
                            mfaChallengeId.value = ""
                            mfaCode.value = ""
                            // The reset challenge, code and both new-password fields are emptied,
                            // so the reset submit button goes off until a new code is requested.
                            resetChallengeId.value = ""
                            resetCode.value = ""
                            resetPassword.value = ""
                            resetConfirmPassword.value = ""
                            // Messages about the old number are removed.
                            helperText.value = ""
                            errorText.value = ""
                            // Both countdowns go back to zero for the new number.
                            otpCooldownSec.intValue = 0
                            resetCooldownSec.intValue = 0
                        }
                    },
                )
                // ImeAction.Next moves focus from the code to the new-password field. The send
                // action has its own countdown, resetCooldownSec, so a running login cooldown does
                // not block it. Unlike the OTP form, its enabled check ignores agreement and
                // consent readiness. ResetOtpSendAction is given the same onSendOtp callback as
                // login OTP, together with the reset challenge, code, cooldown and message
                // holders.
                OtpActionRow(
                    value = resetCode.value,
                    imeAction = ImeAction.Next,
                    onValueChange = remember(resetCode) {
                        { value: String -> resetCode.value = value.filter(Char::isDigit).take(8) }
                    },
                    actionLabel = if (resetCooldownSec.intValue > 0) "${resetCooldownSec.intValue}s" else "获取验证码",
                    actionEnabled = !busy.value &&
                        resetCooldownSec.intValue == 0 &&
                        normalizedResetPhoneNumber.isNotEmpty() &&
                        authServiceAvailable,
                    actionBusy = busy.value && resetCooldownSec.intValue == 0,
                    onAction = ResetOtpSendAction(
                        runtimeConfig = runtimeConfig,
                        resetChallengeIdState = resetChallengeId,
                        resetCodeState = resetCode,
                        helperTextState = helperText,
                        resetCooldownSecState = resetCooldownSec,
                        onSendOtp = onSendOtp,
                        normalizedResetPhoneNumber = normalizedResetPhoneNumber,
                        scope = scope,
                        busyState = busy,
                        errorTextState = errorText,
                    ),
                )
                // Holds the new password as typed. Whether it is acceptable arrives from the
                // caller as resetPasswordValid.
                PasswordField(
                    label = "新密码",
                    placeholder = "请输入新的登录密码",
                    value = resetPassword.value,
                    onValueChange = remember(resetPassword) {
                        { value: String -> resetPassword.value = value }
                    },
                    imeAction = ImeAction.Next,
                )
                // The confirmation is compared by the caller, and the result arrives as
                // resetPasswordsMatch.
                PasswordField(
                    label = "确认新密码",
                    placeholder = "再次输入新密码",
                    value = resetConfirmPassword.value,
                    onValueChange = remember(resetConfirmPassword) {
                        { value: String -> resetConfirmPassword.value = value }
                    },
                )
                // Every part must hold: a reset challenge, a non-empty normalized reset number, a
                // code of length 4 to 8, a valid new password, a matching confirmation, the
                // service available, and not busy. ResetPasswordSubmitAction is handed every login
                // and reset holder and both cooldowns, not only the reset values, along with the
                // current session.
                PrimaryBrandButton(
                    text = if (busy.value) "重置中..." else "确认重置",
                    enabled = !busy.value &&
                        resetChallengeId.value.isNotBlank() &&
                        normalizedResetPhoneNumber.isNotEmpty() &&
                        resetCode.value.length in 4..8 &&
                        resetPasswordValid &&
                        resetPasswordsMatch &&
                        authServiceAvailable,
                    onClick = ResetPasswordSubmitAction(
                        onModeChange = onModeChange,
                        phoneInput = phoneInput,
                        otpChallengeId = otpChallengeId,
                        otpCode = otpCode,
                        mfaChallengeId = mfaChallengeId,
                        mfaCode = mfaCode,
                        resetPhoneInput = resetPhoneInput,
                        resetChallengeId = resetChallengeId,
                        resetCode = resetCode,
                        resetPassword = resetPassword,
                        resetConfirmPassword = resetConfirmPassword,
                        helperText = helperText,
                        errorText = errorText,
                        otpCooldownSec = otpCooldownSec,
                        resetCooldownSec = resetCooldownSec,
                        onResetPassword = onResetPassword,
                        normalizedResetPhoneNumber = normalizedResetPhoneNumber,
                        currentSession = currentSession,
                        scope = scope,
                        busy = busy,
                    ),
                )
                // Returning from reset clears the messages only. The reset code, challenge and
                // typed passwords stay for a later return, unlike the MFA back link.
                SingleLink(
                    text = "返回密码登录",
                    enabled = !busy.value,
                    onClick = remember(helperText, errorText, onModeChange) {
                        {
                            helperText.value = ""
                            errorText.value = ""
                            onModeChange(NativeAuthMode.PASSWORD)
                        }
                    },
                )
            }

            // PROFILE_HYDRATION mode appears once the account is verified but its profile is not
            // yet loaded. It shows a status line, an error line on retryable failure, a retry
            // button and a switch-number link.
            NativeAuthMode.PROFILE_HYDRATION -> {
                // LOADING gets the loading sentence. Every other hydration state gets the
                // not-finished sentence.
                Text(
                    text = if (profileHydrationState == NativeAuthProfileHydrationState.LOADING) {
                        "账号已验证，正在读取聆伴资料。"
                    } else {
                        "账号已验证，但资料暂时没有加载完成。"
                    },
                    color = colors.textSecondary,
                    style = MaterialTheme.typography.bodyLarge,
                )
                // The error line appears only for RETRYABLE_ERROR. Its text is errorText when it
                // is non-blank, else profileHydrationErrorMessage, and the fixed fallback only
                // when that message is null. For example, errorText "" and a message "timeout"
                // shows "timeout".
                if (profileHydrationState == NativeAuthProfileHydrationState.RETRYABLE_ERROR) {
                    Text(
                        text = errorText.value.takeIf(String::isNotBlank) ?: profileHydrationErrorMessage ?: "资料暂时无法加载，请重试。",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // Retry is off while LOADING and when there is no session, since
                // onRetryProfileHydration needs a session snapshot. ProfileHydrationRetryAction
                // receives currentSession as it was at this composition.
                PrimaryBrandButton(
                    text = if (profileHydrationState == NativeAuthProfileHydrationState.LOADING) "正在加载..." else "重试读取资料",
                    enabled = !busy.value &&
                        profileHydrationState != NativeAuthProfileHydrationState.LOADING &&
                        currentSession != null &&
                        authServiceAvailable,
                    onClick = ProfileHydrationRetryAction(
                        currentSession = currentSession,
                        onRetryProfileHydration = onRetryProfileHydration,
                        scope = scope,
                        busy = busy,
                        errorText = errorText,
                        helperText = helperText,
                    ),
                )
                // The keys list every holder SwitchPhoneAction receives, plus onSwitchAccount. The
                // click handler is built once and rebuilt only when one of them changes, whereas
                // the submit actions in this function are rebuilt on each composition.
                SingleLink(
                    text = "换手机号登录",
                    enabled = !busy.value,
                    onClick = remember(
                        phoneInput,
                        otpCode,
                        password,
                        mfaCode,
                        resetPhoneInput,
                        resetCode,
                        resetPassword,
                        resetConfirmPassword,
                        onboardingPassword,
                        onboardingConfirmPassword,
                        displayName,
                        profileGenderKey,
                        profileBirthYear,
                        profileBirthMonth,
                        profileBirthDay,
                        profileAvatarUri,
                        profileAvatarRevision,
                        uploadedProfileAvatarRevision,
                        uploadedProfileAvatarAccountId,
                        uploadedProfileAvatarEndpointId,
                        uploadedProfileAvatarMediaKey,
                        profileAvatarCropOpen,
                        profileAvatarTransform,
                        profileAvatarConfirmedCropFrameSize,
                        profileAvatarDraftUri,
                        profileAvatarDraftTransform,
                        profileAvatarDraftCropFrameSize,
                        helperText,
                        errorText,
                        agreed,
                        otpChallengeId,
                        mfaChallengeId,
                        resetChallengeId,
                        otpCooldownSec,
                        resetCooldownSec,
                        onSwitchAccount,
                    ) {
                        // The result of SwitchPhoneAction becomes the link's click handler. It
                        // receives every input, challenge, cooldown, profile and avatar holder,
                        // the agreement flag and onSwitchAccount, but not busy or scope.
                        SwitchPhoneAction(
                            onSwitchAccount = onSwitchAccount,
                            phoneInput = phoneInput,
                            otpCode = otpCode,
                            password = password,
                            mfaCode = mfaCode,
                            resetPhoneInput = resetPhoneInput,
                            resetCode = resetCode,
                            resetPassword = resetPassword,
                            resetConfirmPassword = resetConfirmPassword,
                            onboardingPassword = onboardingPassword,
                            onboardingConfirmPassword = onboardingConfirmPassword,
                            displayName = displayName,
                            profileGenderKey = profileGenderKey,
                            profileBirthYear = profileBirthYear,
                            profileBirthMonth = profileBirthMonth,
                            profileBirthDay = profileBirthDay,
                            profileAvatarUri = profileAvatarUri,
                            profileAvatarRevision = profileAvatarRevision,
                            uploadedProfileAvatarRevision = uploadedProfileAvatarRevision,
                            uploadedProfileAvatarAccountId = uploadedProfileAvatarAccountId,
                            uploadedProfileAvatarEndpointId = uploadedProfileAvatarEndpointId,
                            uploadedProfileAvatarMediaKey = uploadedProfileAvatarMediaKey,
                            profileAvatarCropOpen = profileAvatarCropOpen,
                            profileAvatarTransform = profileAvatarTransform,
                            profileAvatarConfirmedCropFrameSize = profileAvatarConfirmedCropFrameSize,
                            profileAvatarDraftUri = profileAvatarDraftUri,
                            profileAvatarDraftTransform = profileAvatarDraftTransform,
                            profileAvatarDraftCropFrameSize = profileAvatarDraftCropFrameSize,
                            helperText = helperText,
                            errorText = errorText,
                            agreed = agreed,
                            otpChallengeId = otpChallengeId,
                            mfaChallengeId = mfaChallengeId,
                            resetChallengeId = resetChallengeId,
                            otpCooldownSec = otpCooldownSec,
                            resetCooldownSec = resetCooldownSec,
                        )
                    },
                )
            }

            // PASSWORD_SETUP mode asks for a password and its confirmation and submits them with
            // the profile values the caller derived from the PROFILE_SETUP holders.
            NativeAuthMode.PASSWORD_SETUP -> {
                // ImeAction.Next sends focus on to the confirmation field.
                PasswordField(
                    label = "设置密码",
                    placeholder = "请输入登录密码",
                    value = onboardingPassword.value,
                    onValueChange = remember(onboardingPassword) {
                        { value: String -> onboardingPassword.value = value }
                    },
                    imeAction = ImeAction.Next,
                )
                // Validity and equality of these two fields are judged by the caller and arrive as
                // onboardingPasswordValid and onboardingPasswordsMatch.
                PasswordField(
                    label = "确认密码",
                    placeholder = "再次输入密码",
                    value = onboardingConfirmPassword.value,
                    onValueChange = remember(onboardingConfirmPassword) {
                        { value: String -> onboardingConfirmPassword.value = value }
                    },
                )
                // The note shows only when an avatar is set. PasswordSetupAction hands on the
                // uploaded avatar's media key with the profile.
                if (profileAvatarUri.value.isNotBlank()) {
                    Text(
                        text = "自定义头像可在完成聆伴初始化后到个人资料中设置，不影响注册。",
                        color = colors.textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // canSubmitNativePasswordSetup decides the enabled state from session presence,
                // the two password flags, service availability and busy. PasswordSetupAction gets
                // the normalized display name, selected gender and birth date computed by the
                // caller, so what was entered in PROFILE_SETUP must still be in those holders when
                // this button is pressed.
                PrimaryBrandButton(
                    text = if (busy.value) "进入中..." else "进入聆伴",
                    enabled = canSubmitNativePasswordSetup(
                        hasSession = currentSession != null,
                        onboardingPasswordValid = onboardingPasswordValid,
                        onboardingPasswordsMatch = onboardingPasswordsMatch,
                        serviceReady = authServiceAvailable,
                        busy = busy.value,
                    ),
                    onClick = PasswordSetupAction(
                        currentSession = currentSession,
                        onCompleteRegistration = onCompleteRegistration,
                        normalizedDisplayName = normalizedDisplayName,
                        selectedProfileGender = selectedProfileGender,
                        profileBirthDate = profileBirthDate,
                        onModeChange = onModeChange,
                        onboardingPassword = onboardingPassword,
                        displayName = displayName,
                        scope = scope,
                        busy = busy,
                        errorText = errorText,
                        helperText = helperText,
                        uploadedProfileAvatarMediaKey = uploadedProfileAvatarMediaKey,
                    ),
                )
            }

            // PROFILE_SETUP mode collects avatar, display name, gender and birth date, then offers
            // a save button and a switch-number link.
            NativeAuthMode.PROFILE_SETUP -> {
                // The card alone is centered horizontally. Picking starts the system photo picker
                // limited to images, and the chosen Uri is handled by the caller's launcher
                // callback, not here. The clear action is enabled only while an avatar Uri is set.
                // onPickAvatar is a fresh lambda on each composition, while onAvatarChange is
                // remembered.
                ProfileAvatarSetupCard(
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally),
                    avatarBitmap = profileAvatarBitmap.value,
                    avatarTransform = profileAvatarTransform.value,
                    confirmedCropFrameSize = profileAvatarConfirmedCropFrameSize.value,
                    onPickAvatar = {
                        profileAvatarLauncher.launch(
                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                        )
                    },
                    clearEnabled = profileAvatarUri.value.isNotBlank(),
                    onAvatarChange = remember(
                        profileAvatarUri,
                        profileAvatarRevision,
                        uploadedProfileAvatarRevision,
                        uploadedProfileAvatarAccountId,
                        uploadedProfileAvatarEndpointId,
                        uploadedProfileAvatarMediaKey,
                        profileAvatarCropOpen,
                        profileAvatarTransform,
                        profileAvatarConfirmedCropFrameSize,
                        profileAvatarDraftUri,
                        profileAvatarDraftTransform,
                        profileAvatarDraftCropFrameSize,
                        errorText,
                        helperText,
                    ) {
                        // The card's change callback is the value UseDefaultProfileAvatarAction
                        // builds from all avatar holders, crop and draft state included, plus the
                        // two message holders.
                        UseDefaultProfileAvatarAction(
                            profileAvatarUri = profileAvatarUri,
                            profileAvatarRevision = profileAvatarRevision,
                            uploadedProfileAvatarRevision = uploadedProfileAvatarRevision,
                            uploadedProfileAvatarAccountId = uploadedProfileAvatarAccountId,
                            uploadedProfileAvatarEndpointId = uploadedProfileAvatarEndpointId,
                            uploadedProfileAvatarMediaKey = uploadedProfileAvatarMediaKey,
                            profileAvatarCropOpen = profileAvatarCropOpen,
                            profileAvatarTransform = profileAvatarTransform,
                            profileAvatarConfirmedCropFrameSize = profileAvatarConfirmedCropFrameSize,
                            profileAvatarDraftUri = profileAvatarDraftUri,
                            profileAvatarDraftTransform = profileAvatarDraftTransform,
                            profileAvatarDraftCropFrameSize = profileAvatarDraftCropFrameSize,
                            errorText = errorText,
                            helperText = helperText,
                        )
                    },
                )
                // Same note as in PASSWORD_SETUP, shown under the avatar card whenever a custom
                // avatar Uri is set.
                if (profileAvatarUri.value.isNotBlank()) {
                    Text(
                        text = "自定义头像可在完成聆伴初始化后到个人资料中设置，不影响注册。",
                        color = colors.textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The placeholder is built from the session's phone number, and null goes to
                // buildDefaultDisplayName when there is no session. The name is stored as typed,
                // and the caller supplies the normalized form and its validity flag.
                StyledTextField(
                    value = displayName.value,
                    onValueChange = remember(displayName) {
                        { value: String -> displayName.value = value }
                    },
                    label = "昵称",
                    placeholder = buildDefaultDisplayName(currentSession?.phoneNumber),
                    keyboardOptions = NativeAuthFieldDefaults.textKeyboardOptions.copy(imeAction = ImeAction.Done),
                )
                // Only gender.wireValue is stored. selectedProfileGender is passed in separately,
                // so the highlight follows the caller's mapping of that key.
                ProfileGenderSelector(
                    selectedGender = selectedProfileGender,
                    onGenderChange = remember(profileGenderKey) {
                        { gender -> profileGenderKey.value = gender.wireValue }
                    },
                )
                // Year, month and day are stored as strings. Changing the year re-aligns the month
                // first and then the day against that new month. Reversing the two steps would
                // check the day against the month before it was aligned.
                ProfileBirthDateSelector(
                    selectedYear = profileBirthYear.value,
                    selectedMonth = profileBirthMonth.value,
                    selectedDay = profileBirthDay.value,
                    onYearChange = remember(profileBirthYear, profileBirthDay, profileBirthMonth) {
                        { value ->
                            profileBirthYear.value = value
                            // alignedBirthMonthForYear receives the new year and the current
                            // month, and its result replaces the month before the day is checked.
                            profileBirthMonth.value = alignedBirthMonthForYear(
                                value,
                                profileBirthMonth.value,
                            )
                            // Reads profileBirthMonth after the line above has written it, so the
                            // day is fitted to the aligned month.
                            profileBirthDay.value = alignedBirthDayForDate(
                                year = value,
                                month = profileBirthMonth.value,
                                day = profileBirthDay.value,
                            )
                        }
                    },
                    onMonthChange = remember(profileBirthMonth, profileBirthDay, profileBirthYear) {
                        { value ->
                            profileBirthMonth.value = value
                            // A new month re-checks the day against the current year. The year
                            // itself needs no change.
                            profileBirthDay.value = alignedBirthDayForDate(
                                year = profileBirthYear.value,
                                month = value,
                                day = profileBirthDay.value,
                            )
                        }
                    },
                    onDayChange = remember(profileBirthDay) {
                        { value -> profileBirthDay.value = value }
                    },
                )
                // Gender is not part of the enabled check, so it may be left unselected. Display
                // name and birth date must be valid, and a session must exist. SaveProfileAction
                // receives the same full set of holders as the switch-number link, plus busy,
                // scope, onSaveRegistrationProfile and the caller's normalized name, gender and
                // birth date.
                PrimaryBrandButton(
                    text = if (busy.value) "保存中..." else "下一步",
                    enabled = !busy.value &&
                        currentSession != null &&
                        onboardingDisplayNameValid &&
                        onboardingBirthDateValid &&
                        authServiceAvailable,
                    onClick = SaveProfileAction(
                        currentSession = currentSession,
                        onModeChange = onModeChange,
                        onSwitchAccount = onSwitchAccount,
                        phoneInput = phoneInput,
                        otpCode = otpCode,
                        password = password,
                        mfaCode = mfaCode,
                        resetPhoneInput = resetPhoneInput,
                        resetCode = resetCode,
                        resetPassword = resetPassword,
                        resetConfirmPassword = resetConfirmPassword,
                        onboardingPassword = onboardingPassword,
                        onboardingConfirmPassword = onboardingConfirmPassword,
                        displayName = displayName,
                        profileGenderKey = profileGenderKey,
                        profileBirthYear = profileBirthYear,
                        profileBirthMonth = profileBirthMonth,
                        profileBirthDay = profileBirthDay,
                        profileAvatarUri = profileAvatarUri,
                        profileAvatarRevision = profileAvatarRevision,
                        uploadedProfileAvatarRevision = uploadedProfileAvatarRevision,
                        uploadedProfileAvatarAccountId = uploadedProfileAvatarAccountId,
                        uploadedProfileAvatarEndpointId = uploadedProfileAvatarEndpointId,
                        uploadedProfileAvatarMediaKey = uploadedProfileAvatarMediaKey,
                        profileAvatarCropOpen = profileAvatarCropOpen,
                        profileAvatarTransform = profileAvatarTransform,
                        profileAvatarConfirmedCropFrameSize = profileAvatarConfirmedCropFrameSize,
                        profileAvatarDraftUri = profileAvatarDraftUri,
                        profileAvatarDraftTransform = profileAvatarDraftTransform,
                        profileAvatarDraftCropFrameSize = profileAvatarDraftCropFrameSize,
                        helperText = helperText,
                        errorText = errorText,
                        agreed = agreed,
                        otpChallengeId = otpChallengeId,
                        mfaChallengeId = mfaChallengeId,
                        resetChallengeId = resetChallengeId,
                        otpCooldownSec = otpCooldownSec,
                        resetCooldownSec = resetCooldownSec,
                        busy = busy,
                        normalizedDisplayName = normalizedDisplayName,
                        onSaveRegistrationProfile = onSaveRegistrationProfile,
                        selectedProfileGender = selectedProfileGender,
                        profileBirthDate = profileBirthDate,
                        scope = scope,
                    ),
                )
                // Same key set and handler as the switch-number link in PROFILE_HYDRATION mode, so
                // both links reset the same holders.
                SingleLink(
                    text = "换手机号登录",
                    enabled = !busy.value,
                    onClick = remember(
                        phoneInput,
                        otpCode,
                        password,
                        mfaCode,
                        resetPhoneInput,
                        resetCode,
                        resetPassword,
                        resetConfirmPassword,
                        onboardingPassword,
                        onboardingConfirmPassword,
                        displayName,
                        profileGenderKey,
                        profileBirthYear,
                        profileBirthMonth,
                        profileBirthDay,
                        profileAvatarUri,
                        profileAvatarRevision,
                        uploadedProfileAvatarRevision,
                        uploadedProfileAvatarAccountId,
                        uploadedProfileAvatarEndpointId,
                        uploadedProfileAvatarMediaKey,
                        profileAvatarCropOpen,
                        profileAvatarTransform,
                        profileAvatarConfirmedCropFrameSize,
                        profileAvatarDraftUri,
                        profileAvatarDraftTransform,
                        profileAvatarDraftCropFrameSize,
                        helperText,
                        errorText,
                        agreed,
                        otpChallengeId,
                        mfaChallengeId,
                        resetChallengeId,
                        otpCooldownSec,
                        resetCooldownSec,
                        onSwitchAccount,
                    ) {
                        // The returned handler is used as the click action. It receives the full
                        // holder set and onSwitchAccount, matching the hydration mode link.
                        SwitchPhoneAction(
                            onSwitchAccount = onSwitchAccount,
                            phoneInput = phoneInput,
                            otpCode = otpCode,
                            password = password,
                            mfaCode = mfaCode,
                            resetPhoneInput = resetPhoneInput,
                            resetCode = resetCode,
                            resetPassword = resetPassword,
                            resetConfirmPassword = resetConfirmPassword,
                            onboardingPassword = onboardingPassword,
                            onboardingConfirmPassword = onboardingConfirmPassword,
                            displayName = displayName,
                            profileGenderKey = profileGenderKey,
                            profileBirthYear = profileBirthYear,
                            profileBirthMonth = profileBirthMonth,
                            profileBirthDay = profileBirthDay,
                            profileAvatarUri = profileAvatarUri,
                            profileAvatarRevision = profileAvatarRevision,
                            uploadedProfileAvatarRevision = uploadedProfileAvatarRevision,
                            uploadedProfileAvatarAccountId = uploadedProfileAvatarAccountId,
                            uploadedProfileAvatarEndpointId = uploadedProfileAvatarEndpointId,
                            uploadedProfileAvatarMediaKey = uploadedProfileAvatarMediaKey,
                            profileAvatarCropOpen = profileAvatarCropOpen,
                            profileAvatarTransform = profileAvatarTransform,
                            profileAvatarConfirmedCropFrameSize = profileAvatarConfirmedCropFrameSize,
                            profileAvatarDraftUri = profileAvatarDraftUri,
                            profileAvatarDraftTransform = profileAvatarDraftTransform,
                            profileAvatarDraftCropFrameSize = profileAvatarDraftCropFrameSize,
                            helperText = helperText,
                            errorText = errorText,
                            agreed = agreed,
                            otpChallengeId = otpChallengeId,
                            mfaChallengeId = mfaChallengeId,
                            resetChallengeId = resetChallengeId,
                            otpCooldownSec = otpCooldownSec,
                            resetCooldownSec = resetCooldownSec,
                        )
                    },
                )
            }

            else -> Unit
        }
    }
}

/**
 * The scrolling panel of the gate: badges, the form of the current mode, then the messages and the
 * debug entry. Every holder is handed on unchanged to the mode form.
 */
@Composable
internal fun NativeAuthGateInnerContent(
    scrollState: ScrollState,
    imeVisible: Boolean,
    showConnectionBadge: Boolean,
    authServiceUrl: String,
    noticeMessage: String,
    mode: NativeAuthMode,
    motionProfile: ListenBondMotionProfile,
    inlineAssistText: String,
    colors: ListenBondColors,
    onEnterDebugSession: () -> Unit,
    phoneInput: MutableState<String>,
    otpChallengeId: MutableState<String>,
    otpCode: MutableState<String>,
    mfaChallengeId: MutableState<String>,
    mfaCode: MutableState<String>,
    resetPhoneInput: MutableState<String>,
    resetChallengeId: MutableState<String>,
    resetCode: MutableState<String>,
    resetPassword: MutableState<String>,
    resetConfirmPassword: MutableState<String>,
    helperText: MutableState<String>,
    errorText: MutableState<String>,
    otpCooldownSec: MutableIntState,
    resetCooldownSec: MutableIntState,
    normalizedPhoneNumber: String,
    authServiceAvailable: Boolean,
    accountConsentReady: Boolean,
    agreed: MutableState<Boolean>,
    password: MutableState<String>,
    onModeChange: (NativeAuthMode) -> Unit,
    normalizedResetPhoneNumber: String,
    resetPasswordValid: Boolean,
    resetPasswordsMatch: Boolean,
    profileHydrationState: NativeAuthProfileHydrationState,
    profileHydrationErrorMessage: String,
    currentSession: NativeAuthSessionSnapshot?,
    onboardingPassword: MutableState<String>,
    onboardingConfirmPassword: MutableState<String>,
    displayName: MutableState<String>,
    profileGenderKey: MutableState<String>,
    profileBirthYear: MutableState<String>,
    profileBirthMonth: MutableState<String>,
    profileBirthDay: MutableState<String>,
    profileAvatarUri: MutableState<String>,
    profileAvatarRevision: MutableIntState,
    uploadedProfileAvatarRevision: MutableIntState,
    uploadedProfileAvatarAccountId: MutableState<String>,
    uploadedProfileAvatarEndpointId: MutableState<String>,
    uploadedProfileAvatarMediaKey: MutableState<String>,
    profileAvatarCropOpen: MutableState<Boolean>,
    profileAvatarTransform: MutableState<AvatarCropTransform>,
    profileAvatarConfirmedCropFrameSize: MutableState<IntSize>,
    profileAvatarDraftUri: MutableState<String>,
    profileAvatarDraftTransform: MutableState<AvatarCropTransform>,
    profileAvatarDraftCropFrameSize: MutableState<IntSize>,
    onSwitchAccount: () -> Unit,
    onboardingPasswordValid: Boolean,
    onboardingPasswordsMatch: Boolean,
    selectedProfileGender: NativeAuthProfileGender?,
    onboardingDisplayNameValid: Boolean,
    onboardingBirthDateValid: Boolean,
    busy: MutableState<Boolean>,
    runtimeConfig: RuntimeConfig,
    onSendOtp: suspend (String, String, List<NativeAccountConsentPolicy>) -> NativeOtpChallenge,
    accountConsentPolicies: MutableState<List<NativeAccountConsentPolicy>>,
    scope: CoroutineScope,
    accountConsentLoading: MutableState<Boolean>,
    accountConsentLoadFailed: MutableState<Boolean>,
    accountConsentLoadNonce: MutableIntState,
    onVerifyOtp: suspend (String, String, String) -> NativeAuthSessionSnapshot,
    onPasswordLogin: suspend (String, String, NativeAuthSessionSnapshot?, List<NativeAccountConsentPolicy>) -> NativePasswordLoginResult,
    onVerifyPasswordMfa: suspend (String, String, String, NativeAuthSessionSnapshot?) -> NativeAuthSessionSnapshot,
    onResetPassword: suspend (String, String, String, String, NativeAuthSessionSnapshot?) -> NativePasswordResetResult,
    onRetryProfileHydration: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot,
    onCompleteRegistration: suspend (NativeAuthSessionSnapshot, String, String, String, String, String) -> NativeAuthSessionSnapshot,
    normalizedDisplayName: String,
    profileBirthDate: String,
    profileAvatarBitmap: State<Bitmap?>,
    profileAvatarLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    onSaveRegistrationProfile: suspend (NativeAuthSessionSnapshot, String, String, String, String) -> NativeAuthSessionSnapshot,
) {
    // fillMaxSize is applied before verticalScroll, so the column is at least as tall as the
    // viewport. With Alignment.Bottom in the arrangement, short content sits at the bottom of the
    // screen, and taller content, for example with the keyboard open, scrolls.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(scrollState),
        verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.xl3, Alignment.Bottom),
        horizontalAlignment = Alignment.Start,
    ) {
        // Connection status comes from NativeAuthGateCopy using the service URL. The notice badge
        // below can appear alongside it.
        if (showConnectionBadge) {
            ConnectionBadge(NativeAuthGateCopy.connectionStatus(authServiceUrl))
        }
        if (noticeMessage.isNotBlank()) {
            ConnectionBadge(noticeMessage)
        }
        // Title and caption are read from mode directly, outside AnimatedContent, so they switch
        // at once while the form below is still animating.
        Text(text = NativeAuthGateCopy.modeTitle(mode), style = MaterialTheme.typography.headlineSmall, color = colors.textPrimary)
        Text(text = NativeAuthGateCopy.modeCaption(mode), style = MaterialTheme.typography.bodyMedium, color = colors.textSecondary)
        // The transition spec is rebuilt only when motionProfile changes. The content lambda
        // receives each mode being shown, old and new during a transition, and passes it on as
        // activeMode.
        AnimatedContent(
            targetState = mode,
            transitionSpec = remember(motionProfile) { nativeAuthModeTransition(motionProfile) },
            label = "native-auth-mode",
        ) { currentMode ->
            AuthModeContent(
                phoneInput = phoneInput,
                otpChallengeId = otpChallengeId,
                otpCode = otpCode,
                mfaChallengeId = mfaChallengeId,
                mfaCode = mfaCode,
                resetPhoneInput = resetPhoneInput,
                resetChallengeId = resetChallengeId,
                resetCode = resetCode,
                resetPassword = resetPassword,
                resetConfirmPassword = resetConfirmPassword,
                helperText = helperText,
                errorText = errorText,
                otpCooldownSec = otpCooldownSec,
                resetCooldownSec = resetCooldownSec,
                normalizedPhoneNumber = normalizedPhoneNumber,
                authServiceAvailable = authServiceAvailable,
                accountConsentReady = accountConsentReady,
                agreed = agreed,
                password = password,
                onModeChange = onModeChange,
                normalizedResetPhoneNumber = normalizedResetPhoneNumber,
                resetPasswordValid = resetPasswordValid,
                resetPasswordsMatch = resetPasswordsMatch,
                profileHydrationState = profileHydrationState,
                colors = colors,
                profileHydrationErrorMessage = profileHydrationErrorMessage,
                currentSession = currentSession,
                onboardingPassword = onboardingPassword,
                onboardingConfirmPassword = onboardingConfirmPassword,
                displayName = displayName,
                profileGenderKey = profileGenderKey,
                profileBirthYear = profileBirthYear,
                profileBirthMonth = profileBirthMonth,
                profileBirthDay = profileBirthDay,
                profileAvatarUri = profileAvatarUri,
                profileAvatarRevision = profileAvatarRevision,
                uploadedProfileAvatarRevision = uploadedProfileAvatarRevision,
                uploadedProfileAvatarAccountId = uploadedProfileAvatarAccountId,
                uploadedProfileAvatarEndpointId = uploadedProfileAvatarEndpointId,
                uploadedProfileAvatarMediaKey = uploadedProfileAvatarMediaKey,
                profileAvatarCropOpen = profileAvatarCropOpen,
                profileAvatarTransform = profileAvatarTransform,
                profileAvatarConfirmedCropFrameSize = profileAvatarConfirmedCropFrameSize,
                profileAvatarDraftUri = profileAvatarDraftUri,
                profileAvatarDraftTransform = profileAvatarDraftTransform,
                profileAvatarDraftCropFrameSize = profileAvatarDraftCropFrameSize,
                onSwitchAccount = onSwitchAccount,
                onboardingPasswordValid = onboardingPasswordValid,
                onboardingPasswordsMatch = onboardingPasswordsMatch,
                selectedProfileGender = selectedProfileGender,
                onboardingDisplayNameValid = onboardingDisplayNameValid,
                onboardingBirthDateValid = onboardingBirthDateValid,
                busy = busy,
                runtimeConfig = runtimeConfig,
                onSendOtp = onSendOtp,
                accountConsentPolicies = accountConsentPolicies,
                scope = scope,
                accountConsentLoading = accountConsentLoading,
                accountConsentLoadFailed = accountConsentLoadFailed,
                accountConsentLoadNonce = accountConsentLoadNonce,
                onVerifyOtp = onVerifyOtp,
                onPasswordLogin = onPasswordLogin,
                onVerifyPasswordMfa = onVerifyPasswordMfa,
                onResetPassword = onResetPassword,
                onRetryProfileHydration = onRetryProfileHydration,
                onCompleteRegistration = onCompleteRegistration,
                normalizedDisplayName = normalizedDisplayName,
                profileBirthDate = profileBirthDate,
                profileAvatarBitmap = profileAvatarBitmap,
                profileAvatarLauncher = profileAvatarLauncher,
                onSaveRegistrationProfile = onSaveRegistrationProfile,
                activeMode = currentMode,
            )
        }
        // The assist text gives way to an error, so at most one of the two grey and red lines
        // below the form describes the state.
        if (inlineAssistText.isNotBlank() && errorText.value.isBlank()) {
            Text(text = inlineAssistText, color = colors.textSecondary, style = MaterialTheme.typography.bodySmall)
        }
        // The helper line has no such rule, so it can appear together with the error line, with
        // the error placed last.
        if (helperText.value.isNotBlank()) {
            Text(text = helperText.value, color = colors.authHelper, style = MaterialTheme.typography.bodySmall)
        }
        if (errorText.value.isNotBlank()) {
            Text(text = errorText.value, color = colors.danger, style = MaterialTheme.typography.bodySmall)
        }
        // The debug entry shows only for modes nativeAuthShowsDebugEntry allows and is hidden
        // while the keyboard is up. It is disabled while busy.
        if (nativeAuthShowsDebugEntry(mode) && !imeVisible) {
            SingleLink(text = "调试进入", enabled = !busy.value, onClick = onEnterDebugSession)
        }
    }
}
