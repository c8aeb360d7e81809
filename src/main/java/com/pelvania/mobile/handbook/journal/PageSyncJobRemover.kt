/*
 * Builds a job-completion handler that, under the map's lock, drops a page's sync entry only while
 * it is still this job, so a newer job registered later survives.
 */
package com.pelvania.mobile.handbook.journal

import kotlinx.coroutines.Job

internal fun SharedJournalRepository.pageSyncJobRemover(
    page: JournalPage,
    nextJob: Job,
): (Throwable?) -> Unit = {
    synchronized(pageSyncJobs) {
        if (pageSyncJobs[page.id] === nextJob) {
            pageSyncJobs.remove(page.id)
        }
    }
}
