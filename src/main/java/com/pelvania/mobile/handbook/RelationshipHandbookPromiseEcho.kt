/*
 * Groups a promise page, its proposals and raw capability JSON text together.
 */
package com.pelvania.mobile.handbook

data class RelationshipHandbookPromiseEcho(
  val page: RelationshipHandbookPromisePage,
  val proposals: List<RelationshipHandbookPromiseProposal>,
  val capabilityJson: String,
)
