/*
 * Lists the three roles a tacit quiz actor can take.
 */
package com.pelvania.mobile.chat

enum class TacitQuizActorRole { SELF, TARGET, GUESSER }
