/*
 * Empties the given chat mirror store, with no return value.
 */
package com.pelvania.mobile.binding

import com.pelvania.mobile.chat.ChatMirrorStore

fun clearChatMirror(store: ChatMirrorStore) {
  store.clear()
}
