/*
 * Lists the two targets a back session can hold: shell or internal.
 */
package com.pelvania.mobile.app

enum class MobileShellBackTarget {
  SHELL,
  INTERNAL,
}
