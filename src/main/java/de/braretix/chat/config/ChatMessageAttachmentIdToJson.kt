/*
 * Maps a ChatMessageAttachmentId to its canonical id text for JSON.
 */
package de.braretix.chat.config

import de.braretix.chat.model.ChatMessageAttachmentId

internal object ChatMessageAttachmentIdToJson : (ChatMessageAttachmentId) -> String by ChatMessageAttachmentId::toCanonicalId
