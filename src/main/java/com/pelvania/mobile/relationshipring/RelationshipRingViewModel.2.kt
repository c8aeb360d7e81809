package com.pelvania.mobile.relationshipring

import kotlinx.coroutines.Job

/**
 * Null, empty and whitespace-only strings all collapse to null; anything else comes back trimmed.
 */
private fun String?.normalizedOrNull(): String? = this?.trim()?.takeIf(String::isNotEmpty)

/**
 * A job that is already complete, usable where no work is in flight.
 */
private fun completedJob(): Job = Job().apply { complete() }

private const val RELATIONSHIP_RING_LOAD_FAILURE_MESSAGE = "关系年轮暂时加载失败，请稍后再试。"
