package com.pelvania.mobile.handbook.journal

/**
 * Uses the same role-to-colour lookup as JournalBitmapExporter.
 */
internal fun resolveJournalExportPatternColor(
    colors: JournalExportColors,
    role: JournalTextColorRole,
): Int = JournalBitmapExporter.colorFor(colors, role)
