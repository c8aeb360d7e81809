/*
 * Supplies the fixed plan catalog for the recharge screen, keyed by member type.
 */
package com.pelvania.mobile.profile

object RechargeScreenDefaults {
    /**
     * Each listed member type maps to two plans in order: first a continuous monthly plan marked
     * recommended, then a month pass. STANDARD uses Plan.StandardPlan and PRO uses Plan.ProPlan.
     * Prices are display strings, not numbers. A MemberType missing from this map gets null from
     * get.
     */
    val plansByMemberType: Map<MemberType, List<Plan>> =
        mapOf(
            MemberType.STANDARD to
                listOf(
                    Plan.StandardPlan(
                        id = "pelvania_standard_monthly_continuous",
                        title = "连续包月",
                        price = "¥9.90/月",
                        subtitle = "首月优惠",
                        isRecommended = true
                    ),
                    Plan.StandardPlan(
                        id = "pelvania_standard_month_pass",
                        title = "月度会员",
                        price = "¥15/月",
                        subtitle = "灵活续费",
                        isRecommended = false
                    )
                ),

            MemberType.PRO to
                listOf(
                    Plan.ProPlan(
                        id = "pelvania_pro_monthly_continuous",
                        title = "连续包月",
                        price = "¥18.90/月",
                        subtitle = "尊享权益",
                        isRecommended = true
                    ),
                    Plan.ProPlan(
                        id = "pelvania_pro_month_pass",
                        title = "月度会员",
                        price = "¥25/月",
                        subtitle = "灵活续费",
                        isRecommended = false
                    )
                )
        )
}
