/*
 * Collects the notification channel and notification ids, the intent extra keys that carry a call
 * action's identity fields and launch token, and the action names shared by call notifications and
 * the components that handle their actions.
 */
package com.pelvania.mobile.call

object CallNotificationContracts {
    const val INCOMING_CHANNEL_ID = "pelvania_calls_v2"
    const val ONGOING_CHANNEL_ID = "pelvania_call_service_v2"

    const val INCOMING_NOTIFICATION_ID = 4_101
    /**
     * The distinct ids let the incoming and ongoing notifications coexist and be cancelled
     * independently.
     */
    const val ONGOING_NOTIFICATION_ID = 4_102

    const val EXTRA_CALL_ACTION = "pelvania.call_action"
    const val EXTRA_CALL_ACTION_LAUNCH_TOKEN = "pelvania.call_action_launch_token"
    const val EXTRA_CALL_SESSION_ID = "pelvania.call_session_id"
    const val EXTRA_CALL_ACCOUNT_ID = "pelvania.call_account_id"
    const val EXTRA_CALL_SPACE_ID = "pelvania.call_space_id"
    const val EXTRA_CALL_ACTION_NONCE = "pelvania.call_action_nonce"
    const val EXTRA_CALL_AUTH_SESSION_ID = "pelvania.call_auth_session_id"
    const val EXTRA_CALL_CANONICAL_VERSION = "pelvania.call_canonical_version"
    const val EXTRA_CALL_ACTION_DEADLINE_EPOCH_MS = "pelvania.call_action_deadline_epoch_ms"

    const val ACTION_ACCEPT = "accept"
    const val ACTION_DECLINE = "decline"
    /**
     * Matches the launch token TTL of 60 s, but the two constants are defined separately.
     */
    const val INCOMING_ACTION_TTL_MS = 60_000L
}
