/*
 * Names three fixed entry sources, ordered as declared for ordinal and values().
 */
package com.pelvania.mobile.plan

enum class PelvaniaContractEntrySource {
    HOME,
    CHAT_CARD,
    REMINDER_CARD,
}
