/*
 * Gives context menu chips two accent variants, DEFAULT and DANGER.
 */
package com.pelvania.mobile.chat

enum class ContextMenuChipAccent { DEFAULT, DANGER }
