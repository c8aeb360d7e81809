/*
 * Two membership tiers, each with its own display label.
 */
package com.pelvania.mobile.profile

enum class MemberType(val label: String) {
    STANDARD("Standard"),
    PRO("Pro"),
}
