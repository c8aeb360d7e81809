package com.pelvania.mobile.profile

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.IntSize
import com.pelvania.mobile.commerce.PelvaniaCommerceOverview
import com.pelvania.mobile.media.MediaPickerLauncher
import com.pelvania.mobile.ui.extractMainlandPhone
import com.pelvania.mobile.ui.isValidUnifiedAuthPhoneNumber

// The helpers the profile pages' callbacks call: dialog flags, the change-phone checks, the
// membership center's payment channels and the avatar picker.

internal fun setShowLogoutConfirmationDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setShowAccountDeletionConfirmationDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setMembershipPurchaseConfirmationPresented(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Changing the phone starts with the dialog that offers the code or the password check.
internal fun requestChangePhone(showChangePhoneAvailabilityDialog: MutableState<Boolean>) {
    showChangePhoneAvailabilityDialog.value = true
}

/** "+86" and the 11 digits of a mainland number, with or without its 86 prefix; null when the input is none. */
internal fun normalizeChinesePhoneNumber(value: String): String? {
    val digits = value.filter(Char::isDigit)
    val local = if (digits.length == 13 && digits.startsWith("86")) digits.drop(2) else digits
    return if (isValidUnifiedAuthPhoneNumber(local)) "+86$local" else null
}

/** "138****8000" for a mainland number; "未绑定" when there is none. */
internal fun maskProfilePhoneNumber(phoneNumber: String?): String {
    val digits = extractMainlandPhone(phoneNumber)
    return when {
        digits.isEmpty() -> "未绑定"
        digits.length > 7 -> digits.take(3) + "****" + digits.takeLast(4)
        else -> digits
    }
}

// The payment channels the membership center offers, in the order it prefers them.
internal val MEMBERSHIP_CENTER_PAYMENT_CHANNELS = listOf("wechat", "alipay")

internal fun membershipCenterPaymentChannelSortIndex(channel: String): Int =
    MEMBERSHIP_CENTER_PAYMENT_CHANNELS.indexOf(channel).let { if (it < 0) Int.MAX_VALUE else it }

/** The first offered channel of the SKU's prices in the center's order; null when none is offered. */
internal fun membershipCenterPaymentChannel(overview: PelvaniaCommerceOverview?, skuId: String): String? =
    overview?.products?.firstOrNull { it.skuId == skuId }?.prices.orEmpty()
        .map { it.channel }
        .filter(MembershipCenterChannelAllowed)
        .sortedWith(compareBy(MembershipCenterChannelSortIndex).thenBy(MembershipCenterChannelSortKey))
        .firstOrNull()

internal fun membershipCenterAutoRenewLabel(overview: PelvaniaCommerceOverview?): String {
    val subscription = overview?.subscription ?: return "未开通"
    return when {
        subscription.status.trim().lowercase() == "cancel_pending" -> "已取消，本期结束后不再续费"
        subscription.currentAutoRenew -> subscription.nextRenewalAt?.let { "已开启，下次续费 $it" } ?: "已开启"
        else -> "未开启"
    }
}

// The picked image's local copy becomes the pending avatar, which the crop page edits.
internal fun openAvatarPicker(
    latestRouteSurfaceActive: State<Boolean>,
    mediaPickerLauncher: MediaPickerLauncher,
    pendingAvatarPath: MutableState<String?>,
    route: ProfileSettingsRoute,
    onNavigate: (ProfileSettingsRoute, Boolean) -> Boolean,
    routeNavigationGeneration: MutableIntState,
) {
    mediaPickerLauncher.pickImage { result ->
        val path = result.getOrNull()?.optString("localFilePath").orEmpty()
        if (path.isEmpty() || !latestRouteSurfaceActive.value) return@pickImage
        pendingAvatarPath.value = path
        navigate(route, onNavigate, routeNavigationGeneration, ProfileSettingsRoute.AVATAR_CROP)
    }
}

internal fun releaseRelationshipBindingRefreshActionLabel(busy: Boolean): String =
    if (busy) "刷新中..." else "刷新绑定状态"

internal fun clampAvatarCropTransform(transform: AvatarCropTransform, bitmap: Bitmap?, cropFrameSize: IntSize): AvatarCropTransform =
    transform.coerceForAvatarCrop(bitmap, cropFrameSize)

/** The cropped avatar as a local PNG file, with the transform kept inside the frame. */
internal fun buildAvatarCropFile(context: Context, bitmap: Bitmap, cropFrameSize: IntSize, transform: AvatarCropTransform): String =
    exportAvatarCropToTempFile(context, bitmap, cropFrameSize, transform.coerceForAvatarCrop(bitmap, cropFrameSize))
