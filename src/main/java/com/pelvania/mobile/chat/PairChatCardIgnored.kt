/*
 * A function object that accepts a PairChatPelvaniaCard and does nothing with it.
 */
package com.pelvania.mobile.chat

private object PairChatCardIgnored : (PairChatPelvaniaCard) -> Unit {
    override fun invoke(card: PairChatPelvaniaCard) = Unit
}
