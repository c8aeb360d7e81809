/*
 * Hosts the profile settings screen together with its route tree and history rules. parentRoute
 * fixes each route's parent, and the initial history of a route is its chain of parents from HOME
 * down. Push, pop and replace all pass through normalization, so every history starts at HOME and
 * has no adjacent repeats. navigate and goBack increment a shared generation counter before
 * handing control to the host's callbacks. ProfileSettingsScreen collects the view model's state,
 * refreshes it once per view model, draws the membership center on its own, and otherwise puts a
 * back row, messages and the current route's page into one scrolling column built from the row and
 * surface helpers at the end.
 */
package com.pelvania.mobile.profile

import androidx.compose.foundation.clickable
import androidx.compose.material3.Surface
import androidx.compose.material3.MaterialTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.activity.ComponentActivity
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import com.pelvania.mobile.media.MediaPickerLauncher
import com.pelvania.mobile.app.ListenBondPrimaryButton
import com.pelvania.mobile.app.ListenBondSecondaryButton
import com.pelvania.mobile.app.ListenBondTextAction
import com.pelvania.mobile.app.listenBondTextFieldColors
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import billing.BillingService
import com.pelvania.mobile.app.RelationshipRetentionState
import com.pelvania.mobile.binding.RelationshipBindingScreen
import com.pelvania.mobile.binding.RelationshipBindingViewModel
import com.pelvania.mobile.device.DeviceBindingScreen
import com.pelvania.mobile.device.DeviceBindingViewModel
import com.pelvania.mobile.device.LoginDevicesScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The navigation steps the profile pages' callbacks hand on to.
internal fun navigate(
    route: ProfileSettingsRoute,
    onNavigate: (ProfileSettingsRoute, Boolean) -> Boolean,
    routeNavigationGeneration: MutableIntState,
    target: ProfileSettingsRoute,
    replace: Boolean = false,
) {
    // Returning early on the same route means neither the generation counter nor onNavigate is
    // touched.
    if (route == target) return
    // The counter is bumped before the host is called, and the Boolean that onNavigate returns is
    // ignored.
    routeNavigationGeneration.intValue++
    onNavigate(target, replace)
}

/**
 * The receiver-style form of navigate; it always pushes, never replaces.
 */
internal fun ProfileSettingsRoute.navigate(
    onNavigate: (ProfileSettingsRoute, Boolean) -> Boolean,
    routeNavigationGenerationState: MutableIntState,
    target: ProfileSettingsRoute,
) = navigate(this, onNavigate, routeNavigationGenerationState, target, false)

/**
 * previousRoute is the page being returned to, not the page being left.
 */
internal fun goBack(
    previousRoute: ProfileSettingsRoute,
    onBackRequested: (Boolean) -> Boolean,
    routeNavigationGeneration: MutableIntState,
) {
    // Unlike navigate, this bumps the counter unconditionally; onBackRequested receives false only
    // when the destination is HOME, so from CHANGE_PASSWORD (parent ACCOUNT_SECURITY) it receives
    // true, and from WALLET_MANAGEMENT (parent HOME) false.
    routeNavigationGeneration.intValue++
    onBackRequested(previousRoute != ProfileSettingsRoute.HOME)
}

internal fun launchRelationshipAction(scope: CoroutineScope, action: suspend () -> Unit) {
    // The launched Job is not returned, so callers can neither await nor cancel a single action.
    scope.launch { action() }
}

