package backend

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * The world feed (二人世界 for a bound pair, 个人树洞 for one account): posts published from each
 * account's current draft, likes, reads, removal, and each account's cover. A bound account sees its
 * own and its partner's posts; the partner is told through `world.updated`. Media is read back through
 * signed URLs on this origin (`/world/media/{key}?sig=`), as the app takes them from the JSON.
 */
class WorldArea(private val backend: Backend) : Area {
    class Post(val id: String, val authorId: String, val text: String?, val media: List<JsonObject>, val createdAt: Instant = now()) {
        val likedBy = linkedSetOf<String>()
        val readBy = mutableSetOf<String>()
        val hiddenFor = mutableSetOf<String>()
    }

    val posts = mutableListOf<Post>()
    private val drafts = mutableMapOf<String, JsonObject>()
    private val covers = mutableMapOf<String, String>()
    private val secret = Backend.randomToken(24)

    private fun visible(accountId: String): List<Post> {
        val authors = backend.area<BindingArea>().spaceOf(accountId)?.memberIds ?: listOf(accountId)
        return posts.filter { it.authorId in authors && accountId !in it.hiddenFor }.sortedByDescending { it.createdAt }
    }

    private fun post(call: Call): Post = visible(call.accountId).firstOrNull { it.id == call.params["id"] } ?: fail(404, "NOT_FOUND", "no such world entry")

    private fun signedUrl(key: String) = "${backend.url}/world/media/$key?sig=" + AccountArea.sha256("$secret:$key")

    private fun item(post: Post) = json(
        "kind" to "world_post", "id" to post.id, "likesCount" to post.likedBy.size,
        "likedBy" to post.likedBy.map { json("accountId" to it) }, "capabilities" to json("canLike" to true),
        "post" to json(
            "id" to post.id, "text" to post.text, "createdAt" to post.createdAt.toString(), "authorAccountId" to post.authorId,
            "media" to post.media.map { JsonObject(it + ("signedUrl" to toJson(signedUrl(it.str("mediaKey")!!)))) },
        ),
    )

    /** The draft's media, each an upload of this account that has completed. */
    private fun draftMedia(call: Call): List<JsonObject> = (call.body["media"] as? JsonArray).orEmpty().map { element ->
        val media = element as? JsonObject ?: fail(400, "INVALID_REQUEST", "media items must be objects")
        val key = media.str("mediaKey")?.takeIf { backend.media(it)?.ownerId == call.accountId } ?: fail(400, "MEDIA_NOT_READY", "media is not uploaded")
        json("mediaKey" to key, "clientId" to media.str("clientId"), "mediaKind" to media.str("mediaKind"),
            "mimeType" to backend.media(key)!!.mimeType, "label" to media.str("label"))
    }

    private fun touched(call: Call, post: Post) {
        backend.area<BindingArea>().partnerOf(call.accountId)?.let { backend.publish(it, "world.updated", json("entryId" to post.id), post.id) }
    }

    override fun register(routes: Routes) {
        routes.get("/world/feed") { call ->
            val source = call.query["source"]
            val all = if (source == null || source == "all" || source == "user") visible(call.accountId) else emptyList()
            val from = call.query["cursor"]?.toIntOrNull() ?: 0
            val limit = (call.query["limit"]?.toIntOrNull() ?: 50).coerceIn(1, 100)
            val page = all.drop(from).take(limit)
            val more = from + limit < all.size
            json("items" to page.map(::item), "surface" to if (backend.area<BindingArea>().spaceOf(call.accountId) != null) "pair_world" else "personal",
                "hasMore" to more, "nextCursor" to if (more) (from + limit).toString() else null)
        }
        routes.get("/world/feed/{id}") { call -> item(post(call)) }
        routes.post("/world/feed/{id}/like") { call -> post(call).also { it.likedBy += call.accountId; touched(call, it) }.let(::item) }
        routes.post("/world/feed/{id}/read") { call -> post(call).readBy += call.accountId; json() }
        routes.delete("/world/feed/{id}/view") { call -> post(call).hiddenFor += call.accountId; json() }
        // The author removes a post for both; the partner removes it from their own timeline.
        routes.delete("/world/posts/{id}") { call ->
            val post = post(call)
            if (post.authorId != call.accountId) post.hiddenFor += call.accountId else posts -= post.also { touched(call, it) }
            json()
        }
        routes.get("/world/drafts/current") { call -> json("draft" to drafts[call.accountId]) }
        routes.put("/world/drafts/current") { call ->
            json("draft" to json("text" to call.optString("text").orEmpty(), "media" to draftMedia(call)).also { drafts[call.accountId] = it })
        }
        routes.delete("/world/drafts/current") { call -> drafts.remove(call.accountId); json() }
        routes.post("/world/drafts/current/publish") { call ->
            val media = draftMedia(call)
            val text = call.optString("text")?.trim()?.takeIf { it.isNotEmpty() }
            if (text == null && media.isEmpty()) fail(400, "EMPTY_POST", "a post needs text or media")
            val post = Post("wpost_" + UUID.randomUUID(), call.accountId, text, media)
            posts += post
            drafts.remove(call.accountId)
            touched(call, post)
            item(post)
        }
        routes.get("/world/settings") { call -> settings(call.accountId) }
        routes.patch("/world/settings") { call ->
            val key = call.string("wallpaperMediaKey").takeIf { backend.media(it)?.ownerId == call.accountId } ?: fail(400, "MEDIA_NOT_READY", "media is not uploaded")
            covers[call.accountId] = key
            settings(call.accountId)
        }
        routes.get("/world/media/{key}") { call ->
            val key = call.params.getValue("key")
            val media = backend.media(key)?.takeIf { call.query["sig"] == AccountArea.sha256("$secret:$key") } ?: fail(403, "SIGNATURE_INVALID", "bad signature")
            Reply(200, media.bytes!!, media.mimeType)
        }
    }

    private fun settings(accountId: String) = json("coverImage" to covers[accountId]?.let { json("mediaKey" to it, "signedUrl" to signedUrl(it)) })
}
