package backend

import java.time.Instant
import java.util.UUID

/**
 * Relationship binding: invitations and the shared relationship space of a bound pair. Other areas
 * reach a pair's space through [spaceOf] / [space] and check a call's relationship through
 * [requireRelationship].
 */
class BindingArea(private val backend: Backend) : Area {
    /** One bound pair's shared relationship space. */
    class Space(val id: String, val memberIds: List<String>, val createdAt: Instant = Instant.now()) {
        var lifecycleEpoch: Long = 1
        fun partnerOf(accountId: String): String = memberIds.single { it != accountId }
    }

    private val spaces = mutableMapOf<String, Space>()

    /** Called once for each space as it is created (e.g. a handbook's structured pages). */
    val spaceCreated = mutableListOf<(Space) -> Unit>()

    fun space(spaceId: String): Space? = spaces[spaceId]

    /** The bound space of [accountId], if any. */
    fun spaceOf(accountId: String): Space? = spaces.values.lastOrNull { accountId in it.memberIds }

    fun partnerOf(accountId: String): String? = spaceOf(accountId)?.partnerOf(accountId)

    /** Creates the pair's space, makes it both accounts' active space and tells the other areas. */
    fun createSpace(inviterId: String, inviteeId: String): Space {
        val space = Space("spc_" + UUID.randomUUID().toString().replace("-", ""), listOf(inviterId, inviteeId))
        spaces[space.id] = space
        val accounts = backend.area<AccountArea>()
        space.memberIds.forEach { accounts.addSpace(it, AccountArea.ActiveSpace(space.id, "relationship")) }
        spaceCreated.forEach { it(space) }
        return space
    }

    /** The caller's bound space; 403 when the call is not a member of [spaceId] (when given) or has no bound space. */
    fun requireRelationship(call: Call, spaceId: String? = null): Space {
        val space = (spaceId?.let(::space) ?: spaceOf(call.accountId))?.takeIf { call.accountId in it.memberIds }
            ?: fail(403, "RELATIONSHIP_REQUIRED", "no bound relationship space")
        return space
    }

    override fun register(routes: Routes) {
    }
}
