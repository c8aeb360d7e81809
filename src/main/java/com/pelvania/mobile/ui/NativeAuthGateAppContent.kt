/*
 * Renders the native sign-in gate as an object that can be called like a composable. Calling it
 * lays out the auth form inside a full-size box padded for the system bars and the keyboard. In
 * profile setup mode, while the crop flag is set, it also draws an avatar crop overlay. The form's
 * state arrives through the constructor as Compose state holders, plain values and callbacks, and
 * is forwarded to NativeAuthGateContent, so the caller keeps ownership of it. The avatar has two
 * sets of holders: a draft URI, transform and frame size that the overlay edits, and confirmed
 * ones that change only when a crop is confirmed, which also bumps a revision and clears the
 * recorded upload identifiers.
 */
package com.pelvania.mobile.ui

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.IntSize
import com.pelvania.mobile.app.ListenBondColors
import com.pelvania.mobile.app.ListenBondMotionProfile
import com.pelvania.mobile.auth.NativeAccountConsentPolicy
import com.pelvania.mobile.auth.NativeAuthProfileHydrationState
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeOtpChallenge
import com.pelvania.mobile.auth.NativePasswordLoginResult
import com.pelvania.mobile.auth.NativePasswordResetResult
import com.pelvania.mobile.profile.AvatarCropTransform
import com.pelvania.mobile.runtime.RuntimeConfig
import kotlinx.coroutines.CoroutineScope

