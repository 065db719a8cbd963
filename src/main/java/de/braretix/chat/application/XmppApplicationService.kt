/*
 * Keeps the XMPP publish-subscribe nodes of chats in line with the stored chats and messages. A
 * full resync walks every chat id in chunks, rebuilds each chat's node and subscribes the chat's
 * current profiles. Single operations are dispatched by kind to the XMPP service. A message
 * publish first reloads the message, converts it to a DTO, and only then chooses between an item
 * publish and a control message.
 */
package de.braretix.chat.application

import de.braretix.chat.business.ChatMessageService
import de.braretix.chat.business.ChatParticipantService
import de.braretix.chat.business.ChatService
import de.braretix.chat.business.XmppService
import de.braretix.chat.business.model.ControlMessage
import de.braretix.chat.business.model.DeletedMessage
import de.braretix.chat.business.model.UserMessage
import de.braretix.chat.business.model.xmpp.PubSubOperation
import de.braretix.chat.config.ApplicationConfiguration
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.util.chunked
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class XmppApplicationService(
    private val xmppService: XmppService,
    private val chatService: ChatService,
    private val chatParticipantService: ChatParticipantService,
    private val chatMessageService: ChatMessageService,
    private val chatMessageApplicationService: ChatMessageApplicationService,
) {
    companion object {
        private val LOG: Logger = LoggerFactory.getLogger(XmppApplicationService::class.java)
    }

    /**
     * Deletes and re-creates the node of every chat and subscribes the chat's current profiles.
     */
    @Transactional(readOnly = true)
    fun clearAndSyncChatNodes() {
        LOG.info("Start to resync the chat nodes...")
        var count = 0
        // use closes the id stream once all chunks are handled, and also when an XMPP call throws
        // partway through.
        chatService.streamAllIds().use { chatIds ->
            chatIds.chunked(100).forEach { chunk ->
                chatService.findByIds(chunk.toSet()).forEach { chat ->
                    val nodeName = chat.id.toCanonicalId()
                    // The delete comes before the create, so the node is rebuilt empty and the
                    // subscribe call below sets its subscribers anew from the participants found
                    // now.
                    xmppService.deleteNode(nodeName)
                    xmppService.createNode(nodeName)
                    xmppService.subscribe(nodeName, chatParticipantService.getProfileIdsOfChat(chat.id))
                    // Counts only chats whose three XMPP calls all returned; if one throws, the
                    // method stops and the final log line is not written.
                    count++
                }
            }
        }
        LOG.info("Resynced $count chat nodes.")
    }

    /**
     * Carries out a pub sub operation on the node [nodeName] against the XMPP server.
     */
    fun execute(nodeName: String, operation: PubSubOperation) {
        // Each kind maps to one XMPP service call; only PublishMessage reads from the store,
        // through publishMessage.
        when (operation) {
            is PubSubOperation.CreateNode -> xmppService.createNode(nodeName)
            is PubSubOperation.DeleteNode -> xmppService.deleteNode(nodeName)
            is PubSubOperation.Subscribe -> xmppService.subscribe(nodeName, operation.subscribers)
            is PubSubOperation.Unsubscribe -> xmppService.unsubscribe(nodeName, operation.subscribers)
            is PubSubOperation.PublishMessage -> publishMessage(nodeName, operation.chatMessageId)
        }
    }

    // Edited and deleted messages go out as UPDATED_MESSAGE control messages, all others (new ones, reactions to unedited ones) as their ChatMessageDto; the item id is the message id.
    private fun publishMessage(nodeName: String, chatMessageId: ChatMessageId) {
        val message = chatMessageService.findById(chatMessageId)
        // A message that is gone when the operation runs is logged and skipped instead of failing
        // the operation.
        if (message == null) {
            LOG.info("Chat message $chatMessageId no longer exists, nothing to publish.")
            return
        }
        // The DTO is built in ApplicationConfiguration.DEFAULT_LOCALE, the same for every
        // subscriber of the node; single() throws unless exactly one DTO comes back for the one
        // message.
        val dto = chatMessageApplicationService
            .toChatMessageDtos(listOf(message), ApplicationConfiguration.DEFAULT_LOCALE)
            .single()
        if (message is DeletedMessage || (message is UserMessage && message.editedAt != null)) {
            // The control message is addressed by the message's chat id, so nodeName plays no part
            // on this path.
            xmppService.publishControlMessage(ControlMessage.UpdatedMessage(message.chatId, dto))
        } else {
            // The item id is the message id as text, so publishing the same message again reuses
            // the same item id.
            xmppService.publishItem(nodeName, message.id.value.toString(), dto)
        }
    }
}
