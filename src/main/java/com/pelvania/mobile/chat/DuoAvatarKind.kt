package com.pelvania.mobile.chat

/**
 * Only two values, so a `when` that covers both needs no else branch.
 */
internal enum class DuoAvatarKind { PARTNER, AI }
