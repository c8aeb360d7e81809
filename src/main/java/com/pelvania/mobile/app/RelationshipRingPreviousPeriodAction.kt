/*
 * No-argument action that asks the navigation callback for the previous period and returns its
 * result.
 */
package com.pelvania.mobile.app

internal class RelationshipRingPreviousPeriodAction(
    private val onNavigatePeriod: (RelationshipRingPeriodDirection) -> Boolean
) : () -> Boolean {
    override fun invoke(): Boolean = onNavigatePeriod(RelationshipRingPeriodDirection.PREVIOUS)
}
