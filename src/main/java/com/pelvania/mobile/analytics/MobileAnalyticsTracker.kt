/*
 * Sends the app's analytics events through one shared AnalyticsClient. A client must be bound with
 * bind first. Until then, or after clear, every event method returns null and sends nothing. Event
 * methods clean up their string arguments with the normalizing extensions, then pick one of three
 * paths. Page and feature lifecycle calls go straight to client methods with an empty map. Plain
 * events go through track. Premium events go through trackWithContext or a direct four-argument
 * track call that also carries the contract version.
 */
package com.pelvania.mobile.analytics

import com.platform.sdk.analytics.AnalyticsClient
import com.platform.sdk.analytics.TrackResult

object MobileAnalyticsTracker {
    /**
     * Volatile makes a client set or cleared on one thread visible to calls made on other threads.
     */
    @Volatile
    private var analyticsClient: AnalyticsClient? = null

    /**
     * Sent only with the four-argument client track, that is premium events, and never with plain
     * events.
     */
    private const val STABLE_CONTRACT_VERSION = "1.0.0"

    /**
     * Replaces any client bound before, with no check for a duplicate bind.
     */
    fun bind(client: AnalyticsClient) {
        analyticsClient = client
    }

    /**
     * After this, every event method short-circuits to null.
     */
    fun clear() {
        analyticsClient = null
    }

    /**
     * pageStart and pageEnd normalize the id the same way, so " Home " and "home" report the same
     * page for both.
     */
    fun pageStart(pageId: String): TrackResult? =
        analyticsClient?.pageStart(pageId.normalizedAnalyticsId(), emptyMap())

    fun pageEnd(pageId: String): TrackResult? =
        analyticsClient?.pageEnd(pageId.normalizedAnalyticsId(), emptyMap())

    fun featureEnter(featureId: String): TrackResult? =
        analyticsClient?.featureEnter(featureId.normalizedAnalyticsId(), emptyMap())

    fun featureExit(featureId: String): TrackResult? =
        analyticsClient?.featureExit(featureId.normalizedAnalyticsId(), emptyMap())

    /**
     * The message type must be one of a fixed set of kinds. Anything else, such as "gif", is sent
     * as "unknown".
     */
    fun chatMessageSent(messageType: String): TrackResult? =
        track(
            eventName = "chat_message_sent",
            "message_type" to messageType.normalizedMessageType(),
        )

    /**
     * An unrecognized modality falls back to "text", not "unknown".
     */
    fun aiTurnStarted(modality: String): TrackResult? =
        track(
            eventName = "ai_turn_started",
            "modality" to modality.normalizedModality(),
        )

    /**
     * The empty vararg becomes an empty properties map.
     */
    fun devicePairingStarted(): TrackResult? =
        track(eventName = "device_pairing_started")

    fun homeCardExposed(cardId: String): TrackResult? =
        track(
            eventName = "home_card_exposed",
            "card_id" to cardId.normalizedAnalyticsId(),
        )

    fun homeCardClicked(cardId: String): TrackResult? =
        track(
            eventName = "home_card_clicked",
            "card_id" to cardId.normalizedAnalyticsId(),
        )

    fun proactivePromptExposed(promptType: String): TrackResult? =
        track(
            eventName = "proactive_prompt_exposed",
            "prompt_type" to promptType.normalizedAnalyticsId(),
        )

    fun proactivePromptClicked(promptType: String): TrackResult? =
        track(
            eventName = "proactive_prompt_clicked",
            "prompt_type" to promptType.normalizedAnalyticsId(),
        )

    fun proactivePromptDismissed(promptType: String): TrackResult? =
        track(
            eventName = "proactive_prompt_dismissed",
            "prompt_type" to promptType.normalizedAnalyticsId(),
        )

    /**
     * The feature id goes into the context map, next to the contract version, rather than into
     * properties.
     */
    fun premiumEntryExposed(featureId: String): TrackResult? =
        trackWithContext(
            eventName = "premium_entry_exposed",
            "feature_id" to featureId.normalizedAnalyticsId(),
        )

    fun premiumPurchaseClicked(featureId: String): TrackResult? =
        trackWithContext(
            eventName = "premium_purchase_clicked",
            "feature_id" to featureId.normalizedAnalyticsId(),
        )

