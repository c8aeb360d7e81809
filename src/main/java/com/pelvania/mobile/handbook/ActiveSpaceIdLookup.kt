/*
 * Each call builds a mirror store from the application context, reads it fresh, and returns its
 * active relationship space id, or null when there is none.
 */
package com.pelvania.mobile.handbook

import android.content.Context

import com.pelvania.mobile.mirror.AppMirrorStore

internal class ActiveSpaceIdLookup(
    private val applicationContext: Context,
) : () -> String? {
    override fun invoke(): String? =
        AppMirrorStore.fromContext(applicationContext).read().activeRelationshipSpaceIdOrNull()
}
