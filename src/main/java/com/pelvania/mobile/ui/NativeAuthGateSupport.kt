/*
 * Holds the plain helpers and callable actions behind the native sign-in gate: input sanitizing
 * and phone normalization, the enabled checks for the code request, code verification and
 * password-setup buttons, birth-date alignment, avatar decoding and reset, and the actions that
 * send a code, apply password-login results, finish registration, save the profile and switch
 * accounts. All form state lives in Compose MutableState holders owned by the caller, and these
 * helpers read or write them directly, so each change shows at the next recomposition. Network
 * work goes through launchBusyAction, which guards a shared busy flag, clears the old error first
 * and releases busy in its finally block. currentFlowLocalState and applyFlowLocalState copy the
 * same fourteen holders out to a NativeAuthFlowLocalState value and back.
 */
package com.pelvania.mobile.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeOtpChallenge
import com.pelvania.mobile.auth.NativePasswordLoginResult
import com.pelvania.mobile.auth.NativeProductProfileStatus
import com.pelvania.mobile.auth.isIncompleteRegistration
import com.pelvania.mobile.auth.requiresPasswordSetup
import com.pelvania.mobile.profile.AvatarCropTransform
import com.pelvania.mobile.releaseUiFailureMessage
import java.time.YearMonth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs one auth request while busy is set. A failure becomes the error text; busy is cleared on
 * every path. When clearHelperTextOnStart is set, the helper text is cleared as the request starts.
 */
internal fun <T> launchBusyAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    errorText: MutableState<String>,
    helperText: MutableState<String>,
    clearHelperTextOnStart: Boolean = false,
    onSuccess: (T) -> Unit = LaunchBusyActionNoOp,
    action: suspend () -> T,
) {
    // A tap while a request on the same busy holder is still running is dropped, not queued; busy
    // is only set back in the finally block below, so requests sharing one holder do not overlap
    // through this function.
    if (busy.value) return
    val onError = LaunchBusyErrorSetter(errorText)
    val onFinish = LaunchBusyFinishAction(busy)
    busy.value = true
    // The previous failure is cleared so a stale message is not shown while the new request runs.
    errorText.value = ""
    if (clearHelperTextOnStart) helperText.value = ""
    scope.launch {
        try {
            // onSuccess runs inside the try, so an exception thrown by onSuccess itself is also
            // turned into the error text.
            onSuccess(action())
        } catch (error: kotlinx.coroutines.CancellationException) {
            // Cancellation is rethrown so a cancelled scope stops without showing a failure
            // message; the finally block still runs and clears busy.
            throw error
        } catch (error: Exception) {
            // Any other exception becomes the user-facing text, using the sign-in fallback when
            // releaseUiFailureMessage has nothing more specific.
            onError(releaseAuthFailureMessage(error))
        } finally {
            onFinish()
        }
    }
}

/** The message shown for a failed sign-in request. */
internal fun releaseAuthFailureMessage(error: Throwable): String =
    releaseUiFailureMessage(error, "登录服务暂时不可用，请稍后再试。")

/**
 * Reads fourteen holders into one NativeAuthFlowLocalState value; applyFlowLocalState uses the
 * same field-to-holder pairing, so a snapshot taken here and applied later restores the flow. The
 * login password, onboarding passwords, display name and profile fields are not part of it.
 */
internal fun currentFlowLocalState(
    phoneInputState: MutableState<String>,
    otpChallengeIdState: MutableState<String>,
    otpCodeState: MutableState<String>,
    mfaChallengeIdState: MutableState<String>,
    mfaCodeState: MutableState<String>,
    resetPhoneInputState: MutableState<String>,
    resetChallengeIdState: MutableState<String>,
    resetCodeState: MutableState<String>,
    resetPasswordState: MutableState<String>,
    resetConfirmPasswordState: MutableState<String>,
    helperTextState: MutableState<String>,
    errorTextState: MutableState<String>,
    otpCooldownSecState: MutableIntState,
    resetCooldownSecState: MutableIntState,
): NativeAuthFlowLocalState = NativeAuthFlowLocalState(
    phoneInput = phoneInputState.value,
    otpChallengeId = otpChallengeIdState.value,
    otpCode = otpCodeState.value,
    mfaChallengeId = mfaChallengeIdState.value,
    mfaCode = mfaCodeState.value,
    resetPhoneInput = resetPhoneInputState.value,
    resetChallengeId = resetChallengeIdState.value,
    resetCode = resetCodeState.value,
    resetPassword = resetPasswordState.value,
    resetConfirmPassword = resetConfirmPasswordState.value,
    helperText = helperTextState.value,
    errorText = errorTextState.value,
    otpCooldownSec = otpCooldownSecState.intValue,
    resetCooldownSec = resetCooldownSecState.intValue,
)

