/*
 * Builds and checks the identity of a photo capture. currentLifeScreenPhotoCaptureOwner snapshots
 * the route's surface, capsule date, prompt and edit flags. lifeScreenPhotoCaptureOwnerMatches
 * compares a stored snapshot with a fresh one, but only while the surface is active.
 * lifeScreenPhotoCaptureOwnerCanStage decides whether a snapshot permits staging.
 */
package com.pelvania.mobile.records

internal fun currentLifeScreenPhotoCaptureOwner(
    scopeKey: String,
    routeState: LifeScreenRouteState,
    historicalReadOnly: Boolean,
    promptType: String,
): LifeScreenPhotoCaptureOwner {
    // The trimmed type is used both for the prompt lookup and as the stored promptType, so " x "
    // finds a prompt typed "x".
    val normalizedPromptType = promptType.trim()
    val prompt = routeState.lifeScreen.prompts.firstOrNull { it.type == normalizedPromptType }
    return LifeScreenPhotoCaptureOwner(
        scopeKey = scopeKey,
        surface = routeState.surface,
        capsuleDate = routeState.lifeScreen.capsuleDate?.trim()?.takeIf { it.isNotEmpty() },
        promptType = normalizedPromptType,
        editable = routeState.lifeScreen.editable,
        promptConfigurationValid = routeState.lifeScreen.promptConfigurationValid,
        historicalReadOnly = historicalReadOnly,
        promptSnapshotId = routeState.lifeScreen.promptSnapshotId?.trim()?.takeIf { it.isNotEmpty() },
        // Prompt fields joined with a NUL separator; empty when no prompt matches.
        promptFingerprint = prompt?.let {
            listOf(it.type, it.shortLabel, it.question).joinToString("\u0000")
        }.orEmpty(),
    )
}

internal fun lifeScreenPhotoCaptureOwnerMatches(
    expectedOwner: LifeScreenPhotoCaptureOwner,
    actualOwner: LifeScreenPhotoCaptureOwner,
    surfaceActive: Boolean,
): Boolean = surfaceActive && expectedOwner == actualOwner

/**
 * Every condition must hold; any single false one refuses staging.
 */
internal fun lifeScreenPhotoCaptureOwnerCanStage(
    owner: LifeScreenPhotoCaptureOwner,
): Boolean =
    owner.surface == LifeScreenRouteSurface.LIFE_SCREEN &&
        owner.capsuleDate != null &&
        owner.promptType.isNotEmpty() &&
        owner.editable &&
        owner.promptConfigurationValid &&
        !owner.historicalReadOnly
