/*
 * Renders the account-security subpages, the avatar crop page and one wallet ledger row for the
 * profile settings screen. AccountSecurityPages switches on the route and gives each change-phone
 * or change-password page input holders remembered inside its own branch, plus one error holder
 * per route. Its fallback branch shows the security menu, whose change-phone entry raises a dialog
 * that leads to the SMS or the password verification route. AvatarCropPage decodes the pending
 * avatar path into a bitmap off the main thread and hands it, with a saved transform and frame
 * size, to the crop content. AvatarCropPreviewSurface draws that bitmap through the transform and
 * reports gestures and its measured size back up.
 */
package com.pelvania.mobile.profile

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.ListenBondTextAction
import com.pelvania.mobile.commerce.PelvaniaCommerceWalletHistoryItemSnapshot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The account pages behind ACCOUNT_SECURITY, the change-phone routes, CHANGE_PASSWORD and
// AVATAR_CROP, built from the pages' content parts.

@Composable
internal fun AccountSecurityPages(
    viewModel: ProfileSettingsViewModel,
    state: ProfileSettingsState,
    route: ProfileSettingsRoute,
    onNavigate: (ProfileSettingsRoute, Boolean) -> Boolean,
    generation: MutableIntState,
    onLogoutRequested: () -> Unit,
) {
    // The three keyboard options are rebuilt on every composition and handed to whichever page
    // needs them: phone digits for numbers, a numeric password keyboard for one-time codes and a
    // text password keyboard.
    val phoneKeyboard = KeyboardOptions(keyboardType = KeyboardType.Phone)
    val otpKeyboard = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
    val passwordKeyboard = KeyboardOptions(keyboardType = KeyboardType.Password)
    // Keyed on the route, so each route change starts with a fresh null error, and a message set
    // on one subpage does not follow the user onto the next.
    val localError = remember(route) { mutableStateOf<String?>(null) }
    // Empty when there is no profile or no bound number; the verify pages receive it as the number
    // they expect.
    val expectedPhone = state.profile?.phoneNumber.orEmpty()
    when (route) {
        ProfileSettingsRoute.CHANGE_PHONE_VERIFY_CODE -> Column {
            // Each remember sits inside its own when branch, so leaving this route drops the typed
            // number, the code and the sent-state holder, and coming back starts them afresh.
            ChangePhoneVerifyCodeContent(
                remember { CurrentPhoneInputStateFactory() }, localError, phoneKeyboard,
                remember { mutableStateOf("") }, otpKeyboard, remember { ChangePhoneVerifyCodeSentState() }, expectedPhone,
            )
        }
        ProfileSettingsRoute.CHANGE_PHONE_VERIFY_PASSWORD -> Column {
            ChangePhoneVerifyPasswordFields(
                remember { CurrentPhoneInputStateFactory() }, localError, phoneKeyboard,
                remember { mutableStateOf("") }, passwordKeyboard, expectedPhone,
            )
        }
        ProfileSettingsRoute.CHANGE_PHONE_BIND_NEW -> Column {
            // If the extracted digits are 13812348000 the row reads 138****8000; with no number it
            // reads 未绑定.
            SettingsOptionSurface { ChangePhoneOriginalPhoneRow(maskProfilePhoneNumber(state.profile?.phoneNumber))(this) }
            ChangePhoneBindNewPageContent(
                remember { mutableStateOf("") }, localError, phoneKeyboard, remember { mutableStateOf("") }, otpKeyboard,
                remember { ChangePhoneVerifyCodeSentState() },
            )
        }
        ProfileSettingsRoute.CHANGE_PASSWORD -> Column {
            // ChangePasswordPageContent returns content that is invoked at once with this Column's
            // scope; onSave passes the current password, the new one and the confirmation straight
            // to setPassword.
            ChangePasswordPageContent(
                remember { mutableStateOf("") }, passwordKeyboard, remember { mutableStateOf("") },
                remember { mutableStateOf("") }, state,
                onSave = { current, password, confirm -> viewModel.setPassword(current, password, confirm) },
            )(this)
        }
        else -> {
            // Remembered in the fallback branch, so the dialog flag is reset whenever a subpage
            // replaces the menu.
            val showAvailability = remember { mutableStateOf(false) }
            SettingsOptionSurface {
                with(
                    AccountSecurityPageContent(
                        state,
                        ChangePhoneAvailabilityRequest(showAvailability),
                        ChangePasswordNavigation(route, onNavigate, generation),
                        ChangeDisplayNameNavigation(route, onNavigate, generation),
                    ),
                ) { invoke() }
            }
            // The dialog is composed only while the flag is true; the confirm button leads to SMS
            // verification and the dismiss button to password verification, and both actions
            // receive the flag together with the navigation inputs.
            if (showAvailability.value) {
                AlertDialog(
                    onDismissRequest = DismissChangePhoneAvailabilityDialogAction(showAvailability),
                    title = { Text("更改手机号") },
                    text = { Text("请先验证当前手机号。") },
                    confirmButton = {
                        ListenBondTextAction(OpenChangePhoneVerifyCodeAction(showAvailability, route, onNavigate, generation)) {
                            Text("短信验证")
                        }
                    },
                    dismissButton = {
                        ListenBondTextAction(ChangePhoneVerifyAction(showAvailability, route, onNavigate, generation)) {
                            Text("密码验证")
                        }
                    },
                )
            }
        }
    }
    // Drawn below whichever branch rendered, and only while an error message is set.
    localError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}

