package backend

import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * The relationship handbook of a bound pair: one handbook per relationship space. Its three structured
 * pages (manual, preferences, wish bottle) are made when the space is created; the shared journal adds,
 * edits and deletes its story pages. A PATCH checks `expectedVersion` (409) and bumps the page's version;
 * the handbook's revision counts every change. Entry fields a server keeps (owner, creation time, last
 * editor, a wish's requester and completion time) are filled in from the caller.
 */
class HandbookArea(private val backend: Backend) : Area {
    class Page(
        val id: String, val spaceId: String, val pageKind: String, val visibility: String, val createdBy: String?,
        val clientPageId: String?, var content: JsonObject, var sortOrder: Int,
    ) {
        var version = 1
    }

    class Handbook(val id: String) {
        var revision = 1
        val pages = mutableListOf<Page>()
    }

    private val handbooks = mutableMapOf<String, Handbook>()

    private fun create(space: BindingArea.Space) {
        val book = Handbook("hbk_" + UUID.randomUUID().toString().replace("-", ""))
        handbooks[space.id] = book
        listOf("relationship_manual" to json("title" to "关系说明书", "sections" to JsonArray(emptyList())),
            "preferences" to json("title" to "偏好", "items" to JsonArray(emptyList())),
            "wish_bottle" to json("title" to "共同愿望", "wishes" to JsonArray(emptyList())),
        ).forEachIndexed { index, (kind, content) ->
            book.pages += Page(newPageId(), space.id, kind, "relationship_shared", null, null, content, (index + 1) * 10)
        }
    }

    private fun newPageId() = "hbp_" + UUID.randomUUID().toString().replace("-", "")

    private fun handbook(call: Call, spaceId: String?) = backend.area<BindingArea>().requireRelationship(call, spaceId).let {
        handbooks[it.id] ?: fail(404, "HANDBOOK_NOT_FOUND", "no handbook for this space")
    }

    /** The page [id] of a handbook the caller belongs to, with its handbook. */
    private fun page(call: Call): Pair<Handbook, Page> {
        val id = call.params.getValue("id")
        val spaceId = handbooks.entries.firstOrNull { (_, book) -> book.pages.any { it.id == id } }?.key
            ?: fail(404, "PAGE_NOT_FOUND", "no such page")
        val book = handbook(call, spaceId)
        return book to book.pages.single { it.id == id }
    }

    private fun pageJson(page: Page) = JsonObject(listOfNotNull(
        "id" to page.id, "spaceId" to page.spaceId, "pageKind" to page.pageKind, "visibility" to page.visibility,
        page.createdBy?.let { "ownerAccountId" to it }, page.createdBy?.let { "createdByAccountId" to it },
        "content" to page.content, "sortOrder" to page.sortOrder, "version" to page.version,
    ).associate { (k, v) -> k to toJson(v) })

    /** Entries of [list] keyed by [key], with the server's fields kept from the stored entry or filled in. */
    private fun fill(old: JsonObject, new: JsonObject, list: String, key: String, fields: (JsonObject?, JsonObject) -> Map<String, String>): JsonObject {
        val before = (old[list] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }.associateBy { it.str(key) }
        val entries = (new[list] as? JsonArray ?: return new).map { entry ->
            if (entry !is JsonObject) entry else JsonObject(entry + fields(before[entry.str(key)], entry).mapValues { toJson(it.value) })
        }
        return JsonObject(new + (list to JsonArray(entries)))
    }

    private fun serverFields(page: Page, content: JsonObject, accountId: String): JsonObject {
        val now = now().toString()
        return when (page.pageKind) {
            // A wish's requester is whoever last moved its status (the other member then answers).
            "wish_bottle" -> fill(page.content, content, "wishes", "entryId") { old, new ->
                val requester = old?.takeIf { it.str("status") == new.str("status") }?.str("requestedByAccountId") ?: accountId
                mapOf("ownerAccountId" to (old?.str("ownerAccountId") ?: accountId), "requestedByAccountId" to requester,
                    "createdAt" to (old?.str("createdAt") ?: now)) +
                    (if (new.str("status") == "completed") mapOf("completedAt" to (old?.str("completedAt") ?: now)) else emptyMap())
            }
            "relationship_manual" -> fill(page.content, content, "sections", "sectionId") { old, new ->
                mapOf("updatedByAccountId" to (old?.takeIf { it.str("text") == new.str("text") }?.str("updatedByAccountId") ?: accountId))
            }
            "preferences" -> fill(page.content, content, "items", "entryId") { old, _ ->
                mapOf("ownerAccountId" to (old?.str("ownerAccountId") ?: accountId), "createdAt" to (old?.str("createdAt") ?: now))
            }
            else -> content
        }
    }

    override fun register(routes: Routes) {
        backend.area<BindingArea>().spaceCreated += ::create
        routes.get("/relationship-handbook") { call ->
            val book = handbook(call, call.query["spaceId"] ?: fail(400, "INVALID_REQUEST", "spaceId is required"))
            json("id" to book.id, "spaceId" to call.query["spaceId"], "revision" to book.revision,
                "pages" to book.pages.sortedBy { it.sortOrder }.map(::pageJson))
        }
        routes.post("/relationship-handbook/pages") { call ->
            val book = handbook(call, call.string("spaceId"))
            val clientPageId = call.optString("clientPageId")
            val page = book.pages.firstOrNull { clientPageId != null && it.clientPageId == clientPageId }
                ?: Page(newPageId(), call.string("spaceId"), call.string("pageKind"), call.string("visibility"), call.accountId,
                    clientPageId, call.obj("content"), (book.pages.maxOfOrNull { it.sortOrder } ?: 0) + 10,
                ).also { book.pages += it; book.revision++ }
            json("page" to pageJson(page))
        }
        routes.patch("/relationship-handbook/pages/{id}") { call ->
            val (book, page) = page(call)
            call.optLong("expectedVersion")?.let { if (it != page.version.toLong()) fail(409, "VERSION_CONFLICT", "page is at version ${page.version}") }
            page.content = serverFields(page, call.obj("content"), call.accountId)
            page.version++
            book.revision++
            json("page" to pageJson(page))
        }
        routes.delete("/relationship-handbook/pages/{id}") { call ->
            val (book, page) = page(call)
            if (page.pageKind != "story") fail(409, "PAGE_NOT_DELETABLE", "structured pages stay")
            book.pages.remove(page)
            book.revision++
            json("id" to page.id, "deleted" to true)
        }
    }
}
