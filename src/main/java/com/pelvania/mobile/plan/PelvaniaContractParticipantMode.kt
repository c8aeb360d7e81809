/*
 * Separates one-person tasks from two-person tasks, and DUAL changes several status labels.
 */
package com.pelvania.mobile.plan

enum class PelvaniaContractParticipantMode {
    SINGLE,
    DUAL
}
