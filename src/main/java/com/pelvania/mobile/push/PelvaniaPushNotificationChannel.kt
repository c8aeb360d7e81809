/*
 * Names the two logical notification channels: messages and general.
 */
package com.pelvania.mobile.push

enum class PelvaniaPushNotificationChannel {
  MESSAGES,
  GENERAL,
}
