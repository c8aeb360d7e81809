/*
 * Returns the app mirror snapshot that the given store reads.
 */
package com.pelvania.mobile.binding

import com.pelvania.mobile.mirror.AppMirrorSnapshot
import com.pelvania.mobile.mirror.AppMirrorStore

fun readAppMirror(store: AppMirrorStore): AppMirrorSnapshot = store.read()
