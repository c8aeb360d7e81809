/*
 * Supplies a Job with no work in it, so callers can join it like a real one.
 */
package com.pelvania.mobile.plan

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// 启动一个空协程，得到一个可供 join 的 Job。
private fun PelvaniaContractViewModel.completedJob(): Job {
    return viewModelScope.launch { }
}
