/*
 * Joins one day's life capsule and life screen data with the space ID and date they belong to.
 */
package com.pelvania.mobile.records

data class LifeFeaturesToday(
    val spaceId: String,
    val capsuleDate: String,
    val lifeCapsule: LifeCapsuleToday,
    val lifeScreen: LifeScreenToday,
)
