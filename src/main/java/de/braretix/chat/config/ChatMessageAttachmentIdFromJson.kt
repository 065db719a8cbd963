/*
 * Parses JSON text into a ChatMessageAttachmentId through fromCanonicalId alone.
 */
package de.braretix.chat.config

import de.braretix.chat.model.ChatMessageAttachmentId

internal class ChatMessageAttachmentIdFromJson(
    receiver: ChatMessageAttachmentId.Companion,
) : (String) -> ChatMessageAttachmentId by receiver::fromCanonicalId
