/*
 * Enumerates four governance states; declaration order fixes each ordinal.
 */
package com.pelvania.mobile.records

enum class WorldGovernanceStatus {
    ACTIVE,
    ARCHIVED,
    REVIEW_REQUIRED,
    SUPPRESSED,
}
