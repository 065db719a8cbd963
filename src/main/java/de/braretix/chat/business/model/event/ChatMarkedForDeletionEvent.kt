/*
 * Spring application event for a chat marked for deletion, carrying the deleting profile and the
 * participants handed in by the publisher.
 */
package de.braretix.chat.business.model.event

import de.braretix.chat.business.model.Chat
import de.braretix.chat.business.model.ChatParticipant
import de.braretix.chat.model.ProfileId
import org.springframework.context.ApplicationEvent

class ChatMarkedForDeletionEvent(
    source: Any,
    val chat: Chat,
    val deletedBy: ProfileId,
    val participants: Collection<ChatParticipant>,
) : ApplicationEvent(source)
