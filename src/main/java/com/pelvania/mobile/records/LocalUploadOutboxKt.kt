/*
 * Declares the module-internal PROCESS_LOCK object, with LocalUploadOutboxKt as its Java class
 * name.
 */
@file:JvmName("LocalUploadOutboxKt")

package com.pelvania.mobile.records

internal val PROCESS_LOCK = Any()