    /**
     * Calls the client directly because this event needs both maps filled. The entitlement ref
     * goes into properties and the feature id into context. It returns null when no client is
     * bound.
     */
    fun premiumFeatureUsed(
        featureId: String,
        entitlementCheckRef: String,
    ): TrackResult? =
        analyticsClient?.track(
            "premium_feature_used",
            mapOf("entitlement_check_ref" to entitlementCheckRef.normalizedAnalyticsId()),
            mapOf("feature_id" to featureId.normalizedAnalyticsId()),
            STABLE_CONTRACT_VERSION,
        )

    fun onboardingCompleted(): TrackResult? =
        track(eventName = "onboarding_completed")

    fun petDiaryHomeCarouselExposed(diaryId: String): TrackResult? =
        track(
            eventName = "pet_diary_home_carousel_exposed",
            "diary_id" to diaryId.normalizedAnalyticsId(),
        )

    fun petDiaryHomeCarouselClicked(diaryId: String): TrackResult? =
        track(
            eventName = "pet_diary_home_carousel_clicked",
            "diary_id" to diaryId.normalizedAnalyticsId(),
        )

    /**
     * The date is only trimmed and capped at 128 characters, so its case is kept as given.
     */
    fun petDiaryOpened(
        diaryId: String,
        date: String,
    ): TrackResult? =
        track(
            eventName = "pet_diary_opened",
            "diary_id" to diaryId.normalizedAnalyticsId(),
            "date" to date.trim().take(128),
        )

    /**
     * The diary type uses category normalization, which caps at 64 characters rather than the id's
     * 128.
     */
    fun petDiaryDeletedForMe(
        diaryId: String,
        diaryType: String,
    ): TrackResult? =
        track(
            eventName = "pet_diary_deleted_for_me",
            "diary_id" to diaryId.normalizedAnalyticsId(),
            "diary_type" to diaryType.normalizedAnalyticsCategory(),
        )

    fun petDiaryFeedbackLike(diaryId: String): TrackResult? =
        track(
            eventName = "pet_diary_feedback_like",
            "diary_id" to diaryId.normalizedAnalyticsId(),
        )

    /**
     * The module list is normalized, de-duplicated and cut to 16 entries before sending.
     */
    fun petDiaryFeedbackInaccurateOpened(
        diaryId: String,
        modulesShown: List<String>,
    ): TrackResult? =
        track(
            eventName = "pet_diary_feedback_inaccurate_opened",
            "diary_id" to diaryId.normalizedAnalyticsId(),
            "modules_shown" to modulesShown.normalizedAnalyticsCategories(),
        )

    fun petDiaryFeedbackInaccurateSubmitted(
        diaryId: String,
        selectedModules: List<String>,
    ): TrackResult? =
        track(
            eventName = "pet_diary_feedback_inaccurate_submitted",
            "diary_id" to diaryId.normalizedAnalyticsId(),
            "selected_modules" to selectedModules.normalizedAnalyticsCategories(),
        )

    /**
     * The Boolean is passed through unchanged, so property maps mix value types.
     */
    fun petDiaryModuleSettingUpdated(
        module: String,
        enabledForMe: Boolean,
        visibilityMode: String,
    ): TrackResult? =
        track(
            eventName = "pet_diary_module_setting_updated",
            "module" to module.normalizedAnalyticsCategory(),
            "enabled_for_me" to enabledForMe,
            "visibility_mode" to visibilityMode.normalizedAnalyticsCategory(),
        )

    /**
     * Null values are dropped before the map is built. If two pairs share a key, associate keeps
     * the later one.
     */
    private fun track(
        eventName: String,
        vararg properties: Pair<String, Any?>,
    ): TrackResult? {
        // The client is read once into a local, so a concurrent clear cannot null it between the
        // check and the call.
        val client = analyticsClient ?: return null
        return client.track(
            eventName,
            properties
                .filter { (_, value) -> value != null }
                .associate { (key, value) -> key to value },
        )
    }

    /**
     * Sends an empty properties map, the filtered pairs as context, and the contract version.
     */
    private fun trackWithContext(
        eventName: String,
        vararg context: Pair<String, Any?>,
    ): TrackResult? {
        val client = analyticsClient ?: return null
        return client.track(
            eventName,
            emptyMap(),
            context
                .filter { (_, value) -> value != null }
                .associate { (key, value) -> key to value },
            STABLE_CONTRACT_VERSION,
        )
    }
}
