package com.pelvania.mobile.plan

import kotlin.jvm.internal.PropertyReference1Impl

/**
 * Reads PelvaniaContractTaskTemplate.id; a null or other-typed receiver fails the cast.
 */
internal object TaskTemplateIdProperty : PropertyReference1Impl(
    PelvaniaContractTaskTemplate::class.java,
    "id",
    "getId()Ljava/lang/String;",
    0,
) {
    override fun get(receiver: Any?): Any? = (receiver as PelvaniaContractTaskTemplate).id

}
