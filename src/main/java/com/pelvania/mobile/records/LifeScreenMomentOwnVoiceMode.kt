/*
 * Four states of the user's own voice control, in its display order.
 */
package com.pelvania.mobile.records

enum class LifeScreenMomentOwnVoiceMode { RECORD, RECORDING, DRAFT, UPLOADED }
