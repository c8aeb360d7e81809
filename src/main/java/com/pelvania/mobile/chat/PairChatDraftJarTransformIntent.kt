/*
 * Lists the two transforms a draft jar entry can take, each with a display label.
 */
package com.pelvania.mobile.chat

enum class PairChatDraftJarTransformIntent(val label: String) {
    GENTLE_PING("不打扰关心"),
    GIVE_STEP("给台阶")
}
