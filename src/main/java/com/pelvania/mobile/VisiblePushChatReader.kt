/*
 * Reads the chat that MainActivity reports as visible for push handling, and passes a null result
 * through.
 */
package com.pelvania.mobile

import com.pelvania.mobile.push.PelvaniaPushVisibleChat

internal class VisiblePushChatReader(private val activity: MainActivity) : () -> PelvaniaPushVisibleChat? {
    override fun invoke(): PelvaniaPushVisibleChat? = activity.readVisiblePushChat()
}
