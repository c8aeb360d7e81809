/*
 * Defines a file-private wire string for the couple relationship.
 */
package com.pelvania.mobile.mirror

private const val COUPLE_RELATIONSHIP_WIRE_VALUE = "couple"
