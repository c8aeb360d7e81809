package com.pelvania.mobile.lifecapsule

import android.content.Context
import java.io.File

/**
 * Passes everything straight to saveLifeCapsuleVideoFileToPhone, only supplying its own default
 * name prefix.
 */
internal fun saveCoShootExportToPhone(
    context: Context,
    sourceFile: File,
    displayNamePrefix: String = "同拍",
) = saveLifeCapsuleVideoFileToPhone(
    context = context,
    sourceFile = sourceFile,
    displayNamePrefix = displayNamePrefix,
)
