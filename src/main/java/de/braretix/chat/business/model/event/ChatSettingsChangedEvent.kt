/*
 * Spring application event naming the chat and profile whose chat settings changed; the settings
 * themselves are not carried.
 */
package de.braretix.chat.business.model.event

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ProfileId
import org.springframework.context.ApplicationEvent

class ChatSettingsChangedEvent(
    source: Any,
    val chatId: ChatId,
    val profileId: ProfileId,
) : ApplicationEvent(source)
