/*
 * Display name of the assistant, used in chat UI text.
 */
package com.pelvania.mobile.chat

const val PelvaniaAssistantDisplayName = "聆伴"