@Composable
internal fun AvatarCropPage(
    viewModel: ProfileSettingsViewModel,
    state: ProfileSettingsState,
    route: ProfileSettingsRoute,
    pendingAvatarPath: MutableState<String?>,
    onNavigate: (ProfileSettingsRoute, Boolean) -> Boolean,
    onBack: () -> Unit,
    generation: MutableIntState,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val path = pendingAvatarPath.value
    // Keyed on the path, so a new pending path restarts the load; the value stays null until
    // decoding on the IO dispatcher finishes, and a null path yields a null bitmap.
    val sourceBitmap = produceState<Bitmap?>(null, path) {
        value = path?.let { withContext(Dispatchers.IO) { LocalAvatarBitmapLoader.load(it) } }
    }
    // Empty when no profile is loaded.
    val accountUiKey = state.profile?.id.orEmpty()
    // The callback receives both the plain values and rememberUpdatedState holders of the route,
    // generation and account key, so reads made later see the values of the latest recomposition.
    val onConfirm = AvatarCropCallback(
        route, accountUiKey, scope, generation, viewModel,
        rememberUpdatedState(true), rememberUpdatedState(route), rememberUpdatedState(generation.intValue),
        rememberUpdatedState(accountUiKey), pendingAvatarPath, onNavigate,
    )
    val localErrorMessage = remember { AvatarCropLocalErrorMessageFactory() }
    Column {
        // The transform is saved per path, so a new image starts from a fresh transform while the
        // same image keeps its edits across recreation; the frame size is saved too and stays
        // IntSize.Zero until measured.
        AvatarCropContent(
            state.profile?.displayName, rememberSaveable(path, stateSaver = AvatarCropTransformSaver) { AvatarCropTransformFactory() },
            sourceBitmap, rememberSaveable(stateSaver = AvatarCropFrameSizeSaver) { mutableStateOf(IntSize.Zero) }, onBack, state,
            remember { AvatarCropPreparingCropFactory() }, scope, localErrorMessage, onConfirm, context,
        )
        localErrorMessage.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

// The round crop frame: the picked image drawn with the transform, or the name's initial.
@Composable
internal fun AvatarCropPreviewSurface(
    displayName: String,
    bitmap: Bitmap?,
    transform: AvatarCropTransform,
    onTransformChanged: (AvatarCropTransform) -> Unit,
    onCropFrameSizeChanged: (IntSize) -> Unit,
) {
    // Both holders let the gesture coroutine, keyed only on the bitmap, read the newest transform
    // and callback without restarting.
    val currentTransform = rememberUpdatedState(transform)
    val currentOnTransformChanged = rememberUpdatedState(onTransformChanged)
    Box(
        Modifier.size(260.dp).clip(CircleShape).background(MaterialTheme.colorScheme.surfaceVariant)
            .onSizeChanged(onCropFrameSizeChanged)
            .pointerInput(bitmap) {
                awaitPointerEventScope {
                    // Each pass handles one gesture; the loop ends only when the pointer coroutine
                    // is cancelled.
                    while (true) handleAvatarCropGestures(bitmap, currentTransform, currentOnTransformChanged)
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        if (bitmap == null) {
            // take(1) of an empty name is empty, so the frame is then blank.
            Text(displayName.take(1), style = MaterialTheme.typography.displayMedium)
        } else {
            // Remembered per bitmap, so the wrapper is not rebuilt on every transform change.
            val image = remember(bitmap) { bitmap.asImageBitmap() }
            // ContentScale.Crop first fills the frame, then the layer applies scale, offset and
            // rotation at draw time, and the Box's CircleShape clip cuts the result to a circle.
            Image(
                image, displayName, Modifier.matchParentSize().graphicsLayer {
                    scaleX = transform.scale
                    scaleY = transform.scale
                    translationX = transform.offsetX
                    translationY = transform.offsetY
                    rotationZ = transform.rotationDegrees
                },
                contentScale = ContentScale.Crop,
            )
        }
    }
}

// One wallet ledger entry: when, why and the change in credits.
@Composable
internal fun WalletHistoryListItem(item: PelvaniaCommerceWalletHistoryItemSnapshot) {
    Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // Shows the capability when there is one, otherwise the reason code.
            Text(item.capability ?: item.reasonCode)
            Text(item.occurredAt, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Only positive deltas get an explicit sign: 5 shows "+5", -3 shows "-3" and 0 shows "0".
        Text(if (item.deltaCredits > 0) "+${item.deltaCredits}" else item.deltaCredits.toString())
    }
}
