package de.braretix.chat.mobile.model

import com.fasterxml.jackson.annotation.JsonFormat
import com.fasterxml.jackson.annotation.JsonFormat.Shape.NUMBER

import de.braretix.chat.business.model.ChatSettings
import de.braretix.chat.model.ChatId

import java.time.Instant

/**
 * Immutable information about a [ChatSettings] for mobile clients.
 *
 * You can use [Companion.toMobileChatSettings] to create an instance of this type.
 *
 * @property chatId The id of the chat that this information is for.
 * @property muted Whether the chat is muted.
 * @property modifyDate The date when the chat settings were last modified.
 */
data class MobileChatSettings(
    val chatId: ChatId,
    val muted: Boolean,
    @get:JsonFormat(shape = NUMBER)
    val modifyDate: Instant = Instant.now(),
) {
    companion object {

        /**
         * modifyDate always comes from updatedAt here; the Instant.now() default applies only when
         * the constructor is called without it.
         */
        fun ChatSettings.toMobileChatSettings() = MobileChatSettings(
            chatId = chatId,
            muted = muted,
            modifyDate = updatedAt
        )
    }
}
