/*
 * Property editor that turns text into a ChatMessageId through fromCanonicalId and back with
 * toCanonicalId; null text sets a null value.
 */
package de.braretix.chat.config

import de.braretix.chat.model.ChatMessageId
import java.beans.PropertyEditorSupport

class ChatMessageIdEditor(
    private val receiver: ChatMessageId.Companion,
) : PropertyEditorSupport() {
    override fun setAsText(text: String?) {
        value = text?.let(receiver::fromCanonicalId)
    }

    override fun getAsText(): String {
        val messageId = value as ChatMessageId
        return messageId.toCanonicalId()
    }
}
