/*
 * Parses JSON text into a ChatId, accepting a canonical id or a UUID.
 */
package de.braretix.chat.config

import de.braretix.chat.model.ChatId

internal class ChatIdFromJson(receiver: ChatId.Companion) :
    (String) -> ChatId by receiver::fromCanonicalIdOrUuid
