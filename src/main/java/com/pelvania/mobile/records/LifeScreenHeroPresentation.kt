/*
 * Counts and tone for the hero, built by buildLifeScreenHeroPresentation.
 */
package com.pelvania.mobile.records

data class LifeScreenHeroPresentation(
    val tone: LifeScreenHeroTone,
    val promptCount: Int,
    val completedPromptCount: Int,
    val selfPhotoCount: Int,
    val partnerPhotoCount: Int,
    val voiceCount: Int,
)