/**
 * Each assignment is a separate state write. A field added to NativeAuthFlowLocalState has to be
 * added both here and in currentFlowLocalState, or it will not survive the round trip.
 */
internal fun applyFlowLocalState(
    phoneInputState: MutableState<String>,
    otpChallengeIdState: MutableState<String>,
    otpCodeState: MutableState<String>,
    mfaChallengeIdState: MutableState<String>,
    mfaCodeState: MutableState<String>,
    resetPhoneInputState: MutableState<String>,
    resetChallengeIdState: MutableState<String>,
    resetCodeState: MutableState<String>,
    resetPasswordState: MutableState<String>,
    resetConfirmPasswordState: MutableState<String>,
    helperTextState: MutableState<String>,
    errorTextState: MutableState<String>,
    otpCooldownSecState: MutableIntState,
    resetCooldownSecState: MutableIntState,
    localState: NativeAuthFlowLocalState,
) {
    phoneInputState.value = localState.phoneInput
    otpChallengeIdState.value = localState.otpChallengeId
    otpCodeState.value = localState.otpCode
    mfaChallengeIdState.value = localState.mfaChallengeId
    mfaCodeState.value = localState.mfaCode
    resetPhoneInputState.value = localState.resetPhoneInput
    resetChallengeIdState.value = localState.resetChallengeId
    resetCodeState.value = localState.resetCode
    resetPasswordState.value = localState.resetPassword
    resetConfirmPasswordState.value = localState.resetConfirmPassword
    helperTextState.value = localState.helperText
    errorTextState.value = localState.errorText
    otpCooldownSecState.intValue = localState.otpCooldownSec
    resetCooldownSecState.intValue = localState.resetCooldownSec
}

/** Digits only, at most 8, e.g. "12-34 5678 90" becomes "12345678". */
internal fun sanitizeOtpCode(value: String): String = value.filter(Char::isDigit).take(8)

/** Digits only, at most the 11 digits of a mainland number. */
internal fun sanitizeMainlandPhone(value: String): String = value.filter(Char::isDigit).take(11)

/** "+8613800000000" or "13800000000" both give "13800000000"; null gives "". */
internal fun extractMainlandPhone(phoneNumber: String?): String {
    // Keeps digits only, so "+86 138-0000-0000" becomes "8613800000000" before the length check.
    val digits = phoneNumber.orEmpty().filter(Char::isDigit)
    // Only a 13-digit string starting with 86 loses its country code. Anything else keeps its last
    // 11 digits, so an input shorter than that, such as "13800", comes back unchanged.
    return if (digits.length == 13 && digits.startsWith("86")) digits.drop(2) else digits.takeLast(11)
}

/**
 * Accepts exactly 11 digits with a leading 1 and nothing else, so "+86" or separators fail and
 * callers sanitize first. The Regex is built on every call.
 */
internal fun isValidUnifiedAuthPhoneNumber(value: String): Boolean =
    Regex("^1\\d{10}$").matches(value)

/** "+86" and the 11 digits when the input is a whole mainland number, else "". */
internal fun normalizeMainlandPhoneNumber(value: String): String {
    // Sanitizing first lets "138 0000 0000" pass. Digits after the eleventh are dropped before the
    // check, and a short input such as "1380000" gives "".
    val digits = sanitizeMainlandPhone(value)
    return if (isValidUnifiedAuthPhoneNumber(digits)) "+86$digits" else ""
}

