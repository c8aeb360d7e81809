package com.pelvania.mobile.coreadingrecords

class CoReadingModernDetailItemType(
 private val items: List<Any?>,
) : (Int) -> Any? {
 override fun invoke(index: Int): Any? {
  // Every line shares the same (null) content type; the item is still read for the index check.
  items[index]
  return null
 }
}
