/*
 * Builds the XMPP IQ request that deletes a publish-subscribe node, using the owner namespace,
 * unlike node creation.
 */
package de.braretix.chat.business.model.xmpp

import java.util.UUID

data class DeleteNodeStanza(
    val nodeName: String,
    val stanzaId: UUID = UUID.randomUUID()
) : XmppStanza() {
    override fun toXMLString() = buildString {
        append("<iq type='set' id='$stanzaId'>")
        append("<pubsub xmlns='http://jabber.org/protocol/pubsub#owner'>")
        append("<delete node='$nodeName'/>")
        append("</pubsub>")
        append("</iq>")
    }
}
