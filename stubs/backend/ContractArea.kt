/*
 * Holds templates, cards, tasks, rewards, acquisitions, result batches, invitations and
 * termination requests in in-memory collections that the route handlers read and change directly.
 * A task's progress is worked out again on every read by recounting chat messages or early actions
 * since its createdAt. The task is evaluated only when /home lists tasks or mine loads one, so
 * goal_satisfied, the reward claim and the batch item appear after such a read, not when the
 * activity arrives. A duo task exists only after the invitee accepts. A draw by the initiator then
 * marks it completed, and a confirmed termination marks it terminated. Only solo claims check the
 * limits of five slot-occupying tasks per account and one per template.
 */
package backend

import java.time.Instant
import java.util.UUID
import kotlin.random.Random
import kotlinx.serialization.json.JsonObject

/**
 * Contracts (`/pelvania-contract/...`): templates and card designs are this server's small data. A task
 * claimed from a template counts the recorded activity its template names since it started (text
 * messages the member sent in the pair's chat, or early actions the app registered); when every member
 * reached the goal it is goal_satisfied, with a ready reward claim and a result batch item for the
 * drawer. A draw picks a random card design from the pool. Duo invitations and termination requests
 * are posted as pointer cards into the pair's chat; their decisions move the task.
 */
class ContractArea(private val backend: Backend) : Area {
    class Template(val id: String, val scope: String, val title: String, val activity: String, val required: Int, val difficulty: Int)
    class Card(val id: String, val rarity: String, val themeId: String, val title: String, val story: String)

    private val templates = listOf(
        Template("tpl-solo-message", "solo", "给TA发一条消息", "message", 1, 1),
        Template("tpl-solo-open", "solo", "今天早点打开聆伴", "app_foreground_open", 1, 2),
        Template("tpl-duo-message", "duo", "互相说一句晚安", "message", 1, 1),
        Template("tpl-duo-chat", "duo", "一起聊满三句", "message", 3, 2),
    )
    private val themes = mapOf("theme-daily" to "日常", "theme-star" to "星河")
    private val cards = listOf(
        Card("card-morning", "common", "theme-daily", "晨光", "一起看过的第一缕晨光。"),
        Card("card-tea", "common", "theme-daily", "热茶", "等你回来时泡好的茶。"),
        Card("card-comet", "rare", "theme-star", "彗星", "约好下次一起看的彗星。"),
        Card("card-aurora", "memorable", "theme-star", "极光", "说了很久也没说完的话。"),
    )

    inner class Task(val id: String, val template: Template, val initiatorId: String, val members: List<String>, val spaceId: String?) {
        val createdAt: Instant = now()
        var status = "active"
        var rewardId: String? = null
        val occupiesSlot get() = status in setOf("scheduled", "active", "evaluation_data_pending", "goal_satisfied", "reward_preparing")
        fun done(accountId: String) = count(accountId, template.activity, createdAt) >= template.required
        fun progress() = if (template.scope == "solo") minOf(count(initiatorId, template.activity, createdAt), template.required) else members.count(::done)
    }

    class Reward(val id: String, val task: Task) {
        var cardId: String? = null
        var awardedAt: Instant? = null
    }

    class Acquisition(val id: String, val card: Card, val task: Task, val at: Instant = now())

    class Batch(val id: String, val accountId: String) {
        val items = mutableListOf<Task>()
        var acknowledgedAt: Instant? = null
    }

    class Invitation(val id: String, val template: Template, val initiatorId: String, val inviteeId: String, val spaceId: String, val threadId: String) {
        val createdAt: Instant = now()
        var status = "pending"
        var messageId: String? = null
        var task: Task? = null
        var respondedAt: Instant? = null
    }

    class Termination(val id: String, val task: Task, val requesterId: String, val counterpartyId: String, val threadId: String) {
        val createdAt: Instant = now()
        var status = "pending"
        var messageId: String? = null
        var respondedAt: Instant? = null
    }

