/*
 * Separates one-off contracts from check-in plans, which changes sorting, deadline and progress
 * labels.
 */
package com.pelvania.mobile.plan

enum class PelvaniaContractPlanKind {
    ONE_OFF,
    CHECK_IN
}
