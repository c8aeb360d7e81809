/*
 * Holds the screen state for the relationship ring, which the view model replaces through copy at
 * each load step; the getters derive their values from the current fields.
 */
package com.pelvania.mobile.relationshipring

import com.pelvania.mobile.app.RelationshipRingCurveSet

data class RelationshipRingUiState(
    val snapshot: RelationshipRingSnapshot? = null,
    val curveSet: RelationshipRingCurveSet = RelationshipRingCurveSet(),
    val selectedLevel: RelationshipRingRemoteViewLevel = RelationshipRingRemoteViewLevel.YEAR,
    val anchorDate: String? = null,
    val surface: RelationshipRingSurface = RelationshipRingSurface.ACTIVE,
    val relationshipSegmentId: String? = null,
    val loading: Boolean = false,
    val errorMessage: String? = null,
    val feedbackMessage: String? = null,
) {
    /**
     * Empty string when there is no snapshot or no period id.
     */
    val anchorPeriodLabel: String
        get() = snapshot?.anchor?.periodId.orEmpty()

    /**
     * 当前不提供前进/后退导航，始终返回 null。
     */
    val nextTargetDate: String?
        get() = null

    /**
     * Always null, so goToPreviousPeriod returns a completed Job without loading.
     */
    val previousTargetDate: String?
        get() = null
}
