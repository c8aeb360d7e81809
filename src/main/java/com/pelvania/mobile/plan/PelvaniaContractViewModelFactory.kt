package com.pelvania.mobile.plan

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

internal class PelvaniaContractViewModelFactory(
    private val dataSource: PelvaniaContractDataSource,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Any class that is not PelvaniaContractViewModel or one of its supertypes fails here,
        // which is what makes the unchecked cast below hold.
        require(modelClass.isAssignableFrom(PelvaniaContractViewModel::class.java)) {
            "Unsupported ViewModel class: ${modelClass.name}"
        }
        return PelvaniaContractViewModel(dataSource = dataSource) as T
    }
}
