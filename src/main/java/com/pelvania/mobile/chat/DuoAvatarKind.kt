/*
 * Closed set of two avatar kinds, so `when` expressions over it can be exhaustive.
 */
package com.pelvania.mobile.chat

enum class DuoAvatarKind { PARTNER, AI }
