/*
 * Names the two profile routes an AccountSecurity target can carry.
 */
package com.pelvania.mobile.app

enum class MobileAppProfileRoute {
    ACCOUNT_SECURITY,
    DEVICE_MANAGEMENT,
}
