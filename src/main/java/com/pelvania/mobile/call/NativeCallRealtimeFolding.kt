/*
 * Collapses a batch of realtime call events so that, for each call identified by account, space
 * and session, a terminal event (ended or handled elsewhere) stands in for the lifecycle events it
 * supersedes. The topic normalizer, topic predicates and key builder feed the main fold. The
 * output keeps the input order, and each surviving event is wrapped with the source events it
 * represents.
 */
package com.pelvania.mobile.call

internal fun foldNativeCallClaimEvents(
    events: List<NativeCallRealtimeEvent>,
): List<FoldedNativeCallClaimEvent> {
    val lifecycleEvents = events.filter { isCallLifecycleTopic(normalizeCallTopic(it.topic)) }
    if (lifecycleEvents.isEmpty()) {
        return events.map { FoldedNativeCallClaimEvent(event = it, sourceEvents = listOf(it)) }
    }
    val terminalEvents = lifecycleEvents.filter { isCallTerminalTopic(normalizeCallTopic(it.topic)) }
    if (terminalEvents.isEmpty()) {
        return events.map { FoldedNativeCallClaimEvent(event = it, sourceEvents = listOf(it)) }
    }

    // Events with a blank session id get no key, so they are never grouped and pass through
    // unchanged.
    val eventsByKey = lifecycleEvents
        .mapNotNull { event ->
            callLifecycleFoldKey(event)?.let { key -> key to event }
        }
        .groupBy({ it.first }, { it.second })
    val terminalKeys = terminalEvents
        .mapNotNull(::callLifecycleFoldKey)
        .toSet()
    val foldedByKey = mutableMapOf<String, FoldedNativeCallClaimEvent>()
    val supersededIds = mutableSetOf<String>()

    // Only groups containing at least one terminal event are folded; other keys keep their events
    // separate.
    eventsByKey.forEach { (key, group) ->
        if (key !in terminalKeys) {
            return@forEach
        }
        // Highest canonical version wins; on a tie "call.ended" beats "call.handled_elsewhere".
        val terminal = group
            .filter { isCallTerminalTopic(normalizeCallTopic(it.topic)) }
            .maxWithOrNull(
                compareBy<NativeCallRealtimeEvent>({ it.canonicalVersion ?: 0L })
                    .thenBy({ if (normalizeCallTopic(it.topic) == "call.ended") 1 else 0 }),
            )
            ?: return@forEach
        // Every terminal event in the group is covered, including those that lost the comparison,
        // so only the winner appears in the output.
        val terminalIds = group
            .filter { isCallTerminalTopic(normalizeCallTopic(it.topic)) }
            .map { it.eventId }
            .toSet()
        // Example: a group with invited, accepted and handled_elsewhere gives handled_elsewhere
        // covering invited only, so accepted is still emitted on its own.
        val covered = group.filter {
            it.eventId in terminalIds || isSupersededByTerminal(terminal, it)
        }
        foldedByKey[key] = FoldedNativeCallClaimEvent(
            event = terminal,
            sourceEvents = group.filter { coveredEvent ->
                covered.any { it.eventId == coveredEvent.eventId }
            },
        )
        supersededIds += covered.map { it.eventId }
    }

    // Walks the original list so order is kept, and the folded event appears at the winning
    // terminal's position.
    return events.mapNotNull { event ->
        val key = callLifecycleFoldKey(event)
        val folded = key?.let(foldedByKey::get)
        when {
            folded == null -> FoldedNativeCallClaimEvent(event = event, sourceEvents = listOf(event))
            event.eventId == folded.event.eventId -> folded
            // Returning null here drops covered events through mapNotNull.
            event.eventId in supersededIds -> null
            else -> FoldedNativeCallClaimEvent(event = event, sourceEvents = listOf(event))
        }
    }
}

private fun isSupersededByTerminal(
    terminal: NativeCallRealtimeEvent,
    event: NativeCallRealtimeEvent,
): Boolean {
    if (isCallTerminalTopic(normalizeCallTopic(event.topic))) {
        return false
    }
    val terminalTopic = normalizeCallTopic(terminal.topic)
    return when (terminalTopic) {
        "call.ended" -> true
        "call.handled_elsewhere" -> normalizeCallTopic(event.topic) == "call.invited"
        else -> false
    }
}

private fun callLifecycleFoldKey(event: NativeCallRealtimeEvent): String? {
    val topic = normalizeCallTopic(event.topic)
    if (!isCallLifecycleTopic(topic)) {
        return null
    }
    // Uses sessionId when callSessionId is null.
    val callSessionId = (event.callSessionId ?: event.sessionId).trim()
    if (callSessionId.isEmpty()) {
        return null
    }
    // The NUL separator keeps the parts from running together, so "a"+"bc" and "ab"+"c" give
    // different keys.
    return listOf(
        event.accountId.orEmpty().trim(),
        event.spaceId.orEmpty().trim(),
        callSessionId,
    ).joinToString("\u0000")
}

/**
 * Makes topic matching ignore case and surrounding whitespace.
 */
private fun normalizeCallTopic(topic: String): String = topic.trim().lowercase()

private fun isCallLifecycleTopic(topic: String): Boolean = topic in setOf(
    "call.invited",
    "call.accepted",
    "call.connected",
    "call.handled_elsewhere",
    "call.ended",
)

private fun isCallTerminalTopic(topic: String): Boolean =
    topic == "call.handled_elsewhere" || topic == "call.ended"
