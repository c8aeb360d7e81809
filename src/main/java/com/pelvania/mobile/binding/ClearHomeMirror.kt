/*
 * Empties the given home mirror store, with no return value.
 */
package com.pelvania.mobile.binding

import com.pelvania.mobile.home.HomeMirrorStore

fun clearHomeMirror(store: HomeMirrorStore) {
  store.clear()
}
