package com.pelvania.mobile.chat

/**
 * Private to this file, with exactly two accent styles available.
 */
private enum class ContextMenuChipAccent { DEFAULT, DANGER }
