/*
 * Forwards the line and its index, in swapped order, to the shared transcript line key function.
 */
package com.pelvania.mobile.coreadingrecords

internal object CoReadingModernDetailLineKey : (Int, CoReadingRecordLine) -> Any? {
 override fun invoke(index: Int, line: CoReadingRecordLine): Any {
  return coReadingModernTranscriptLineKey(line, index)
 }
}
