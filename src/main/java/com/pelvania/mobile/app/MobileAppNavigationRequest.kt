/*
 * Holds a navigation target along with optional account, relationship-space, event and
 * notification fields, and decides whether the request fits the current session. isCompatibleWith
 * combines the account and relationship checks, and each check requires a match only when the
 * request names an id.
 */
package com.pelvania.mobile.app

data class MobileAppNavigationRequest(
    val target: MobileAppNavigationTarget,
    val accountId: String? = null,
    val relationshipSpaceId: String? = null,
    val eventId: String? = null,
    val clearIdentity: String? = null,
    val notificationIdentity: String? = null,
    val notificationType: String? = null,
    val notificationRoute: String? = null,
    val notificationThreadId: String? = null,
    val notificationMessageId: String? = null,
    val notificationConversationMode: String? = null,
    val notificationSpaceId: String? = null,
    val notificationSessionId: String? = null,
    val launchToken: String? = null,
) {
    fun isAccountCompatibleWith(sessionAccountId: String?): Boolean {
        val normalizedRequest = accountId.trimToNull()
        val normalizedSession = sessionAccountId.trimToNull()
        // A request without an account id matches any session, even one with no account; otherwise
        // the ids must match ignoring case.
        return normalizedRequest == null || normalizedRequest.equals(normalizedSession, ignoreCase = true)
    }

    fun isRelationshipCompatibleWith(activeRelationshipSpaceId: String?): Boolean {
        val normalizedRequest = relationshipSpaceId.trimToNull()
        val normalizedActive = activeRelationshipSpaceId.trimToNull()
        // Unlike the account check, this comparison is case-sensitive, and a missing active space
        // rejects any request that names one, so "s1" against null gives false.
        return normalizedRequest == null || (normalizedActive != null && normalizedRequest == normalizedActive)
    }

    fun isCompatibleWith(
        sessionAccountId: String?,
        activeRelationshipSpaceId: String?,
    ): Boolean {
        // Both checks must pass, and a failed account check skips the relationship check.
        return isAccountCompatibleWith(sessionAccountId) &&
            isRelationshipCompatibleWith(activeRelationshipSpaceId)
    }
}
