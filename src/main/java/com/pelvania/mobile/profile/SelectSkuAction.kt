/*
 * Builds a handler that stores the chosen product's skuId in selectedSkuIdState, replacing any
 * earlier selection.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableState
import com.pelvania.mobile.commerce.PelvaniaCommerceProduct

private fun SelectSkuAction(selectedSkuIdState: MutableState<String?>): (PelvaniaCommerceProduct) -> Unit = { product ->
    selectedSkuIdState.value = product.skuId
}
