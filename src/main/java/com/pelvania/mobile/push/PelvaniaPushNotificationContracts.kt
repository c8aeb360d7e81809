/*
 * Holds the shared string constants for the push layer: the canonical event topic, the
 * notification channel IDs and the keys for extras that carry push data. The channel IDs include
 * aliases that point at the same strings as other constants. Two legacy IDs are kept apart from
 * the current ones.
 */
package com.pelvania.mobile.push

internal object PelvaniaPushNotificationContracts {
  const val CANONICAL_EVENT_TOPIC = "notification.event"

  const val MESSAGE_CHANNEL_ID = "pelvania_chat_messages_v2"
  const val GENERAL_CHANNEL_ID = "pelvania_shared_content_v2"
  /**
   * CHAT_MESSAGES_CHANNEL_ID and SHARED_CONTENT_CHANNEL_ID are aliases of MESSAGE_CHANNEL_ID and
   * GENERAL_CHANNEL_ID. Changing either base constant moves both names to the new channel.
   */
  const val CHAT_MESSAGES_CHANNEL_ID = MESSAGE_CHANNEL_ID
  const val COMMERCE_CHANNEL_ID = "pelvania_commerce_v2"
  const val SHARED_CONTENT_CHANNEL_ID = GENERAL_CHANNEL_ID
  const val RELATIONSHIP_CHANNEL_ID = "pelvania_relationship_v2"
  const val SECURITY_CHANNEL_ID = "pelvania_security_v2"
  const val CALLS_CHANNEL_ID = "pelvania_calls_v2"
  const val MEDIA_PLAYBACK_CHANNEL_ID = "coreading_playback"
  const val SERVICE_CHANNEL_ID = "pelvania_call_service_v2"
  const val TASK_FAILURE_CHANNEL_ID = "pelvania_task_failure_v2"

  /**
   * These legacy IDs differ from every current ID, so they name separate channels, not the v2
   * ones.
   */
  const val LEGACY_MESSAGE_CHANNEL_ID = "pelvania_mobile_messages"
  const val LEGACY_GENERAL_CHANNEL_ID = "pelvania_mobile_general"

  /**
   * Each extra key shares the pelvania. prefix and must stay unique, since each names a separate
   * value.
   */
  const val EXTRA_PUSH_ROUTE = "pelvania.push_route"
  const val EXTRA_PUSH_TYPE = "pelvania.push_type"
  const val EXTRA_PUSH_CONVERSATION_MODE = "pelvania.push_conversation_mode"
  const val EXTRA_PUSH_MESSAGE_ID = "pelvania.push_message_id"
  const val EXTRA_PUSH_EVENT_ID = "pelvania.push_event_id"
  const val EXTRA_PUSH_SPACE_ID = "pelvania.push_space_id"
  const val EXTRA_PUSH_THREAD_ID = "pelvania.push_thread_id"
  const val EXTRA_PUSH_SESSION_ID = "pelvania.push_session_id"
  const val EXTRA_PUSH_ACCOUNT_ID = "pelvania.push_account_id"
  const val EXTRA_PUSH_NOTIFICATION_IDENTITY = "pelvania.push_notification_identity"
  const val EXTRA_PUSH_LAUNCH_TOKEN = "pelvania.push_launch_token"
  const val EXTRA_PUSH_CLEAR_IDENTITY = "pelvania.push_clear_identity"
}
