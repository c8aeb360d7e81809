package com.pelvania.mobile.records

import com.pelvania.mobile.runtime.RuntimeConfigProvider

internal class CanonicalMediaReadUrlFactory(
  private val runtimeConfigProvider: RuntimeConfigProvider,
) : (String) -> String {
  override fun invoke(mediaKey: String): String {
    // Trailing slashes are trimmed so the join has one slash: "base/" and "base" both give
    // "base/media/reads/…".
    val apiBase = runtimeConfigProvider.read().apiUrl.trimEnd('/')
    return "$apiBase/media/reads/${LifeFeaturesTransportRepository.encodePathSegment(mediaKey)}"
  }
}