    private val tasks = mutableMapOf<String, Task>()
    private val rewards = mutableMapOf<String, Reward>()
    private val acquisitions = mutableMapOf<String, MutableList<Acquisition>>()
    private val batches = mutableListOf<Batch>()
    private val invitations = mutableMapOf<String, Invitation>()
    private val terminations = mutableMapOf<String, Termination>()
    /** Early actions by account: (kind, acceptedAt). */
    val earlyActions = mutableMapOf<String, MutableList<Pair<String, Instant>>>()

    private fun binding() = backend.area<BindingArea>()
    private fun chat() = backend.area<ChatArea>()
    private fun id(prefix: String) = prefix + "-" + UUID.randomUUID()
    private fun url(kind: String, id: String) = "${backend.url}/media/pelvania-contract/$kind/$id.png"

    /** The recorded activity of [accountId] since [since]: text messages in the pair's chat, or early actions. */
    private fun count(accountId: String, activity: String, since: Instant): Int = if (activity == "message") {
        binding().spaceOf(accountId)?.let { chat().defaultThread(it.id).messages }.orEmpty()
            .count { it.senderAccountId == accountId && it.kind == "text" && !it.createdAt.isBefore(since) }
    } else earlyActions[accountId].orEmpty().count { it.first == activity && !it.second.isBefore(since) }

    /** Moves an active task whose goal is met to goal_satisfied, with its reward claim and a result item for the drawer. */
    private fun evaluate(task: Task) {
        if (task.status != "active" || !task.members.all(task::done)) return
        task.status = "goal_satisfied"
        task.rewardId = id("rwd").also { rewards[it] = Reward(it, task) }
        val batch = batches.lastOrNull { it.accountId == task.initiatorId && it.acknowledgedAt == null }
            ?: Batch(id("batch"), task.initiatorId).also { batches += it }
        batch.items += task
    }

    private fun mine(call: Call, scope: String): Task {
        val task = tasks[call.params.getValue("id")]?.takeIf { call.accountId in it.members && it.template.scope == scope }
            ?: fail(404, "CONTRACT_TASK_NOT_FOUND", "没有找到这份契约")
        if (scope == "duo") binding().requireRelationship(call, task.spaceId)
        return task.also(::evaluate)
    }

    private fun taskJson(task: Task, viewer: String) = json(
        "taskId" to task.id, "templateId" to task.template.id, "challengeTemplateId" to "ch-" + task.template.id,
        "familyId" to "family-" + task.template.activity.replace('_', '-'), "participantScope" to task.template.scope,
        "taskKind" to "one_off", "difficulty" to task.template.difficulty, "title" to task.template.title,
        "artworkUrl" to url("artwork", task.template.id), "status" to task.status,
        "actorRole" to if (task.template.scope == "solo") "solo_owner" else if (viewer == task.initiatorId) "initiator" else "invitee",
        "initiatorAccountId" to task.initiatorId, "relationshipId" to task.spaceId, "createdAt" to task.createdAt.toString(),
        "activatedAt" to task.createdAt.toString(), "executionStartsAt" to task.createdAt.toString(), "deadlineAt" to null,
        "occupiesSlot" to task.occupiesSlot, "rewardClaimId" to task.rewardId,
        "progress" to json("completed" to task.progress(), "required" to if (task.template.scope == "solo") task.template.required else 2, "displayKind" to "fraction"),
        "memberStatuses" to task.members.map {
            json("accountId" to it, "avatarUrl" to url("avatar", it), "status" to if (task.done(it)) "completed" else "not_completed")
        },
    )

