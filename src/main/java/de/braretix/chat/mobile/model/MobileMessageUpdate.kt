/*
 * Common shape of mobile message updates, each identified by message id.
 */
package de.braretix.chat.mobile.model

import de.braretix.chat.model.ChatMessageId

interface MobileMessageUpdate {
    val id: ChatMessageId
}
