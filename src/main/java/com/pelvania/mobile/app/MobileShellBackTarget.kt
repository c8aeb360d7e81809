package com.pelvania.mobile.app

/**
 * Exhaustive when-expressions must handle both constants.
 */
internal enum class MobileShellBackTarget {
  SHELL,
  INTERNAL,
}
