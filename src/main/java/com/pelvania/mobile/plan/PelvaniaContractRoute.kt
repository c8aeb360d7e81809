/*
 * Five route values whose ordinal and entries follow this declared order.
 */
package com.pelvania.mobile.plan

enum class PelvaniaContractRoute {
    HOME,
    DISCOVER,
    PACK,
    ASSET_DETAIL,
    DRAW
}
