/*
 * Three kinds of editable relationship-handbook content, carrying no extra data.
 */
package com.pelvania.mobile.handbook

enum class RelationshipHandbookEditableKind {
  MANUAL,
  PREFERENCE,
  WISH
}
