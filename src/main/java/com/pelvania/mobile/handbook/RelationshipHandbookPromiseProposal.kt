/*
 * Records a proposal's id, status and owner account, plus a committed promise id that may be null.
 */
package com.pelvania.mobile.handbook

data class RelationshipHandbookPromiseProposal(
  val id: String,
  val status: String,
  val ownerAccountId: String,
  val committedPromiseId: String?,
)
