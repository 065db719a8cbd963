/*
 * Maps each business chat kind to the enum value sent to mobile clients. The when expression must
 * stay exhaustive, so each new Chat subtype needs its own branch here.
 */
package de.braretix.chat.mobile.model

import de.braretix.chat.business.model.Chat
import de.braretix.chat.business.model.MultiUserChat
import de.braretix.chat.business.model.OneOnOneChat

/**
 * Kind of a [de.braretix.chat.business.model.Chat] as presented to mobile clients.
 */
enum class MobileChatType {
    ONE_ON_ONE, MULTI_USER_CHAT;

    companion object {
        fun Chat.toMobileChatType() = when (this) {
            is OneOnOneChat -> MobileChatType.ONE_ON_ONE
            is MultiUserChat -> MobileChatType.MULTI_USER_CHAT
        }
    }
}
