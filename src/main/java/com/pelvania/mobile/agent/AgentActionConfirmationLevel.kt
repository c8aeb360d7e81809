/*
 * Confirmation levels, each paired with the string used on the wire.
 */
package com.pelvania.mobile.agent

enum class AgentActionConfirmationLevel(val wireValue: String) {
    NONE("none"),
    EXPLICIT_USER("explicit_user"),
}
