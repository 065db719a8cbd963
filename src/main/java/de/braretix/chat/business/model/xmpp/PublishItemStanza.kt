/*
 * Builds the XML text of a pubsub publish. Node name, item id and JSON are escaped; the stanza id
 * is a UUID and is inserted as is.
 */
package de.braretix.chat.business.model.xmpp

import java.util.UUID

/**
 * Publishes an item carrying a JSON payload (XEP-0335 JSON container) to a node.
 */
data class PublishItemStanza(
    val nodeName: String,
    val itemId: String,
    val json: String,
    val stanzaId: UUID = UUID.randomUUID()
) : XmppStanza() {
    /**
     * Attribute values sit in single quotes, so the escaped apostrophe cannot end them early.
     */
    override fun toXMLString() = buildString {
        append("<iq type='set' id='$stanzaId'>")
        append("<pubsub xmlns='http://jabber.org/protocol/pubsub'>")
        append("<publish node='${nodeName.escapeXml()}'>")
        append("<item id='${itemId.escapeXml()}'>")
        append(jsonElement(json))
        append("</item>")
        append("</publish>")
        append("</pubsub>")
        append("</iq>")
    }
}

internal fun jsonElement(json: String) = "<json xmlns='urn:xmpp:json:0'>${json.escapeXml()}</json>"

/**
 * The ampersand is replaced first. If it came later, it would turn the entities produced by the
 * other replacements into forms such as &amp;lt;.
 */
internal fun String.escapeXml() = this
    .replace("&", "&amp;")
    .replace("<", "&lt;")
    .replace(">", "&gt;")
    .replace("'", "&apos;")
    .replace("\"", "&quot;")
