/*
 * Pairs an upload task state with the failure kind that goes with it.
 */
package com.pelvania.mobile.records

data class LocalUploadFailureResolution(
    val state: LocalUploadTaskState,
    val kind: LocalUploadFailureKind
)
