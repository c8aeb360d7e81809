/*
 * Names the two media kinds a resolved item can have.
 */
package com.pelvania.mobile.handbook.journal

enum class JournalResolvedMediaKind { IMAGE, VIDEO }
