package com.pelvania.mobile.call

class NotificationIncomingCallUiPresenter(
    private val notifier: IncomingCallNotifier,
) : IncomingCallUiPresenter {
    /**
     * Any false from showIncoming is reported as blocked notifications, whatever the actual cause.
     */
    override fun present(state: NativeCallState): IncomingCallUiPresentation =
        if (notifier.showIncoming(state)) {
            IncomingCallUiPresentation(
                accepted = true,
                mode = "notification",
                summary = "Incoming call notification posted",
            )
        } else {
            IncomingCallUiPresentation(
                accepted = false,
                mode = "notifications_blocked",
                summary = "Notification permission is missing or notifications are disabled",
            )
        }

    override fun clear(state: NativeCallState) {
        notifier.cancelIncoming(state)
    }

    /**
     * Unlike clear, this leaves the notification posted and only revokes its action tokens.
     */
    override fun revoke(state: NativeCallState) {
        notifier.revokeActionTokens(state)
    }
}
