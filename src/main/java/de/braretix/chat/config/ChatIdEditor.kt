/*
 * Lets Spring bind ChatId values from text and back through the canonical id form; null text
 * yields a null value.
 */
package de.braretix.chat.config

import de.braretix.chat.model.ChatId
import java.beans.PropertyEditorSupport

class ChatIdEditor(
    private val receiver: ChatId.Companion,
) : PropertyEditorSupport() {
    override fun setAsText(text: String?) {
        value = text?.let(receiver::fromCanonicalId)
    }

    override fun getAsText(): String {
        val chatId = value as ChatId
        return chatId.toCanonicalId()
    }
}
