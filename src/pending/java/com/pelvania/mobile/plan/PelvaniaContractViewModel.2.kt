package com.pelvania.mobile.plan

import java.time.Instant

private fun requireNotBlank(value: String?, label: String): String =
    value?.trim()?.takeIf(String::isNotEmpty) ?: throw IllegalArgumentException("$label is required")

private fun Throwable.userFacingMessage(): String = message?.trim()?.takeIf(String::isNotEmpty)
    ?: "暂时无法完成这个操作，请稍后再试"

private fun PelvaniaContractSnapshot.withDebugInventory(
    currentAccountId: String? = null,
    currentDisplayName: String? = null,
    counterpartyDisplayName: String? = null,
): PelvaniaContractSnapshot = this

/**
 * Builds a fixed set of sample tasks with every timestamp relative to `now`. Two calls with the
 * same inputs give equal lists. A null or blank name or id falls back to a fixed placeholder
 * rather than failing.
 */
fun debugPelvaniaContractTasks(
    now: Instant,
    currentAccountId: String?,
    currentDisplayName: String?,
    counterpartyDisplayName: String?,
): List<PelvaniaContractTask> {
    // The input is trimmed first, so a whitespace-only id falls back just like null does.
    val selfId = currentAccountId?.trim()?.takeIf(String::isNotEmpty) ?: "debug-current-account"
    val selfName = currentDisplayName?.trim()?.takeIf(String::isNotEmpty) ?: DebugCurrentName
    // This is the shared base participant. Each task that needs a specific day state applies it
    // through copy(), so the tasks never share a changed value.
    val selfParticipant = PelvaniaContractParticipant(accountId = selfId, displayName = selfName)
    // A null or blank counterparty name shows as "TA".
    val partnerName = counterpartyDisplayName?.trim()?.takeIf(String::isNotEmpty) ?: "TA"
    // The partner always gets this fixed account id whatever the caller passes. Only its display
    // name can change. It differs from the self id unless the caller passes this same literal as
    // currentAccountId.
    val partnerParticipant = PelvaniaContractParticipant(
        accountId = "debug-counterparty-account",
        displayName = partnerName,
    )
    // Minutes become seconds before subtracting, so 45 gives now minus 2,700 seconds.
    // Instant.toString renders ISO-8601 in UTC, so the text does not depend on the device time
    // zone.
    val createdAt: (Long) -> String = { minutesAgo -> now.minusSeconds(minutesAgo * 60L).toString() }
    // Hours become seconds before adding, so 24 gives now plus 86,400 seconds. Every deadline
    // falls after the `now` passed in.
    val deadlineAt: (Long) -> String = { hoursAhead -> now.plusSeconds(hoursAhead * 3_600L).toString() }
    // The minutesAgo values rise from 45 to 720 down the list, so the tasks are ordered newest
    // first by createdAt. Every DUAL task carries relationshipId and initiatorRole, and no SINGLE
    // task does.
    return listOf(
        debugTask(
            createdAtFormat = createdAt,
            deadlineFormat = deadlineAt,
            id = "debug-contract-one-off-single",
            title = "调试 · 完成一次共读",
            kind = PelvaniaContractPlanKind.ONE_OFF,
            mode = PelvaniaContractParticipantMode.SINGLE,
            templateKey = "co-reading-once-solo-v1",
            participants = listOf(selfParticipant),
            minutesAgo = 45L,
            hoursAhead = 24L,
            stage = 2,
            target = 1,
        ),
        debugTask(
            createdAtFormat = createdAt,
            deadlineFormat = deadlineAt,
            id = "debug-contract-check-in-single",
            title = "调试 · 连续早起 7 天",
            kind = PelvaniaContractPlanKind.CHECK_IN,
            mode = PelvaniaContractParticipantMode.SINGLE,
            templateKey = "early-wake-consecutive-7-days-solo-v1",
            participants = listOf(
                selfParticipant.copy(dayState = PelvaniaContractDayState.COMPLETED),
            ),
            minutesAgo = 90L,
            hoursAhead = 120L,
            stage = 1,
            progress = 3,
            target = 7,
        ),
        debugTask(
            createdAtFormat = createdAt,
            deadlineFormat = deadlineAt,
            id = "debug-contract-one-off-dual",
            title = "调试 · 触发一次生活同屏",
            kind = PelvaniaContractPlanKind.ONE_OFF,
            mode = PelvaniaContractParticipantMode.DUAL,
            templateKey = "life-screen-once-duo-v1",
            participants = listOf(
                selfParticipant.copy(dayState = PelvaniaContractDayState.COMPLETED),
                partnerParticipant,
            ),
            minutesAgo = 120L,
            hoursAhead = 36L,
            stage = 3,
            progress = 1,
            target = 2,
            relationshipId = "debug-relationship",
            initiatorRole = "initiator",
        ),
        debugTask(
            createdAtFormat = createdAt,
            deadlineFormat = deadlineAt,
            id = "debug-contract-check-in-dual",
            title = "调试 · 双人聊天每天累计 100 字",
            kind = PelvaniaContractPlanKind.CHECK_IN,
            mode = PelvaniaContractParticipantMode.DUAL,
            templateKey = "dual-chat-visible-100-consecutive-duo-v1",
            participants = listOf(
                selfParticipant.copy(dayState = PelvaniaContractDayState.DATA_PENDING),
                partnerParticipant.copy(dayState = PelvaniaContractDayState.COMPLETED),
            ),
            minutesAgo = 180L,
            hoursAhead = 18L,
            stage = 4,
            progress = 5,
            target = 14,
            relationshipId = "debug-relationship",
            initiatorRole = "initiator",
            progressMode = "fraction",
        ),
        debugTask(
            createdAtFormat = createdAt,
            deadlineFormat = deadlineAt,
            id = "debug-contract-goal-satisfied",
            title = "调试 · 连续说爱你 30 天",
            kind = PelvaniaContractPlanKind.ONE_OFF,
            mode = PelvaniaContractParticipantMode.SINGLE,
            templateKey = "dual-chat-love-consecutive-30-days-duo-v1",
            participants = listOf(
                selfParticipant.copy(dayState = PelvaniaContractDayState.COMPLETED),
            ),
            minutesAgo = 240L,
            hoursAhead = 12L,
            stage = 4,
            progress = 1,
            target = 1,
            status = PelvaniaContractTaskStatus.GOAL_SATISFIED,
            resolvedAfter = 15L,
            rewardId = "debug-reward-claim",
            rewardType = "draw",
        ),
        debugTask(
            createdAtFormat = createdAt,
            deadlineFormat = deadlineAt,
            id = "debug-contract-send-membership",
            title = "调试 · 送会员给对方",
            kind = PelvaniaContractPlanKind.ONE_OFF,
            mode = PelvaniaContractParticipantMode.DUAL,
            templateKey = "membership-partner-grant-duo-v1",
            participants = listOf(
                selfParticipant.copy(dayState = PelvaniaContractDayState.COMPLETED),
                partnerParticipant,
            ),
            minutesAgo = 300L,
            hoursAhead = 24L,
            stage = 3,
            progress = 1,
            target = 2,
            relationshipId = "debug-relationship",
            initiatorRole = "initiator",
        ),
        debugTask(
            createdAtFormat = createdAt,
            deadlineFormat = deadlineAt,
            id = "debug-contract-open-membership",
            title = "调试 · 开通会员",
            kind = PelvaniaContractPlanKind.ONE_OFF,
            mode = PelvaniaContractParticipantMode.SINGLE,
            templateKey = "membership-purchase-once-solo-v1",
            participants = listOf(selfParticipant),
            minutesAgo = 360L,
            hoursAhead = 48L,
            stage = 3,
            target = 1,
        ),
        debugTask(
            createdAtFormat = createdAt,
            deadlineFormat = deadlineAt,
            id = "debug-contract-membership-days",
            title = "调试 · 连续会员 30 天",
            kind = PelvaniaContractPlanKind.CHECK_IN,
            mode = PelvaniaContractParticipantMode.SINGLE,
            templateKey = "membership-continuous-30-days-solo-v1",
            participants = listOf(
                selfParticipant.copy(dayState = PelvaniaContractDayState.COMPLETED),
            ),
            minutesAgo = 420L,
            hoursAhead = 120L,
            stage = 2,
            progress = 12,
            target = 30,
        ),
        debugTask(
            createdAtFormat = createdAt,
            deadlineFormat = deadlineAt,
            id = "debug-contract-today-topic",
            title = "调试 · 今日话题",
            kind = PelvaniaContractPlanKind.ONE_OFF,
            mode = PelvaniaContractParticipantMode.DUAL,
            templateKey = "today-topic-once-duo-v1",
            participants = listOf(
                selfParticipant,
                partnerParticipant.copy(dayState = PelvaniaContractDayState.COMPLETED),
            ),
            minutesAgo = 480L,
            hoursAhead = 18L,
            stage = 2,
            progress = 1,
            target = 2,
            relationshipId = "debug-relationship",
            initiatorRole = "initiator",
        ),
        debugTask(
            createdAtFormat = createdAt,
            deadlineFormat = deadlineAt,
            id = "debug-contract-tacit-quiz",
            title = "调试 · 默契问答",
            kind = PelvaniaContractPlanKind.ONE_OFF,
            mode = PelvaniaContractParticipantMode.DUAL,
            templateKey = "tacit-quiz-once-duo-v1",
            participants = listOf(selfParticipant, partnerParticipant),
            minutesAgo = 540L,
            hoursAhead = 30L,
            stage = 3,
            target = 2,
            relationshipId = "debug-relationship",
            initiatorRole = "initiator",
        ),
        debugTask(
            createdAtFormat = createdAt,
            deadlineFormat = deadlineAt,
            id = "debug-contract-say-goodnight",
            title = "调试 · 连续说晚安 7 天",
            kind = PelvaniaContractPlanKind.CHECK_IN,
            mode = PelvaniaContractParticipantMode.DUAL,
            templateKey = "dual-chat-goodnight-consecutive-7-days-duo-v1",
            participants = listOf(
                selfParticipant.copy(dayState = PelvaniaContractDayState.COMPLETED),
                partnerParticipant,
            ),
            minutesAgo = 600L,
            hoursAhead = 96L,
            stage = 2,
            progress = 2,
            target = 7,
            relationshipId = "debug-relationship",
            initiatorRole = "initiator",
        ),
        debugTask(
            createdAtFormat = createdAt,
            deadlineFormat = deadlineAt,
            id = "debug-contract-tongpai",
            title = "调试 · 连续同拍 7 天",
            kind = PelvaniaContractPlanKind.CHECK_IN,
            mode = PelvaniaContractParticipantMode.DUAL,
            templateKey = "setlog-active-consecutive-7-days-duo-v1",
            participants = listOf(
                selfParticipant.copy(dayState = PelvaniaContractDayState.COMPLETED),
                partnerParticipant.copy(dayState = PelvaniaContractDayState.DATA_PENDING),
            ),
            minutesAgo = 660L,
            hoursAhead = 72L,
            stage = 3,
            progress = 4,
            target = 7,
            relationshipId = "debug-relationship",
            initiatorRole = "initiator",
        ),
        debugTask(
            createdAtFormat = createdAt,
            deadlineFormat = deadlineAt,
            id = "debug-contract-private-chat",
            title = "调试 · 聆伴私聊每天 10 分钟",
            kind = PelvaniaContractPlanKind.CHECK_IN,
            mode = PelvaniaContractParticipantMode.DUAL,
            templateKey = "companion-chat-consecutive-7-days-duo-v1",
            participants = listOf(
                selfParticipant.copy(dayState = PelvaniaContractDayState.DATA_PENDING),
                partnerParticipant,
            ),
            minutesAgo = 720L,
            hoursAhead = 72L,
            stage = 2,
            progress = 3,
            target = 7,
            relationshipId = "debug-relationship",
            initiatorRole = "initiator",
        ),
    )
}

