/*
 * Binds the selected record into the seek callback, so a handler that takes only a position can
 * forward both.
 */
package com.pelvania.mobile.coreadingrecords

internal class CoReadingModernContentSeekDetail(
 private val onSeekDetail: (CoReadingRecord, Long) -> Unit,
 private val selectedRecord: CoReadingRecord,
) : (Long) -> Unit {
 override fun invoke(positionMillis: Long) {
  onSeekDetail(selectedRecord, positionMillis)
 }
}
