/*
 * Keeps candidate actions in memory keyed by candidateId, with every method synchronized on the
 * store.
 */
package com.pelvania.mobile.agent

class ProcessLocalAgentActionStore(
    initial: List<AgentCandidateAction> = emptyList(),
) : AgentActionStore {
    /**
     * Keeps insertion order; upserting an existing id replaces the value in place.
     */
    private val actions = LinkedHashMap<String, AgentCandidateAction>()

    init {
        // A later duplicate candidateId in initial overwrites the earlier entry.
        initial.forEach { action -> actions[action.candidateId] = action }
    }

    @Synchronized
    override fun readAll(): List<AgentCandidateAction> = actions.values.toList()

    @Synchronized
    override fun upsert(action: AgentCandidateAction) {
        actions[action.candidateId] = action
    }

    @Synchronized
    override fun clear() {
        actions.clear()
    }
}
