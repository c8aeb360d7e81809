/*
 * Enumerates the lifecycle states a contract task can be in, including several end states.
 */
package com.pelvania.mobile.plan

enum class PelvaniaContractTaskStatus {
    SCHEDULED,
    ACTIVE,
    EVALUATION_DATA_PENDING,
    GOAL_SATISFIED,
    REWARD_PREPARING,
    FAILED,
    COMPLETED,
    ABANDONED,
    TERMINATED,
    RELATIONSHIP_ENDED,
    SYSTEM_TERMINATED,
}
