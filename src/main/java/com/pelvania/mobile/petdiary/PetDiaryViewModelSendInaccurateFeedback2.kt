package com.pelvania.mobile.petdiary

import kotlinx.coroutines.CoroutineScope

// Coroutine body that does no work.
internal val sendInaccurateFeedbackBlock: suspend CoroutineScope.() -> Unit = {}
