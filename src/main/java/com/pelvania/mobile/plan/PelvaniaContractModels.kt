/*
 * Turns contract task, participant and result data into sort orders, counts and Chinese display
 * labels. sortPelvaniaContractActiveTasks ranks tasks by a bucket from
 * pelvaniaContractTaskPriority, then by parsed deadline, creation time and id. The timestamp
 * helpers parse ISO-8601 text and treat unparsable values as absent. The label functions branch on
 * status, plan kind, participant mode and actor action, and no function keeps state.
 */
package com.pelvania.mobile.plan

import java.time.Instant

const val PELVANIA_CONTRACT_ACTIVE_SLOT_LIMIT = 5
const val PELVANIA_CONTRACT_DEBUG_DRAW_TASK_ID = "debug-pelvania-contract-draw"
const val PELVANIA_CONTRACT_DRAW_TRACK_CARD_COUNT = 43
const val PELVANIA_CONTRACT_DRAW_DURATION_MIN_MS = 4_000L
const val PELVANIA_CONTRACT_DRAW_DURATION_MAX_MS = 6_000L

val PELVANIA_CONTRACT_DRAW_DURATION_RANGE =
    PELVANIA_CONTRACT_DRAW_DURATION_MIN_MS..PELVANIA_CONTRACT_DRAW_DURATION_MAX_MS

val PELVANIA_CONTRACT_DRAW_STOP_PERCENT_RANGE =
    1..100

/**
 * Maps the face id to a local asset face through pelvaniaContractAssetCardFaceFromRawValue, and
 * the result may be null.
 */
val PelvaniaContractCardFace.localFace: PelvaniaContractAssetCardFace?
    get() = pelvaniaContractAssetCardFaceFromRawValue(id)

fun pelvaniaContractAssetQuantityLabel(quantity: Int): String? {
    // Quantities of 1 or less, including zero and negatives, give null, while 3 gives "×3".
    return quantity.takeIf { it > 1 }?.let { "×$it" }
}

/**
 * Each count needs both kind and action to match, so an item such as kind "failed" with a
 * different action is counted nowhere.
 */
fun summarizePelvaniaContractResultBatch(
    batch: PelvaniaContractResultBatch
): PelvaniaContractResultBatchSummary =
    PelvaniaContractResultBatchSummary(
        pendingDrawCount = batch.items.count { it.kind == "goal_satisfied" && it.action == "draw" },
        acquiredCardCount = batch.items.count { it.kind == "card_acquired" && it.action == "view_card_pack" },
        failureCount = batch.items.count { it.kind == "failed" && it.action == "acknowledge" },
        systemTerminationCount = batch.items.count {
            it.kind == "system_terminated" && it.action == "acknowledge"
        }
    )

/**
 * A null result and a false wasAlreadyOwned both give the second label.
 */
fun pelvaniaContractDrawOutcomeLabel(result: PelvaniaContractDrawResult?): String =
    if (result?.wasAlreadyOwned == true) "已拥有，数量 +1" else "这张资产卡已进入卡包"

/**
 * A lower priority number sorts first. Missing or unparsable deadlines and creation times sort
 * last through Long.MAX_VALUE, and id breaks any remaining ties so the order is total.
 */
fun sortPelvaniaContractActiveTasks(
    tasks: List<PelvaniaContractTask>,
    now: Instant = Instant.now()
): List<PelvaniaContractTask> =
    tasks.sortedWith(compareBy<PelvaniaContractTask> { pelvaniaContractTaskPriority(it, now) }
        .thenBy { taskDeadlineEpochMillis(it) ?: Long.MAX_VALUE }
        .thenBy { taskCreatedEpochMillis(it) ?: Long.MAX_VALUE }
        .thenBy { it.id })

private fun pelvaniaContractTaskPriority(task: PelvaniaContractTask, now: Instant): Int {
    // Bucket 0 holds goal-satisfied tasks the actor can draw for, ahead of every other check.
    if (task.status == PelvaniaContractTaskStatus.GOAL_SATISFIED && task.actorAction == "draw") return 0
    val canOperate = task.actorAction != "wait_for_initiator" && task.status in setOf(
        PelvaniaContractTaskStatus.SCHEDULED,
        PelvaniaContractTaskStatus.ACTIVE
    )
    val next = canOperate &&
        task.status == PelvaniaContractTaskStatus.ACTIVE &&
        task.planKind == PelvaniaContractPlanKind.CHECK_IN
    if (next) return 1
    val remainingMillis = taskDeadlineEpochMillis(task)?.minus(now.toEpochMilli())
    // The deadline window runs from 1 ms to 72 hours inclusive: a one-off task due in 5 hours
    // scores 2, one due in 80 hours scores 3, and an overdue one scores 3.
    val deadline = canOperate &&
        (task.planKind == PelvaniaContractPlanKind.ONE_OFF || task.displayKind == "fraction") &&
        remainingMillis != null &&
        remainingMillis in 1L..(72L * 60L * 60L * 1000L)
    // Branch order matters: a data-pending task whose action is wait_for_initiator gets 4, not 5,
    // and unmatched tasks fall through to 3.
    return when {
        deadline -> 2
        canOperate -> 3
        task.status == PelvaniaContractTaskStatus.EVALUATION_DATA_PENDING ||
            task.status == PelvaniaContractTaskStatus.REWARD_PREPARING -> 4
        task.actorAction == "wait_for_initiator" -> 5
        else -> 3
    }
}

