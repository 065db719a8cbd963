/*
 * Builds the XMPP publish-subscribe IQ request that creates a node and configures it in one step,
 * with a random stanza id unless one is given.
 */
package de.braretix.chat.business.model.xmpp

import java.util.UUID

data class CreateNodeStanza(
    val nodeName: String,
    val stanzaId: UUID = UUID.randomUUID()
) : XmppStanza() {
    /**
     * Under XEP-0060 this form makes subscriptions need owner approval, lets only publishers post,
     * delivers only to available subscribers and stores no items, so nothing is sent on retraction
     * or to new subscribers.
     */
    override fun toXMLString() = buildString {
        append("<iq type='set' id='$stanzaId'>")
        append("<pubsub xmlns='http://jabber.org/protocol/pubsub'>")
        append("<create node='$nodeName'/>")
        append("<configure>")
        append("<x xmlns='jabber:x:data' type='submit'>")
        append("<field var='FORM_TYPE' type='hidden'>")
        append("<value>http://jabber.org/protocol/pubsub#node_config</value>")
        append("</field>")
        append("<field var='pubsub#access_model'><value>authorize</value></field>")
        append("<field var='pubsub#publish_model'><value>publishers</value></field>")
        append("<field var='pubsub#presence_based_delivery'><value>true</value></field>")
        append("<field var='pubsub#notify_retract'><value>false</value></field>")
        append("<field var='pubsub#persist_items'><value>false</value></field>")
        append("<field var='pubsub#send_last_published_item'><value>never</value></field>")
        append("</x>")
        append("</configure>")
        append("</pubsub>")
        append("</iq>")
    }
}
