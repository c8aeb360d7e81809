/*
 * Step callback that ignores its Int argument and does nothing.
 */
package com.pelvania.mobile.chat

internal object SoloCoReadingPreviewNoOpSteps : Function1<Int, Unit> {
    override fun invoke(p1: Int) {
    }

}
