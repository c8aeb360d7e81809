/*
 * Loads co-reading records through CoReadingRecordsViewModel, a real repository and
 * NativeAuthApiClient, against a LoopbackBackend. The backend answers every request with one page
 * holding the work below. The tests check the request path the repository built and the state the
 * view model derives from the reply.
 */
package com.pelvania.mobile.coreadingrecords

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.testing.LoopbackBackend
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CoReadingRecordsViewModelTest {
    /**
     * One record read by acc-1, the signed-in account, for a female recipient acc-2; the direction
     * and gender drive the label checked below.
     */
    private val work = """{"workId":"w1","category":"read_for_partner","publishedAt":"2026-01-01T00:00:00Z","durationMs":5000,
        "title":"小王子","direction":{"reader":{"accountId":"acc-1","displayName":"我"},
        "recipient":{"accountId":"acc-2","displayName":"Ta","gender":"female"}}}"""
    /**
     * Every request gets this same single-item page, with hasMore set to false.
     */
    private val backend = LoopbackBackend("acc-1") { """{"items":[$work],"hasMore":false,"categories":[{"id":"read_for_partner","label":"为 Ta 读"}]}""" }

    @After
    fun stop() = backend.close()

    private fun viewModel(): CoReadingRecordsViewModel {
        val store = backend.sessionStore(RuntimeEnvironment.getApplication())
        val client = NativeAuthApiClient(baseUrlProvider = { backend.url }, endpointIdProvider = { "ep-1" })
        val repository = CoReadingRecordsRepository(
            currentSessionReader = store::read,
            sessionSaver = store::save,
            pageCall = { session, query -> client.getAuthorizedJson(session, coReadingRecordsPath(query)) },
        )
        return CoReadingRecordsViewModel(source = repository, dispatcher = Dispatchers.Unconfined)
    }

    @Test
    fun loadingListsTheFirstPageAndLabelsTheDirectedRecord() = runBlocking {
        val viewModel = viewModel()
        viewModel.load().join()

        // The default first page uses category all and limit 20, and exactly one request is made.
        assertEquals("/memory-album/co-reading?category=all&limit=20", backend.requests.single().path)
        val record = viewModel.state.value.records.single()
        assertEquals("小王子" to CoReadingRecordGender.FEMALE, record.title to record.getOtherUserGender())
        // Because the reader is the current account and the recipient is female, the label is 读给她
        // rather than the server's category label 为 Ta 读.
        assertEquals("读给她", categoryLabel(record))
        assertEquals(false, viewModel.state.value.loading)
    }

    @Test
    fun refreshingKeepsTheOpenDetail() = runBlocking {
        val viewModel = viewModel()
        viewModel.load().join()
        viewModel.openDetail("w1").join()
        // Refresh fetches the list again but must keep the detail id chosen before it.
        viewModel.refresh().join()

        assertEquals("w1", viewModel.state.value.selectedRecordId)
    }
}