    private fun templateJson(template: Template, accountId: String): JsonObject {
        val claimed = tasks.values.any { it.template == template && accountId in it.members && it.occupiesSlot }
        val pending = invitations.values.firstOrNull { it.template == template && accountId in listOf(it.initiatorId, it.inviteeId) && it.status == "pending" }
        return JsonObject(json(
            "templateId" to template.id, "challengeTemplateId" to "ch-" + template.id, "familyId" to "family-" + template.activity.replace('_', '-'),
            "participantScope" to template.scope, "taskKind" to "one_off", "difficulty" to template.difficulty, "title" to template.title,
            "iconUrl" to url("icon", template.id), "availability" to if (claimed) "claimed" else "claimable",
            "operationLabel" to if (claimed) "claimed" else if (template.scope == "duo") "invite" else "claim", "sortOrder" to templates.indexOf(template),
        ) + if (template.scope == "duo") mapOf("pendingInvitationId" to toJson(pending?.id)) else emptyMap())
    }

    private fun rewardJson(reward: Reward, viewer: String) = json(
        "rewardClaimId" to reward.id, "taskId" to reward.task.id, "status" to if (reward.cardId != null) "awarded" else "ready",
        "actorAction" to if (reward.cardId != null) "view_card_pack" else if (viewer == reward.task.initiatorId) "draw" else "wait_for_initiator",
        "cardPoolVersion" to "pool-1", "cardDesignId" to reward.cardId, "awardedAt" to reward.awardedAt?.toString(),
    )

    private fun acquisitionJson(a: Acquisition) = json(
        "acquisitionId" to a.id, "cardDesignId" to a.card.id, "rarity" to a.card.rarity, "themeId" to a.card.themeId,
        "cardTitle" to a.card.title, "imageUrl" to url("card", a.card.id), "sourceTaskTitle" to a.task.template.title,
        "sourceTaskKind" to "one_off", "sourceTaskCreatedAt" to a.task.createdAt.toString(), "sourceTaskCompletedAt" to a.at.toString(),
        "acquiredAt" to a.at.toString(),
    )

    private fun batchJson(batch: Batch) = json(
        "resultBatchId" to batch.id, "acknowledgedAt" to batch.acknowledgedAt?.toString(),
        "items" to batch.items.map {
            val drawn = it.status == "completed"
            json("taskId" to it.id, "kind" to if (drawn) "card_acquired" else "goal_satisfied", "action" to if (drawn) "view_card_pack" else "draw", "title" to it.template.title)
        },
    )

    private fun invitationJson(inv: Invitation, viewer: String) = json(
        "invitationId" to inv.id, "templateId" to inv.template.id, "challengeTemplateId" to "ch-" + inv.template.id,
        "familyId" to "family-" + inv.template.activity.replace('_', '-'), "taskKind" to "one_off", "difficulty" to inv.template.difficulty,
        "title" to inv.template.title, "artworkUrl" to url("artwork", inv.template.id), "status" to inv.status,
        "actorAction" to when (inv.status) { "pending" -> if (viewer == inv.initiatorId) "wait_for_invitee" else "accept_or_reject"; "accepted" -> "view_task"; else -> "none" },
        "initiatorAccountId" to inv.initiatorId, "inviteeAccountId" to inv.inviteeId, "relationshipId" to inv.spaceId, "threadId" to inv.threadId,
        "messageId" to inv.messageId, "taskId" to inv.task?.id, "expiresAt" to inv.createdAt.plusSeconds(86_400).toString(),
        "createdAt" to inv.createdAt.toString(), "respondedAt" to inv.respondedAt?.toString(),
    )

    private fun terminationJson(t: Termination, viewer: String) = json(
        "terminationRequestId" to t.id, "taskId" to t.task.id, "relationshipId" to t.task.spaceId, "requesterAccountId" to t.requesterId,
        "counterpartyAccountId" to t.counterpartyId, "threadId" to t.threadId, "messageId" to t.messageId, "status" to t.status,
        "actorAction" to if (t.status != "pending") "none" else if (viewer == t.requesterId) "wait_for_partner" else "confirm_or_cancel",
        "invalidationReason" to null, "expiresAt" to t.createdAt.plusSeconds(86_400).toString(), "createdAt" to t.createdAt.toString(),
        "respondedAt" to t.respondedAt?.toString(),
    )

