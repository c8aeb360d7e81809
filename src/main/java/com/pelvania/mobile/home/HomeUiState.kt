package com.pelvania.mobile.home

/**
 * 首页聚合状态。
 */
data class HomeUiState(
    val heroTitle: String = "首页准备中",
    val heroSummary: String = "这里会同步你和聆伴的建议、记录入口和今天值得留下的小片段。",
    val relationshipBound: Boolean = false,
    val activeSpaceId: String? = null,
    val activeSpaceType: String? = null,
    val presence: String? = null,
    val availability: HomeMirrorAvailability = HomeMirrorAvailability(),
    val expressionLayer: String = "default",
    val homepageEligible: Boolean = false,
    val snapshotAt: String? = null,
    val busy: Boolean = false,
    val errorMessage: String? = null,
    val pelvaniaCredit: HomePelvaniaCreditSnapshot? = null,
    val smartPrivateChatCreditState: HomePelvaniaCreditFeatureState? = null,
    val relationshipMemoryCreditState: HomePelvaniaCreditFeatureState? = null,
)
