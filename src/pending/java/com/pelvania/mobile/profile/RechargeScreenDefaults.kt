package com.pelvania.mobile.profile

/**
 * Fixed plan catalogue for the recharge screen, keyed by member type.
 */
object RechargeScreenDefaults {
    /**
     * STANDARD holds only StandardPlan entries and PRO only ProPlan entries. In each tier the
     * first plan is the only highlighted one. Price labels are display text only, and nothing here
     * parses them into amounts.
     */
    val plansByMemberType: Map<MemberType, List<Plan>> =
        mapOf(
            MemberType.STANDARD to
                listOf(
                    Plan.StandardPlan(
                        key = "pelvania_standard_monthly_continuous",
                        title = "连续包月",
                        priceLabel = "¥9.90/月",
                        benefitLabel = "首月优惠",
                        highlighted = true
                    ),
                    Plan.StandardPlan(
                        key = "pelvania_standard_month_pass",
                        title = "月度会员",
                        priceLabel = "¥15/月",
                        benefitLabel = "灵活续费",
                        highlighted = false
                    )
                ),

            MemberType.PRO to
                listOf(
                    Plan.ProPlan(
                        key = "pelvania_pro_monthly_continuous",
                        title = "连续包月",
                        priceLabel = "¥18.90/月",
                        benefitLabel = "尊享权益",
                        highlighted = true
                    ),
                    Plan.ProPlan(
                        key = "pelvania_pro_month_pass",
                        title = "月度会员",
                        priceLabel = "¥25/月",
                        benefitLabel = "灵活续费",
                        highlighted = false
                    )
                )
        )
}
