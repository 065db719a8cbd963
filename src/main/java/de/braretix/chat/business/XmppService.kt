package de.braretix.chat.business

import com.fasterxml.jackson.databind.ObjectMapper
import de.braretix.chat.application.model.ControlMessageDto.Companion.toControlMessageDto
import de.braretix.chat.business.model.ControlMessage
import de.braretix.chat.business.model.xmpp.CreateNodeStanza
import de.braretix.chat.business.model.xmpp.DeleteNodeStanza
import de.braretix.chat.business.model.xmpp.HeadlineMessageStanza
import de.braretix.chat.business.model.xmpp.JabberId.Companion.toJabberId
import de.braretix.chat.business.model.xmpp.PublishItemStanza
import de.braretix.chat.business.model.xmpp.SubscribeStanza
import de.braretix.chat.business.model.xmpp.UnsubscribeStanza
import de.braretix.chat.business.model.xmpp.XmppStanza
import de.braretix.chat.exception.XmppException
import de.braretix.chat.model.ProfileId
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.http.MediaType
import org.springframework.http.client.SimpleClientHttpRequestFactory
import org.springframework.stereotype.Service
import org.springframework.web.client.RestClient
import org.springframework.web.client.RestClientException

/**
 * Client of the XMPP server: sends stanzas through ejabberd's HTTP API call `send_stanza`,
 * from the service's own JID to the pub/sub service (or to a user).
 */
@Service
class XmppService(
    @Value("\${just.xmpp.api.url}") apiUrl: String,
    @Value("\${just.xmpp.domain}") private val domain: String,
    @Value("\${just.xmpp.pubsub-service}") private val pubSubService: String,
    @Value("\${just.xmpp.service-jid}") private val serviceJid: String,
    private val objectMapper: ObjectMapper,
) {
    companion object {
        private val LOG: Logger = LoggerFactory.getLogger(XmppService::class.java)
    }

    private val restClient = RestClient.builder()
        .baseUrl(apiUrl)
        .requestFactory(SimpleClientHttpRequestFactory().apply {
            setConnectTimeout(10_000)
            setReadTimeout(30_000)
        })
        .build()

    fun createNode(nodeName: String) = send(CreateNodeStanza(nodeName))

    fun deleteNode(nodeName: String) = send(DeleteNodeStanza(nodeName))

    fun subscribe(nodeName: String, profileIds: Collection<ProfileId>) {
        if (profileIds.isNotEmpty()) {
            send(SubscribeStanza(nodeName, profileIds.map { it.toJabberId(domain) }))
        }
    }

    fun unsubscribe(nodeName: String, profileIds: Collection<ProfileId>) {
        if (profileIds.isNotEmpty()) {
            send(UnsubscribeStanza(nodeName, profileIds.map { it.toJabberId(domain) }))
        }
    }

    fun publishItem(nodeName: String, itemId: String, payload: Any) =
        send(PublishItemStanza(nodeName, itemId, objectMapper.writeValueAsString(payload)))

    /** Publishes a control message to its chat's node. */
    fun publishControlMessage(controlMessage: ControlMessage) {
        val dto = controlMessage.toControlMessageDto()
        publishItem(dto.chatId.toCanonicalId(), dto.id.toString(), dto)
    }

    /** Sends a control message to each of the given users as a headline message. */
    fun sendControlMessage(profileIds: Collection<ProfileId>, controlMessage: ControlMessage) {
        val stanza = HeadlineMessageStanza(objectMapper.writeValueAsString(controlMessage.toControlMessageDto()))
        profileIds.forEach { send(stanza, it.toJabberId(domain).toString()) }
    }

    private fun send(stanza: XmppStanza, to: String = pubSubService) {
        val xml = stanza.toXMLString()
        LOG.debug("Sending stanza to {}: {}", to, xml)
        val result = try {
            restClient.post()
                .uri("/send_stanza")
                .contentType(MediaType.APPLICATION_JSON)
                .body(objectMapper.writeValueAsString(mapOf("from" to serviceJid, "to" to to, "stanza" to xml)))
                .retrieve()
                .body(String::class.java)
        } catch (e: RestClientException) {
            throw XmppException("Sending ${stanza::class.simpleName} to $to failed: ${e.message}", e)
        }
        // the HTTP API answers 0 when it routed the stanza
        if (result?.trim() != "0") {
            throw XmppException("Sending ${stanza::class.simpleName} to $to failed: $result")
        }
    }
}
