/*
 * Resolves a task's illustration from the first matching entry, or returns null if none match; a
 * null source id becomes empty, so only the title can match.
 */
@file:JvmName("PelvaniaContractTaskArtworkKt")

package com.pelvania.mobile.plan

import java.util.Locale

internal fun pelvaniaContractTaskArtwork(task: PelvaniaContractTask): PelvaniaContractTaskArtwork? {
    val normalizedSourceTaskId = task.sourceTaskId.orEmpty().lowercase(Locale.ROOT)
    return PelvaniaContractTaskArtwork.entries.firstOrNull { artwork ->
        artwork.matches(
            sourceTaskId = normalizedSourceTaskId,
            title = task.title,
        )
    }
}
