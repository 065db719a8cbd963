/*
 * Classifies chats as one-on-one or multi-user, derived per Chat through an extension property.
 */
package de.braretix.chat.model

import de.braretix.chat.business.model.Chat
import de.braretix.chat.business.model.MultiUserChat
import de.braretix.chat.business.model.OneOnOneChat

enum class ChatType {
    ONE_ON_ONE,
    MULTI_USER_CHAT;

    companion object {
        val Chat.type: ChatType
            get() {
                // No else branch: any new Chat subtype needs a case here.
                return when (this) {
                    is MultiUserChat   -> MULTI_USER_CHAT
                    is OneOnOneChat    -> ONE_ON_ONE
                }
            }
    }
}
