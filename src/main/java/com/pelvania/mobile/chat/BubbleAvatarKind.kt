/*
 * Private to this file, it names the three avatar kinds SELF, PARTNER and AI.
 */
package com.pelvania.mobile.chat

private enum class BubbleAvatarKind {
    SELF,
    PARTNER,
    AI
}
