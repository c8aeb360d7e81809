/*
 * Runs one remote save of a page after the page's previous sync job finishes, then delivers the
 * result on the main thread. A generation number, checked before saving, after saving and on the
 * main thread, lets a newer sync of the same page quietly supersede this one.
 */
package com.pelvania.mobile.handbook.journal

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

@Suppress("IgnoredReturnValue", "TooGenericExceptionCaught")
internal suspend fun SharedJournalRepository.runPageRemoteSync(
    previousJob: Job?,
    page: JournalPage,
    generation: Long,
    currentAccountId: String,
    onSuccess: (JournalPage) -> Unit,
) {
    previousJob?.join()
    if (!isCurrentPageSyncGeneration(page.id, generation)) return
    val result = try {
        savePage(page = page, currentAccountId = currentAccountId)
    } catch (ex: CancellationException) {
        throw ex
    } catch (_: Exception) {
        return
    }
    if (!isCurrentPageSyncGeneration(page.id, generation)) return
    withContext(Dispatchers.Main.immediate) {
        if (!isCurrentPageSyncGeneration(page.id, generation)) return@withContext
        onSuccess(result)
    }
}
