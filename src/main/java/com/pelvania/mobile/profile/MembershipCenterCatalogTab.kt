/*
 * Two catalog tabs, STANDARD and PRO, with no extra data.
 */
package com.pelvania.mobile.profile

enum class MembershipCenterCatalogTab {
    STANDARD,
    PRO,
}
