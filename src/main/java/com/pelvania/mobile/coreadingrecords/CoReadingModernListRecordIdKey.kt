/*
 * Keys list items by record id and ignores their position, so an item keeps its identity when the
 * list reorders.
 */
package com.pelvania.mobile.coreadingrecords

internal object CoReadingModernListRecordIdKey : (Int, CoReadingRecord) -> Any? {
 override fun invoke(index: Int, record: CoReadingRecord): Any {
  return record.id
 }
}
