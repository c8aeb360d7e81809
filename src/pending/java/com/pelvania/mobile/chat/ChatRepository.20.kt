package com.pelvania.mobile.chat

import com.pelvania.mobile.json.SimpleJsonObject
import org.json.JSONObject

class ChatRepository {
    companion object {
        private fun parsePelvaniaContractPointerCard(
            metadata: SimpleJsonObject,
            messageBody: String? = null,
            senderAccountId: String? = null,
        ): ChatTimelineCard? {
            // A missing flag and a false flag both reject the card. Only an explicit true lets
            // metadata become a contract pointer card.
            if (metadata.strictBoolean("pointerOnly") != true) {
                return null
            }
            // cardKind is a fallback for cardType. The value is lowercased before matching, so
            // "Pelvania_Contract_Duo_Invitation" matches too.
            val cardType = metadata.string("cardType") ?: metadata.string("cardKind") ?: return null
            // Status is lowercased once here so that every set check below compares lowercase
            // values. A missing status rejects the card.
            val status = metadata.string("status")?.lowercase() ?: return null
            val expiresAt = firstNonBlank(metadata.string("expiresAt"), metadata.string("contractExpiresAt"))
            // Precedence is the metadata body, then metadata message, then the message body passed
            // in. If none is present, the default text below is used.
            val actionText = firstNonBlank(metadata.string("body"), metadata.string("message"), messageBody)
            val resultText = firstNonBlank(metadata.string("summaryText"), metadata.string("summary"))
            val actorAction = metadata.string("actorAction")?.lowercase()
            return when (cardType.lowercase()) {
                "pelvania_contract_duo_invitation" -> {
                    if (
                        status !in setOf(
                            "pending",
                            "accepted",
                            "rejected",
                            "expired",
                            "goal_satisfied",
                            "reward_preparing",
                            "completed",
                            "terminated",
                            "relationship_ended",
                        )
                    ) {
                        return null
                    }
                    val invitationId = metadata.string("invitationId") ?: return null
                    val taskId = metadata.string("taskId")
                    val initiatorAction = metadata.string("initiatorAction")?.lowercase()
                    val inviteeAction = metadata.string("inviteeAction")?.lowercase()
                    // Action fields are optional, but a present value outside the allowed set
                    // rejects the whole card rather than just that field. Values are lowercased
                    // before the check.
                    if (
                        initiatorAction != null &&
                        initiatorAction !in pelvaniaContractInvitationPointerActions()
                    ) {
                        return null
                    }
                    if (
                        inviteeAction != null &&
                        inviteeAction !in pelvaniaContractInvitationPointerActions()
                    ) {
                        return null
                    }
                    if (
                        actorAction != null &&
                        actorAction !in pelvaniaContractInvitationPointerActions()
                    ) {
                        return null
                    }
                    ChatTimelineCard(
                        type = ChatTimelineCardType.PELVANIA_CONTRACT,
                        title = metadata.string("title") ?: "聆伴契约邀请",
                        actionText = actionText ?: "对方邀请你一起完成这份聆伴契约。",
                        resultText = resultText,
                        cardId = invitationId,
                        senderAccountId = senderAccountId?.trim()?.takeIf { it.isNotEmpty() },
                        status = status,
                        invitationId = invitationId,
                        taskId = taskId,
                        taskType = "duo",
                        initiatorAction = initiatorAction,
                        inviteeAction = inviteeAction,
                        rewardClaimId = metadata.string("rewardClaimId"),
                        occurredAt = metadata.string("updatedAt"),
                        primaryActionTarget = when {
                            // "completed" is checked first, so it opens the card pack even with no
                            // taskId. The four in-progress statuses open the duo task only when a
                            // taskId exists. For example, "accepted" with no taskId falls through
                            // to contract_open_invitation.
                            status == "completed" -> "contract_view_card_pack"
                            taskId != null && status in setOf(
                                "accepted",
                                "goal_satisfied",
                                "reward_preparing",
                                "terminated",
                            ) -> "contract_view_duo_task"
                            else -> "contract_open_invitation"
                        },
                        primaryActionExpiresAt = expiresAt,
                        actorActionTarget = actorAction,
                    )
                }

                "pelvania_contract_duo_termination_request" -> {
                    if (
                        status !in setOf(
                            "pending",
                            "cancelled",
                            "confirmed",
                            "expired",
                            "invalidated",
                            "relationship_ended",
                        )
                    ) {
                        return null
                    }
                    val terminationRequestId = metadata.string("terminationRequestId") ?: return null
                    // Unlike an invitation, a termination request needs a taskId, so its absence
                    // drops the card.
                    val taskId = metadata.string("taskId") ?: return null
                    val requesterAction = metadata.string("requesterAction")?.lowercase()
                    val counterpartyAction = metadata.string("counterpartyAction")?.lowercase()
                    if (
                        requesterAction != null &&
                        requesterAction !in pelvaniaContractTerminationPointerActions()
                    ) {
                        return null
                    }
                    if (
                        counterpartyAction != null &&
                        counterpartyAction !in pelvaniaContractTerminationPointerActions()
                    ) {
                        return null
                    }
                    if (
                        actorAction != null &&
                        actorAction !in pelvaniaContractTerminationPointerActions()
                    ) {
                        return null
                    }
                    ChatTimelineCard(
                        type = ChatTimelineCardType.PELVANIA_CONTRACT,
                        title = metadata.string("title") ?: "聆伴契约共同终止请求",
                        actionText = actionText ?: "对方申请共同终止这份聆伴契约。",
                        resultText = resultText,
                        cardId = terminationRequestId,
                        senderAccountId = senderAccountId?.trim()?.takeIf { it.isNotEmpty() },
                        status = status,
                        terminationRequestId = terminationRequestId,
                        taskId = taskId,
                        taskType = "duo",
                        requesterAction = requesterAction,
                        counterpartyAction = counterpartyAction,
                        occurredAt = metadata.string("updatedAt"),
                        primaryActionTarget = "contract_open_termination",
                        primaryActionExpiresAt = expiresAt,
                        actorActionTarget = actorAction,
                    )
                }

                else -> null
            }
        }

        private fun parseComfortCouponTimelineCard(
            metadataJson: JSONObject,
            messageBody: String? = null,
            senderAccountId: String? = null,
            rawMessageJson: JSONObject? = null,
            currentAccountId: String? = null,
            activeSpaceId: String? = null,
        ): ChatTimelineCard? {
            val metadata = metadataJson
            // org.json optString returns an empty string for a missing key, so the takeIf checks
            // below turn missing and blank alike into null.
            val cardKind = metadata.optString("cardKind").trim()
            // cardKind is trimmed but not lowercased, so this match is case-sensitive. eventType
            // below is lowercased before its check.
            if (cardKind == "comfort_coupon_award" || cardKind == "comfort_coupon_use") {
                val cardId = metadata.optString("cardId").trim().takeIf { it.isNotEmpty() } ?: return null
                val couponId = metadata.optString("couponId").trim().takeIf { it.isNotEmpty() } ?: return null
                val threadId = metadata.optString("threadId").trim().takeIf { it.isNotEmpty() } ?: return null
                // The card is only shown inside the thread it was issued for.
                val keyMessageJson = rawMessageJson ?: return null
                val messageThreadId = keyMessageJson.optString("threadId").trim()
                // Both thread ids are trimmed and must match exactly. A message with no threadId
                // never shows a keyed coupon card.
                if (messageThreadId.isEmpty() || messageThreadId != threadId) {
                    return null
                }
                val visibility = metadata.optString("visibility").trim()
                // Visibility must match the kind exactly: awards are shared with the relationship,
                // and use cards stay with the actor. A mismatch hides the card.
                val expectedVisibility = if (cardKind == "comfort_coupon_award") {
                    "relationship_shared"
                } else {
                    "actor_private"
                }
                if (visibility != expectedVisibility) {
                    return null
                }
                val title = metadata.optString("title").trim().takeIf { it.isNotEmpty() } ?: return null
                val reason = metadata.optString("reason").trim().takeIf { it.isNotEmpty() } ?: return null
                val ownerAccountId = metadata.optString("ownerAccountId").trim().takeIf { it.isNotEmpty() }
                // Use cards are private to their owner.
                if (cardKind == "comfort_coupon_use") {
                    // A use card needs both an owner and a current account. A null or blank
                    // current account hides it instead of showing it to anyone.
                    val normalizedCurrentAccountId = currentAccountId?.trim().orEmpty()
                    if (
                        ownerAccountId == null ||
                        normalizedCurrentAccountId.isEmpty() ||
                        ownerAccountId != normalizedCurrentAccountId
                    ) {
                        return null
                    }
                }
                val scopedSpaceId = keyMessageJson.optString("spaceId")
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }
                val requestedSpaceId = activeSpaceId?.trim()?.takeIf { it.isNotEmpty() }
                // The card is rejected only when both space ids are present and differ. If either
                // is missing, it passes, and the stored spaceId takes the message's value before
                // the requested one.
                if (
                    scopedSpaceId != null &&
                    requestedSpaceId != null &&
                    scopedSpaceId != requestedSpaceId
                ) {
                    return null
                }
                return ChatTimelineCard(
                    type = ChatTimelineCardType.COMFORT_COUPON,
                    title = title,
                    actionText = reason,
                    cardId = cardId,
                    couponId = couponId,
                    threadId = threadId,
                    cardKind = cardKind,
                    visibility = visibility,
                    ownerAccountId = ownerAccountId,
                    spaceId = scopedSpaceId ?: requestedSpaceId,
                    senderAccountId = senderAccountId?.trim()?.takeIf { it.isNotEmpty() },
                    status = if (cardKind == "comfort_coupon_use") "used" else "issued",
                )
            }

            // Event-style coupon metadata without a card kind.
            val eventType = metadata.optString("eventType")
                .trim()
                .lowercase()
                .takeIf { it.isNotEmpty() }
                ?: return null
            if (eventType !in setOf("issued", "used")) {
                return null
            }
            // The metadata reason wins over the message body. A card with neither is dropped.
            val actionText = metadata.optString("reason")
                .trim()
                .takeIf { it.isNotEmpty() }
                ?: messageBody?.trim()?.takeIf { it.isNotEmpty() }
                ?: return null
            return ChatTimelineCard(
                type = ChatTimelineCardType.COMFORT_COUPON,
                actionText = actionText,
                cardId = metadata.optString("couponId").trim().takeIf { it.isNotEmpty() },
                status = eventType,
                senderAccountId = senderAccountId?.trim()?.takeIf { it.isNotEmpty() },
                issuerAccountId = metadata.optString("issuerAccountId").trim().takeIf { it.isNotEmpty() },
                recipientAccountId = metadata.optString("recipientAccountId").trim().takeIf { it.isNotEmpty() },
                usedByAccountId = metadata.optString("usedByAccountId").trim().takeIf { it.isNotEmpty() },
            )
        }

