/*
 * Wraps the toggle-playback callback as a no-argument action that is fixed to the selected record.
 */
package com.pelvania.mobile.coreadingrecords

internal class CoReadingModernContentTogglePlayback(
 private val onTogglePlayback: (CoReadingRecord) -> Unit,
 private val selectedRecord: CoReadingRecord,
) : () -> Unit {
 override fun invoke() {
  onTogglePlayback(selectedRecord)
 }
}