/** The gate mode a session lands on; OTP means the session leaves the gate. */
internal fun authModeForSession(snapshot: NativeAuthSessionSnapshot): NativeAuthMode = when {
    // Branch order matters. A password-setup stage wins only when the profile is already COMPLETE;
    // otherwise it falls through, and an incomplete registration stage or an INCOMPLETE profile
    // lands on PROFILE_SETUP before any password step.
    snapshot.authStage.requiresPasswordSetup() &&
        snapshot.productProfileStatus == NativeProductProfileStatus.COMPLETE -> NativeAuthMode.PASSWORD_SETUP
    snapshot.authStage.isIncompleteRegistration() -> NativeAuthMode.PROFILE_SETUP
    snapshot.productProfileStatus == NativeProductProfileStatus.INCOMPLETE -> NativeAuthMode.PROFILE_SETUP
    else -> NativeAuthMode.OTP
}

/** "聆伴用户" plus the last four digits of the phone number, when there are four. */
internal fun buildDefaultDisplayName(phoneNumber: String?): String {
    // Null becomes "" and separators are dropped, so "+86 138 0000 1234" yields the prefix plus
    // "1234". Fewer than four digits gives the bare prefix.
    val digits = phoneNumber.orEmpty().filter(Char::isDigit)
    return if (digits.length >= 4) "聆伴用户" + digits.takeLast(4) else "聆伴用户"
}

/** The debug code travels with the challenge only in IP debug mode. */
internal fun resolveOtpChallengePrefillCode(challenge: NativeOtpChallenge, ipDebugMode: Boolean): String? =
    challenge.debugOtpCode?.let(::sanitizeOtpCode)?.takeIf { ipDebugMode && it.isNotEmpty() }

/**
 * The choice follows resolveOtpChallengePrefillCode, so the debug notice appears only when a
 * non-empty code was actually prefilled. Otherwise the notice names the masked number from the
 * challenge.
 */
internal fun releaseOtpChallengeNotice(challenge: NativeOtpChallenge, ipDebugMode: Boolean): String =
    if (resolveOtpChallengePrefillCode(challenge, ipDebugMode) != null) {
        "调试验证码已自动填入。"
    } else {
        "验证码已发送至 ${challenge.phoneNumberMasked}，请留意短信。"
    }

/** The server's retry delay, or 60 seconds when it gives none. */
internal fun otpCooldownSeconds(challenge: NativeOtpChallenge): Int =
    challenge.retryAfterSeconds?.takeIf { it > 0 } ?: 60

/** Stores the challenge of a sent login code: id, optional debug prefill, notice and cooldown. */
internal class OtpSendAction(
    private val runtimeConfig: com.pelvania.mobile.runtime.RuntimeConfig,
    private val otpChallengeId: MutableState<String>,
    private val otpCode: MutableState<String>,
    private val helperText: MutableState<String>,
    private val otpCooldownSec: MutableIntState,
) : (NativeOtpChallenge) -> Unit {
    /**
     * Each holder is written once. The code field is only overwritten when a prefill exists, so
     * outside debug mode a code the user already typed survives a resend.
     */
    override fun invoke(challenge: NativeOtpChallenge) {
        otpChallengeId.value = challenge.challengeId
        resolveOtpChallengePrefillCode(challenge, runtimeConfig.ipDebugMode)?.let { otpCode.value = it }
        helperText.value = releaseOtpChallengeNotice(challenge, runtimeConfig.ipDebugMode)
        // A missing, zero or negative retry delay from the server gives the 60-second default.
        otpCooldownSec.intValue = otpCooldownSeconds(challenge)
    }
}

/** An MFA result keeps its challenge and switches to MFA mode; a session is applied like an OTP login. */
internal fun passwordModeSwitch(
    onModeChange: (NativeAuthMode) -> Unit,
    phoneInput: MutableState<String>,
    displayName: MutableState<String>,
    mfaChallengeId: MutableState<String>,
): (NativePasswordLoginResult) -> Unit = { result ->
    when (result) {
        is NativePasswordLoginResult.RequiresMfa -> {
            // The challenge id is stored before the mode change, so the MFA form has it as soon as
            // it is shown.
            mfaChallengeId.value = result.challenge.challengeId
            onModeChange(NativeAuthMode.MFA)
        }
        is NativePasswordLoginResult.Session ->
            ApplySessionSnapshot(onModeChange, phoneInput, displayName).invoke(result.session)
    }
}

