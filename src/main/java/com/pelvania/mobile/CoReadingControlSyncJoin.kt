/*
 * Passes a co-reading control sync event to the activity's call view model and suspends until that
 * handling finishes through join().
 */
package com.pelvania.mobile

import com.pelvania.mobile.call.NativeCoReadingControlSyncEvent

suspend fun joinCoReadingControlSynced(
    activity: MainActivity,
    event: NativeCoReadingControlSyncEvent,
) {
    activity.nativeCallViewModel.handleCoReadingControlSynced(event).join()
}
