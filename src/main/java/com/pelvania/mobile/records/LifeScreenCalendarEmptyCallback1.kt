/*
 * Defines a file-private, argument-free callback whose body is empty.
 */
package com.pelvania.mobile.records

private val LifeScreenCalendarEmptyCallback1: () -> Unit = {}