// The page a detail route returns to; HOME has none.
private fun ProfileSettingsRoute.parentRoute(): ProfileSettingsRoute? = when (this) {
    // HOME alone has no parent, which is what ends the chain walk in
    // profileSettingsInitialRouteHistory.
    ProfileSettingsRoute.HOME -> null
    ProfileSettingsRoute.AVATAR_CROP, ProfileSettingsRoute.CHANGE_DISPLAY_NAME -> ProfileSettingsRoute.ACCOUNT_DETAIL
    // The deepest chain has four entries: CHANGE_PASSWORD, ACCOUNT_SECURITY, DEVICE_AND_SECURITY,
    // HOME.
    ProfileSettingsRoute.CHANGE_PHONE_VERIFY_CODE, ProfileSettingsRoute.CHANGE_PHONE_VERIFY_PASSWORD,
    ProfileSettingsRoute.CHANGE_PHONE_BIND_NEW, ProfileSettingsRoute.CHANGE_PASSWORD -> ProfileSettingsRoute.ACCOUNT_SECURITY
    ProfileSettingsRoute.LOGIN_DEVICES, ProfileSettingsRoute.DEVICE_BINDING -> ProfileSettingsRoute.DEVICE_MANAGEMENT
    ProfileSettingsRoute.ACCOUNT_DETAIL, ProfileSettingsRoute.ACCOUNT_SECURITY, ProfileSettingsRoute.DEVICE_MANAGEMENT -> ProfileSettingsRoute.DEVICE_AND_SECURITY
    ProfileSettingsRoute.WALLET_CONSUMPTION_HISTORY, ProfileSettingsRoute.WALLET_RECHARGE_HISTORY ->
        ProfileSettingsRoute.WALLET_MANAGEMENT
    else -> ProfileSettingsRoute.HOME
}

/**
 * The sequence follows parents until parentRoute returns null and is then reversed into root-first
 * order, so CHANGE_PASSWORD gives [HOME, DEVICE_AND_SECURITY, ACCOUNT_SECURITY, CHANGE_PASSWORD],
 * and its size serves as the route's depth in the scene transition.
 */
fun profileSettingsInitialRouteHistory(route: ProfileSettingsRoute): List<ProfileSettingsRoute> =
    generateSequence(route) { it.parentRoute() }.toList().reversed()

// Always starts at HOME and never holds the same route twice in a row.
fun profileSettingsNormalizeRouteHistory(history: List<ProfileSettingsRoute>): List<ProfileSettingsRoute> =
    (listOf(ProfileSettingsRoute.HOME) + history).fold(emptyList()) { acc, route ->
        if (acc.lastOrNull() == route) acc else acc + route
    }

/**
 * Pushing the route already on top changes nothing: [HOME, WALLET_MANAGEMENT] plus
 * WALLET_MANAGEMENT normalizes back to the same two entries. Only adjacent repeats collapse, so
 * [HOME, A, B] plus A keeps both A entries.
 */
fun profileSettingsPushRoute(history: List<ProfileSettingsRoute>, route: ProfileSettingsRoute): List<ProfileSettingsRoute> =
    profileSettingsNormalizeRouteHistory(history + route)

/**
 * Popping never yields an empty list: [HOME] drops to [] and normalization puts HOME back, and an
 * empty history also pops to [HOME].
 */
fun profileSettingsPopRoute(history: List<ProfileSettingsRoute>): List<ProfileSettingsRoute> =
    profileSettingsNormalizeRouteHistory(history.dropLast(1))

/**
 * Replacing the top of [HOME] with X gives [HOME, X], because the dropped HOME is put back;
 * replacing the top of [HOME, A] with HOME gives [HOME].
 */
fun profileSettingsReplaceCurrentRoute(history: List<ProfileSettingsRoute>, route: ProfileSettingsRoute): List<ProfileSettingsRoute> =
    profileSettingsNormalizeRouteHistory(history.dropLast(1) + route)

