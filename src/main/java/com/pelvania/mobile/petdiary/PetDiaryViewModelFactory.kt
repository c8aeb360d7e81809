/*
 * Lets ViewModelProvider build PetDiaryViewModel with a supplied repository, passing it into the
 * constructor.
 */
package com.pelvania.mobile.petdiary

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

internal class PetDiaryViewModelFactory(private val repository: PetDiaryRepository) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts requests for supertypes such as ViewModel itself; any
        // other class throws below.
        if (modelClass.isAssignableFrom(PetDiaryViewModel::class.java)) return PetDiaryViewModel(repository) as T
        throw IllegalArgumentException("Unsupported ViewModel class: ${modelClass.name}")
    }
}
