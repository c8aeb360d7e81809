/*
 * Two notification priority levels, HIGH and DEFAULT, with no attached behaviour.
 */
package com.pelvania.mobile.push

enum class PelvaniaPushNotificationPriority {
    HIGH,
    DEFAULT
}
