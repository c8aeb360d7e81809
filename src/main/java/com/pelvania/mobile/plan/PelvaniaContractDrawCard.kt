package com.pelvania.mobile.plan

/** 抽卡轨道中的一张卡；isTarget 标记目标卡。 */
data class PelvaniaContractDrawCard(
    val face: PelvaniaContractCardFace,
    val isTarget: Boolean = false
)
