/*
 * Publishes search-index update requests to a Kafka topic, keyed by the canonical chat id, with a
 * JSON set of search ids as the value. Spring application events for chat creation, updates,
 * deletion, participant changes, profile updates and message changes each become one or more
 * records. Chat-level changes send the chat id itself as the search id, and message changes send
 * the message id. reindexChatCore refills the topic from scratch by streaming every chat id and
 * then every user message id. Because records for one chat share a key, Kafka's default
 * partitioner keeps them in one partition in send order.
 */
package de.braretix.chat.kafka.search

import de.braretix.chat.business.ChatMessageService
import de.braretix.chat.business.ChatParticipantService
import de.braretix.chat.business.ChatService
import de.braretix.chat.business.model.ChatMessage
import de.braretix.chat.business.model.MultiUserChat
import de.braretix.chat.business.model.UserMessage
import de.braretix.chat.business.model.event.ChatCreatedEvent
import de.braretix.chat.business.model.event.ChatMessageCreatedEvent
import de.braretix.chat.business.model.event.ChatMessageDeletedEvent
import de.braretix.chat.business.model.event.ChatParticipantsChangedEvent
import de.braretix.chat.business.model.event.ChatUpdatedEvent
import de.braretix.chat.business.model.event.ChatsDeletedEvent
import de.braretix.chat.business.model.event.ProfileUpdatedEvent
import de.braretix.chat.business.model.event.UserMessageUpdatedEvent
import de.braretix.chat.kafka.KafkaObjectMapper
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.SearchId
import de.braretix.chat.util.chunked
import de.braretix.kafka.client.KafkaCleaningProducer
import org.apache.kafka.clients.producer.ProducerRecord
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.context.event.EventListener
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class ChatCoreSearchUpdateIndexProducer(
    private val kafkaProducer: KafkaCleaningProducer<String, String>,

    private val chatService: ChatService,
    private val chatParticipantService: ChatParticipantService,
    private val chatMessageService: ChatMessageService
) {

    companion object {
        const val TOPIC: String = "just.chat-service.search.chat.updateIndex"

        private val LOG: Logger = LoggerFactory.getLogger(ChatCoreSearchUpdateIndexProducer::class.java)
    }

    /**
     * Both streams are read inside this single read-only transaction.
     */
    @Transactional(readOnly = true)
    fun reindexChatCore() {
        val start = System.currentTimeMillis()
        LOG.info("Start to fill the index kafka topic with chatIds...")
        var chatCount = 0
        // use closes the id stream when the block ends, including when indexing throws.
        chatService.streamAllIds()
            .use { chatIdStream ->
            chatIdStream.peek {
                // peek counts each id as forEach pulls it, so chatCount equals the number of chat
                // records sent.
                chatCount++
            }.forEach { chatId -> indexChat(chatId) }
            LOG.info("Filling chatIds into index kafka topic finished. Start to fill the index kafka topic with chatMessageIds...")
            var messageCount = 0
            // Pairs of chat id and message id come in batches of up to 1000 and are grouped by
            // chat, so each chat gets one record per batch. For example, three messages of chat A
            // and two of chat B send two records. messageCount counts pairs, not records.
            chatMessageService.streamAllUserMessageIds()
                .chunked(1000)
                .forEach { chatMessages ->
                chatMessages.groupBy({ it.first }, { it.second })
                    .forEach { (chatId, messageIds) -> send(chatId, messageIds.toSet()) }
                LOG.info("${chatMessages.size} chatMessageIds was written into index kafka topic...")
                messageCount += chatMessages.size
            }

            LOG.info(
                "Filling chatMessageIds into index kafka topic finished.\n$chatCount chatIds was written into index kafka topic.\n" +
                        "$messageCount chatMessageIds was written into index kafka topic.\n" +
                        "Filling kafka topic took ${System.currentTimeMillis() - start} ms."
            )
        }
    }

    @EventListener
    internal fun handleChatCreated(evt: ChatCreatedEvent) {
        // On creation only multi-user chats are sent. Other chat kinds are not indexed by this
        // handler.
        if (evt.chat is MultiUserChat) {
            indexChat(evt.chatId)
        }
    }

    @EventListener
    internal fun handleChatUpdated(evt: ChatUpdatedEvent) {
        indexChat(evt.chatId)
    }

    @EventListener
    internal fun handleChatsDeleted(evt: ChatsDeletedEvent) {
        // A deleted chat gets the same record as an updated one, one record per id.
        evt.chatIds.forEach { chatId -> indexChat(chatId) }
    }

    @EventListener
    internal fun handleChatParticipantsChanged(evt: ChatParticipantsChangedEvent) {
        indexChat(evt.chatId)
    }

    @EventListener
    internal fun handleProfileUpdated(evt: ProfileUpdatedEvent) {
        // A profile change reaches the index through each one-on-one chat that the profile takes
        // part in.
        chatParticipantService.findOneOnOneChatIdsByProfileId(evt.profileId).forEach { chatId -> indexChat(chatId) }
    }

    @EventListener
    internal fun handleChatMessageCreatedEvent(evt: ChatMessageCreatedEvent) {
        // Only user messages are indexed when created. Other message types from this event are
        // ignored.
        if (evt.chatMessage is UserMessage) {
            indexMessage(evt.chatMessage)
        }
    }

    @EventListener
    internal fun handleChatMessageDeletedEvent(evt: ChatMessageDeletedEvent) {
        // A deleted message gets the same record shape as a created or updated one.
        send(evt.chat.id, evt.chatMessageId)
    }

    @EventListener
    internal fun handleUserMessageUpdatedEvent(evt: UserMessageUpdatedEvent) {
        send(evt.chatId, evt.chatMessage.id)
    }

    @Suppress("UNUSED")
    private fun indexChat(chatId: ChatId) {
        // The chat's own id serves as its search id.
        send(chatId, chatId)
    }

    private fun indexMessage(message: ChatMessage) {
        send(message.chatId, message.id)
    }

    private fun send(chatId: ChatId, searchId: SearchId) {
        // A single id is wrapped in a set, so every record value is a JSON array.
        send(chatId, setOf(searchId))
    }

    private fun send(chatId: ChatId, searchIds: Set<SearchId>) {
        kafkaProducer.send(ProducerRecord(TOPIC, chatId.toCanonicalId(), KafkaObjectMapper.writeValueAsString(searchIds)))
    }
}
