package com.pelvania.mobile.petdiary

internal suspend fun PetDiaryViewModel.openDiaryJob() { }
