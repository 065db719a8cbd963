/*
 * Turns a batch of records into one index call per chat. Each key is parsed as a chat id, and each
 * value into search ids through requireNotNull, so a null value fails too. Ids are merged per chat
 * in the order the chats first appear. A record that fails to parse is logged and left out.
 */
package de.braretix.chat.kafka.search

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.SearchId
import de.braretix.chat.search.SolrIndexService
import org.apache.kafka.clients.consumer.ConsumerRecord
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.kafka.annotation.KafkaListener
import org.springframework.stereotype.Service

/**
 * Reads the chat and message ids written by [ChatCoreSearchUpdateIndexProducer] and updates their Solr documents.
 */
@Service
class ChatCoreSearchUpdateIndexListener(private val solrIndexService: SolrIndexService) {

    companion object {
        private val LOG: Logger = LoggerFactory.getLogger(ChatCoreSearchUpdateIndexListener::class.java)
    }

    @KafkaListener(
        topics = [ChatCoreSearchUpdateIndexProducer.TOPIC],
        containerFactory = "chatCoreSearchUpdateIndexConsumerFactory",
    )
    fun onUpdateIndex(records: List<ConsumerRecord<String, String?>>) {
        val searchIdsByChat = LinkedHashMap<ChatId, MutableSet<SearchId>>()
        records.forEach { record ->
            try {
                val chatId = ChatId.fromCanonicalIdOrUuid(record.key())
                val searchIds = SolrIndexService.toSearchIds(requireNotNull(record.value()) { "no value" })
                /**
                 * Example: records c1 with s1, c2 with s2, c1 with s1 and s3 give index(c1, {s1,
                 * s3}), then index(c2, {s2}).
                 */
                searchIdsByChat.getOrPut(chatId) { LinkedHashSet() }.addAll(searchIds)
            } catch (e: Exception) {
                LOG.error(
                    "Skipping unreadable record of ${record.topic()}-${record.partition()}@${record.offset()} " +
                        "(key ${record.key()}, value ${record.value()}): ${e.message}"
                )
            }
        }
        // Indexing starts only after the whole batch is parsed; an exception here is not caught
        // and ends the loop.
        searchIdsByChat.forEach { (chatId, searchIds) -> solrIndexService.index(chatId, searchIds) }
    }
}
