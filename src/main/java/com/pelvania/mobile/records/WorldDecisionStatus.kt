/*
 * Declares four decision statuses: confirmed, pending, hidden and deleted.
 */
package com.pelvania.mobile.records

enum class WorldDecisionStatus {
    CONFIRMED,
    PENDING,
    HIDDEN,
    DELETED,
}
