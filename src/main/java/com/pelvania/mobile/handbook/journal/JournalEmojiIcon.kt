/*
 * Draws the Material rounded emoji-face icon with a null content description, which marks it
 * decorative for accessibility.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.EmojiEmotions
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
@Suppress("FunctionName")
internal fun JournalEmojiIcon() {
    Icon(Icons.Rounded.EmojiEmotions, null)
}
