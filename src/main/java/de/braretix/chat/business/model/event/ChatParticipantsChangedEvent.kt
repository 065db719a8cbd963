/*
 * Spring application event for a chat whose participants changed, split into profile ids added and
 * profile ids removed.
 */
package de.braretix.chat.business.model.event

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ProfileId
import org.springframework.context.ApplicationEvent

class ChatParticipantsChangedEvent(
    source: Any,
    val chatId: ChatId,
    val addedProfileIds: Set<ProfileId>,
    val removedProfileIds: Set<ProfileId>,
) : ApplicationEvent(source)
