/*
 * Adapts the two-argument start callback to a one-argument join callback by fixing the scope key
 * captured at construction.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeCoReadingSession

class ChatScreenStartTogetherSession(
    private val onStartTogetherCoReading: (String, NativeCoReadingSession) -> Unit,
    private val initiatingScopeKey: String
) : (NativeCoReadingSession) -> Unit {
    override fun invoke(session: NativeCoReadingSession) {
        onStartTogetherCoReading(
            initiatingScopeKey,
            session
        )
    }
}
