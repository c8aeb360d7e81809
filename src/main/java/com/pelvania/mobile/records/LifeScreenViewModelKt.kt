/*
 * Holds helpers shared by the Life Screen code: the default prompt cards, the yyyy-MM month
 * pattern used for calendar requests, and the check that turns raw prompt types into exactly three
 * known, distinct prompt specs.
 */
package com.pelvania.mobile.records

import kotlin.text.Regex

internal fun defaultLifeScreenPrompts(): List<LifeScreenPromptUiState> =
    LifeScreenPromptSpec.ordered.map { spec ->
        LifeScreenPromptUiState(
            type = spec.wireValue,
            shortLabel = spec.shortLabel,
            question = spec.question,
            self = LifeScreenPhotoSlotUiState(ownerLabel = "我"),
            partner = LifeScreenPhotoSlotUiState(ownerLabel = "TA"),
        )
    }

private const val LifeScreenScopeUnavailableMessage = "当前生活数据空间暂不可用，请稍后重试。"
private const val LifeScreenNoLaterDateMessage = "已经是最新的瞬间了"
private const val LifeScreenNoEarlierDateMessage = "已经是最早的瞬间了"
/**
 * Accepts yyyy-MM with a month from 01 to 12 and nothing around it.
 */
internal val CANONICAL_LIFE_SCREEN_MONTH_PATTERN = Regex("^[0-9]{4}-(0[1-9]|1[0-2])$")

/**
 * An empty list gives the default order. Otherwise exactly three non-blank, known and distinct
 * prompt types are required; for example, a, a, b gives null because of the duplicate.
 */
internal fun resolveLifeScreenPromptSpecs(rawPromptTypes: List<String>): List<LifeScreenPromptSpec>? {
    if (rawPromptTypes.isEmpty()) return LifeScreenPromptSpec.ordered
    val normalized = rawPromptTypes.map { it.trim() }
    if (normalized.any { it.isEmpty() }) return null
    if (normalized.size != 3) return null

    val resolved = normalized.map(LifeScreenPromptSpec::fromWireValue)
    if (resolved.any { it == null }) return null

    val typedResolved = resolved.filterNotNull()
    val distinctWireValues = typedResolved.map { specification -> specification.wireValue }.distinct()
    return typedResolved.takeIf { distinctWireValues.size == 3 }
}