/**
 * Every input must hold. For example, while the cooldown is counting down, cooldownReady is false
 * and the send button stays disabled even with a valid phone and both consents.
 */
internal fun canRequestNativeOtp(
    hasPhoneNumber: Boolean,
    cooldownReady: Boolean,
    serviceReady: Boolean,
    agreementConfirmed: Boolean,
    accountConsentReady: Boolean,
    busy: Boolean,
): Boolean = hasPhoneNumber && cooldownReady && serviceReady && agreementConfirmed && accountConsentReady && !busy

/**
 * Adds the code shape and an existing challenge to the send checks, so verification can't be
 * submitted before a code was requested.
 */
internal fun canSubmitNativeOtpVerification(
    hasPhoneNumber: Boolean,
    otpCodeLooksValid: Boolean,
    challengeReady: Boolean,
    agreementConfirmed: Boolean,
    accountConsentReady: Boolean,
    serviceReady: Boolean,
    busy: Boolean,
): Boolean = hasPhoneNumber && otpCodeLooksValid && challengeReady && agreementConfirmed &&
    accountConsentReady && serviceReady && !busy

/**
 * Needs a live session, a password that passes the rules and matches its confirmation, a ready
 * service and no request in flight.
 */
internal fun canSubmitNativePasswordSetup(
    hasSession: Boolean,
    onboardingPasswordValid: Boolean,
    onboardingPasswordsMatch: Boolean,
    serviceReady: Boolean,
    busy: Boolean,
): Boolean = hasSession && onboardingPasswordValid && onboardingPasswordsMatch && serviceReady && !busy

/** 8 to 32 characters with a letter and a digit and no control characters. */
internal fun isValidNativeAuthPassword(value: String): Boolean =
    value.length in 8..32 && value.any(Char::isLetter) && value.any(Char::isDigit) && value.none(Char::isISOControl)

/** Days of the month, 31 while year or month is unknown. */
internal fun authBirthDateDaysInMonth(year: String?, month: String?): Int {
    // An unparsable month or one outside 1..12 returns 31, so no day is clamped early.
    val y = year?.toIntOrNull()
    val m = month?.toIntOrNull()?.takeIf { it in 1..12 } ?: return 31
    // An unknown year uses 2000, a leap year, so February allows 29 days until a year is picked.
    // For example, ("", "2") gives 29 and ("2023", "2") gives 28.
    return YearMonth.of(y ?: 2000, m).lengthOfMonth()
}

/** A month after the current one in the current year is dropped. */
internal fun alignedBirthMonthForYear(year: String, month: String): String {
    // Uses the device clock.
    val now = YearMonth.now()
    val m = month.toIntOrNull() ?: return month
    // In June of the current year, a month of "9" becomes "" and must be picked again. Past years
    // keep any month, and a non-numeric month is returned unchanged.
    return if (year.toIntOrNull() == now.year && m > now.monthValue) "" else month
}

/** A day past the month's end is pulled back to the last day. */
internal fun alignedBirthDayForDate(year: String, month: String, day: String): String {
    // An unparsable day is returned as given.
    val d = day.toIntOrNull() ?: return day
    val maxDay = authBirthDateDaysInMonth(year, month)
    // For example, ("2023", "2", "31") clamps to "28". With an unknown month the limit is 31, so
    // nothing is clamped.
    return if (d > maxDay) maxDay.toString() else day
}

/** "yyyy-MM-dd" once year, month and day are all picked, else "". */
internal fun buildProfileBirthDate(year: String, month: String, day: String): String {
    // An empty or non-numeric part yields "", which callers treat as no birthday.
    val y = year.toIntOrNull() ?: return ""
    val m = month.toIntOrNull() ?: return ""
    val d = day.toIntOrNull() ?: return ""
    // The parts are zero-padded, so ("1995", "3", "7") gives "1995-03-07".
    return "%04d-%02d-%02d".format(y, m, d)
}

