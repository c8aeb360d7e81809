/*
 * Holds one immutable snapshot of the profile settings screen: the loaded account profile and
 * preferences, an editable preference draft, display-name, avatar and password edit flags,
 * membership and order data, wallet history paging, and screen-wide busy, saving and message
 * fields. Being a data class, it gets copy() for changing single fields and value equality across
 * all fields.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.auth.NativeAccountPreferences
import com.pelvania.mobile.auth.NativeAccountProfile
import com.pelvania.mobile.commerce.PelvaniaCommerceOrderSnapshot
import com.pelvania.mobile.commerce.PelvaniaCommerceOverview
import com.pelvania.mobile.commerce.PelvaniaCommercePaymentPreparationSnapshot
import com.pelvania.mobile.commerce.PelvaniaCommerceSubscriptionSnapshot
import com.pelvania.mobile.commerce.PelvaniaCommerceWalletHistoryPageSnapshot
import com.pelvania.mobile.push.PelvaniaPushPreferences

/**
 * Every nullable field defaults to null and every flag to false, so a fresh instance means nothing
 * is loaded and nothing is in progress. Each commerce area keeps its own loading flag and error
 * message, apart from the shared busy, saving and errorMessage.
 */
internal data class ProfileSettingsState(
    val profile: NativeAccountProfile? = null,
    val preferences: NativeAccountPreferences? = null,
    val pushPreferences: PelvaniaPushPreferences = PelvaniaPushPreferences(),
    val draft: ProfileSettingsPreferenceDraft = ProfileSettingsPreferenceDraft(),
    val displayNameDraft: String = "",
    val displayNameEditing: Boolean = false,
    val displayNameSaving: Boolean = false,
    val displayNameMessage: String? = null,
    val avatarLocalPath: String? = null,
    val avatarSaving: Boolean = false,
    val passwordSaving: Boolean = false,
    val membershipOverview: PelvaniaCommerceOverview? = null,
    val membershipLoading: Boolean = false,
    val membershipErrorMessage: String? = null,
    val membershipPurchasePreparing: Boolean = false,
    val membershipPurchaseSkuId: String? = null,
    val membershipPurchasePreparation: PelvaniaCommercePaymentPreparationSnapshot? = null,
    val membershipOrder: PelvaniaCommerceOrderSnapshot? = null,
    val membershipOrderLoading: Boolean = false,
    val membershipOrderErrorMessage: String? = null,
    val membershipSubscriptionCancelling: Boolean = false,
    val membershipSubscriptionErrorMessage: String? = null,
    val membershipSubscription: PelvaniaCommerceSubscriptionSnapshot? = null,
    val walletHistoryType: String? = null,
    val walletHistoryPage: PelvaniaCommerceWalletHistoryPageSnapshot? = null,
    val walletHistoryLoading: Boolean = false,
    val walletHistoryAppending: Boolean = false,
    val walletHistoryErrorMessage: String? = null,
    val busy: Boolean = false,
    val saving: Boolean = false,
    val sessionEnded: Boolean = false,
    val errorMessage: String? = null,
    val statusMessage: String? = null,
) {
    // True only when idle, preferences are loaded, and the draft differs, by equals, from one
    // rebuilt out of the current preferences and push preferences. If nothing was edited, the two
    // drafts match and this is false. The && short-circuits, so fromPreferences is never reached
    // while preferences is null.
    val canSave: Boolean
        get() = !busy && !saving && preferences != null &&
            draft != ProfileSettingsPreferenceDraft.fromPreferences(preferences, pushPreferences)
}