@Composable
fun ProfileSettingsScreen(
    viewModel: ProfileSettingsViewModel,
    route: ProfileSettingsRoute,
    onNavigate: (ProfileSettingsRoute, Boolean) -> Boolean,
    onBackRequested: (Boolean) -> Boolean,
    relationshipViewModel: RelationshipBindingViewModel,
    deviceViewModel: DeviceBindingViewModel,
    modifier: Modifier = Modifier,
    onLogoutRequested: () -> Unit = {},
    relationshipRetentionState: RelationshipRetentionState = RelationshipRetentionState(),
    onClearPastRelationshipRecords: () -> Unit = {},
    onOpenProfileEditNameDecision: (String, String) -> Unit = { _, _ -> },
    onSaveProfileEditName: (String, () -> Unit) -> Unit = { _, _ -> },
) {
    // Collection runs only while the lifecycle is at least STARTED, so the state is not updated
    // while the screen is stopped.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // A plain remember, so the counter starts again at 0 whenever the screen is recreated.
    val generation = remember { mutableIntStateOf(0) }
    // Bound to the current route, so opening the page that is already showing does nothing.
    val open = { target: ProfileSettingsRoute -> navigate(route, onNavigate, generation, target) }
    // The picked avatar waits here while the crop route edits it.
    val pendingAvatarPath = rememberSaveable { mutableStateOf<String?>(null) }
    // Keyed on the view model rather than the route, so the refresh runs once per view model
    // instance and not on each page change.
    LaunchedEffect(viewModel) { viewModel.refresh() }
    // Snapshot of the draft taken the first time a route composes; the back handler compares the
    // current draft against it to tell whether the name was edited on this visit.
    val nameAtEntry = remember(route) { state.displayNameDraft }
    // The early return skips the shared column, so this page gets neither the back row nor the
    // status and error text; its back action targets HOME, so onBackRequested receives false.
    if (route == ProfileSettingsRoute.MEMBERSHIP_CENTER) {
        // The recharge screen brings its own scaffold and back button.
        MembershipPage(viewModel, state, modifier) {
            goBack(ProfileSettingsRoute.HOME, onBackRequested, generation)
        }
        return
    }
    Column(modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp), Arrangement.spacedBy(12.dp)) {
        if (route != ProfileSettingsRoute.HOME) {
            // BackButtonContent returns composable content that the trailing () invokes at once
            // with this back action.
            BackButtonContent {
                // Leaving the name page with an unsaved new name asks whether to keep it (确定 saves it).
                val name = state.displayNameDraft.trim()
                // Both names are trimmed before comparing: entering with "Ann" and leaving with a
                // draft of " Bo " sends the profile name and "Bo" to the decision callback. The
                // callback runs before goBack, and the page is left in either case.
                if (route == ProfileSettingsRoute.CHANGE_DISPLAY_NAME && name.isNotBlank() && name != nameAtEntry.trim()) onOpenProfileEditNameDecision(state.profile?.displayName.orEmpty(), name)
                // A route other than HOME always has a parent, so the HOME fallback only satisfies
                // the nullable type.
                goBack(route.parentRoute() ?: ProfileSettingsRoute.HOME, onBackRequested, generation)
            }()
        }
        (state.errorMessage ?: state.statusMessage)?.let { Text(it) }
        when (route) {
            ProfileSettingsRoute.HOME, ProfileSettingsRoute.MEMBERSHIP_CENTER -> {
                // Falls back to 我的 until a profile with a display name loads.
                Text(state.profile?.displayName ?: "我的")
                SettingsOptionsSection(
                    MembershipCenterNavigation(route, onNavigate, generation), RelationshipDetailNavigation(route, onNavigate, generation),
                    DeviceAndSecurityNavigation(route, onNavigate, generation), NavigateToNotificationSettings(route, onNavigate, generation),
                    HelpAboutNavigation(route, onNavigate, generation),
                )
                SettingsOptionSurface {
                    SettingsRow("钱包", ProfileSettingsRoute.WALLET_MANAGEMENT, open)
                    SettingsRow("售后服务", ProfileSettingsRoute.AFTER_SALES_SERVICE, open)
                }
                val showLogout = remember(ShowLogoutConfirmationDialog)
                val showDeletion = remember(ShowAccountDeletionConfirmationDialog)
                AccountActionsSection(ShowAccountDeletionDialogAction6(showDeletion), ShowLogoutDialogAction7(showLogout))
                // Each dialog is composed only while its flag is set; tapping outside and the
                // cancel button use the same dismiss action.
                if (showLogout.value) {
                    AlertDialog(
                        onDismissRequest = DismissLogoutConfirmAction(showLogout),
                        text = { Text("确定退出登录吗？") },
                        confirmButton = { ListenBondTextAction(LogoutConfirmAction(scope, showLogout, viewModel, onLogoutRequested), danger = true) { Text("退出") } },
                        dismissButton = { ListenBondTextAction(DismissLogoutConfirmAction(showLogout)) { Text("取消") } },
                    )
                }
                // The confirm action receives the view model, the flag, the scope and the logout
                // callback that the submission needs.
                if (showDeletion.value) {
                    AlertDialog(
                        onDismissRequest = AccountDeletionDismiss(showDeletion),
                        text = { Text("注销申请提交后，当前登录会话将退出。") },
                        confirmButton = {
                            ListenBondTextAction(AccountDeletionRequest(viewModel, showDeletion, scope, onLogoutRequested), danger = true) { Text("确认注销") }
                        },
                        dismissButton = { ListenBondTextAction(AccountDeletionDismiss(showDeletion)) { Text("取消") } },
                    )
                }
            }
            ProfileSettingsRoute.DEVICE_AND_SECURITY -> DeviceAndSecuritySectionContent(
                AccountDetailNavigation(route, onNavigate, generation), AccountSecurityNavigation(route, onNavigate, generation),
                DeviceManagementNavigation(route, onNavigate, generation),
            )
            // The account page shares pendingAvatarPath with AVATAR_CROP, so the path survives the
            // route change to the crop page.
            ProfileSettingsRoute.ACCOUNT_DETAIL -> AccountDetailPage(viewModel, state, route, pendingAvatarPath, onNavigate, generation)
            ProfileSettingsRoute.CHANGE_DISPLAY_NAME -> {
                // Every keystroke goes to the view model's draft, and the save button stays
                // disabled while the draft is blank.
                OutlinedTextField(state.displayNameDraft, viewModel::updateDisplayNameDraft, Modifier.fillMaxWidth(), label = { Text("昵称") }, singleLine = true, colors = listenBondTextFieldColors())
                // Saving passes the trimmed draft and a completion lambda; the page returns to its
                // parent only when onSaveProfileEditName invokes that lambda.
                ListenBondPrimaryButton({ onSaveProfileEditName(state.displayNameDraft.trim()) { goBack(route.parentRoute() ?: ProfileSettingsRoute.HOME, onBackRequested, generation) } }, enabled = state.displayNameDraft.isNotBlank()) {
                    with(AccountDisplayNameSurfaceContent(state.displayNameSaving)) { invoke() }
                }
            }
            // The crop page always returns to ACCOUNT_DETAIL, so onBackRequested receives true
            // here.
            ProfileSettingsRoute.AVATAR_CROP -> AvatarCropPage(viewModel, state, route, pendingAvatarPath, onNavigate, {
                goBack(ProfileSettingsRoute.ACCOUNT_DETAIL, onBackRequested, generation)
            }, generation)
            ProfileSettingsRoute.NOTIFICATION_SETTINGS -> {
                // The switches edit state.draft only; nothing is persisted until savePreferences
                // runs, and the save button is enabled only while canSave is true.
                ToggleRow("消息通知", state.draft.notificationsEnabled, viewModel::setNotificationsEnabled)
                ToggleRow("聊天消息", state.draft.chatMessagesEnabled, viewModel::setChatMessagesEnabled)
                ToggleRow("来电", state.draft.callsEnabled, viewModel::setCallsEnabled)
                ListenBondPrimaryButton({ viewModel.savePreferences() }, enabled = state.canSave) { Text("保存") }
            }
            ProfileSettingsRoute.WALLET_MANAGEMENT -> {
                // Placed inside the branch, so the membership refresh runs each time the wallet
                // page enters composition.
                LaunchedEffect(viewModel) { viewModel.refreshMembershipCenter() }
                // Shows 0 while the overview or its wallet is missing.
                Text("可用点数：${state.membershipOverview?.wallet?.availableCredits ?: 0}")
                SettingsOptionSurface { WalletRecordRows(NavigateAction68(route, onNavigate, generation), NavigateAction69(route, onNavigate, generation)).invoke(this) }
                // The dialog state lives in this branch, so leaving the wallet page discards it.
                val showCancelDialog = remember { WalletCancelAutoRenewDialogState() }
                SettingsOptionSurface {
                    WalletAutoRenewSection(showCancelDialog, state.membershipOverview, state.membershipSubscriptionCancelling).invoke(this)
                }
                state.membershipSubscriptionErrorMessage?.let { Text(it) }
                if (showCancelDialog.value) {
                    AlertDialog(
                        onDismissRequest = WalletDismissCancelDialogAction(showCancelDialog),
                        text = { Text("确定取消自动续费吗？") },
                        confirmButton = {
                            ListenBondTextAction(WalletCancelConfirmAction({ viewModel.cancelMembershipAutoRenew() }, showCancelDialog), danger = true) { Text("确定") }
                        },
                        dismissButton = { ListenBondTextAction(WalletDismissCancelDialogAction(showCancelDialog)) { Text("再想想") } },
                    )
                }
            }
            ProfileSettingsRoute.WALLET_CONSUMPTION_HISTORY, ProfileSettingsRoute.WALLET_RECHARGE_HISTORY -> {
                // Only the recharge route selects "recharge"; every other route in this branch
                // selects "consumption".
                val historyType = if (route == ProfileSettingsRoute.WALLET_RECHARGE_HISTORY) "recharge" else "consumption"
                // Both history routes share this branch, so switching between them keeps the
                // effect in composition, and only the key change from historyType restarts the
                // reload.
                LaunchedEffect(historyType) { viewModel.refreshWalletHistory(historyType) }
                state.walletHistoryErrorMessage?.let { Text(it) }
                SettingsOptionSurface(walletHistoryItems(state.walletHistoryPage?.items.orEmpty()))
                // The load-more button appears only while the current page carries a next-page
                // token.
                if (state.walletHistoryPage?.nextPageToken != null) {
                    ListenBondSecondaryButton({ viewModel.loadMoreWalletHistory(historyType) }, content = walletHistoryLoadMoreLabel(state))
                }
            }
            ProfileSettingsRoute.DEVICE_MANAGEMENT -> SettingsOptionSurface {
                DeviceManagementSectionContent(LoginDevicesNavigation(route, onNavigate, generation), DeviceBindingNavigation(route, onNavigate, generation))
            }
            // The device binding page is passed scrollable = false, while this column scrolls
            // vertically.
            ProfileSettingsRoute.DEVICE_BINDING -> DeviceBindingScreen(deviceViewModel, scrollable = false)
            ProfileSettingsRoute.LOGIN_DEVICES -> LoginDevicesScreen(deviceViewModel)
            ProfileSettingsRoute.RELATIONSHIP_DETAIL -> {
                RelationshipBindingScreen(relationshipViewModel)
                val showClearDialog = remember(ShowClearPastRelationshipRecordsDialog)
                RelationshipDetailPageSectionContent(relationshipRetentionState, ShowClearPastRecordsDialog(showClearDialog)).invoke(this)
                // The confirm button receives both the clearing callback and the flag.
                if (showClearDialog.value) {
                    AlertDialog(
                        onDismissRequest = DismissClearPastRecordsAction(showClearDialog),
                        text = { Text("确定清除过去关系的全部功能记录吗？") },
                        confirmButton = {
                            TextButton(ClearPastRecordsConfirmAction(onClearPastRelationshipRecords, showClearDialog)) { Text("确定") }
                        },
                        dismissButton = { TextButton(DismissClearPastRecordsAction(showClearDialog)) { Text("取消") } },
                    )
                }
            }
            ProfileSettingsRoute.AFTER_SALES_SERVICE -> Text("如需退款或订单帮助，请在会员中心查看订单号后联系客服。")
            ProfileSettingsRoute.HELP_ABOUT -> Text("聆伴 Listen & Bond")
            // The menu route and the four subroutes all go to AccountSecurityPages, whose fallback
            // branch draws the ACCOUNT_SECURITY menu itself.
            ProfileSettingsRoute.ACCOUNT_SECURITY, ProfileSettingsRoute.CHANGE_PASSWORD, ProfileSettingsRoute.CHANGE_PHONE_VERIFY_CODE,
            ProfileSettingsRoute.CHANGE_PHONE_VERIFY_PASSWORD, ProfileSettingsRoute.CHANGE_PHONE_BIND_NEW ->
                AccountSecurityPages(viewModel, state, route, onNavigate, generation, onLogoutRequested)
        }
    }
}

