/*
 * Signals an unsupported command; its message begins with the command's label.
 */
package com.pelvania.mobile.chat

class PairChatPelvaniaCommandUnsupportedException(command: PairChatPelvaniaCommand) :
  IllegalStateException("${command.label} 暂未接入当前聆伴能力，请稍后再试。")
