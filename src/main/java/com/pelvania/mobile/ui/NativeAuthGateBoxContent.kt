/*
 * Lays out the native sign-in gate inside the caller's box constraints: an optional brand wordmark
 * at the top and a width-capped area below it that holds the actual form. The available height
 * selects a layout spec, which supplies the horizontal padding, the top spacing and the height the
 * hero area needs, and the wordmark is drawn only when that height still fits once scaled by the
 * user's font scale. One scroll state is created here and shared by two launched effects, one
 * restarted on mode changes and one on keyboard visibility changes, and by the inner form content,
 * so all three act on the same scroll position. Every input, challenge id, cooldown, validation
 * flag and suspend auth callback belongs to the caller and is forwarded unchanged, so the form
 * reads and writes the caller's state holders directly. NativeAuthGateContent is a second entry
 * point whose avatar parameters have different names; it forwards to the same layout.
 */
package com.pelvania.mobile.ui

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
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

/**
 * Extension on BoxWithConstraintsScope so that maxHeight is the height the caller's box offers,
 * which drives both the layout spec and the choice to show the hero. Apart from the scroll state
 * and the effects created below, it keeps no state of its own: all MutableState and
 * MutableIntState parameters are holders owned by the caller, and the plain Boolean and String
 * parameters are values the caller has already derived, such as normalized phone numbers and
 * password checks. focusManager is used only by the mode-keyed effect and is not handed to the
 * inner content.
 */
@Composable
internal fun BoxWithConstraintsScope.NativeAuthGateBoxContent(
    mode: NativeAuthMode,
    imeVisible: Boolean,
    focusManager: FocusManager,
    showConnectionBadge: Boolean,
    authServiceUrl: String,
    noticeMessage: String,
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
    // Read once into a local so the layout spec and the hero check below compare against the same
    // Dp value from this measurement pass.
    val availableHeight = maxHeight
    // The spec depends only on the available height. Only three of its values are used here:
    // horizontalPadding for the outer column, heroReserveHeight for the hero check, and topSpacer
    // above the wordmark.
    val layoutSpec = resolveNativeAuthLayoutSpec(availableHeight)
    // Remembered at this level rather than inside the inner content so the focus effect and the
    // keyboard effect can share it with the form. Keeping the same call position keeps the same
    // instance across recompositions, so the scroll offset survives changes of mode or keyboard
    // state.
    val scrollState = rememberScrollState()
    // The second argument is the effect's block, and mode is its only key. LaunchedEffect
    // remembers the block from the composition in which the key last changed, so the new
    // NativeAuthGateFocusEffect built on each recomposition is ignored until mode changes. When
    // mode changes, the running effect is cancelled and a new one is launched with the current
    // focus manager and scroll state.
    LaunchedEffect(mode, NativeAuthGateFocusEffect(focusManager, scrollState))
    // Rebuilt only when keyboard visibility or the scroll state changes, so the object passed to
    // the effect below stays the same while neither of those changes.
    val imeScrollEffect = remember(imeVisible, scrollState) {
        NativeAuthGateImeScrollEffect(imeVisible, scrollState)
    }
    // Restarts whenever the keyboard appears or disappears, which cancels any run still in
    // progress for the earlier state. Because imeScrollEffect is remembered with imeVisible as a
    // key, the block launched always holds the same visibility value as the key that triggered it.
    LaunchedEffect(imeVisible, imeScrollEffect)
    // Fills the whole constraint area. Horizontal children are centered, which matters because
    // both children below cap their width at 560dp: on a wide screen they sit in the middle, not
    // against the start edge. The bottom padding keeps the form off the screen edge even when the
    // hero is hidden.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = layoutSpec.horizontalPadding)
            .padding(bottom = ListenBondSpacing.md),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The wordmark is only shown when the hero area still fits at the current font scale.
        if (availableHeight >= layoutSpec.heroReserveHeight * LocalDensity.current.fontScale) {
            // widthIn comes before fillMaxWidth, so the maximum is capped first and fillMaxWidth
            // then fills up to that cap. For example, a 760dp-wide column yields a 560dp hero
            // block, while a 360dp-wide one yields the full 360dp. The top padding from the spec
            // is the only vertical offset above the wordmark.
            Column(
                modifier = Modifier
                    .widthIn(max = 560.dp)
                    .fillMaxWidth()
                    .padding(top = layoutSpec.topSpacer),
            ) {
                // Drawn only inside this branch, so on short screens or at large font scales the
                // form starts at the top of the column with no brand row above it. With a reserve
                // of 300dp at font scale 1.3, the threshold is 390dp, so an available height of
                // 380dp hides the wordmark, while at font scale 1.0 the same 380dp shows it.
                BrandWordmark()
            }
            // Lives inside the same branch as the wordmark, so hiding the hero also removes this
            // gap and no empty space is left above the form.
            Spacer(Modifier.height(ListenBondSpacing.xl6))
        }
        // In a Column, weighted children are measured after unweighted ones, so the hero and its
        // spacer take their height first and this box gets at most what remains. With fill set to
        // false the box is not forced to that full height: a short form stays short, and a tall
        // one is limited to the remainder. Using BoxWithConstraints exposes that limit to the
        // inner content. It has the same 560dp width cap as the hero, so the two line up.
        BoxWithConstraints(
            modifier = Modifier
                .weight(1.0f, fill = false)
                .widthIn(max = 560.dp)
                .fillMaxWidth(),
        ) {
            // Each argument is forwarded under the same name it arrived with, apart from
            // scrollState, which is created above. Because the MutableState holders are passed as
            // objects, not as their current values, writes made by the form (typed text, challenge
            // ids, cooldowns, busy and error text, avatar crop drafts) land in the caller's state
            // and trigger recomposition there. The suspend callbacks are passed together with
            // scope, the coroutine scope that comes from the caller.
            NativeAuthGateInnerContent(
                scrollState = scrollState,
                imeVisible = imeVisible,
                showConnectionBadge = showConnectionBadge,
                authServiceUrl = authServiceUrl,
                noticeMessage = noticeMessage,
                mode = mode,
                motionProfile = motionProfile,
                inlineAssistText = inlineAssistText,
                colors = colors,
                onEnterDebugSession = onEnterDebugSession,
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
            )
        }
    }
}

