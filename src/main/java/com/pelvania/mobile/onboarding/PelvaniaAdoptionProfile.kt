/*
 * Describes one completed adoption: the chosen name, the personality and how the user is
 * addressed.
 */
package com.pelvania.mobile.onboarding

data class PelvaniaAdoptionProfile(
    val name: String,
    val personality: PelvaniaAdoptionPersonality,
    val userCallName: String = PELVANIA_ADOPTION_DEFAULT_CALL_NAME,
)
