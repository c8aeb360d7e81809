/*
 * Holds a promise page's identifiers, visibility, creator account, version number, status string,
 * and its creation and update timestamps as Instants.
 */
package com.pelvania.mobile.handbook

import java.time.Instant

data class RelationshipHandbookPromisePage(
  val id: String,
  val handbookId: String,
  val spaceId: String,
  val pageKind: String,
  val visibility: String,
  val createdByAccountId: String,
  val version: Int,
  val status: String,
  val createdAt: Instant,
  val updatedAt: Instant,
)
