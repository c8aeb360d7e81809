/*
 * Keeps every field of the auth gate form as Compose state and hands the holders themselves, with
 * derived validity flags and callbacks into the hosting activity, to NativeAuthGateAppContent,
 * which it invokes at the end. Keyed effects run alongside: one loads the required consent
 * policies, one ticks the two cooldowns, two decode avatar bitmaps off the main thread, and others
 * start profile hydration, request the prefill and mirror the display name. A change of the avatar
 * revision builds the cropped avatar file and uploads it.
 */
package com.pelvania.mobile.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.IntSize
import com.pelvania.mobile.MainActivity
import com.pelvania.mobile.AccountSwitchSessionClearer
import com.pelvania.mobile.NativeAuthModeSetter
import com.pelvania.mobile.NativeRegistrationCompleter
import com.pelvania.mobile.app.rememberListenBondColors
import com.pelvania.mobile.app.rememberListenBondMotionProfile
import com.pelvania.mobile.auth.NativeAccountConsentPolicy
import com.pelvania.mobile.auth.NativeAuthProfileHydrationState
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.fetchRequiredAccountConsentPolicies
import com.pelvania.mobile.loginWithPassword
import com.pelvania.mobile.profile.AvatarCropTransform
import com.pelvania.mobile.profile.buildAvatarCropFile
import com.pelvania.mobile.resetPasswordWithSession
import com.pelvania.mobile.runtime.RuntimeConfig
import com.pelvania.mobile.sendOtpChallenge
import com.pelvania.mobile.verifyOtpSession
import com.pelvania.mobile.verifyPasswordLoginMfaSession
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The auth gate: sign-in by code or password, the second factor, password reset, then the
 * registration steps (password setup and the profile with name, gender, birthday and avatar). It
 * holds the form state; the requests go through the hosting MainActivity's auth session calls.
 */