/**
 * Maps relative offsets onto one PelvaniaContractTask. Defaults: progress 0, target null, status
 * ACTIVE, and no reward, relationship, initiator role or progress mode.
 */
private fun debugTask(
    createdAtFormat: (Long) -> String,
    deadlineFormat: (Long) -> String,
    id: String,
    title: String,
    kind: PelvaniaContractPlanKind,
    mode: PelvaniaContractParticipantMode,
    templateKey: String,
    participants: List<PelvaniaContractParticipant>,
    minutesAgo: Long,
    hoursAhead: Long,
    stage: Int,
    progress: Int = 0,
    target: Int? = null,
    status: PelvaniaContractTaskStatus = PelvaniaContractTaskStatus.ACTIVE,
    resolvedAfter: Long? = null,
    rewardId: String? = null,
    rewardType: String? = null,
    relationshipId: String? = null,
    initiatorRole: String? = null,
    progressMode: String? = null,
): PelvaniaContractTask {
    // minutesAgo is counted back from the `now` captured by the formatter, not from the time this
    // line runs.
    val createdAt = createdAtFormat(minutesAgo)
    // resolvedAfter is passed through the created-at formatter, so it counts minutes back from
    // now, not forward from creation. For example, a task created 240 minutes ago with
    // resolvedAfter = 15 gets resolvedAt = now minus 15 minutes, which is 225 minutes after
    // createdAt. A null value leaves resolvedAt null.
    val resolvedAt = resolvedAfter?.let(createdAtFormat)
    // hoursAhead is counted forward from the same captured `now`, so the deadline is always later
    // than createdAt for non-negative inputs.
    val deadline = deadlineFormat(hoursAhead)
    // canSubmit is fixed to true for every sample task, whatever its status or stage.
    return PelvaniaContractTask(
        id = id,
        title = title,
        kind = kind,
        participantMode = mode,
        status = status,
        participants = participants,
        progress = progress,
        target = target,
        templateKey = templateKey,
        createdAt = createdAt,
        resolvedAt = resolvedAt,
        canSubmit = true,
        stage = stage,
        deadlineAt = deadline,
        rewardId = rewardId,
        rewardType = rewardType,
        relationshipId = relationshipId,
        initiatorRole = initiatorRole,
        progressMode = progressMode,
    )
}

/**
 * This is the display name used when the current user's name is null or blank.
 */
private const val DebugCurrentName = "我"
