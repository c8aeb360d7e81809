/*
 * Turns a feedback response into a receipt, accepting only an object whose keys are exactly
 * feedbackId and replayed, then checking feedbackId as an identifier.
 */
package com.pelvania.mobile.relationshipring

import com.pelvania.mobile.json.SimpleJsonObject

object RelationshipRingFeedbackParser {
    fun parse(rawJson: String): RelationshipRingFeedbackReceipt {
        val json = SimpleJsonObject.parse(rawJson)
        // Extra fields and missing fields both fail here, before any value is read.
        require(json.keys() == setOf("feedbackId", "replayed")) {
            "relationship-ring feedback response fields do not match the contract"
        }
        val feedbackId = json.requiredString("feedbackId")
        requireRelationshipRingIdentifier(feedbackId, "feedbackId")
        return RelationshipRingFeedbackReceipt(
            feedbackId = feedbackId,
            replayed = json.requiredBoolean("replayed"),
        )
    }
}
