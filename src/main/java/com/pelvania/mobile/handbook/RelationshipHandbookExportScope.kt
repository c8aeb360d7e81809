/*
 * Export scopes, each carrying the string used on the wire.
 */
package com.pelvania.mobile.handbook

enum class RelationshipHandbookExportScope(val wireValue: String) {
    SHARED_ONLY("shared_only"),
    SHARED_PLUS_ACTOR_PRIVATE("shared_plus_actor_private"),
}
