package com.pelvania.mobile.plan

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

private object DeleteActionSemantics : (SemanticsPropertyReceiver) -> Unit {
    // Sets nothing, so the delete action exposes no semantics of its own.
    override operator fun invoke(semantics: SemanticsPropertyReceiver) {
    }
}