/** Drops the picked avatar, confirmed and draft, so the default avatar is used. */
internal fun useDefaultProfileAvatar(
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
    errorText: MutableState<String>,
    helperText: MutableState<String>,
) {
    // Clearing the URI and raising the revision together gives the avatar state a new value, even
    // when the URI was already empty.
    profileAvatarUri.value = ""
    profileAvatarRevision.intValue += 1
    // The uploaded media key is what PasswordSetupAction and SaveProfileAction send. Clearing it,
    // together with its revision, account and endpoint, makes the next save carry an empty key.
    uploadedProfileAvatarRevision.intValue = 0
    uploadedProfileAvatarAccountId.value = ""
    uploadedProfileAvatarEndpointId.value = ""
    uploadedProfileAvatarMediaKey.value = ""
    // The crop overlay closes, and both the confirmed and the draft framing go back to the default
    // transform and a zero frame, so no old crop is applied to a later pick.
    profileAvatarCropOpen.value = false
    profileAvatarTransform.value = AvatarCropTransform()
    profileAvatarConfirmedCropFrameSize.value = IntSize.Zero
    profileAvatarDraftUri.value = ""
    profileAvatarDraftTransform.value = AvatarCropTransform()
    profileAvatarDraftCropFrameSize.value = IntSize.Zero
    errorText.value = ""
    // SwitchPhoneAction overwrites this notice afterwards.
    helperText.value = "将使用默认头像。"
}

/** Decodes a picked image, scaled down to at most 1024 px; null when it can't be read. */
internal fun loadAuthAvatarBitmap(context: Context, uri: String): Bitmap? {
    // A blank URI short-circuits to null without touching the content resolver.
    if (uri.isBlank()) return null
    // Any exception while parsing, opening or decoding makes the whole call return null.
    return runCatching {
        val parsed = Uri.parse(uri)
        // The first pass only reads the dimensions into bounds. That stream is consumed, so a
        // second one is opened for the real decode.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(parsed)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        // Doubles the sample until the longer side fits. A 4000 px side gives 4000, 2000, then
        // 1000, so sample is 4. A 2048 px side stops at 2 because 1024 is not over the limit. If
        // no dimensions were read, the loop does not run and sample stays 1.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 1024) sample *= 2
        // A null stream here makes the result null.
        context.contentResolver.openInputStream(parsed)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        }
    }.getOrNull()
}

/** The debug entry shows on the sign-in forms only. */
internal fun nativeAuthShowsDebugEntry(mode: NativeAuthMode): Boolean =
    mode == NativeAuthMode.OTP || mode == NativeAuthMode.PASSWORD

