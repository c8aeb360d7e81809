/*
 * Pairs a ledger operation's result with the ledger's durability flag.
 */
package com.pelvania.mobile.push

data class PelvaniaPushLedgerTransition<out T>(
  val value: T,
  val durable: Boolean,
)
