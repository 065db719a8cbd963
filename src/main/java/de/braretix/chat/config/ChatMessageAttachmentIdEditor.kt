/*
 * Property editor that turns request text into a ChatMessageAttachmentId via fromCanonicalId and
 * back via toCanonicalId; null text leaves the value null, and getAsText expects a set value.
 */
package de.braretix.chat.config

import de.braretix.chat.model.ChatMessageAttachmentId
import java.beans.PropertyEditorSupport

class ChatMessageAttachmentIdEditor(
    private val receiver: ChatMessageAttachmentId.Companion,
) : PropertyEditorSupport() {
    override fun setAsText(text: String?) {
        value = text?.let(receiver::fromCanonicalId)
    }

    override fun getAsText(): String {
        val attachmentId = value as ChatMessageAttachmentId
        return attachmentId.toCanonicalId()
    }
}
