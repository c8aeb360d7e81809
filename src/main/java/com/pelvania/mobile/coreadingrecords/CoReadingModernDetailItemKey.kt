/*
 * Adapts a two-argument key function into an index-only key lookup by first reading the item at
 * that index.
 */
package com.pelvania.mobile.coreadingrecords

class CoReadingModernDetailItemKey(
 private val key: (Int, Any?) -> Any,
 private val items: List<Any?>,
) : (Int) -> Any? {
 override fun invoke(index: Int): Any {
  return key(index, items[index])
 }
}
