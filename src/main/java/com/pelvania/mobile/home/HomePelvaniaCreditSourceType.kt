package com.pelvania.mobile.home

import java.util.Locale

enum class HomePelvaniaCreditSourceType(val wireValue: String) {
    REGISTRATION_TRIAL("pelvania_registration_trial"),
    HARDWARE_GIFT("pelvania_hardware_gift"),
    PAID_SUBSCRIPTION("pelvania_paid_subscription"),
    UPGRADE_DELTA("pelvania_upgrade_delta");

    companion object {
        /**
         * Trims and lowercases with Locale.ROOT, so " Pelvania_Hardware_Gift " matches
         * HARDWARE_GIFT; null or unmatched input yields null.
         */
        fun fromWire(value: String?): HomePelvaniaCreditSourceType? {
            val normalized = value?.trim()?.lowercase(Locale.ROOT)
            return entries.firstOrNull { it.wireValue == normalized }
        }
    }
}
