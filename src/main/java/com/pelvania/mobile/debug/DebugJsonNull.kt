package com.pelvania.mobile.debug

// Sentinel stored for explicit JSON null values
internal object DebugJsonNull