internal class NativeAuthGateAppContent(
    private val mode: NativeAuthMode,
    private val profileAvatarDraftBitmap: State<Bitmap?>,
    private val profileAvatarDraftCropFrameSize: MutableState<IntSize>,
    private val profileAvatarDraftTransform: MutableState<AvatarCropTransform>,
    private val profileAvatarCropOpen: MutableState<Boolean>,
    private val profileAvatarDraftUri: MutableState<String>,
    private val profileAvatarUri: MutableState<String>,
    private val profileAvatarTransform: MutableState<AvatarCropTransform>,
    private val profileAvatarConfirmedCropFrameSize: MutableState<IntSize>,
    private val profileAvatarRevision: MutableIntState,
    private val uploadedProfileAvatarRevision: MutableIntState,
    private val uploadedProfileAvatarAccountId: MutableState<String>,
    private val uploadedProfileAvatarEndpointId: MutableState<String>,
    private val uploadedProfileAvatarMediaKey: MutableState<String>,
    private val imeVisible: Boolean,
    private val focusManager: FocusManager,
    private val showConnectionBadge: Boolean,
    private val authServiceUrl: String,
    private val noticeMessage: String,
    private val motionProfile: ListenBondMotionProfile,
    private val inlineAssistText: String,
    private val colors: ListenBondColors,
    private val onEnterDebugSession: () -> Unit,
    private val phoneInput: MutableState<String>,
    private val otpChallengeId: MutableState<String>,
    private val otpCode: MutableState<String>,
    private val mfaChallengeId: MutableState<String>,
    private val mfaCode: MutableState<String>,
    private val resetPhoneInput: MutableState<String>,
    private val resetChallengeId: MutableState<String>,
    private val resetCode: MutableState<String>,
    private val resetPassword: MutableState<String>,
    private val resetConfirmPassword: MutableState<String>,
    private val helperText: MutableState<String>,
    private val errorText: MutableState<String>,
    private val otpCooldownSec: MutableIntState,
    private val resetCooldownSec: MutableIntState,
    private val normalizedPhoneNumber: String,
    private val authServiceAvailable: Boolean,
    private val accountConsentReady: Boolean,
    private val agreed: MutableState<Boolean>,
    private val password: MutableState<String>,
    private val onModeChange: (NativeAuthMode) -> Unit,
    private val normalizedResetPhoneNumber: String,
    private val resetPasswordValid: Boolean,
    private val resetPasswordsMatch: Boolean,
    private val profileHydrationState: NativeAuthProfileHydrationState,
    private val profileHydrationErrorMessage: String,
    private val currentSession: NativeAuthSessionSnapshot?,
    private val onboardingPassword: MutableState<String>,
    private val onboardingConfirmPassword: MutableState<String>,
    private val displayName: MutableState<String>,
    private val profileGenderKey: MutableState<String>,
    private val profileBirthYear: MutableState<String>,
    private val profileBirthMonth: MutableState<String>,
    private val profileBirthDay: MutableState<String>,
    private val onSwitchAccount: () -> Unit,
    private val onboardingPasswordValid: Boolean,
    private val onboardingPasswordsMatch: Boolean,
    private val selectedProfileGender: NativeAuthProfileGender?,
    private val onboardingDisplayNameValid: Boolean,
    private val onboardingBirthDateValid: Boolean,
    private val busy: MutableState<Boolean>,
    private val runtimeConfig: RuntimeConfig,
    private val onSendOtp: suspend (
        countryCode: String,
        phoneNumber: String,
        acceptedPolicies: List<NativeAccountConsentPolicy>,
    ) -> NativeOtpChallenge,
    private val accountConsentPolicies: MutableState<List<NativeAccountConsentPolicy>>,
    private val scope: CoroutineScope,
    private val accountConsentLoading: MutableState<Boolean>,
    private val accountConsentLoadFailed: MutableState<Boolean>,
    private val accountConsentLoadNonce: MutableIntState,
    private val onVerifyOtp: suspend (String, String, String) -> NativeAuthSessionSnapshot,
    private val onPasswordLogin: suspend (
        countryCode: String,
        phoneNumber: String,
        session: NativeAuthSessionSnapshot?,
        acceptedPolicies: List<NativeAccountConsentPolicy>,
    ) -> NativePasswordLoginResult,
    private val onVerifyPasswordMfa: suspend (String, String, String, NativeAuthSessionSnapshot?) -> NativeAuthSessionSnapshot,
    private val onResetPassword: suspend (String, String, String, String, NativeAuthSessionSnapshot?) -> NativePasswordResetResult,
    private val onRetryProfileHydration: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot,
    private val onCompleteRegistration: suspend (
        session: NativeAuthSessionSnapshot,
        displayName: String,
        birthDate: String,
        gender: String,
        password: String,
        customConsentVersionId: String,
    ) -> NativeAuthSessionSnapshot,
    private val normalizedDisplayName: String,
    private val profileBirthDate: String,
    private val profileAvatarBitmap: State<Bitmap?>,
    private val profileAvatarLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val onSaveRegistrationProfile: suspend (NativeAuthSessionSnapshot, String, String, String, String) -> NativeAuthSessionSnapshot,
) : @Composable () -> Unit {
    // The method keeps no state of its own. Its length comes from passing each constructor
    // argument through one by one, and both branches below read the holders again on every
    // recomposition.
    @Suppress("LongMethod")
    @Composable
    override operator fun invoke() {
        // Each window-insets modifier consumes the inset it pads. When imePadding follows
        // navigationBarsPadding, the part of the keyboard that overlaps the navigation bar is
        // therefore not counted twice, and the content shrinks only by the rest while the keyboard
        // is open.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding(),
        ) {
            // Holders are passed by reference, so edits made inside the form land in the same
            // state that the overlay and the caller read. Several names change on the way.
            // profileAvatarUri becomes selectedProfileAvatarUri and the confirmed frame size
            // becomes confirmedProfileAvatarCropFrameSize. The draft URI, transform and frame size
            // are passed as their draft-prefixed counterparts. The form thus sees both the
            // confirmed and the draft avatar state, while profileAvatarDraftBitmap is read only by
            // the overlay.
            NativeAuthGateContent(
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
                selectedProfileAvatarUri = profileAvatarUri,
                profileAvatarRevision = profileAvatarRevision,
                uploadedProfileAvatarRevision = uploadedProfileAvatarRevision,
                uploadedProfileAvatarAccountId = uploadedProfileAvatarAccountId,
                uploadedProfileAvatarEndpointId = uploadedProfileAvatarEndpointId,
                uploadedProfileAvatarMediaKey = uploadedProfileAvatarMediaKey,
                profileAvatarCropOpen = profileAvatarCropOpen,
                profileAvatarTransform = profileAvatarTransform,
                confirmedProfileAvatarCropFrameSize = profileAvatarConfirmedCropFrameSize,
                draftProfileAvatarUri = profileAvatarDraftUri,
                draftProfileAvatarTransform = profileAvatarDraftTransform,
                draftProfileAvatarCropFrameSize = profileAvatarDraftCropFrameSize,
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
        // The crop overlay is drawn above the form while a picked avatar is being framed.
        if (profileAvatarCropOpen.value &&
            mode == NativeAuthMode.PROFILE_SETUP
        ) {
            // The overlay receives plain values, not holders, and reports gestures and layout
            // through onTransformChange and onFrameSizeChange, which write only the draft holders.
            // canConfirm needs a loaded draft bitmap and a frame whose width and height are both
            // above zero. Until the overlay reports a size, the frame is IntSize.Zero and confirm
            // stays off. onPickAnother launches the image-only picker again and leaves the overlay
            // open. onCancel closes the overlay and resets the draft URI, transform and frame size
            // to their empty defaults, leaving the confirmed avatar as it was.
            ProfileAvatarCropOverlay(
                bitmap = profileAvatarDraftBitmap.value,
                transform = profileAvatarDraftTransform.value,
                cropFrameSize = profileAvatarDraftCropFrameSize.value,
                onTransformChange = { nextTransform ->
                    profileAvatarDraftTransform.value = nextTransform
                },
                onFrameSizeChange = { frameSize ->
                    profileAvatarDraftCropFrameSize.value = frameSize
                },
                canConfirm = profileAvatarDraftBitmap.value != null &&
                    profileAvatarDraftCropFrameSize.value.width > 0 &&
                    profileAvatarDraftCropFrameSize.value.height > 0,
                onPickAnother = {
                    profileAvatarLauncher.launch(
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                    )
                },
                onCancel = {
                    profileAvatarCropOpen.value = false
                    profileAvatarDraftUri.value = ""
                    profileAvatarDraftTransform.value = AvatarCropTransform()
                    profileAvatarDraftCropFrameSize.value = IntSize.Zero
                },
                onConfirm = {
                    val frameSize = profileAvatarDraftCropFrameSize.value
                    if (profileAvatarDraftBitmap.value != null && frameSize.width > 0 && frameSize.height > 0) {
                        // onConfirm repeats the canConfirm test against a single read of the frame
                        // size. When the bitmap is missing or a side is zero, nothing is written
                        // and the overlay stays open. Otherwise the draft values are copied into
                        // the confirmed holders in the steps below.
                        profileAvatarUri.value = profileAvatarDraftUri.value
                        profileAvatarTransform.value = profileAvatarDraftTransform.value
                        // The frame size the transform was edited in is stored alongside the
                        // confirmed transform. Anything that later reads the confirmed transform
                        // therefore also has the frame it was measured against, for example a
                        // 300x300 frame kept with the transform framed inside it.
                        profileAvatarConfirmedCropFrameSize.value = frameSize
                        // Each confirm gives the avatar a new revision, for example 2 becomes 3.
                        // Because the uploaded revision is set to 0 on the next line, the two
                        // revisions no longer match after any confirm.
                        profileAvatarRevision.intValue += 1
                        uploadedProfileAvatarRevision.intValue = 0
                        // Clearing the account id, endpoint id and media key removes the record of
                        // any earlier upload, so no upload details from the previous image remain
                        // attached to the newly confirmed one.
                        uploadedProfileAvatarAccountId.value = ""
                        uploadedProfileAvatarEndpointId.value = ""
                        uploadedProfileAvatarMediaKey.value = ""
                        // The overlay closes only after every confirmed holder has been written.
                        // Unlike onCancel, this path leaves the draft URI, transform and frame
                        // size as they were.
                        profileAvatarCropOpen.value = false
                    }
                },
            )
        }
    }
}
