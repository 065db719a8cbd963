/*
 * Closed set of operations on a publish-subscribe node: create or delete it, add or remove
 * subscriber profiles, or publish a message by id.
 */
package de.braretix.chat.business.model.xmpp

import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ProfileId

sealed interface PubSubOperation {
    data object CreateNode : PubSubOperation

    data object DeleteNode : PubSubOperation

    data class Subscribe(val subscribers: List<ProfileId>) : PubSubOperation

    data class Unsubscribe(val subscribers: List<ProfileId>) : PubSubOperation

    data class PublishMessage(val chatMessageId: ChatMessageId) : PubSubOperation
}
