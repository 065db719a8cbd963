package de.braretix.chat.business.model.xmpp

import java.util.UUID

/**
 * A headline message carrying a JSON payload to a single user; the recipient is the `to` of the sending call.
 */
data class HeadlineMessageStanza(
    val json: String,
    val stanzaId: UUID = UUID.randomUUID()
) : XmppStanza() {
    override fun toXMLString() = "<message type='headline' id='$stanzaId'>${jsonElement(json)}</message>"
}
