/*
 * Lists the two actions the relationship section can offer: unpairing, or opening the binding
 * flow.
 */
package com.pelvania.mobile.profile

enum class ProfileRelationshipActionKind {
    UNPAIR,
    OPEN_BINDING_FLOW,
}