/**
 * The gate form inside the caller's constraints. The avatar holders arrive under their confirmed
 * and draft names and are handed on under the layout's names.
 */
@Composable
internal fun BoxWithConstraintsScope.NativeAuthGateContent(
    mode: NativeAuthMode,
    imeVisible: Boolean,
    focusManager: FocusManager,
    showConnectionBadge: Boolean,
    authServiceUrl: String,
    noticeMessage: String,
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
    selectedProfileAvatarUri: MutableState<String>,
    profileAvatarRevision: MutableIntState,
    uploadedProfileAvatarRevision: MutableIntState,
    uploadedProfileAvatarAccountId: MutableState<String>,
    uploadedProfileAvatarEndpointId: MutableState<String>,
    uploadedProfileAvatarMediaKey: MutableState<String>,
    profileAvatarCropOpen: MutableState<Boolean>,
    profileAvatarTransform: MutableState<AvatarCropTransform>,
    confirmedProfileAvatarCropFrameSize: MutableState<IntSize>,
    draftProfileAvatarUri: MutableState<String>,
    draftProfileAvatarTransform: MutableState<AvatarCropTransform>,
    draftProfileAvatarCropFrameSize: MutableState<IntSize>,
    onSwitchAccount: () -> Unit,
    onboardingPasswordValid: Boolean,
    onboardingPasswordsMatch: Boolean,
    selectedProfileGender: NativeAuthProfileGender?,
    onboardingDisplayNameValid: Boolean,
    onboardingBirthDateValid: Boolean,
    busy: MutableState<Boolean>,
    runtimeConfig: RuntimeConfig,
    onSendOtp: suspend ( countryCode: String, phoneNumber: String, acceptedPolicies: List<NativeAccountConsentPolicy>, ) -> NativeOtpChallenge,
    accountConsentPolicies: MutableState<List<NativeAccountConsentPolicy>>,
    scope: CoroutineScope,
    accountConsentLoading: MutableState<Boolean>,
    accountConsentLoadFailed: MutableState<Boolean>,
    accountConsentLoadNonce: MutableIntState,
    onVerifyOtp: suspend (String, String, String) -> NativeAuthSessionSnapshot,
    onPasswordLogin: suspend ( countryCode: String, phoneNumber: String, session: NativeAuthSessionSnapshot?, acceptedPolicies: List<NativeAccountConsentPolicy>, ) -> NativePasswordLoginResult,
    onVerifyPasswordMfa: suspend (String, String, String, NativeAuthSessionSnapshot?) -> NativeAuthSessionSnapshot,
    onResetPassword: suspend (String, String, String, String, NativeAuthSessionSnapshot?) -> NativePasswordResetResult,
    onRetryProfileHydration: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot,
    onCompleteRegistration: suspend ( session: NativeAuthSessionSnapshot, displayName: String, birthDate: String, gender: String, password: String, customConsentVersionId: String, ) -> NativeAuthSessionSnapshot,
    normalizedDisplayName: String,
    profileBirthDate: String,
    profileAvatarBitmap: State<Bitmap?>,
    profileAvatarLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    onSaveRegistrationProfile: suspend (NativeAuthSessionSnapshot, String, String, String, String) -> NativeAuthSessionSnapshot,
) {
    // Delegates without adding any layout or state, so this receiver's constraints become the
    // maxHeight read by the callee. Only the avatar holders change name: the selected URI, the
    // confirmed frame size and the three draft values map to the callee's names. The same holder
    // objects pass through, so confirmed and draft avatar state are still not mixed. The parameter
    // labels written into the onSendOtp, onPasswordLogin and onCompleteRegistration function types
    // are names only; the types match the callee's unlabeled ones, so these callbacks pass
    // straight through without wrapping. Argument order is the callee's: for example,
    // onCompleteRegistration receives the session, display name, birth date, gender, password and
    // custom consent version id in that order.
    NativeAuthGateBoxContent(
        mode = mode,
        imeVisible = imeVisible,
        focusManager = focusManager,
        showConnectionBadge = showConnectionBadge,
        authServiceUrl = authServiceUrl,
        noticeMessage = noticeMessage,
        motionProfile = motionProfile,
        inlineAssistText = inlineAssistText,
        colors = colors,
        onEnterDebugSession = onEnterDebugSession,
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
        profileHydrationErrorMessage = profileHydrationErrorMessage,
        currentSession = currentSession,
        onboardingPassword = onboardingPassword,
        onboardingConfirmPassword = onboardingConfirmPassword,
        displayName = displayName,
        profileGenderKey = profileGenderKey,
        profileBirthYear = profileBirthYear,
        profileBirthMonth = profileBirthMonth,
        profileBirthDay = profileBirthDay,
        profileAvatarUri = selectedProfileAvatarUri,
        profileAvatarRevision = profileAvatarRevision,
        uploadedProfileAvatarRevision = uploadedProfileAvatarRevision,
        uploadedProfileAvatarAccountId = uploadedProfileAvatarAccountId,
        uploadedProfileAvatarEndpointId = uploadedProfileAvatarEndpointId,
        uploadedProfileAvatarMediaKey = uploadedProfileAvatarMediaKey,
        profileAvatarCropOpen = profileAvatarCropOpen,
        profileAvatarTransform = profileAvatarTransform,
        profileAvatarConfirmedCropFrameSize = confirmedProfileAvatarCropFrameSize,
        profileAvatarDraftUri = draftProfileAvatarUri,
        profileAvatarDraftTransform = draftProfileAvatarTransform,
        profileAvatarDraftCropFrameSize = draftProfileAvatarCropFrameSize,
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
    )
}