    private fun cardPack(accountId: String): JsonObject {
        val owned = acquisitions[accountId].orEmpty().groupBy { it.card }
        return json(
            "items" to owned.map { (card, list) ->
                val latest = list.last()
                json("cardDesignId" to card.id, "rarity" to card.rarity, "themeId" to card.themeId, "cardTitle" to card.title,
                    "imageUrl" to url("card", card.id), "quantity" to list.size, "latestAcquisition" to acquisitionJson(latest))
            },
            "availableRarities" to cards.map { it.rarity }.distinct(),
            "availableThemes" to themes.map { (id, title) -> json("themeId" to id, "title" to title) },
        )
    }

    /** The server's random pick from the card pool, kept as the drawer's acquisition. */
    private fun draw(call: Call, reward: Reward): JsonObject {
        if (call.accountId != reward.task.initiatorId) fail(403, "CONTRACT_DRAW_NOT_ALLOWED", "由发起人抽卡")
        if ((call.body["cardBackSlot"]?.toString()?.toIntOrNull() ?: 0) !in 1..6) fail(400, "INVALID_REQUEST", "cardBackSlot must be 1..6")
        if (reward.cardId != null) fail(409, "CONTRACT_REWARD_AWARDED", "奖励已抽取")
        val card = cards[Random.nextInt(cards.size)]
        val owned = acquisitions.getOrPut(call.accountId) { mutableListOf() }
        val wasOwned = owned.any { it.card == card }
        val acquisition = Acquisition(id("acq"), card, reward.task).also { owned += it }
        reward.cardId = card.id
        reward.awardedAt = acquisition.at
        reward.task.status = "completed"
        return json("reward" to rewardJson(reward, call.accountId), "acquisition" to acquisitionJson(acquisition),
            "ownedQuantity" to owned.count { it.card == card }, "wasAlreadyOwned" to wasOwned)
    }

    private fun reward(call: Call, scope: String): Reward {
        val reward = rewards[call.params.getValue("id")]?.takeIf { call.accountId in it.task.members && it.task.template.scope == scope }
            ?: fail(404, "CONTRACT_REWARD_NOT_FOUND", "没有找到奖励")
        if (scope == "duo") binding().requireRelationship(call, reward.task.spaceId)
        return reward
    }

    private fun decision(call: Call, vararg allowed: String): String =
        call.string("decision").takeIf { it in allowed } ?: fail(400, "INVALID_REQUEST", "decision must be one of ${allowed.joinToString()}")

    private fun pointer(spaceId: String, senderId: String, text: String, metadata: JsonObject): String =
        chat().postMessage(spaceId, senderId, "card", text, metadata).str("id")!!

