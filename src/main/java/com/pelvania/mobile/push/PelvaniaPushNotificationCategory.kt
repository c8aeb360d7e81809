/*
 * Classifies a push notification as a message or a status update.
 */
package com.pelvania.mobile.push

enum class PelvaniaPushNotificationCategory {
  MESSAGE,
  STATUS,
}
