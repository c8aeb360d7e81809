/*
 * Predicate that is true for any Material 3 sheet value except Hidden, so partially expanded
 * counts as visible.
 */
package com.pelvania.mobile.coupon

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetValue

@OptIn(ExperimentalMaterial3Api::class)
private object IsNotHidden : (SheetValue) -> Boolean {
    override fun invoke(value: SheetValue): Boolean = value != SheetValue.Hidden
}
