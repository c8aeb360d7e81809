/*
 * Derives the hero presentation from screen state by counting uploaded prompt photos and voice
 * slots, then choosing a tone from status and those counts.
 */
@file:JvmName("LifeScreenHeroPresentationKt")

package com.pelvania.mobile.records

fun buildLifeScreenHeroPresentation(state: LifeScreenUiState): LifeScreenHeroPresentation {
    val promptCount = state.prompts.size
    val selfPhotoCount = state.prompts.count { prompt -> prompt.self.uploaded }
    val partnerPhotoCount = state.prompts.count { prompt -> prompt.partner.uploaded }
    // A prompt is complete only when both sides uploaded.
    val completedPromptCount = state.prompts.count { prompt ->
        prompt.self.uploaded && prompt.partner.uploaded
    }
    // Counts at most two slots: own and partner voice.
    val voiceCount = listOf(state.voice.ownUploaded, state.voice.partner).count { slot -> slot.uploaded }
    // Checked in order: completed status wins even with no uploads; e.g. two self photos, no
    // partner photo and no partner voice give WAITING_FOR_PARTNER.
    val tone = when {
        state.status == "completed" -> LifeScreenHeroTone.COMPLETE
        selfPhotoCount == 0 && partnerPhotoCount == 0 && voiceCount == 0 -> LifeScreenHeroTone.READY_TO_START
        partnerPhotoCount == 0 && !state.voice.partner.uploaded -> LifeScreenHeroTone.WAITING_FOR_PARTNER
        else -> LifeScreenHeroTone.EXCHANGING
    }
    return LifeScreenHeroPresentation(
        tone = tone,
        promptCount = promptCount,
        completedPromptCount = completedPromptCount,
        selfPhotoCount = selfPhotoCount,
        partnerPhotoCount = partnerPhotoCount,
        voiceCount = voiceCount,
    )
}
