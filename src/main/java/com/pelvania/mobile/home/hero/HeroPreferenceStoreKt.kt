/*
 * Exposes the device-motion setting as Compose State that tracks preference changes while in
 * composition.
 */
@file:JvmName("HeroPreferenceStoreKt")

package com.pelvania.mobile.home.hero

import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf

@Composable
fun rememberHeroDeviceMotionEnabled(store: HeroPreferenceStore): State<Boolean> {
  val state = remember(store) { mutableStateOf(store.isDeviceMotionEnabled()) }
  DisposableEffect(store) {
    // Preferences keep listeners weakly, so the onDispose closure's reference keeps this alive.
    val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
      state.value = store.isDeviceMotionEnabled()
    }
    store.observe(listener)
    // Re-reads after registering to catch changes made before observing began.
    state.value = store.isDeviceMotionEnabled()
    onDispose {
      store.removeObserver(listener)
    }
  }
  return state
}