/** Leaves the account: every typed value, challenge, cooldown and avatar is dropped first. */
internal class SwitchPhoneAction(
    private val onSwitchAccount: () -> Unit,
    private val phoneInput: MutableState<String>,
    private val otpCode: MutableState<String>,
    private val password: MutableState<String>,
    private val mfaCode: MutableState<String>,
    private val resetPhoneInput: MutableState<String>,
    private val resetCode: MutableState<String>,
    private val resetPassword: MutableState<String>,
    private val resetConfirmPassword: MutableState<String>,
    private val onboardingPassword: MutableState<String>,
    private val onboardingConfirmPassword: MutableState<String>,
    private val displayName: MutableState<String>,
    private val profileGenderKey: MutableState<String>,
    private val profileBirthYear: MutableState<String>,
    private val profileBirthMonth: MutableState<String>,
    private val profileBirthDay: MutableState<String>,
    private val profileAvatarUri: MutableState<String>,
    private val profileAvatarRevision: MutableIntState,
    private val uploadedProfileAvatarRevision: MutableIntState,
    private val uploadedProfileAvatarAccountId: MutableState<String>,
    private val uploadedProfileAvatarEndpointId: MutableState<String>,
    private val uploadedProfileAvatarMediaKey: MutableState<String>,
    private val profileAvatarCropOpen: MutableState<Boolean>,
    private val profileAvatarTransform: MutableState<AvatarCropTransform>,
    private val profileAvatarConfirmedCropFrameSize: MutableState<IntSize>,
    private val profileAvatarDraftUri: MutableState<String>,
    private val profileAvatarDraftTransform: MutableState<AvatarCropTransform>,
    private val profileAvatarDraftCropFrameSize: MutableState<IntSize>,
    private val helperText: MutableState<String>,
    private val errorText: MutableState<String>,
    private val agreed: MutableState<Boolean>,
    private val otpChallengeId: MutableState<String>,
    private val mfaChallengeId: MutableState<String>,
    private val resetChallengeId: MutableState<String>,
    private val otpCooldownSec: MutableIntState,
    private val resetCooldownSec: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // The plain string holders are emptied in one pass, including the three challenge ids, so
        // no challenge carries over to the next account.
        listOf(
            phoneInput, otpCode, password, mfaCode, resetPhoneInput, resetCode, resetPassword, resetConfirmPassword,
            onboardingPassword, onboardingConfirmPassword, displayName, profileGenderKey, profileBirthYear,
            profileBirthMonth, profileBirthDay, helperText, errorText, otpChallengeId, mfaChallengeId, resetChallengeId,
        ).forEach { it.value = "" }
        // The avatar group goes through useDefaultProfileAvatar so it is reset the same way as the
        // default-avatar button.
        useDefaultProfileAvatar(
            profileAvatarUri, profileAvatarRevision, uploadedProfileAvatarRevision, uploadedProfileAvatarAccountId,
            uploadedProfileAvatarEndpointId, uploadedProfileAvatarMediaKey, profileAvatarCropOpen, profileAvatarTransform,
            profileAvatarConfirmedCropFrameSize, profileAvatarDraftUri, profileAvatarDraftTransform,
            profileAvatarDraftCropFrameSize, errorText, helperText,
        )
        // Cleared again because useDefaultProfileAvatar just set its default-avatar notice.
        helperText.value = ""
        agreed.value = false
        otpCooldownSec.intValue = 0
        resetCooldownSec.intValue = 0
        // Runs last, after every holder is reset, so whatever it starts sees an empty form.
        onSwitchAccount()
    }
}

/** Finishes registration of a session that still needs its password: password, name, gender, birthday, avatar. */
internal class PasswordSetupAction(
    private val currentSession: NativeAuthSessionSnapshot?,
    private val onCompleteRegistration: suspend (NativeAuthSessionSnapshot, String, String, String, String, String) -> NativeAuthSessionSnapshot,
    private val normalizedDisplayName: String,
    private val selectedProfileGender: NativeAuthProfileGender?,
    private val profileBirthDate: String?,
    private val onModeChange: (NativeAuthMode) -> Unit,
    private val onboardingPassword: MutableState<String>,
    private val displayName: MutableState<String>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val errorText: MutableState<String>,
    private val helperText: MutableState<String>,
    private val uploadedProfileAvatarMediaKey: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Without a session nothing is sent and busy is not touched.
        val session = currentSession ?: return
        launchBusyAction(
            scope = scope,
            busy = busy,
            errorText = errorText,
            helperText = helperText,
            clearHelperTextOnStart = true,
            onSuccess = SessionSnapshotHandler(normalizedDisplayName, onModeChange, displayName),
        ) {
            // The name, gender and birth date are the values captured when this action was built,
            // while the password and avatar media key are read from their holders when the request
            // runs. A missing gender or birth date is sent as "".
            onCompleteRegistration(
                session,
                onboardingPassword.value,
                normalizedDisplayName,
                selectedProfileGender?.wireValue.orEmpty(),
                profileBirthDate.orEmpty(),
                uploadedProfileAvatarMediaKey.value,
            )
        }
    }
}

/**
 * Saves the registration profile (name, gender, birthday and the uploaded avatar's media key). A
 * session that expired meanwhile drops the whole form and switches the account.
 */