        private fun parseRealtimeClaim(rawJson: String, currentAccountId: String? = null, activeSpaceId: String? = null): ChatRealtimeClaim {
            // Input that is not a JSON object makes the JSONObject constructor throw
            // JSONException. That exception is not caught here.
            val root = JSONObject(rawJson)
            val arr = root.optJSONArray("events")
            val events = mutableListOf<ChatRealtimeEvent>()
            // A missing events array gives an empty list. Entries that are not objects, or that
            // parseRealtimeEvent rejects, are skipped, so the list can be shorter than the array.
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val item = arr.optJSONObject(i) ?: continue
                    val parsed = parseRealtimeEvent(item, currentAccountId, activeSpaceId)
                    if (parsed != null) {
                        events.add(parsed)
                    }
                }
            }
            // Missing string fields become empty strings, not null.
            return ChatRealtimeClaim(
                consumerId = root.optString("consumerId").trim(),
                claimToken = root.optString("claimToken").trim(),
                leaseUntil = root.optString("leaseUntil").trim(),
                claimedAt = root.optString("claimedAt").trim(),
                events = events.toList(),
            )
        }

        private fun parseRealtimeAck(rawJson: String): ChatRealtimeAck {
            val root = JSONObject(rawJson)
            return ChatRealtimeAck(
                consumerId = root.optString("consumerId").trim(),
                ackedEventIds = parseStringArray(root.optJSONArray("ackedEventIds")),
                alreadyAckedEventIds = parseStringArray(root.optJSONArray("alreadyAckedEventIds")),
                acknowledgedAt = root.optString("acknowledgedAt").trim(),
            )
        }

        private fun parseMessageReadSyncResult(rawJson: String, expectedMessageId: String): ChatMessageReadSyncResult {
            val root = JSONObject(rawJson)
            return ChatMessageReadSyncResult(
                messageId = root.optString("messageId").trim().ifEmpty { expectedMessageId.trim() },
                synced = root.optBoolean("synced", false),
                syncedAt = root.optString("syncedAt").trim(),
            )
        }

    }
}
