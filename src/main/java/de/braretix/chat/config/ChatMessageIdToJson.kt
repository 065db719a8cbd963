/*
 * Converts a ChatMessageId to its canonical id string for JSON.
 */
package de.braretix.chat.config

import de.braretix.chat.model.ChatMessageId

internal object ChatMessageIdToJson :
    (ChatMessageId) -> String by ChatMessageId::toCanonicalId
