/*
 * Maps a price option to its channel, trimmed and lowercased: " Card " becomes "card".
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.commerce.PelvaniaCommercePriceOption

object PurchaseChannelNormalizer : (PelvaniaCommercePriceOption) -> String {
  override fun invoke(price: PelvaniaCommercePriceOption): String =
    price.channel.trim().lowercase()
}
