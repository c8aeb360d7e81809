/*
 * Keeps every candidate action as one JSON string under a single key in a private preferences
 * file. readAll decodes that string on each call. upsert reads the whole list, replaces the entry
 * with the same candidateId and writes the whole list back.
 */
package com.pelvania.mobile.agent

import android.content.Context
import android.content.SharedPreferences

class SharedPreferencesAgentActionStore(
    private val preferences: SharedPreferences
) : AgentActionStore {
    private val serializer = AgentActionStoreSerializer()

    /**
     * Gives an empty list when the key was never written or was removed by clear.
     */
    override fun readAll(): List<AgentCandidateAction> =
        preferences.getString(STORE_KEY, null)
            ?.let(serializer::fromJson)
            .orEmpty()

    @Synchronized
    override fun upsert(action: AgentCandidateAction) {
        // Replacing an action moves it to the end: upserting b into [a, b, c] stores [a, c, b].
        // @Synchronized only covers this instance, so two stores on the same file can overwrite
        // each other's entries.
        val actions = readAll()
            .filterNot { it.candidateId == action.candidateId }
            .plus(action)
        // commit writes synchronously, so the caller blocks until the write is done.
        preferences.edit().putString(STORE_KEY, serializer.toJson(actions)).commit()
    }

    @Synchronized
    override fun clear() {
        preferences.edit().remove(STORE_KEY).commit()
    }

    companion object {
        private const val PREFERENCES_NAME = "pelvania_mobile_agent_actions"
        private const val STORE_KEY = "candidate_actions_v1"

        /**
         * Uses the application context so the store holds no reference to an activity.
         */
        fun fromContext(context: Context): SharedPreferencesAgentActionStore =
            SharedPreferencesAgentActionStore(
                context.applicationContext.getSharedPreferences(
                    PREFERENCES_NAME,
                    Context.MODE_PRIVATE
                )
            )
    }
}
