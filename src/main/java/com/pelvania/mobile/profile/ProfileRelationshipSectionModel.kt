/*
 * Display model returned by profileRelationshipSectionModel, where noticeMessage defaults to null.
 */
package com.pelvania.mobile.profile

data class ProfileRelationshipSectionModel(
    val summary: String,
    val noticeMessage: String? = null,
    val action: ProfileRelationshipAction,
)
