/*
 * Base of outgoing XMPP stanzas, each rendering itself as one XML string.
 */
package de.braretix.chat.business.model.xmpp

abstract class XmppStanza {
    abstract fun toXMLString(): String
}
