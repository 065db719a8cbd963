/*
 * Renders an owner change of node subscriptions as one pubsub#owner iq set stanza. SubscribeStanza
 * and UnsubscribeStanza share subscriptionsStanza and differ only in the subscription value they
 * pass.
 */
package de.braretix.chat.business.model.xmpp

import java.util.UUID

/**
 * Subscribes the given JIDs to a node, sent by the node's owner (pubsub#owner subscriptions).
 */
data class SubscribeStanza(
    val nodeName: String,
    val subscribers: List<JabberId>,
    val stanzaId: UUID = UUID.randomUUID()
) : XmppStanza() {
    override fun toXMLString() = subscriptionsStanza(stanzaId, nodeName, subscribers, "subscribed")
}

internal fun subscriptionsStanza(stanzaId: UUID, nodeName: String, jabberIds: List<JabberId>, subscription: String) =
    buildString {
        append("<iq type='set' id='$stanzaId'>")
        append("<pubsub xmlns='http://jabber.org/protocol/pubsub#owner'>")
        append("<subscriptions node='${nodeName.escapeXml()}'>")
        // One subscription element is written per JID, in list order, and an empty list still
        // yields an empty subscriptions element. The node and JIDs are escaped; the id and the
        // subscription value are inserted as they are.
        jabberIds.forEach { append("<subscription jid='${it.toString().escapeXml()}' subscription='$subscription'/>") }
        append("</subscriptions>")
        append("</pubsub>")
        append("</iq>")
    }