    override fun register(routes: Routes) {
        val base = "/pelvania-contract"
        routes.get("$base/home") { call ->
            val me = call.accountId
            val mine = tasks.values.filter { me in it.members }.onEach(::evaluate)
            json(
                "tasks" to mine.filter { it.occupiesSlot }.map { taskJson(it, me) }, "maxActiveSlots" to 5,
                "resultBatch" to batches.lastOrNull { it.accountId == me && it.acknowledgedAt == null }?.let(::batchJson),
                "cardPackSummary" to json("uniqueCardCount" to acquisitions[me].orEmpty().map { it.card }.distinct().size,
                    "acquisitionCount" to acquisitions[me].orEmpty().size),
                "serverTime" to now().toString(),
            )
        }
        routes.get("$base/templates") { call ->
            val scope = call.query["participantScope"] ?: "solo"
            json("templates" to templates.filter { it.scope == scope }.map { templateJson(it, call.accountId) })
        }
        routes.get("$base/duo/templates") { call ->
            binding().requireRelationship(call)
            json("templates" to templates.filter { it.scope == "duo" }.map { templateJson(it, call.accountId) })
        }
        routes.get("$base/card-pack") { call -> cardPack(call.accountId) }
        routes.get("$base/cards/{id}") { call ->
            val owned = acquisitions[call.accountId].orEmpty().filter { it.card.id == call.params["id"] }
            val card = owned.lastOrNull()?.card ?: fail(404, "CONTRACT_CARD_NOT_FOUND", "还没有这张资产卡")
            json("cardDesignId" to card.id, "rarity" to card.rarity, "theme" to json("themeId" to card.themeId, "title" to themes[card.themeId]),
                "cardTitle" to card.title, "imageUrl" to url("card", card.id), "backgroundStory" to card.story, "acquisitions" to owned.map(::acquisitionJson))
        }
        routes.post("$base/tasks") { call ->
            val me = call.accountId
            val template = templates.firstOrNull { it.id == call.string("templateId") && it.scope == "solo" } ?: fail(404, "CONTRACT_TEMPLATE_NOT_FOUND", "没有找到这份任务")
            if (tasks.values.count { me in it.members && it.occupiesSlot } >= 5) fail(409, "CONTRACT_SLOTS_FULL", "进行中的任务已满")
            if (tasks.values.any { it.template == template && me in it.members && it.occupiesSlot }) fail(409, "CONTRACT_TEMPLATE_CLAIMED", "这份任务已领取")
            val task = Task(id("task"), template, me, listOf(me), null).also { tasks[it.id] = it }
            json("task" to taskJson(task, me), "invitation" to null)
        }
        routes.get("$base/tasks/{id}") { call -> taskJson(mine(call, "solo"), call.accountId) }
        routes.post("$base/tasks/{id}/abandon") { call ->
            val task = mine(call, "solo")
            if (!task.occupiesSlot || task.status == "goal_satisfied") fail(409, "CONTRACT_TASK_NOT_ABANDONABLE", "这份任务不能放弃")
            task.status = "abandoned"
            json("task" to taskJson(task, call.accountId), "warning" to null)
        }
        routes.get("$base/rewards/{id}") { call -> rewardJson(reward(call, "solo"), call.accountId) }
        routes.post("$base/rewards/{id}/draws") { call -> draw(call, reward(call, "solo")) }
        routes.post("$base/result-batches/{id}/acknowledge") { call ->
            val batch = batches.firstOrNull { it.id == call.params["id"] && it.accountId == call.accountId } ?: fail(404, "CONTRACT_BATCH_NOT_FOUND", "没有找到这批结果")
            if (call.string("resultBatchId") != batch.id) fail(400, "INVALID_REQUEST", "resultBatchId does not match")
            batch.acknowledgedAt = batch.acknowledgedAt ?: now()
            batchJson(batch)
        }
        routes.post("$base/early-actions") { call ->
            val kind = call.string("actionKind").takeIf { it == "app_foreground_open" } ?: fail(400, "INVALID_REQUEST", "unsupported actionKind")
            val at = now()
            earlyActions.getOrPut(call.accountId) { mutableListOf() } += kind to at
            json("actionId" to id("act"), "actionKind" to kind, "acceptedAt" to at.toString())
        }
        routes.post("$base/duo/invitations") { call ->
            val space = binding().requireRelationship(call)
            val me = call.accountId
            val template = templates.firstOrNull { it.id == call.string("templateId") && it.scope == "duo" } ?: fail(404, "CONTRACT_TEMPLATE_NOT_FOUND", "没有找到这份任务")
            if (invitations.values.any { it.template == template && it.spaceId == space.id && it.status == "pending" }) fail(409, "CONTRACT_INVITATION_PENDING", "已有待确认的邀请")
            val inv = Invitation(id("inv"), template, me, space.partnerOf(me), space.id, chat().defaultThread(space.id).id).also { invitations[it.id] = it }
            inv.messageId = pointer(space.id, me, "邀请你一起完成「${template.title}」", json("pointerOnly" to true,
                "cardType" to "pelvania_contract_duo_invitation", "status" to "pending", "invitationId" to inv.id, "title" to template.title))
            json("invitation" to invitationJson(inv, me), "task" to null)
        }
        routes.get("$base/duo/invitations/{id}") { call ->
            val inv = invitation(call)
            json("invitation" to invitationJson(inv, call.accountId), "task" to inv.task?.let { taskJson(it, call.accountId) })
        }
        routes.post("$base/duo/invitations/{id}/decisions") { call ->
            val inv = invitation(call)
            val decision = decision(call, "accept", "reject")
            if (call.accountId != inv.inviteeId || inv.status != "pending") fail(409, "CONTRACT_INVITATION_NOT_PENDING", "邀请已处理")
            inv.status = if (decision == "accept") "accepted" else "rejected"
            inv.respondedAt = now()
            if (decision == "accept") inv.task = Task(id("task"), inv.template, inv.initiatorId, listOf(inv.initiatorId, inv.inviteeId), inv.spaceId).also { tasks[it.id] = it }
            json("invitation" to invitationJson(inv, call.accountId), "task" to inv.task?.let { taskJson(it, call.accountId) })
        }
        routes.get("$base/duo/tasks/{id}") { call -> taskJson(mine(call, "duo"), call.accountId) }
        routes.get("$base/duo/rewards/{id}") { call -> rewardJson(reward(call, "duo"), call.accountId) }
        routes.post("$base/duo/rewards/{id}/draws") { call -> draw(call, reward(call, "duo")) }
        routes.post("$base/duo/tasks/{id}/termination-requests") { call ->
            val task = mine(call, "duo")
            val me = call.accountId
            if (!task.occupiesSlot || terminations.values.any { it.task == task && it.status == "pending" }) fail(409, "CONTRACT_TERMINATION_NOT_ALLOWED", "这份任务不能申请终止")
            val t = Termination(id("term"), task, me, task.members.single { it != me }, chat().defaultThread(task.spaceId!!).id).also { terminations[it.id] = it }
            t.messageId = pointer(task.spaceId, me, "申请共同终止「${task.template.title}」", json("pointerOnly" to true,
                "cardType" to "pelvania_contract_duo_termination_request", "status" to "pending", "terminationRequestId" to t.id, "taskId" to task.id))
            json("terminationRequest" to terminationJson(t, me), "task" to taskJson(task, me))
        }
        routes.get("$base/duo/termination-requests/{id}") { call ->
            val t = termination(call)
            json("terminationRequest" to terminationJson(t, call.accountId), "task" to taskJson(t.task, call.accountId))
        }
        routes.post("$base/duo/termination-requests/{id}/decisions") { call ->
            val t = termination(call)
            val decision = decision(call, "confirm", "cancel")
            if (call.accountId != t.counterpartyId || t.status != "pending") fail(409, "CONTRACT_TERMINATION_NOT_PENDING", "终止请求已处理")
            t.status = if (decision == "confirm") "confirmed" else "cancelled"
            t.respondedAt = now()
            if (decision == "confirm") t.task.status = "terminated"
            json("terminationRequest" to terminationJson(t, call.accountId), "task" to taskJson(t.task, call.accountId))
        }
    }

    private fun invitation(call: Call): Invitation =
        invitations[call.params.getValue("id")]?.takeIf { call.accountId in listOf(it.initiatorId, it.inviteeId) }
            ?.also { binding().requireRelationship(call, it.spaceId) } ?: fail(404, "CONTRACT_INVITATION_NOT_FOUND", "没有找到这份邀请")

    private fun termination(call: Call): Termination =
        terminations[call.params.getValue("id")]?.takeIf { call.accountId in it.task.members }
            ?.also { binding().requireRelationship(call, it.task.spaceId) } ?: fail(404, "CONTRACT_TERMINATION_NOT_FOUND", "没有找到终止请求")
}
