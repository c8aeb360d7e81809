/*
 * Three Hero quality levels, declared from Standard down to Off.
 */
package com.pelvania.mobile.home.hero

enum class HeroQuality {
  Standard,
  Low,
  Off,
}
