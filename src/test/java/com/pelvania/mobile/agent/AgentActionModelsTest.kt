/*
 * Checks that expiry at time 2000, past the deadline of 1000, returns an action unchanged once it
 * has been confirmed and moved into submitting, or further into submitted.
 */
package com.pelvania.mobile.agent

import org.junit.Assert.assertEquals
import org.junit.Test

class AgentActionModelsTest {
    @Test
    fun expiryLeavesASubmittingOrSubmittedActionAsItIs() {
        val submitting = createAgentCandidateAction("c1", "send", "Send", "", createdAtEpochMs = 0, expiresAtEpochMs = 1000)
            .confirmAgentAction(10)
            .beginAgentActionSubmit("s1", 20)
        val submitted = submitting.markAgentActionSubmitted("s1", 30)
        assertEquals(submitting, submitting.expireAgentActionIfNeeded(2000))
        assertEquals(submitted, submitted.expireAgentActionIfNeeded(2000))
    }
}
