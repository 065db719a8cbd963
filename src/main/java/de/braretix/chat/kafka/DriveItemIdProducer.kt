/*
 * Publishes one JSON record per chat listing the Drive document ids that the chat refers to.
 * syncChatItems walks all chat ids in chunks of 500. For each chat it gathers the attachment
 * documents and, for multi-user chats, the icon, and sends a record with deleted false.
 * deleteChatFiles sends an empty list with deleted true. Both go through send, which writes
 * DriveChatItems with KafkaObjectMapper.
 */
package de.braretix.chat.kafka

import de.braretix.chat.business.ChatService
import de.braretix.chat.business.model.MultiUserChat
import de.braretix.chat.model.ChatId
import de.braretix.chat.persistence.ChatMessageAttachmentRepository
import de.braretix.chat.util.chunked
import de.braretix.kafka.client.KafkaCleaningProducer
import org.apache.kafka.clients.producer.ProducerRecord
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import java.util.UUID

/**
 * Tells Drive which of its documents each chat uses (attachments and icon), so that Drive keeps them, and which
 * chats are gone, so that Drive drops theirs.
 */
@Service
class DriveItemIdProducer(
    @Qualifier(KafkaConfiguration.KAFKA_STRING_PRODUCER)
    private val kafkaProducer: KafkaCleaningProducer<String, String>,
    private val chatService: ChatService,
    private val chatMessageAttachmentRepository: ChatMessageAttachmentRepository,
) {
    companion object {
        const val TOPIC = "just.drive.chatItems"

        private const val CHUNK_SIZE = 500

        private val LOG = LoggerFactory.getLogger(DriveItemIdProducer::class.java)
    }

    /** Publishes the Drive document ids of every chat. */
    @Transactional(readOnly = true)
    fun syncChatItems() {
        LOG.info("Start to publish the Drive items of all chats...")
        var chatCount = 0
        // use closes the id stream even when a chunk throws; the whole walk runs inside the
        // method's read-only transaction.
        chatService.streamAllIds().use { chatIdStream ->
            chatIdStream.chunked(CHUNK_SIZE).forEach { chatIds ->
                val iconIds = chatService.findByIds(chatIds.toSet())
                    .filterIsInstance<MultiUserChat>()
                    .mapNotNull { chat -> chat.iconId?.let { chat.id to it.value } }
                    .toMap()
                // This is one query per chunk. It returns one row per attachment, so a document
                // attached twice appears twice until distinct is applied below.
                val attachmentIds = chatMessageAttachmentRepository.findDocumentIdsByChatIdIn(chatIds.map { it.value })
                    .groupBy({ it.chatId }, { it.documentId })
                chatIds.forEach { chatId ->
                    val documentIds = attachmentIds[chatId.value].orEmpty() + listOfNotNull(iconIds[chatId])
                    send(chatId, documentIds.distinct(), deleted = false)
                }
                chatCount += chatIds.size
            }
        }
        LOG.info("Published the Drive items of $chatCount chats.")
    }

    /** Publishes that the chat is gone with all its files. */
    fun deleteChatFiles(chatId: ChatId) {
        send(chatId, emptyList(), deleted = true)
    }

    private fun send(chatId: ChatId, documentIds: List<UUID>, deleted: Boolean) {
        val value = KafkaObjectMapper.writeValueAsString(DriveChatItems(chatId.toCanonicalId(), documentIds, deleted))
        // The canonical chat id is both the record key and the chatId inside the value.
        kafkaProducer.send(ProducerRecord(TOPIC, chatId.toCanonicalId(), value))
    }

    data class DriveChatItems(
        val chatId: String,
        val documentIds: List<UUID>,
        val deleted: Boolean,
    )
}
