/*
 * Lists the roles a notebook line can take, done variants included.
 */
package com.pelvania.mobile.handbook

internal enum class NotebookLineKind { ENTRY, PROMPT, META, DONE, DONE_META }
