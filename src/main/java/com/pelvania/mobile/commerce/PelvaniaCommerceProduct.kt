/*
 * Describes a SKU with its entitlement type, an optional credit grant defaulting to null, and its
 * price options.
 */
package com.pelvania.mobile.commerce

data class PelvaniaCommerceProduct(
    val skuId: String,
    val skuName: String,
    val skuType: String,
    val entitlementType: String,
    val creditGrant: Long? = null,
    val prices: List<PelvaniaCommercePriceOption>
)
