/*
 * Computes the next voucher-response record from the current record and an incoming intent. Apart
 * from reading the clock and drawing random attempt ids, it has no side effects. Each branch first
 * checks that the record's stage allows the intent; if not, it returns the record unchanged with
 * no effect. Starting a message or a call moves the record into an in-progress stage and returns
 * an effect for the caller to run. The results then come back as MessageSucceeded, Failure or
 * CallTerminal intents, which settle the record into COMPLETED, ACTION_FAILED or
 * CALL_TERMINAL_RETRYABLE, so the caller must feed each returned record back in as current.
 */
package com.pelvania.mobile.coupon

import java.util.UUID

internal object ComfortVoucherResponseReducer {
    /**
     * Only the StartMessage and StartCall branches attach an effect of their own, and rejected
     * intents go through noOp, which attaches None explicitly.
     */
    fun reduce(
        current: ComfortVoucherResponseRecord,
        intent: ComfortVoucherResponseIntent,
    ): ComfortVoucherResponseTransition {
        // The clock is read once so that every field written by an accepted branch shares one
        // timestamp; rejected intents keep the old updatedAtEpochMs.
        val now = System.currentTimeMillis()
        return when (intent) {
            ComfortVoucherResponseIntent.Later -> {
                // Later is accepted only from resting stages, so deferring cannot interrupt a
                // submit or a call in progress; from DEFERRED it only refreshes the timestamp.
                if (current.stage in setOf(
                        ComfortVoucherResponseStage.PENDING,
                        ComfortVoucherResponseStage.DEFERRED,
                        ComfortVoucherResponseStage.ACTION_FAILED,
                        ComfortVoucherResponseStage.CALL_TERMINAL_RETRYABLE,
                    )
                ) {
                    ComfortVoucherResponseTransition(
                        current.copy(
                            stage = ComfortVoucherResponseStage.DEFERRED,
                            updatedAtEpochMs = now,
                        )
                    )
                } else {
                    noOp(current)
                }
            }

            is ComfortVoucherResponseIntent.StartMessage -> {
                // Whitespace-only text counts as empty. For example, "  hi " from DEFERRED becomes
                // MESSAGE_SUBMITTING with SendMessage("hi", id), while "   " is ignored.
                val normalized = intent.text.trim()
                // MESSAGE_OUTCOME_UNKNOWN is allowed here but not for calls, so a message whose
                // result is unknown can be sent again under its stored attempt id.
                if (normalized.isEmpty() || current.stage !in setOf(
                        ComfortVoucherResponseStage.PENDING,
                        ComfortVoucherResponseStage.DEFERRED,
                        ComfortVoucherResponseStage.ACTION_FAILED,
                        ComfortVoucherResponseStage.MESSAGE_OUTCOME_UNKNOWN,
                    )
                ) {
                    noOp(current)
                } else {
                    // Reuse the existing attempt id so a resend stays idempotent.
                    val attemptId = current.actionAttemptId ?: UUID.randomUUID().toString()
                    ComfortVoucherResponseTransition(
                        record = current.copy(
                            stage = ComfortVoucherResponseStage.MESSAGE_SUBMITTING,
                            action = ComfortVoucherResponseAction.MESSAGE,
                            actionAttemptId = attemptId,
                            failureCode = null,
                            failureMessage = null,
                            retryable = false,
                            updatedAtEpochMs = now,
                        ),
                        effect = ComfortVoucherResponseEffect.SendMessage(normalized, attemptId),
                    )
                }
            }

            is ComfortVoucherResponseIntent.StartCall -> {
                if (current.stage !in setOf(
                        ComfortVoucherResponseStage.PENDING,
                        ComfortVoucherResponseStage.DEFERRED,
                        ComfortVoucherResponseStage.ACTION_FAILED,
                        ComfortVoucherResponseStage.CALL_TERMINAL_RETRYABLE,
                    )
                ) {
                    noOp(current)
                } else {
                    // Unlike messages, every call start draws a fresh attempt id, even when an
                    // earlier one is stored on the record.
                    val attemptId = UUID.randomUUID().toString()
                    ComfortVoucherResponseTransition(
                        record = current.copy(
                            stage = ComfortVoucherResponseStage.CALL_STARTING,
                            action = if (intent.kind == ComfortVoucherResponseCallKind.REPAIR) {
                                ComfortVoucherResponseAction.REPAIR_CALL
                            } else {
                                ComfortVoucherResponseAction.RESPONSE_CALL
                            },
                            actionAttemptId = attemptId,
                            failureCode = null,
                            failureMessage = null,
                            retryable = false,
                            updatedAtEpochMs = now,
                        ),
                        effect = ComfortVoucherResponseEffect.StartCall(intent.kind, attemptId),
                    )
                }
            }

            // Retry is a valid intent but never changes the record or emits an effect.
            ComfortVoucherResponseIntent.Retry -> noOp(current)

            is ComfortVoucherResponseIntent.CallTerminal -> when (intent.outcome) {
                // CONNECTED completes the record from any stage, clears navigationPending and sets
                // connectedObserved, which the ENDED_AFTER_CONNECT branch checks later.
                ComfortVoucherResponseCallTerminalOutcome.CONNECTED -> {
                    ComfortVoucherResponseTransition(
                        current.copy(
                            stage = ComfortVoucherResponseStage.COMPLETED,
                            navigationPending = false,
                            connectedObserved = true,
                            updatedAtEpochMs = now,
                        )
                    )
                }

                ComfortVoucherResponseCallTerminalOutcome.ENDED_AFTER_CONNECT -> {
                    // When a connection was already observed, the end callback is ignored. An end
                    // with no prior CONNECTED is treated as a failure before connect.
                    if (current.connectedObserved) {
                        noOp(current)
                    } else {
                        retryableCallFailure(current, now)
                    }
                }

                // These outcomes never undo a completed record. From any other stage they move it
                // to CALL_TERMINAL_RETRYABLE, a stage that StartCall and Later both accept again.
                ComfortVoucherResponseCallTerminalOutcome.REJECTED_BEFORE_CONNECT,
                ComfortVoucherResponseCallTerminalOutcome.TIMEOUT_BEFORE_CONNECT,
                ComfortVoucherResponseCallTerminalOutcome.FAILED_BEFORE_CONNECT,
                -> if (current.stage == ComfortVoucherResponseStage.COMPLETED) {
                    noOp(current)
                } else {
                    retryableCallFailure(current, now)
                }

                // Unmatched callbacks never mutate the record.
                ComfortVoucherResponseCallTerminalOutcome.UNMATCHED -> noOp(current)
            }

            is ComfortVoucherResponseIntent.MessageSucceeded -> {
                // Success is applied only while a message submit is pending, so a late or
                // duplicate success arriving after completion or failure is ignored.
                // navigationPending follows the target's isValid.
                if (current.stage == ComfortVoucherResponseStage.MESSAGE_SUBMITTING &&
                    current.action == ComfortVoucherResponseAction.MESSAGE
                ) {
                    ComfortVoucherResponseTransition(
                        current.copy(
                            stage = ComfortVoucherResponseStage.COMPLETED,
                            serverMessageId = intent.messageId,
                            navigationTarget = intent.target,
                            navigationPending = intent.target.isValid,
                            failureCode = null,
                            failureMessage = null,
                            retryable = false,
                            updatedAtEpochMs = now,
                        ),
                    )
                } else noOp(current)
            }

            is ComfortVoucherResponseIntent.Failure -> {
                // Failures are accepted only from in-progress stages and copy the reported code,
                // message and retryable flag. A failure arriving after COMPLETED or DEFERRED
                // leaves the record as it is.
                if (current.stage in setOf(
                        ComfortVoucherResponseStage.MESSAGE_SUBMITTING,
                        ComfortVoucherResponseStage.CALL_STARTING,
                        ComfortVoucherResponseStage.CALL_IN_FLIGHT,
                        ComfortVoucherResponseStage.ACTION_PREPARED,
                    )
                ) {
                    ComfortVoucherResponseTransition(
                        current.copy(
                            stage = ComfortVoucherResponseStage.ACTION_FAILED,
                            failureCode = intent.code,
                            failureMessage = intent.message,
                            retryable = intent.retryable,
                            updatedAtEpochMs = now,
                        )
                    )
                } else {
                    noOp(current)
                }
            }
        }
    }

    /**
     * Shared by the call-terminal branches, this marks the failure as retryable with a fixed code
     * and user-facing message. It leaves action and actionAttemptId unchanged.
     */
    private fun retryableCallFailure(
        current: ComfortVoucherResponseRecord,
        now: Long,
    ): ComfortVoucherResponseTransition {
        return ComfortVoucherResponseTransition(
            current.copy(
                stage = ComfortVoucherResponseStage.CALL_TERMINAL_RETRYABLE,
                failureCode = "call_terminal_before_connect",
                failureMessage = "通话没有接通，可以稍后再试，或者改用文字回复。",
                retryable = true,
                updatedAtEpochMs = now,
            )
        )
    }

    /**
     * Returns the record untouched, including its timestamp, paired with the None effect.
     */
    private fun noOp(current: ComfortVoucherResponseRecord): ComfortVoucherResponseTransition =
        ComfortVoucherResponseTransition(current, ComfortVoucherResponseEffect.None)
}
