/*
 * Maps each scope kind to its wire string. fromWireValue trims and lowercases its input, so "
 * Personal " yields PERSONAL, while null or unknown text yields null.
 */
package com.pelvania.mobile.records

enum class LifeCapsuleScopeKind(
    val wireValue: String,
) {
    PERSONAL("personal"),
    RELATIONSHIP("relationship"),
    ;

    companion object {
        fun fromWireValue(value: String?): LifeCapsuleScopeKind? {
            val normalized = value?.trim()?.lowercase()
            return entries.firstOrNull { it.wireValue == normalized }
        }
    }
}
