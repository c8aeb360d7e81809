/*
 * Holds an account's profile as immutable values, keeping dates and statuses as unparsed strings.
 */
package com.pelvania.mobile.auth

/**
 * Only id and displayName are required; every other field defaults to null.
 */
data class NativeAccountProfile(
    val id: String,
    val displayName: String,
    val phoneNumber: String? = null,
    val avatarUrl: String? = null,
    val gender: String? = null,
    val birthDate: String? = null,
    val locale: String? = null,
    val timezone: String? = null,
    val status: String? = null,
    val onboardingStatus: String? = null,
    val activeSpaceId: String? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
)
