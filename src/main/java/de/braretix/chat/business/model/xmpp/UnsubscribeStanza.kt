package de.braretix.chat.business.model.xmpp

import java.util.UUID

/**
 * Removes the subscriptions of the given JIDs from a node, sent by the node's owner (pubsub#owner subscriptions).
 */
data class UnsubscribeStanza(
    val nodeName: String,
    val subscribers: List<JabberId>,
    val stanzaId: UUID = UUID.randomUUID()
) : XmppStanza() {
    override fun toXMLString() = subscriptionsStanza(stanzaId, nodeName, subscribers, "none")
}
