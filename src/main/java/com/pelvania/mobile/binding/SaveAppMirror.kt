/*
 * Writes the given app mirror snapshot to the store, with no return value.
 */
package com.pelvania.mobile.binding

import com.pelvania.mobile.mirror.AppMirrorSnapshot
import com.pelvania.mobile.mirror.AppMirrorStore

fun saveAppMirror(store: AppMirrorStore, snapshot: AppMirrorSnapshot) {
  store.save(snapshot)
}
