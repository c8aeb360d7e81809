/*
 * Runs the handbook repository against a loopback backend that answers two fixed routes. A single
 * load is expected to resolve the space first and then fetch that space's handbook. It maps the
 * wish page into the snapshot and leaves the same snapshot in the local store, with its remote
 * scope marked verified for the account and the space.
 */
package com.pelvania.mobile.handbook

import com.pelvania.mobile.testing.LoopbackBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RelationshipHandbookRepositoryTest {
    @Test
    fun loadReadsTheSpaceHandbookOverHttpAndKeepsAVerifiedLocalCopy() = runBlocking {
        // The handbook holds one page, a wish_bottle page at version 3, which the snapshot must
        // expose as its wish page id and version.
        val handbook = """{"id":"hb1","pages":[{"id":"wp","pageKind":"wish_bottle","visibility":"relationship_shared",""" +
            """"spaceId":"s1","version":3,"content":{"title":"愿望"}}]}"""
        LoopbackBackend(
            "acc-1",
            mapOf(
                "GET /relationship-descriptor" to """{"spaceId":"s1"}""",
                "GET /relationship-handbook?spaceId=s1" to handbook,
            ),
        ).use { server ->
            val store = RelationshipHandbookLocalStore()
            val repository = RelationshipHandbookRepository(
                currentSessionReader = { server.session },
                apiClient = server.apiClient,
                localStore = store,
            )

            val snapshot = repository.load()

            // The order is required: the space id comes from the descriptor reply, and only then
            // can the handbook query name "s1".
            assertEquals(listOf("GET /relationship-descriptor", "GET /relationship-handbook?spaceId=s1"), server.lines)
            assertEquals("hb1", snapshot.handbookId)
            assertEquals("wp", snapshot.wishPageId)
            assertEquals(3, snapshot.wishPageVersion)
            // The store is keyed by the account given to the backend and the space taken from the
            // descriptor.
            assertEquals(snapshot, store.load("acc-1", "s1"))
            assertTrue(store.isRemoteScopeVerified("acc-1", "s1"))
        }
    }
}
