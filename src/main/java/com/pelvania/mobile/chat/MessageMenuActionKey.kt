/*
 * Names each action that a message's context menu can offer.
 */
package com.pelvania.mobile.chat

enum class MessageMenuActionKey {
    QUOTE,
    RECALL,
    COPY,
    FAVORITE,
    NOTE,
    DELETE,
    MULTI_SELECT,
    MORE,
}
