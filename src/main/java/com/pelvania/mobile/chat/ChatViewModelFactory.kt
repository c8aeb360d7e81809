/*
 * Supplies ChatViewModel instances to the lifecycle ViewModelProvider, passing along the
 * repositories and tone pre-send attempt store held by the factory.
 */
package com.pelvania.mobile.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

internal class ChatViewModelFactory(
    private val repository: ChatRepository,
    private val pairChatSkillRepository: PairChatSkillRepository,
    private val pairChatInteractionRepository: PairChatInteractionRepository,
    private val pairChatDraftJarRepository: PairChatDraftJarRepository,
    private val pelvaniaRepository: PairChatPelvaniaRepository,
    private val coReadingRepository: CoReadingRepository,
    private val tonePreSendRepository: TonePreSendRepository,
    private val tonePreSendAttemptStore: TonePreSendAttemptStore,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Any requested class that ChatViewModel can be assigned to, such as ViewModel itself,
        // yields a new ChatViewModel.
        if (modelClass.isAssignableFrom(ChatViewModel::class.java)) {
            // The first five arguments are positional, so they must follow ChatViewModel's
            // constructor order.
            return ChatViewModel(
                repository,
                pairChatSkillRepository,
                pairChatInteractionRepository,
                pairChatDraftJarRepository,
                pelvaniaRepository,
                coReadingRepository = coReadingRepository,
                tonePreSendRepository = tonePreSendRepository,
                tonePreSendAttemptStore = tonePreSendAttemptStore,
            ) as T
        }
        // Any other class fails fast instead of returning a wrong type.
        throw IllegalArgumentException("Unsupported ViewModel class: ${modelClass.name}")
    }
}