@Composable
fun NativeAuthGateApp(
    runtimeConfig: RuntimeConfig,
    mode: NativeAuthMode,
    onNicknameChange: (String) -> Unit,
    nativeSession: NativeAuthSessionSnapshot?,
    authNotice: String?,
    profileHydrationState: NativeAuthProfileHydrationState,
    profileHydrationError: String?,
    onNicknameCommit: (String) -> Unit,
    onRequestProfilePrefill: (accountId: String, nickname: String, gender: String) -> Unit,
    onRequestAvatarPick: (accountId: String, source: String, cropMode: String) -> Unit,
    onHydrateNativeProfile: (accountId: String, nickname: String, gender: String, avatarUrl: String) -> Unit,
    onManualProfileAction: (accountId: String, action: String, nickname: String, gender: String) -> Unit,
    onCompleteNewAccountRegistration: (String, String, String, String, Boolean) -> Unit,
    onPickAvatarImage: (Uri) -> Unit,
    onFinishManualProfile: (String, String, String, String, String, Boolean) -> Unit,
    onRetryProfileHydration: () -> Deferred<NativeAuthSessionSnapshot>?,
    onUploadAvatar: (accountId: String, imageUri: Uri) -> Deferred<String>,
    onSubmitProfile: (accountId: String, nickname: String, gender: String, avatarUrl: String, birthday: String) -> Deferred<NativeAuthSessionSnapshot>,
    permissionState: Any? = null,
    // The gate's content needs the next session back from each auth call; these are the host's own calls.
    activity: MainActivity,
) {
    // Passed to the content, which launches the auth requests in it; they are cancelled when this
    // composable leaves the composition.
    val scope = rememberCoroutineScope()
    val colors = rememberListenBondColors()
    val motionProfile = rememberListenBondMotionProfile()
    val focusManager = LocalFocusManager.current
    // Read on each composition; any bottom inset from the keyboard, in pixels, counts as the
    // keyboard being shown.
    val imeVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0

    // rememberSaveable fields are written to saved state, so they survive activity recreation as
    // well as recomposition.
    val phoneInput = rememberSaveable { mutableStateOf("") }
    val otpChallengeId = rememberSaveable { mutableStateOf("") }
    val otpCode = rememberSaveable { mutableStateOf("") }
    val mfaChallengeId = rememberSaveable { mutableStateOf("") }
    val mfaCode = rememberSaveable { mutableStateOf("") }
    val resetPhoneInput = rememberSaveable { mutableStateOf("") }
    val resetChallengeId = rememberSaveable { mutableStateOf("") }
    val resetCode = rememberSaveable { mutableStateOf("") }
    // Password fields, helper and error text, cooldowns and busy use plain remember: they survive
    // recomposition only and come back at their initial values after recreation.
    val resetPassword = remember { mutableStateOf("") }
    val resetConfirmPassword = remember { mutableStateOf("") }
    val helperText = remember { mutableStateOf("") }
    val errorText = remember { mutableStateOf("") }
    // Seconds left before a code can be sent again; 0 means no cooldown and stops the ticking
    // effect below.
    val otpCooldownSec = remember { mutableIntStateOf(0) }
    val resetCooldownSec = remember { mutableIntStateOf(0) }
    val agreed = rememberSaveable { mutableStateOf(false) }
    val password = remember { mutableStateOf("") }
    val onboardingPassword = remember { mutableStateOf("") }
    val onboardingConfirmPassword = remember { mutableStateOf("") }
    // The initializer runs once, so a later session with another name or gender doesn't overwrite
    // what the form holds.
    val displayName = rememberSaveable { mutableStateOf(nativeSession?.displayName.orEmpty()) }
    val profileGenderKey = rememberSaveable { mutableStateOf(nativeSession?.gender.orEmpty()) }
    val profileBirthYear = rememberSaveable { mutableStateOf("") }
    val profileBirthMonth = rememberSaveable { mutableStateOf("") }
    val profileBirthDay = rememberSaveable { mutableStateOf("") }
    val profileAvatarUri = rememberSaveable { mutableStateOf("") }
    // Bumping this counter relaunches the crop-and-upload effect below; the uploaded* holders are
    // handed to the content as they are.
    val profileAvatarRevision = remember { mutableIntStateOf(0) }
    val uploadedProfileAvatarRevision = remember { mutableIntStateOf(0) }
    val uploadedProfileAvatarAccountId = remember { mutableStateOf("") }
    val uploadedProfileAvatarEndpointId = remember { mutableStateOf("") }
    val uploadedProfileAvatarMediaKey = remember { mutableStateOf("") }
    val profileAvatarCropOpen = remember { mutableStateOf(false) }
    // The confirmed crop (uri, transform, frame size) is kept apart from the draft ones that the
    // picker resets, so a new pick doesn't disturb the confirmed avatar.
    val profileAvatarTransform = remember { mutableStateOf(AvatarCropTransform()) }
    val profileAvatarConfirmedCropFrameSize = remember { mutableStateOf(IntSize.Zero) }
    val profileAvatarDraftUri = remember { mutableStateOf("") }
    val profileAvatarDraftTransform = remember { mutableStateOf(AvatarCropTransform()) }
    val profileAvatarDraftCropFrameSize = remember { mutableStateOf(IntSize.Zero) }
    val busy = remember { mutableStateOf(false) }
    val accountConsentPolicies = remember { mutableStateOf(emptyList<NativeAccountConsentPolicy>()) }
    val accountConsentLoading = remember { mutableStateOf(false) }
    val accountConsentLoadFailed = remember { mutableStateOf(false) }
    // Incrementing the nonce changes the key of the consent effect below and fetches the policies
    // again.
    val accountConsentLoadNonce = remember { mutableIntStateOf(0) }

    // The required policies load on start and again on each retry (the nonce).
    LaunchedEffect(accountConsentLoadNonce.intValue) {
        // Loading is raised and the failure flag cleared before each fetch, so a retry drops the
        // previous failure state.
        accountConsentLoading.value = true
        accountConsentLoadFailed.value = false
        try {
            // A successful fetch replaces the list; a failed one keeps the earlier list and sets
            // the failure flag. The content treats consent as ready only for a non-empty list with
            // no load running.
            accountConsentPolicies.value = fetchRequiredAccountConsentPolicies(activity.authSessionViewModel)
        } catch (error: Exception) {
            accountConsentLoadFailed.value = true
        } finally {
            // In finally, loading drops after success and after failure alike.
            accountConsentLoading.value = false
        }
    }
    // Cooldowns count down once a second.
    LaunchedEffect(otpCooldownSec.intValue, resetCooldownSec.intValue) {
        // Both counters are keys, so each decrement relaunches the effect for another one-second
        // wait. Example: otp at 3 and reset at 0 go 3, 2, 1, 0 over about three seconds, then the
        // effect stops. Setting a counter mid-wait restarts the wait.
        if (otpCooldownSec.intValue > 0 || resetCooldownSec.intValue > 0) {
            kotlinx.coroutines.delay(1_000)
            if (otpCooldownSec.intValue > 0) otpCooldownSec.intValue -= 1
            if (resetCooldownSec.intValue > 0) resetCooldownSec.intValue -= 1
        }
    }
    // Avatar files are decoded through the current Android context on the IO dispatcher.
    val context = LocalContext.current
    // produceState starts at null; each change of the draft uri restarts the load, and the earlier
    // bitmap stays until the new decode is set.
    val profileAvatarDraftBitmap = produceState<android.graphics.Bitmap?>(null, profileAvatarDraftUri.value) {
        value = withContext(Dispatchers.IO) { loadAuthAvatarBitmap(context, profileAvatarDraftUri.value) }
    }
    // The same for the confirmed avatar uri, which is shown as the profile picture.
    val profileAvatarBitmap = produceState<android.graphics.Bitmap?>(null, profileAvatarUri.value) {
        value = withContext(Dispatchers.IO) { loadAuthAvatarBitmap(context, profileAvatarUri.value) }
    }
    // A cancelled pick gives a null uri and changes nothing.
    val profileAvatarLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            // A picked image becomes the draft with a fresh transform and opens the crop view; the
            // confirmed avatar is untouched here.
            profileAvatarDraftUri.value = uri.toString()
            profileAvatarDraftTransform.value = AvatarCropTransform()
            profileAvatarCropOpen.value = true
        }
    }
    // A session that still waits for its profile starts the read (after a code sign-in, or at start).
    LaunchedEffect(nativeSession?.sessionId) {
        // Runs on first composition and whenever the session id changes, reading the hydration
        // state only at that moment. The Deferred returned here isn't awaited; the result comes
        // back through the host.
        if (profileHydrationState == NativeAuthProfileHydrationState.LOADING) onRetryProfileHydration()
    }
    // The registration profile asks first for the profile prefill, unless a permission state is known.
    LaunchedEffect(mode, nativeSession?.accountId) {
        // Runs when the mode or account changes, only in PROFILE_SETUP with a session and no
        // permission state, and sends the form's current name and gender.
        val session = nativeSession?.takeIf { mode == NativeAuthMode.PROFILE_SETUP && permissionState == null } ?: return@LaunchedEffect
        onRequestProfilePrefill(session.accountId, displayName.value, profileGenderKey.value)
    }
    // Every change of the typed name, including its first value, is forwarded to the host.
    LaunchedEffect(displayName.value) { onNicknameChange(displayName.value) }
    // A confirmed crop is written as the settings page writes it (buildAvatarCropFile) and that file is
    // uploaded for the session's account; the form keeps its media key for the profile.
    LaunchedEffect(profileAvatarRevision.intValue) {
        // Also runs on first composition, but stops there while no draft bitmap is decoded or no
        // confirmed avatar uri is set. The draft bitmap is cropped with the confirmed frame size
        // and transform.
        val bitmap = profileAvatarDraftBitmap.value?.takeIf { profileAvatarUri.value.isNotBlank() } ?: return@LaunchedEffect
        // Without a session there is no account to upload for, so nothing is cropped.
        val session = nativeSession ?: return@LaunchedEffect
        // Writing the crop file runs on IO; a failure sets the error text and skips the upload.
        val crop = runCatching {
            withContext(Dispatchers.IO) { buildAvatarCropFile(context, bitmap, profileAvatarConfirmedCropFrameSize.value, profileAvatarTransform.value) }
        }.getOrElse { errorText.value = "头像裁剪失败，请重新选择图片。"; return@LaunchedEffect }
        try {
            // await suspends until the upload finishes; the returned string is stored as the media
            // key for the profile.
            uploadedProfileAvatarMediaKey.value = onUploadAvatar(session.accountId, Uri.fromFile(File(crop))).await()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            errorText.value = "头像上传失败，请重试。"
        }
    }

    // Normalized values and the birth date are derived again on each composition from the current
    // field text.
    val normalizedPhoneNumber = normalizeMainlandPhoneNumber(phoneInput.value)
    val normalizedResetPhoneNumber = normalizeMainlandPhoneNumber(resetPhoneInput.value)
    val normalizedDisplayName = displayName.value.trim()
    // An empty result counts as no valid birth date (onboardingBirthDateValid checks isNotEmpty).
    val profileBirthDate = buildProfileBirthDate(profileBirthYear.value, profileBirthMonth.value, profileBirthDay.value)
    val authServiceUrl = runtimeConfig.apiUrl
    // The content gets the MutableState holders themselves, so its edits land in the state above.
    // A password reset uses the session call when a session exists, and the view model's result
    // call otherwise. Retrying hydration awaits the host's Deferred, or hands back the same
    // session when the host returns null. Saving the profile passes the avatar key before the
    // birth date, which is the parameter order onSubmitProfile takes.
    NativeAuthGateAppContent(
        mode = mode,
        profileAvatarDraftBitmap = profileAvatarDraftBitmap,
        profileAvatarDraftCropFrameSize = profileAvatarDraftCropFrameSize,
        profileAvatarDraftTransform = profileAvatarDraftTransform,
        profileAvatarCropOpen = profileAvatarCropOpen,
        profileAvatarDraftUri = profileAvatarDraftUri,
        profileAvatarUri = profileAvatarUri,
        profileAvatarTransform = profileAvatarTransform,
        profileAvatarConfirmedCropFrameSize = profileAvatarConfirmedCropFrameSize,
        profileAvatarRevision = profileAvatarRevision,
        uploadedProfileAvatarRevision = uploadedProfileAvatarRevision,
        uploadedProfileAvatarAccountId = uploadedProfileAvatarAccountId,
        uploadedProfileAvatarEndpointId = uploadedProfileAvatarEndpointId,
        uploadedProfileAvatarMediaKey = uploadedProfileAvatarMediaKey,
        imeVisible = imeVisible,
        focusManager = focusManager,
        showConnectionBadge = NativeAuthGateCopy.shouldShowConnectionBadge(authServiceUrl),
        authServiceUrl = authServiceUrl,
        noticeMessage = authNotice.orEmpty(),
        motionProfile = motionProfile,
        inlineAssistText = when (mode) {
            // The hint appears only once a password is typed. Example: "abc" fails the 8..32
            // length and gives the rule hint; "abcd1234" against "abcd1235" gives the mismatch
            // hint; a matching valid pair gives null, and orEmpty turns that into "".
            NativeAuthMode.PASSWORD_SETUP -> onboardingPassword.value.takeIf(String::isNotEmpty)?.let { releasePasswordAssistText(it, onboardingConfirmPassword.value) }
            // The reset form applies the same rule to its new password and confirmation.
            NativeAuthMode.RESET -> resetPassword.value.takeIf(String::isNotEmpty)?.let { releasePasswordAssistText(it, resetConfirmPassword.value) }
            else -> null
        }.orEmpty(),
        colors = colors,
        onEnterDebugSession = {},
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
        authServiceAvailable = authServiceUrl.isNotBlank(),
        accountConsentReady = accountConsentPolicies.value.isNotEmpty() && !accountConsentLoading.value,
        agreed = agreed,
        password = password,
        onModeChange = NativeAuthModeSetter(activity.authSessionViewModel),
        normalizedResetPhoneNumber = normalizedResetPhoneNumber,
        resetPasswordValid = isValidNativeAuthPassword(resetPassword.value),
        resetPasswordsMatch = resetPassword.value == resetConfirmPassword.value,
        profileHydrationState = profileHydrationState,
        profileHydrationErrorMessage = profileHydrationError.orEmpty(),
        currentSession = nativeSession,
        onboardingPassword = onboardingPassword,
        onboardingConfirmPassword = onboardingConfirmPassword,
        displayName = displayName,
        profileGenderKey = profileGenderKey,
        profileBirthYear = profileBirthYear,
        profileBirthMonth = profileBirthMonth,
        profileBirthDay = profileBirthDay,
        onSwitchAccount = AccountSwitchSessionClearer(activity),
        onboardingPasswordValid = isValidNativeAuthPassword(onboardingPassword.value),
        onboardingPasswordsMatch = onboardingPassword.value == onboardingConfirmPassword.value,
        selectedProfileGender = NativeAuthProfileGender.entries.firstOrNull { it.wireValue == profileGenderKey.value },
        onboardingDisplayNameValid = normalizedDisplayName.length in 1..80,
        onboardingBirthDateValid = profileBirthDate.isNotEmpty(),
        busy = busy,
        runtimeConfig = runtimeConfig,
        onSendOtp = { phone, purpose, policies -> activity.sendOtpChallenge(phone, purpose, policies) },
        accountConsentPolicies = accountConsentPolicies,
        scope = scope,
        accountConsentLoading = accountConsentLoading,
        accountConsentLoadFailed = accountConsentLoadFailed,
        accountConsentLoadNonce = accountConsentLoadNonce,
        onVerifyOtp = { challengeId, phone, code -> activity.verifyOtpSession(challengeId, phone, code) },
        onPasswordLogin = { phone, secret, session, policies -> activity.loginWithPassword(phone, secret, session, policies) },
        onVerifyPasswordMfa = { challengeId, phone, code, session ->
            activity.verifyPasswordLoginMfaSession(challengeId, phone, code, session)
        },
        onResetPassword = { challengeId, phone, code, newPassword, session ->
            session?.let { activity.resetPasswordWithSession(challengeId, phone, code, newPassword, it) }
                ?: activity.authSessionViewModel.resetPasswordResult(challengeId, phone, code, newPassword, session)
        },
        onRetryProfileHydration = { session -> onRetryProfileHydration()?.await() ?: session },
        onCompleteRegistration = { session, secret, name, gender, birthDate, avatarKey ->
            NativeRegistrationCompleter(activity).invoke(session, name, secret, gender, birthDate, avatarKey)
        },
        normalizedDisplayName = normalizedDisplayName,
        profileBirthDate = profileBirthDate,
        profileAvatarBitmap = profileAvatarBitmap,
        profileAvatarLauncher = profileAvatarLauncher,
        onSaveRegistrationProfile = { session, name, gender, birthDate, avatarKey ->
            onSubmitProfile(session.accountId, name, gender, avatarKey, birthDate).await()
        },
    ).invoke()
}
