/*
 * Models a purchasable plan as a sealed hierarchy with two data-class variants that have identical
 * fields, so callers can tell them apart only by their type.
 */
package com.pelvania.mobile.profile

/**
 * Because the class is sealed, a when over Plan is exhaustive once it covers ProPlan and
 * StandardPlan.
 */
sealed class Plan(
    open val id: String,
    open val title: String,
    open val price: String,
    open val subtitle: String,
    open val isRecommended: Boolean,
) {
    /**
     * isRecommended defaults to false, and each overridden property passes the same value to the
     * base constructor.
     */
    data class ProPlan(
        override val id: String,
        override val title: String,
        override val price: String,
        override val subtitle: String,
        override val isRecommended: Boolean = false,
    ) : Plan(
        id = id,
        title = title,
        price = price,
        subtitle = subtitle,
        isRecommended = isRecommended,
    )

    data class StandardPlan(
        override val id: String,
        override val title: String,
        override val price: String,
        override val subtitle: String,
        override val isRecommended: Boolean = false,
    ) : Plan(
        id = id,
        title = title,
        price = price,
        subtitle = subtitle,
        isRecommended = isRecommended,
    )
}
