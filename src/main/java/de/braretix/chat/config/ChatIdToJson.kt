/*
 * Converts a ChatId to its canonical id string for JSON.
 */
package de.braretix.chat.config

import de.braretix.chat.model.ChatId

internal object ChatIdToJson : (ChatId) -> String by ChatId::toCanonicalId