@Composable
private fun SettingsRow(label: String, target: ProfileSettingsRoute, open: (ProfileSettingsRoute) -> Unit) {
    // A divider follows every row, including the last one in a surface.
    SettingsChevronRow(title = label, onClick = { open(target) })
    SectionDivider()
}

@Composable
private fun ToggleRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    SettingsToggleRow(title = label, checked = checked, onCheckedChange = onChange)
}

// The settings pages' building blocks: a grouped surface, rows and the divider between them.
@Composable
internal fun SettingsOptionSurface(content: @Composable ColumnScope.() -> Unit) {
    Surface(shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surfaceContainerLow) {
        // Horizontal padding is applied here, so rows inside span the full width minus 16dp on
        // each side.
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp), content = content)
    }
}

@Composable
internal fun SettingsChevronRow(
    title: String,
    onClick: () -> Unit,
    subtitle: String? = null,
    value: String? = null,
    enabled: Boolean = true,
) {
    // clickable comes before the padding, so the 12dp vertical padding is part of the touch
    // target; enabled = false leaves the row drawn but not clickable.
    Row(Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onClick).padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title)
            subtitle?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        value?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        // The chevron is drawn even when the row is disabled.
        Text(" ›", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
internal fun SettingsStaticRow(title: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 12.dp)) {
        Text(title, Modifier.weight(1f))
        Text(value, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
internal fun SettingsActionRow(title: String, destructive: Boolean, enabled: Boolean, onClick: () -> Unit) {
    TextButton(onClick = onClick, enabled = enabled, modifier = Modifier.fillMaxWidth()) {
        // destructive only picks the text colour; the enabled flag is passed separately to the
        // button.
        Text(title, color = if (destructive) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary)
    }
}

@Composable
internal fun SettingsToggleRow(
    title: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    detail: String? = null,
    enabled: Boolean = true,
) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title)
            detail?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        // The switch reports the requested state through onCheckedChange and shows checked only as
        // the caller passes it back.
        Switch(checked = checked, onCheckedChange = onCheckedChange, enabled = enabled)
    }
}

