/*
 * Describes a change to a coupon or repair item in a space and the accounts it targets. identity
 * builds a key from the event fields, and addresses checks whether a given account is among the
 * targets.
 */
package com.pelvania.mobile.coupon

data class ComfortVoucherPointerInvalidation(
  val eventId: String,
  val accountId: String,
  val spaceId: String,
  val resourceType: ComfortVoucherPointerResourceType,
  val resourceId: String,
  val targetAccountIds: List<String>,
  val changedAt: String,
  val threadId: String? = null
) {
  /**
   * Joins eventId, spaceId, the type name, resourceId and changedAt with "|", for example
   * e1|s1|COUPON|c9|t1; accountId, targets and threadId are left out, so they never change the
   * identity.
   */
  val identity: String
    get() = listOf(eventId, spaceId, resourceType.name, resourceId, changedAt).joinToString("|")

  /**
   * Both sides are trimmed and compared without case, so " Abc" matches "abc"; an empty target
   * list matches no account.
   */
  fun addresses(accountId: String): Boolean =
    targetAccountIds.any { it.trim().equals(accountId.trim(), ignoreCase = true) }
}