internal class SaveProfileAction(
    private val currentSession: NativeAuthSessionSnapshot?,
    private val onModeChange: (NativeAuthMode) -> Unit,
    onSwitchAccount: () -> Unit,
    phoneInput: MutableState<String>,
    otpCode: MutableState<String>,
    password: MutableState<String>,
    mfaCode: MutableState<String>,
    resetPhoneInput: MutableState<String>,
    resetCode: MutableState<String>,
    resetPassword: MutableState<String>,
    resetConfirmPassword: MutableState<String>,
    onboardingPassword: MutableState<String>,
    onboardingConfirmPassword: MutableState<String>,
    private val displayName: MutableState<String>,
    profileGenderKey: MutableState<String>,
    profileBirthYear: MutableState<String>,
    profileBirthMonth: MutableState<String>,
    profileBirthDay: MutableState<String>,
    profileAvatarUri: MutableState<String>,
    profileAvatarRevision: MutableIntState,
    uploadedProfileAvatarRevision: MutableIntState,
    uploadedProfileAvatarAccountId: MutableState<String>,
    uploadedProfileAvatarEndpointId: MutableState<String>,
    private val uploadedProfileAvatarMediaKey: MutableState<String>,
    profileAvatarCropOpen: MutableState<Boolean>,
    profileAvatarTransform: MutableState<AvatarCropTransform>,
    profileAvatarConfirmedCropFrameSize: MutableState<IntSize>,
    profileAvatarDraftUri: MutableState<String>,
    profileAvatarDraftTransform: MutableState<AvatarCropTransform>,
    profileAvatarDraftCropFrameSize: MutableState<IntSize>,
    private val helperText: MutableState<String>,
    private val errorText: MutableState<String>,
    agreed: MutableState<Boolean>,
    otpChallengeId: MutableState<String>,
    mfaChallengeId: MutableState<String>,
    resetChallengeId: MutableState<String>,
    otpCooldownSec: MutableIntState,
    resetCooldownSec: MutableIntState,
    private val busy: MutableState<Boolean>,
    private val normalizedDisplayName: String,
    private val onSaveRegistrationProfile: suspend (NativeAuthSessionSnapshot, String, String, String, String) -> NativeAuthSessionSnapshot,
    private val selectedProfileGender: NativeAuthProfileGender?,
    private val profileBirthDate: String?,
    private val scope: CoroutineScope,
) : () -> Unit {
    // Built from the same holders as the form, so an expired session clears exactly what a manual
    // account switch clears.
    private val switchPhone = SwitchPhoneAction(
        onSwitchAccount, phoneInput, otpCode, password, mfaCode, resetPhoneInput, resetCode, resetPassword,
        resetConfirmPassword, onboardingPassword, onboardingConfirmPassword, displayName, profileGenderKey,
        profileBirthYear, profileBirthMonth, profileBirthDay, profileAvatarUri, profileAvatarRevision,
        uploadedProfileAvatarRevision, uploadedProfileAvatarAccountId, uploadedProfileAvatarEndpointId,
        uploadedProfileAvatarMediaKey, profileAvatarCropOpen, profileAvatarTransform, profileAvatarConfirmedCropFrameSize,
        profileAvatarDraftUri, profileAvatarDraftTransform, profileAvatarDraftCropFrameSize, helperText, errorText,
        agreed, otpChallengeId, mfaChallengeId, resetChallengeId, otpCooldownSec, resetCooldownSec,
    )

    override fun invoke() {
        // With no session, the form is cleared and the account switched right away, without a
        // request.
        val session = currentSession ?: return switchPhone()
        // A new account keeps what was typed for 进入聆伴, which sets the password first and then saves
        // the profile against the password-configured session (completeRegistrationSession).
        if (session.authStage.requiresPasswordSetup()) return onModeChange(NativeAuthMode.PASSWORD_SETUP)
        // Shares the busy flag with the other gate requests, so a second tap during the save is
        // dropped.
        launchBusyAction(
            scope = scope,
            busy = busy,
            errorText = errorText,
            helperText = helperText,
            clearHelperTextOnStart = true,
            onSuccess = SessionSnapshotHandler(normalizedDisplayName, onModeChange, displayName),
        ) {
            try {
                // The argument order has to match onSaveRegistrationProfile: session, name, gender
                // wire value, birth date, media key.
                onSaveRegistrationProfile(
                    session,
                    normalizedDisplayName,
                    selectedProfileGender?.wireValue.orEmpty(),
                    profileBirthDate.orEmpty(),
                    uploadedProfileAvatarMediaKey.value,
                )
            } catch (error: com.pelvania.mobile.auth.NativeAuthSessionExpiredException) {
                // The form is cleared first, which also empties errorText. Rethrowing then lets
                // launchBusyAction write the failure message afterwards and release busy.
                switchPhone()
                throw error
            }
        }
    }
}
