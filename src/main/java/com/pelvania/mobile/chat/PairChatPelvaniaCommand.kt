/*
 * Lists the pair-chat commands that can be offered in a menu, each with a short label and a longer
 * detail text.
 */
package com.pelvania.mobile.chat

enum class PairChatPelvaniaCommand(val label: String, val detail: String) {
  TODAY_TOPIC("\u4eca\u65e5\u8bdd\u9898", "\u53d1\u4e00\u5f20\u4eca\u65e5\u8bdd\u9898\u804a\u5929\u5361"),
  TACIT_QUIZ("\u9ed8\u5951\u95ee\u7b54", "\u53d1\u4e00\u5f20\u9ed8\u5951\u95ee\u7b54\u5361"),
  DECISION_WHEEL("\u53cc\u4eba\u8f6c\u76d8", "\u53d1\u8d77\u4e00\u6b21\u53cc\u4eba\u8f6c\u76d8"),
  CO_READING("\u4e00\u8d77\u8bfb", "\u62c9\u8d77\u5171\u8bfb\u6a21\u5f0f"),
  MEDIATE("\u5c0f\u4e2d\u95f4\u4eba", "\u8bf7\u8046\u4f34\u505a\u4e00\u6b21\u4e2d\u95f4\u4eba\u8c03\u505c"),
  COOLDOWN("\u964d\u6e29", "\u53d1\u8d77\u51b7\u9759\u5012\u8ba1\u65f6\u534f\u5546"),
  GIVE_STEP("\u627e\u53f0\u9636", "\u8bf7\u8046\u4f34\u5e2e\u5fd9\u751f\u6210\u53f0\u9636"),
  ;

  companion object {
    /**
     * Built from entries, so the menu order follows declaration order and every added constant
     * appears in the menu.
     */
    val menu: List<PairChatPelvaniaCommand> = entries.toList()
  }
}