@Composable
internal fun SectionDivider() {
    HorizontalDivider()
}

@Composable
private fun AccountDetailPage(
    viewModel: ProfileSettingsViewModel,
    state: ProfileSettingsState,
    route: ProfileSettingsRoute,
    pendingAvatarPath: MutableState<String?>,
    onNavigate: (ProfileSettingsRoute, Boolean) -> Boolean,
    generation: MutableIntState,
) {
    // The picker copies the image into the cache; the crop route edits that copy before upload.
    val activity = LocalContext.current as? ComponentActivity
    // The launcher exists only when the context is a ComponentActivity; otherwise it is null and
    // the change-avatar button is not shown.
    val mediaPickerLauncher = remember(activity) { activity?.let { MediaPickerLauncher(it, it.contentResolver) } }
    DisposableEffect(mediaPickerLauncher) { MediaPickerDisposable(mediaPickerLauncher) }
    val surfaceActive = rememberUpdatedState(true)
    // The field shows the draft only while editing and the saved name otherwise; each keystroke
    // calls beginDisplayNameEditing before the draft update.
    OutlinedTextField(
        value = if (state.displayNameEditing) state.displayNameDraft else state.profile?.displayName.orEmpty(),
        onValueChange = { viewModel.beginDisplayNameEditing(); viewModel.updateDisplayNameDraft(it) },
        label = { Text("昵称") },
        colors = listenBondTextFieldColors(),
    )
    state.displayNameMessage?.let { Text(it) }
    // Disabled while a name save is running, so a second save cannot start during one.
    ListenBondPrimaryButton({ viewModel.saveDisplayName() }, enabled = !state.displayNameSaving) { Text("保存昵称") }
    mediaPickerLauncher?.let { launcher ->
        ListenBondSecondaryButton(AvatarPickerOpener(surfaceActive, launcher, pendingAvatarPath, route, onNavigate, generation), enabled = !state.avatarSaving) {
            Text("更换头像")
        }
    }
    ListenBondTextAction(AvatarClearer(viewModel), enabled = !state.avatarSaving, danger = true) { Text("移除头像") }
}

