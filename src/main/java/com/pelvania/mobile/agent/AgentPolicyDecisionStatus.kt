/*
 * Outcome of a policy or guardrail check, stored by constant name.
 */
package com.pelvania.mobile.agent

enum class AgentPolicyDecisionStatus {
    ALLOWED,
    WARNING,
    BLOCKED,
}
