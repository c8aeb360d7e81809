package com.pelvania.mobile.petdiary

internal fun String?.isDiaryGoneCode(): Boolean =
    this?.trim()?.lowercase() in setOf(
        "not_found",
        "not-found",
        "diary_not_found",
        "diary-not-found",
        "diary_deleted",
        "diary-deleted",
        "deleted_for_me",
        "deleted-for-me",
    )
