/*
 * Presents an incoming call as a notification through IncomingCallNotifier. present maps
 * showIncoming's boolean result to a presentation record, clear cancels the notification, and
 * revoke revokes that call's action tokens.
 */
package com.pelvania.mobile.call

class NotificationIncomingCallUiPresenter(
    private val notifier: IncomingCallNotifier,
) : IncomingCallUiPresenter {
    override fun present(state: NativeCallState): IncomingCallUiPresentation =
        if (notifier.showIncoming(state)) {
            IncomingCallUiPresentation(
                nativeUiPresented = true,
                presentationMode = "notification",
                detail = "Incoming call notification posted",
            )
        } else {
            // A false result from showIncoming is reported as blocked notifications rather than
            // thrown as an error.
            IncomingCallUiPresentation(
                nativeUiPresented = false,
                presentationMode = "notifications_blocked",
                detail = "Notification permission is missing or notifications are disabled",
            )
        }

    override fun clear(state: NativeCallState) {
        notifier.cancelIncoming(state)
    }

    override fun revoke(state: NativeCallState) {
        notifier.revokeActionTokens(state)
    }
}
