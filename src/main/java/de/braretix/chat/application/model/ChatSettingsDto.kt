/*
 * Holds the muted flag of ChatSettings, copied over by the companion extension.
 */
package de.braretix.chat.application.model

import de.braretix.chat.business.model.ChatSettings

data class ChatSettingsDto(
    val muted: Boolean,
) {
    companion object {
        fun ChatSettings.toChatSettingsDto() = ChatSettingsDto(muted = muted)
    }
}
