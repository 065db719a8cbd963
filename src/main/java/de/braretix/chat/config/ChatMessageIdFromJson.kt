/*
 * Parses JSON text into a ChatMessageId, accepting canonical ids or UUIDs.
 */
package de.braretix.chat.config

import de.braretix.chat.model.ChatMessageId

internal class ChatMessageIdFromJson(receiver: ChatMessageId.Companion) :
    (String) -> ChatMessageId by receiver::fromCanonicalIdOrUuid
