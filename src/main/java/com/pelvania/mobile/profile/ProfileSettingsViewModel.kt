/*
 * Keeps the whole profile-settings screen in one StateFlow and turns each user action into a
 * copied state, plus, for server work, a coroutine on a private scope that calls the repository
 * and writes back either the result or a failure message. Draft setters only edit state and clear
 * messages. Savers validate first, raise a busy flag, then launch, and they return the Job so
 * callers can await the outcome. When a saver does nothing, it returns a Job that is already
 * complete. Refresh, membership-center and wallet-history jobs go into a shared set, so
 * cancelActiveLoads can stop them and reset their flags, and onCleared cancels the whole scope.
 */
package com.pelvania.mobile.profile

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.pelvania.mobile.releaseUiFailureMessage
import com.pelvania.mobile.app.defaultMobileViewModelDispatcher
import com.pelvania.mobile.auth.NativeAuthApiException
import com.pelvania.mobile.ui.isAuthDisplayNameValid
import com.pelvania.mobile.ui.releasePasswordAssistText
import java.util.Collections
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The dispatcher is a constructor parameter, and every launch in this class runs on the scope
 * built from it, so a caller can pick where all repository calls execute.
 */
class ProfileSettingsViewModel(
    private val repository: ProfileSettingsRepository,
    private val dispatcher: CoroutineDispatcher = defaultMobileViewModelDispatcher(),
) : ViewModel() {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope or its siblings. This scope
     * is owned here rather than taken from the lifecycle library, so onCleared must cancel it.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    /**
     * Holds only the jobs passed to trackLoad, which come from refresh, refreshMembershipCenter,
     * refreshWalletHistory and loadMoreWalletHistory. Completion handlers remove entries from
     * whatever thread finishes the job, so the set is synchronized, and its own lock is also taken
     * explicitly around add, remove and the snapshot copy.
     */
    private val activeLoadJobs = Collections.synchronizedSet(linkedSetOf<Job>())
    private val _state = MutableStateFlow(ProfileSettingsState())
    internal val state: StateFlow<ProfileSettingsState> = _state.asStateFlow()

    /**
     * Sets busy and clears saving and all messages before launching, so the UI shows the loading
     * state at once. A successful load rebuilds the preference draft and display-name draft from
     * the server snapshot, which discards unsaved toggles, an open name edit and any pending
     * avatar path.
     */
    fun refresh() = run {
        _state.value = _state.value.copy(
            busy = true,
            saving = false,
            sessionEnded = false,
            errorMessage = null,
            statusMessage = null,
        )
        trackLoad(scope.launch {
            try {
                val snapshot = repository.load()
                _state.value = _state.value.copy(
                    busy = false,
                    profile = snapshot.profile,
                    preferences = snapshot.preferences,
                    pushPreferences = snapshot.pushPreferences,
                    draft = ProfileSettingsPreferenceDraft.fromPreferences(snapshot.preferences, snapshot.pushPreferences),
                    displayNameDraft = snapshot.profile.displayName,
                    displayNameEditing = false,
                    displayNameSaving = false,
                    displayNameMessage = null,
                    avatarLocalPath = null,
                    avatarSaving = false,
                    passwordSaving = false,
                    saving = false,
                    sessionEnded = false,
                    errorMessage = null,
                    statusMessage = null,
                )
            } catch (error: CancellationException) {
                // Rethrown so that a cancel from cancelActiveLoads or onCleared is not shown as a
                // load failure. In that case busy is reset by cancelActiveLoads instead.
                throw error
            } catch (error: Exception) {
                // On failure the previously loaded profile, preferences and draft stay as they
                // were; only busy and saving drop and an error text is set, using the given
                // fallback.
                _state.value = _state.value.copy(
                    busy = false,
                    saving = false,
                    errorMessage = releaseUiFailureMessage(error, "暂时无法加载设置，请稍后再试。"),
                    statusMessage = null,
                )
            }
        })
    }

    /**
     * The draft setters touch only the draft; preferences and pushPreferences change only after
     * savePreferences succeeds. Each setter clears sessionEnded and both messages, so an old
     * banner disappears as soon as the user edits.
     */
    fun setNotificationsEnabled(value: Boolean) = run {
        _state.value = _state.value.copy(
            draft = _state.value.draft.copy(notificationsEnabled = value),
            sessionEnded = false,
            errorMessage = null,
            statusMessage = null,
        )
    }

    fun setChatMessagesEnabled(value: Boolean) = run {
        _state.value = _state.value.copy(
            draft = _state.value.draft.copy(chatMessagesEnabled = value),
            sessionEnded = false,
            errorMessage = null,
            statusMessage = null,
        )
    }

    fun setCallsEnabled(value: Boolean) = run {
        _state.value = _state.value.copy(
            draft = _state.value.draft.copy(callsEnabled = value),
            sessionEnded = false,
            errorMessage = null,
            statusMessage = null,
        )
    }

    fun setCallRingingTimeoutSec(value: Int) = run {
        _state.value = _state.value.copy(
            draft = _state.value.draft.copy(callRingingTimeoutSec = value.coerceAtLeast(1)),
            sessionEnded = false,
            errorMessage = null,
            statusMessage = null,
        )
    }

    fun beginDisplayNameEditing() = run {
        // Does nothing until a profile has been loaded. The draft restarts from the stored name,
        // not from any earlier unsaved draft.
        val profile = _state.value.profile ?: return@run
        _state.value = _state.value.copy(
            displayNameEditing = true,
            displayNameDraft = profile.displayName,
            displayNameSaving = false,
            displayNameMessage = null,
            sessionEnded = false,
            errorMessage = null,
            statusMessage = null,
        )
    }

    fun updateDisplayNameDraft(value: String) = run {
        _state.value = _state.value.copy(
            displayNameDraft = value,
            displayNameMessage = null,
            sessionEnded = false,
            errorMessage = null,
            statusMessage = null,
        )
    }

    fun saveDisplayName(): Job = run {
        val current = _state.value
        val profile = current.profile
        // Without a loaded profile there is nothing to rename, so only an inline message is set
        // and no request is made.
        if (profile == null) {
            _state.value = current.copy(
                displayNameMessage = "请先填写昵称。",
                errorMessage = null,
                statusMessage = null,
            )
            // A completed Job lets callers join or check the result the same way whether or not
            // work was started.
            return@run Job().apply { complete() }
        }
        // Surrounding spaces are stripped before validation and sending, so "  Ann " is checked
        // and saved as "Ann".
        val nextDisplayName = current.displayNameDraft.trim()
        // A locally invalid name keeps the editor open with an inline message and never reaches
        // the repository.
        if (!isAuthDisplayNameValid(nextDisplayName)) {
            _state.value = current.copy(
                displayNameEditing = true,
                displayNameSaving = false,
                displayNameMessage = "昵称不合规，请修改昵称。",
                errorMessage = null,
                statusMessage = null,
            )
            return@run Job().apply { complete() }
        }
        _state.value = current.copy(
            displayNameSaving = true,
            displayNameMessage = null,
            sessionEnded = false,
            errorMessage = null,
            statusMessage = null,
        )
        scope.launch {
            try {
                val updatedProfile = repository.updateDisplayName(nextDisplayName)
                _state.value = _state.value.copy(
                    profile = updatedProfile,
                    displayNameEditing = false,
                    displayNameDraft = updatedProfile.displayName,
                    displayNameSaving = false,
                    displayNameMessage = null,
                    errorMessage = null,
                    statusMessage = "昵称已保存。",
                )
            } catch (error: Exception) {
                // A server error with code "validation_error" shows the same inline message as the
                // local check. Any other failure goes to errorMessage instead. In both cases the
                // editor stays open with the draft intact.
                _state.value = if (error is NativeAuthApiException && error.code == "validation_error") {
                    _state.value.copy(
                        displayNameEditing = true,
                        displayNameSaving = false,
                        displayNameMessage = "昵称不合规，请修改昵称。",
                        errorMessage = null,
                        statusMessage = null,
                    )
                } else {
                    _state.value.copy(
                        displayNameEditing = true,
                        displayNameSaving = false,
                        displayNameMessage = null,
                        errorMessage = releaseUiFailureMessage(error, "暂时无法更新昵称，请稍后再试。"),
                        statusMessage = null,
                    )
                }
            }
        }
    }

    fun saveAvatar(localFilePath: String?): Job = run {
        // Blocks a second upload or clear while one is running; saveAvatar and clearAvatar share
        // this flag.
        if (_state.value.avatarSaving) return@run Job().apply { complete() }
        // A null path and a blank path both normalize to "", which is rejected with an error.
        val normalized = localFilePath?.trim().orEmpty()
        if (normalized.isEmpty()) {
            _state.value = _state.value.copy(
                avatarSaving = false,
                errorMessage = "请先选择头像后再保存。",
                statusMessage = null,
            )
            return@run Job().apply { complete() }
        }
        _state.value = _state.value.copy(
            avatarSaving = true,
            avatarLocalPath = normalized,
            sessionEnded = false,
            errorMessage = null,
            statusMessage = null,
        )
        scope.launch {
            try {
                val updatedProfile = repository.updateAvatar(normalized)
                _state.value = _state.value.copy(
                    avatarSaving = false,
                    avatarLocalPath = null,
                    profile = updatedProfile,
                    errorMessage = null,
                    statusMessage = "头像已保存。",
                )
            } catch (error: Exception) {
                _state.value = _state.value.copy(
                    avatarSaving = false,
                    errorMessage = releaseUiFailureMessage(error, "暂时无法更新头像，请稍后再试。"),
                    statusMessage = null,
                )
            }
        }
    }

    fun clearAvatar(): Job = run {
        // Uses the same avatarSaving guard as saveAvatar, so a clear and an upload cannot overlap.
        if (_state.value.avatarSaving) return@run Job().apply { complete() }
        _state.value = _state.value.copy(avatarSaving = true, errorMessage = null, statusMessage = null)
        scope.launch {
            try {
                val updatedProfile = repository.clearAvatar()
                _state.value = _state.value.copy(
                    avatarSaving = false,
                    avatarLocalPath = null,
                    profile = updatedProfile,
                    errorMessage = null,
                    statusMessage = "头像已移除。",
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                _state.value = _state.value.copy(
                    avatarSaving = false,
                    errorMessage = releaseUiFailureMessage(error, "暂时无法移除头像，请稍后再试。"),
                    statusMessage = null,
                )
            }
        }
    }

    fun setPassword(currentPassword: String, password: String, confirmPassword: String): Job = run {
        // Checks run in a fixed order: blank current password, blank new password, then
        // releasePasswordAssistText. The first failing check sets its error and stops. Trimming is
        // only for these emptiness checks; the repository receives the passwords exactly as typed.
        if (currentPassword.trim().isEmpty()) {
            _state.value = _state.value.copy(
                passwordSaving = false,
                errorMessage = "请输入当前密码。",
                statusMessage = null,
            )
            return@run Job().apply { complete() }
        }
        if (password.trim().isEmpty()) {
            _state.value = _state.value.copy(
                passwordSaving = false,
                errorMessage = "密码需为 8-32 位，并包含至少一个字母和一个数字，不能含控制字符。",
                statusMessage = null,
            )
            return@run Job().apply { complete() }
        }
        // A non-null text from releasePasswordAssistText means the pair is rejected; the text
        // becomes the error, and the early return leaves the whole run block.
        releasePasswordAssistText(password, confirmPassword)?.let { message ->
            _state.value = _state.value.copy(
                passwordSaving = false,
                errorMessage = message,
                statusMessage = null,
            )
            return@run Job().apply { complete() }
        }
        _state.value = _state.value.copy(
            passwordSaving = true,
            sessionEnded = false,
            errorMessage = null,
            statusMessage = null,
        )
        scope.launch {
            try {
                repository.setPassword(currentPassword, password)
                _state.value = _state.value.copy(
                    passwordSaving = false,
                    errorMessage = null,
                    statusMessage = "密码已更新。",
                )
            } catch (error: Exception) {
                _state.value = _state.value.copy(
                    passwordSaving = false,
                    errorMessage = releaseUiFailureMessage(error, "暂时无法更新密码，请稍后再试。"),
                    statusMessage = null,
                )
            }
        }
    }

    fun refreshMembershipCenter(): Job = run {
        val current = _state.value
        // A second call while a load is running is ignored.
        if (current.membershipLoading) return@run Job().apply { complete() }
        _state.value = current.copy(
            membershipLoading = true,
            membershipErrorMessage = null,
            sessionEnded = false,
            errorMessage = null,
            statusMessage = null,
        )
        val job = scope.launch {
            try {
                val overview = repository.loadMembershipOverview()
                // The order is read from the state captured when the call was made, not from the
                // state after the overview arrives.
                val order = current.membershipOrder
                // A paid order is settled, so its pending purchase details are dropped.
                val orderPaid = order?.let { membershipOrderIsPaid(it.status) } == true
                // Any purchase preparation in flight and the subscription-cancelling flag are both
                // reset here, together with the overview update.
                _state.value = _state.value.copy(
                    membershipOverview = overview,
                    membershipLoading = false,
                    membershipErrorMessage = null,
                    membershipPurchasePreparing = false,
                    membershipPurchaseSkuId = null,
                    membershipPurchasePreparation = if (orderPaid) null else _state.value.membershipPurchasePreparation,
                    membershipOrder = if (orderPaid) null else _state.value.membershipOrder,
                    membershipOrderErrorMessage = if (orderPaid) null else _state.value.membershipOrderErrorMessage,
                    membershipSubscriptionCancelling = false,
                    membershipSubscriptionErrorMessage = null,
                    errorMessage = null,
                    statusMessage = if (orderPaid) "支付已确认，会员权益已同步。" else null,
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                _state.value = _state.value.copy(
                    membershipLoading = false,
                    membershipErrorMessage = releaseUiFailureMessage(error, "暂时无法加载会员中心，请稍后再试。"),
                    membershipPurchasePreparing = false,
                    membershipPurchaseSkuId = null,
                    statusMessage = null,
                )
            }
        }
        // trackLoad may run after the job has already finished. A completion handler registered on
        // a finished job runs at once, so the set still ends up without it.
        trackLoad(job)
    }

    fun prepareMembershipPurchase(skuId: String, channel: String = "wechat"): Job = run {
        val current = _state.value
        if (current.membershipPurchasePreparing) return@run Job().apply { complete() }
        val normalizedSkuId = skuId.trim()
        // A blank channel falls back to the same default as the parameter.
        val normalizedChannel = channel.trim().ifBlank { "wechat" }
        // An empty SKU after trimming is reported through membershipErrorMessage, and nothing is
        // requested.
        if (normalizedSkuId.isEmpty()) {
            _state.value = current.copy(membershipErrorMessage = "请选择会员套餐后再继续。", statusMessage = null)
            return@run Job().apply { complete() }
        }
        _state.value = current.copy(
            membershipErrorMessage = null,
            membershipPurchasePreparing = true,
            membershipPurchaseSkuId = normalizedSkuId,
            membershipPurchasePreparation = null,
            sessionEnded = false,
            errorMessage = null,
            statusMessage = null,
        )
        scope.launch {
            try {
                val preparation = repository.prepareMembershipPurchase(normalizedSkuId, normalizedChannel)
                _state.value = _state.value.copy(
                    membershipErrorMessage = null,
                    membershipPurchasePreparing = false,
                    membershipPurchaseSkuId = null,
                    membershipPurchasePreparation = preparation,
                    membershipOrder = preparation.order,
                    membershipOrderLoading = false,
                    membershipOrderErrorMessage = null,
                    errorMessage = null,
                    statusMessage = null,
                )
            } catch (error: Exception) {
                _state.value = _state.value.copy(
                    membershipPurchasePreparing = false,
                    membershipPurchaseSkuId = null,
                    membershipErrorMessage = releaseUiFailureMessage(error, "暂时无法创建会员订单，请稍后再试。"),
                    statusMessage = null,
                )
            }
        }
    }

    fun refreshMembershipOrder(orderId: String): Job = run {
        val normalizedOrderId = orderId.trim()
        val current = _state.value
        // The empty-ID check comes before the loading guard, so an invalid ID is reported even
        // while another order refresh runs.
        if (normalizedOrderId.isEmpty()) {
            _state.value = current.copy(
                membershipOrderLoading = false,
                membershipOrderErrorMessage = "订单号无效，请重新发起充值。",
            )
            return@run Job().apply { complete() }
        }
        if (current.membershipOrderLoading) return@run Job().apply { complete() }
        _state.value = current.copy(
            membershipOrderLoading = true,
            membershipOrderErrorMessage = null,
            errorMessage = null,
            statusMessage = null,
        )
        scope.launch {
            try {
                val order = repository.loadMembershipOrder(normalizedOrderId)
                _state.value = _state.value.copy(
                    membershipOrder = order,
                    membershipOrderLoading = false,
                    membershipOrderErrorMessage = null,
                    errorMessage = null,
                )
                // Only paid and closed statuses lead to further steps. Any other status leaves the
                // refreshed order in state for a later poll.
                when {
                    membershipOrderIsPaid(order.status) -> {
                        _state.value = _state.value.copy(membershipLoading = true)
                        // A nested try keeps an overview failure after a confirmed payment
                        // separate from an order-load failure. The order and preparation then stay
                        // in state, and a distinct message says that payment succeeded.
                        try {
                            val overview = repository.loadMembershipOverview()
                            _state.value = _state.value.copy(
                                membershipOverview = overview,
                                membershipLoading = false,
                                membershipErrorMessage = null,
                                membershipPurchasePreparation = null,
                                membershipOrder = null,
                                membershipOrderErrorMessage = null,
                                statusMessage = "支付已确认，会员权益已同步。",
                            )
                        } catch (error: Exception) {
                            _state.value = _state.value.copy(
                                membershipLoading = false,
                                membershipErrorMessage = releaseUiFailureMessage(error, "支付已确认，但会员权益暂未同步，请稍后刷新。"),
                                statusMessage = null,
                            )
                        }
                    }
                    // For a closed order, the error text is built from membershipOrderStatusLabel,
                    // and the order and preparation are dropped so the user can start again.
                    membershipOrderIsClosed(order.status) -> {
                        _state.value = _state.value.copy(
                            membershipErrorMessage = "订单${membershipOrderStatusLabel(order.status)}，未开通新的会员权益。",
                            membershipPurchasePreparation = null,
                            membershipOrder = null,
                            membershipOrderErrorMessage = null,
                            statusMessage = null,
                        )
                    }
                }
            } catch (error: Exception) {
                _state.value = _state.value.copy(
                    membershipOrderLoading = false,
                    membershipOrderErrorMessage = releaseUiFailureMessage(error, "暂时无法刷新订单状态，请稍后再试。"),
                    statusMessage = null,
                )
            }
        }
    }

    fun cancelMembershipAutoRenew(reason: String = "user_requested"): Job = run {
        val current = _state.value
        // Repeated taps while a cancellation is in flight are ignored.
        if (current.membershipSubscriptionCancelling) return@run Job().apply { complete() }
        _state.value = current.copy(
            membershipSubscriptionCancelling = true,
            membershipSubscriptionErrorMessage = null,
            errorMessage = null,
            statusMessage = null,
        )
        scope.launch {
            try {
                val subscription = repository.cancelMembershipSubscription(reason)
                // The overview is read after the server call, so the new subscription is merged
                // into the latest overview. If no overview has been loaded, it stays null.
                val overview = _state.value.membershipOverview
                _state.value = _state.value.copy(
                    membershipSubscriptionCancelling = false,
                    membershipSubscriptionErrorMessage = null,
                    membershipSubscription = subscription,
                    membershipOverview = overview?.copy(subscription = subscription),
                    errorMessage = null,
                    statusMessage = if (subscription.status.equals("cancel_pending", ignoreCase = true)) {
                        "已提交取消自动续费申请，最终状态以服务端确认结果为准。"
                    } else {
                        "自动续费状态已更新。"
                    },
                )
            } catch (error: Exception) {
                // The same failure text goes to both the subscription-specific field and the
                // general error field.
                val message = releaseUiFailureMessage(error, "暂时无法取消自动续费，请稍后再试。")
                _state.value = _state.value.copy(
                    membershipSubscriptionCancelling = false,
                    membershipSubscriptionErrorMessage = message,
                    errorMessage = message,
                    statusMessage = null,
                )
            }
        }
    }

    fun refreshWalletHistory(historyType: String): Job = run {
        // Types are compared after normalizing, so " Income " and "income" count as the same type.
        val normalizedHistoryType = historyType.trim().lowercase()
        val current = _state.value
        // Only a repeat request for the type already loading is skipped. A different type starts
        // its own load alongside any running one, and each load writes walletHistoryType and
        // walletHistoryPage when it finishes.
        if (current.walletHistoryLoading && current.walletHistoryType == normalizedHistoryType) {
            return@run Job().apply { complete() }
        }
        _state.value = current.copy(
            walletHistoryType = normalizedHistoryType,
            walletHistoryLoading = true,
            walletHistoryAppending = false,
            walletHistoryErrorMessage = null,
            sessionEnded = false,
            errorMessage = null,
            statusMessage = null,
        )
        val job = scope.launch {
            try {
                val page = repository.loadWalletHistory(normalizedHistoryType)
                _state.value = _state.value.copy(
                    walletHistoryType = normalizedHistoryType,
                    walletHistoryPage = page,
                    walletHistoryLoading = false,
                    walletHistoryAppending = false,
                    walletHistoryErrorMessage = null,
                    errorMessage = null,
                    statusMessage = null,
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                _state.value = _state.value.copy(
                    walletHistoryType = normalizedHistoryType,
                    walletHistoryLoading = false,
                    walletHistoryAppending = false,
                    walletHistoryErrorMessage = releaseUiFailureMessage(error, "暂时无法加载钱包记录，请稍后再试。"),
                    statusMessage = null,
                )
            }
        }
        trackLoad(job)
    }

    fun loadMoreWalletHistory(historyType: String): Job = run {
        val normalizedHistoryType = historyType.trim().lowercase()
        val current = _state.value
        // Appending needs a loaded page of the same type. Otherwise there is no token to continue
        // from, and the call does nothing.
        val currentPage = current.walletHistoryPage
            ?.takeIf { it.historyType == normalizedHistoryType }
            ?: return@run Job().apply { complete() }
        // A null or blank token means the last page has been reached.
        val nextPageToken = currentPage.nextPageToken?.takeIf { it.isNotBlank() } ?: return@run Job().apply { complete() }
        // Waits out both a full reload and another append, so two requests cannot both merge into
        // the list.
        if (current.walletHistoryLoading || current.walletHistoryAppending) return@run Job().apply { complete() }
        // The page size is taken from the current page and clamped to between 1 and 100 before
        // reuse: 0 becomes 1, 250 becomes 100, and 20 stays 20.
        val pageSize = currentPage.pageSize.toInt().coerceIn(1, 100)
        _state.value = current.copy(
            walletHistoryAppending = true,
            walletHistoryErrorMessage = null,
            errorMessage = null,
            statusMessage = null,
        )
        val job = scope.launch {
            try {
                val nextPage = repository.loadWalletHistory(normalizedHistoryType, pageSize, nextPageToken)
                // The list is read again after the request, so the merge starts from the latest
                // page in state rather than the one captured at call time.
                val latestPage = _state.value.walletHistoryPage
                _state.value = _state.value.copy(
                    walletHistoryAppending = false,
                    walletHistoryErrorMessage = null,
                    errorMessage = null,
                    // Keep the first occurrence of each ledger entry across pages.
                    walletHistoryPage = nextPage.copy(
                        items = (latestPage?.items.orEmpty() + nextPage.items).distinctBy { it.ledgerId },
                    ),
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                _state.value = _state.value.copy(
                    walletHistoryAppending = false,
                    walletHistoryErrorMessage = releaseUiFailureMessage(error, "暂时无法加载更多钱包记录，请稍后再试。"),
                    statusMessage = null,
                )
            }
        }
        trackLoad(job)
    }

    /**
     * Drops the preparation and the order it created. membershipPurchasePreparing is left
     * untouched, so a preparation already in flight can still write its result afterwards.
     */
    fun dismissMembershipPurchasePreparation() = run {
        _state.value = _state.value.copy(
            membershipPurchasePreparation = null,
            membershipOrder = null,
            membershipOrderLoading = false,
            membershipOrderErrorMessage = null,
            statusMessage = null,
        )
    }

    fun savePreferences(): Job = run {
        val current = _state.value
        if (current.saving) return@run Job().apply { complete() }
        // Saving needs both preferences and a profile, which only a successful refresh provides.
        if (current.preferences == null || current.profile == null) {
            _state.value = current.copy(errorMessage = "请先加载设置，再保存修改。", statusMessage = null)
            return@run Job().apply { complete() }
        }
        _state.value = current.copy(
            saving = true,
            sessionEnded = false,
            errorMessage = null,
            statusMessage = null,
        )
        scope.launch {
            try {
                // The draft values come from the state captured at call time. Toggles changed
                // during the save are not sent, and the rebuilt draft below replaces them.
                val savedPreferences = repository.updatePreferences(
                    current.draft.notificationsEnabled,
                    current.draft.callsEnabled,
                    current.draft.callRingingTimeoutSec,
                    current.draft.chatMessagesEnabled,
                )
                // Notification and call flags follow the server's answer, while the chat flag
                // comes from the draft, because the returned preferences are not read for it here.
                val localPreferences = current.pushPreferences.copy(
                    notificationsEnabled = savedPreferences.notificationsEnabled,
                    chatMessagesEnabled = current.draft.chatMessagesEnabled,
                    callsEnabled = savedPreferences.callsEnabled,
                )
                // The local push preferences are written only after the server update returns. If
                // this local write throws, the catch below reports the save as failed and leaves
                // the in-memory preferences unchanged.
                repository.savePushPreferences(localPreferences)
                _state.value = _state.value.copy(
                    preferences = savedPreferences,
                    pushPreferences = localPreferences,
                    draft = ProfileSettingsPreferenceDraft.fromPreferences(savedPreferences, localPreferences),
                    saving = false,
                    sessionEnded = false,
                    errorMessage = null,
                    statusMessage = "设置已保存。",
                )
            } catch (error: Exception) {
                _state.value = _state.value.copy(
                    saving = false,
                    errorMessage = releaseUiFailureMessage(error, "暂时无法保存设置，请稍后再试。"),
                    statusMessage = null,
                )
            }
        }
    }

    fun cancelActiveLoads() {
        // The set is copied under its lock and the jobs are cancelled outside it. Each completion
        // handler removes its job from the set, so walking the live set while cancelling would
        // change it during iteration.
        val jobs = synchronized(activeLoadJobs) { activeLoadJobs.toList() }
        jobs.forEach { it.cancel() }
        // These flags are reset here because the cancelled loads rethrow CancellationException
        // without writing state.
        _state.value = _state.value.copy(
            membershipLoading = false,
            walletHistoryLoading = false,
            walletHistoryAppending = false,
            busy = false,
        )
    }

    fun logout() = run {
        // The repository logout runs synchronously. The state is then replaced with defaults,
        // which drops the profile, drafts and wallet and membership data, and only sessionEnded
        // stays set.
        repository.logout()
        _state.value = ProfileSettingsState(sessionEnded = true)
    }

    fun requestAccountDeletion(onSuccess: () -> Unit = {}) = run {
        _state.value = _state.value.copy(busy = true, errorMessage = null, statusMessage = null)
        scope.launch {
            try {
                repository.requestAccountDeletion()
                // A fresh state discards everything that was loaded, keeping only the ended
                // session and the confirmation text.
                _state.value = ProfileSettingsState(
                    busy = false,
                    sessionEnded = true,
                    statusMessage = "注销申请已提交，当前登录会话将退出。",
                )
                // The callback runs after the state change and on the scope's dispatcher. It is
                // skipped when the request fails.
                onSuccess()
            } catch (error: Exception) {
                _state.value = _state.value.copy(
                    busy = false,
                    errorMessage = releaseUiFailureMessage(error, "暂时无法提交注销申请，请稍后再试。"),
                    statusMessage = null,
                )
            }
        }
    }

    override fun onCleared() {
        // Cancels every launched job, tracked or not, before the base class finishes clearing.
        scope.cancel()
        super.onCleared()
    }

    /**
     * Registers a load job so cancelActiveLoads can reach it. The completion handler also fires on
     * cancellation or failure, so the set only ever holds jobs still running. The same job is
     * returned so callers can keep using it as their result.
     */
    private fun trackLoad(job: Job): Job {
        synchronized(activeLoadJobs) { activeLoadJobs.add(job) }
        job.invokeOnCompletion {
            synchronized(activeLoadJobs) { activeLoadJobs.remove(job) }
        }
        return job
    }

    companion object {
        /**
         * Builds the repository from the context and delegates to the repository overload.
         */
        fun factory(context: Context): ViewModelProvider.Factory {
            return factory(ProfileSettingsRepository.fromContext(context))
        }

        fun factory(repository: ProfileSettingsRepository): ViewModelProvider.Factory {
            // The requested class is not checked: create always builds a ProfileSettingsViewModel
            // around the shared repository and casts it to T.
            return object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    return ProfileSettingsViewModel(repository) as T
                }
            }
        }
    }
}