/**
 * Parse failures become null instead of throwing, so a malformed deadline sorts like a missing
 * one.
 */
private fun taskDeadlineEpochMillis(task: PelvaniaContractTask): Long? =
    task.deadlineAt?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }

/**
 * createdAtLabel must hold an ISO instant, and any other text yields null.
 */
private fun taskCreatedEpochMillis(task: PelvaniaContractTask): Long? =
    task.createdAtLabel?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }

/**
 * Returns null for a missing, unparsable or already passed deadline.
 */
fun pelvaniaContractRemainingLabel(deadlineAt: String?, now: Instant): String? {
    val deadline = deadlineAt?.let { runCatching { Instant.parse(it) }.getOrNull() } ?: return null
    val remainingMillis = deadline.toEpochMilli() - now.toEpochMilli()
    if (remainingMillis <= 0L) return null
    return when {
        remainingMillis < 60L * 60L * 1_000L -> "不足 1 小时"
        // Under 72 hours the value rounds up to whole hours, so 90 minutes gives 2 hours. From 72
        // hours on it rounds up to days, so 73 hours gives 4 days.
        remainingMillis < 72L * 60L * 60L * 1_000L -> {
            val hours = ceilPositive(remainingMillis, 60L * 60L * 1_000L)
            "剩余 $hours 小时"
        }
        else -> {
            val days = ceilPositive(remainingMillis, 24L * 60L * 60L * 1_000L)
            "剩余 $days 天"
        }
    }
}

fun pelvaniaContractTaskDeadlineLabel(task: PelvaniaContractTask, now: Instant): String? {
    // This check comes before occupiesSlot, so even tasks that hold no slot show the pending-data
    // label.
    if (task.status == PelvaniaContractTaskStatus.EVALUATION_DATA_PENDING) return "数据更新中"
    if (!task.occupiesSlot) return null
    val oneOff = task.planKind == PelvaniaContractPlanKind.ONE_OFF || task.displayKind == "fraction"
    if (!oneOff) return null
    return pelvaniaContractRemainingLabel(task.deadlineAt, now)
}

fun pelvaniaContractParticipantStatusLabel(
    task: PelvaniaContractTask,
    participant: PelvaniaContractParticipant
): String {
    // SCHEDULED overrides the participant's own state. Dual one-off tasks leave out the daily
    // wording.
    if (task.status == PelvaniaContractTaskStatus.SCHEDULED) return "明日开始"
    if (participant.todayState == PelvaniaContractDayState.DATA_PENDING) return "数据更新中"
    return when {
        task.participantMode == PelvaniaContractParticipantMode.DUAL &&
            task.planKind == PelvaniaContractPlanKind.ONE_OFF ->
            if (participant.todayState == PelvaniaContractDayState.COMPLETED) "已完成" else "未完成"
        participant.todayState == PelvaniaContractDayState.COMPLETED -> "今日已完成"
        else -> "今日未完成"
    }
}

/**
 * Explicit statuses map straight to text, and any other status, for example ACTIVE, is derived
 * from participants and progress.
 */
fun pelvaniaContractTaskSummary(task: PelvaniaContractTask): String =
    when (task.status) {
        PelvaniaContractTaskStatus.SCHEDULED -> "明日开始"
        PelvaniaContractTaskStatus.GOAL_SATISFIED ->
            if (task.participantMode == PelvaniaContractParticipantMode.DUAL &&
                    task.actorAction != "draw") "目标已达成，等待对方抽卡"
                else "目标已达成，去抽卡"
        PelvaniaContractTaskStatus.COMPLETED -> "契约已完成"
        PelvaniaContractTaskStatus.FAILED -> "任务未完成"
        PelvaniaContractTaskStatus.TERMINATED -> "任务已终止"
        PelvaniaContractTaskStatus.EVALUATION_DATA_PENDING -> "数据更新中"
        PelvaniaContractTaskStatus.REWARD_PREPARING -> "奖励准备中"
        PelvaniaContractTaskStatus.RELATIONSHIP_ENDED -> "关系已结束，任务已失效"
        PelvaniaContractTaskStatus.ABANDONED -> "任务已放弃"
        PelvaniaContractTaskStatus.SYSTEM_TERMINATED -> "任务因系统异常结束，未占用领取资格"
        else -> when {
            task.participantMode == PelvaniaContractParticipantMode.DUAL &&
                task.planKind == PelvaniaContractPlanKind.ONE_OFF ->
                if (task.participants.any {
                        it.todayState == PelvaniaContractDayState.DATA_PENDING
                    }) "数据更新中"
                else if (task.participants.isNotEmpty() && task.participants.all {
                        it.todayState == PelvaniaContractDayState.COMPLETED
                    }) "双方已完成"
                else "双方尚未完成"
            // Shows progress as a ratio, so 3 of 10 units gives "3/10 总完成".
            task.planKind == PelvaniaContractPlanKind.CHECK_IN && task.totalUnits != null ->
                "${task.completedUnits}/${task.totalUnits} 总完成"
            else -> {
                // One completed participant is enough to show today as done.
                val completed = task.participants.any {
                    it.todayState == PelvaniaContractDayState.COMPLETED
                }
                "今日${if (completed) "已完成" else "未完成"}"
            }
        }
    }

/**
 * Integer ceiling division that assumes positive inputs: ceilPositive(5_400_000, 3_600_000) is
 * (5_400_000 + 3_599_999) / 3_600_000 = 2.
 */
private fun ceilPositive(value: Long, unit: Long): Long = (value + unit - 1L) / unit
