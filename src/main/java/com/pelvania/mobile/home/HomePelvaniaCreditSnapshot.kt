/*
 * Carries one account's credit state as an immutable value: only accountId, creditStatus and
 * evaluatedAt are required, the version and pool code default to the companion constants, and
 * every other field defaults to null.
 */
package com.pelvania.mobile.home

data class HomePelvaniaCreditSnapshot(
    val snapshotVersion: String = SNAPSHOT_VERSION,
    val accountId: String,
    val quotaPoolCode: String = QUOTA_POOL_CODE,
    val creditStatus: HomePelvaniaCreditStatus,
    val remainingCredits: Int? = null,
    val activeSourceType: HomePelvaniaCreditSourceType? = null,
    val activePeriodEndAt: String? = null,
    val degradationState: HomePelvaniaCreditDegradationState? = null,
    val localDate: String? = null,
    val timezone: String? = null,
    val expiresAt: String? = null,
    val asOf: String? = null,
    val stateVersion: String? = null,
    val evaluatedAt: String,
) {
    companion object {
        const val QUOTA_POOL_CODE = "pelvania_credits"
        const val SNAPSHOT_VERSION = "pelvania_client_energy_projection.v1"

        /**
         * Builds the fallback snapshot with status UNKNOWN and degradation
         * CREDIT_REQUIRED_FEATURE_DISABLED, leaving remainingCredits, source type and all
         * timestamps null.
         */
        fun unavailable(
            accountId: String,
            evaluatedAt: String,
        ): HomePelvaniaCreditSnapshot = HomePelvaniaCreditSnapshot(
            accountId = accountId,
            creditStatus = HomePelvaniaCreditStatus.UNKNOWN,
            degradationState = HomePelvaniaCreditDegradationState.CREDIT_REQUIRED_FEATURE_DISABLED,
            evaluatedAt = evaluatedAt,
        )
    }
}