@Composable
private fun MembershipPage(viewModel: ProfileSettingsViewModel, state: ProfileSettingsState, modifier: Modifier, onBack: () -> Unit) {
    // The membership overview is refreshed whenever this page enters composition.
    LaunchedEffect(viewModel) { viewModel.refreshMembershipCenter() }
    // A prepared payment goes to the payment provider; the order status is then read back.
    val preparation = state.membershipPurchasePreparation
    // Keyed on the preparation, so each new preparation triggers exactly one payment call followed
    // by an order refresh, and a null preparation does nothing.
    LaunchedEffect(preparation) {
        preparation ?: return@LaunchedEffect
        BillingService.pay(preparation.payment.channel, preparation.order.orderId)
        viewModel.refreshMembershipOrder(preparation.order.orderId)
    }
    // The backend catalog's products become the plans once it is loaded.
    val plans = state.membershipOverview?.products?.takeIf { it.isNotEmpty() }?.map { product ->
        val price = product.prices.firstOrNull()?.let { "${it.amount} ${it.currency}" }.orEmpty()
        // Any SKU id containing "pro", in any case, becomes a ProPlan (for example
        // "vip_PRO_month"); every other id becomes a StandardPlan.
        if (product.skuId.contains("pro", ignoreCase = true)) {
            Plan.ProPlan(product.skuId, product.skuName, price, product.entitlementType)
        } else {
            Plan.StandardPlan(product.skuId, product.skuName, price, product.entitlementType)
        }
    }?.groupBy { if (it is Plan.ProPlan) MemberType.PRO else MemberType.STANDARD }
    Column(modifier.fillMaxWidth()) {
        // The overview error is listed before the order error, and only the messages that are set
        // appear.
        listOfNotNull(state.membershipErrorMessage, state.membershipOrderErrorMessage).forEach { Text(it) }
        state.membershipOrder?.let { order ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("订单 ${order.orderId}：${membershipOrderStatusLabel(order.status)}", Modifier.weight(1f))
                ListenBondTextAction({ viewModel.refreshMembershipOrder(order.orderId) }, content = { RefreshOrderLabel(state.membershipOrderLoading)(this) })
            }
        }
        // When the overview is missing or lists no products, plans is null and the screen falls
        // back to RechargeScreenDefaults.plansByMemberType.
        RechargeScreen(
            onBack = onBack,
            onPurchase = { plan ->
                // A blank channel (none offered) falls back to the view model's default.
                viewModel.prepareMembershipPurchase(plan.id, membershipCenterPaymentChannel(state.membershipOverview, plan.id).orEmpty())
            },
            plansByMemberType = plans ?: RechargeScreenDefaults.plansByMemberType,
        )
    }
}
