/*
 * Gives the kinds of resource an invalidation can refer to; the chosen name is part of the
 * invalidation identity.
 */
package com.pelvania.mobile.coupon

enum class ComfortVoucherPointerResourceType {
  COUPON,
  REPAIR_ITEM
}
