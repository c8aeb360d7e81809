package com.pelvania.mobile.agent

/**
 * Storage for agent candidate actions.
 */
interface AgentActionStore {
    fun readAll(): List<AgentCandidateAction>

    /**
     * upsert inserts or replaces one action; clear drops every stored action.
     */
    fun upsert(action: AgentCandidateAction)
    fun clear()
}
