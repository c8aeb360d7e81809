/*
 * Entry surfaces, each carrying a rawValue string; only PLUS_MENU exists.
 */
package com.pelvania.mobile.chat

enum class PairChatPelvaniaEntrySurface(val rawValue: String) {
  PLUS_MENU("native_plus_menu"),
}
