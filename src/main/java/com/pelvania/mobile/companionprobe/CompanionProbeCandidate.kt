/*
 * Holds one candidate as plain values: IDs, kind, status, version, body text, optional links to
 * other candidates and turns, and string timestamps.
 */
package com.pelvania.mobile.companionprobe

data class CompanionProbeCandidate(
    val id: String,
    val spaceId: String,
    val ownerAccountId: String,
    val targetAccountId: String,
    val candidateKind: CompanionProbeCandidateKind,
    val parentTurnId: String?,
    val version: Int,
    val status: CompanionProbeCandidateStatus,
    val body: String,
    val supersedesCandidateId: String?,
    val consumedTurnId: String?,
    val policyVersion: String,
    val createdAt: String,
    val updatedAt: String,
    val expiresAt: String,
)
