/*
 * Status of a day: pending, completed, or still waiting for its data.
 */
package com.pelvania.mobile.plan

enum class PelvaniaContractDayState {
    PENDING,
    COMPLETED,
    DATA_PENDING,
}
