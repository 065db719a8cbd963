/*
 * Turns the data of one chat into Solr documents and sends the adds and deletes to the leader
 * client in one update request. index loads the chat through ChatSolrIndexDataLoader. A null
 * result means its documents are removed instead of built. Otherwise a chat document is built only
 * when the chat id itself is requested, and a message document for each requested user message of
 * that chat. Every other requested message id is deleted. A ChatMarkedForDeletionEvent runs the
 * same path for the chat alone.
 */
package de.braretix.chat.search

import de.braretix.chat.business.ChatService
import de.braretix.chat.business.model.Chat
import de.braretix.chat.business.model.MultiUserChat
import de.braretix.chat.business.model.OneOnOneChat
import de.braretix.chat.business.model.Profile
import de.braretix.chat.business.model.UserMessage
import de.braretix.chat.business.model.UserMessage.Companion.getMessageWithTranslatedMentions
import de.braretix.chat.business.model.event.ChatMarkedForDeletionEvent
import de.braretix.chat.kafka.KafkaObjectMapper
import de.braretix.chat.kafka.search.ChatCoreSearchUpdateIndexProducer
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.SearchId
import org.apache.solr.client.solrj.SolrClient
import org.apache.solr.client.solrj.request.UpdateRequest
import org.apache.solr.common.SolrInputDocument
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.context.event.EventListener
import org.springframework.stereotype.Service
import java.time.Instant
import java.util.Date

/**
 * Keeps the Solr core `chat` in line with the database: one document per chat and one per user message.
 */
@Service
class SolrIndexService(
    @Qualifier("chatCoreLeaderSolrClient") private val solrClient: SolrClient,
    private val chatSolrIndexDataLoader: ChatSolrIndexDataLoader,
    private val chatService: ChatService,
    private val chatCoreSearchUpdateIndexProducer: ChatCoreSearchUpdateIndexProducer,
) {

    companion object {
        private val LOG: Logger = LoggerFactory.getLogger(SolrIndexService::class.java)

        /**
         * Field names shared by both document kinds are id, doc_type, chat_id, tenant_id,
         * created_at, updated_at and sort_date; the others belong to only one kind.
         */
        const val ID = "id"
        const val DOC_TYPE = "doc_type"
        const val DOC_TYPE_CHAT = "chat"
        const val DOC_TYPE_MESSAGE = "message"
        const val CHAT_ID = "chat_id"
        const val TENANT_ID = "tenant_id"
        const val TITLE = "title"
        const val TITLE_SORT = "title_sort"
        const val PARTICIPANT_IDS = "participant_ids"
        const val PARTICIPANT_NAMES = "participant_names"
        const val MESSAGE_TEXT = "message_text"
        const val AUTHOR_ID = "author_id"
        const val CREATED_AT = "created_at"
        const val UPDATED_AT = "updated_at"
        const val SORT_DATE = "sort_date"

        /** A one-on-one chat is named after its participants, a group chat has its own title. */
        fun getTitle(chat: Chat, participants: Collection<Profile>): String =
            when (chat) {
                is OneOnOneChat -> participants
                    .sortedWith(ProfileFullNameComparator())
                    .joinToString(", ") { it.fullName }
                is MultiUserChat -> chat.title
            }

        /**
         * Parses a JSON array into search ids with KafkaObjectMapper and the list type reference.
         */
        fun toSearchIds(json: String): List<SearchId> =
            KafkaObjectMapper.readValue(json, SearchIdListTypeReference())

        private fun Instant.toDate(): Date = Date.from(this)
    }

    /**
     * Only delegates to the producer and writes nothing to Solr itself.
     */
    fun reindexChatCore() {
        chatCoreSearchUpdateIndexProducer.reindexChatCore()
    }

    /**
     * Adds or replaces the documents of the given chat and messages of one chat; removes those whose chat or message
     * no longer exists, is deleted, or is no user message.
     */
    fun index(chatId: ChatId, searchIds: Collection<SearchId>) {
        // Message ids are the ChatMessageId entries among the search ids; a chat id entry is
        // handled separately below.
        val messageIds = searchIds.filterIsInstance<ChatMessageId>().toSet()
        val data = chatSolrIndexDataLoader.loadFullData(chatId, messageIds)
        if (data == null) {
            // Tells a chat whose row still exists from one that is gone. The first loses only the
            // documents named in this call, by id; the second loses every document carrying its
            // chat_id.
            if (chatService.exists(chatId)) {
                // marked for deletion: its messages stay for a restore, the message search only looks into live chats
                solrClient.deleteById((messageIds + chatId).map { it.toCanonicalId() })
            } else {
                LOG.debug("Chat {} does not exist any more: removing its documents", chatId)
                // Both document kinds store chat_id, so this quoted term query removes the chat
                // document and all of its message documents in one call.
                solrClient.deleteByQuery("$CHAT_ID:\"${chatId.toCanonicalId()}\"")
            }
            return
        }

        val documents = mutableListOf<SolrInputDocument>()
        val deletedIds = mutableListOf<String>()
        // A call that names only message ids leaves the chat document untouched.
        if (chatId in searchIds) {
            documents += data.toChatDocument()
        }
        messageIds.forEach { messageId ->
            val message = data.messages[messageId]
            // A message is indexed only if it was found, is a user message and belongs to this
            // chat. For example, a message of chat A requested under chat B goes to deletedIds.
            if (message is UserMessage && message.chatId == chatId) {
                documents += message.toMessageDocument(data)
            } else {
                deletedIds += messageId.toCanonicalId()
            }
        }

        // Empty parts are left out of the request, but it is still processed when both lists are
        // empty.
        val request = UpdateRequest()
        if (documents.isNotEmpty()) request.add(documents)
        if (deletedIds.isNotEmpty()) request.deleteById(deletedIds)
        request.process(solrClient)
        LOG.debug("Chat {}: indexed {} documents, removed {}", chatId, documents.size, deletedIds.size)
    }

    /** A chat marked as deleted disappears from the search at once. */
    @EventListener
    internal fun handleChatMarkedForDeletion(evt: ChatMarkedForDeletionEvent) {
        // Failures are logged and swallowed, so they do not propagate to the code that published
        // the event.
        try {
            // With the chat id as the only search id, a null load deletes just the chat document
            // by id and leaves the message documents in place.
            index(evt.chat.id, setOf(evt.chat.id))
        } catch (e: Exception) {
            LOG.warn("Could not remove deleted chat ${evt.chat.id} from the search index", e)
        }
    }

    /**
     * A one-on-one title is the participants' full names, sorted and comma-joined; for example,
     * profiles named B and A give "A, B".
     */
    private fun ChatSolrIndexData.toChatDocument(): SolrInputDocument {
        val title = getTitle(chat, profiles)
        return SolrInputDocument().apply {
            addField(ID, chat.id.toCanonicalId())
            addField(DOC_TYPE, DOC_TYPE_CHAT)
            addField(CHAT_ID, chat.id.toCanonicalId())
            addField(TENANT_ID, chat.tenantId.toCanonicalId())
            addField(TITLE, title)
            // The lowercased copy makes the sort key case-insensitive, so "Team" and "team" sort
            // together.
            addField(TITLE_SORT, title.lowercase())
            // participant_ids holds every participant id, profiles and groups alike.
            // participant_names takes profile full names first, then group names.
            participantIds.forEach { addField(PARTICIPANT_IDS, it.toCanonicalId()) }
            profiles.forEach { addField(PARTICIPANT_NAMES, it.fullName) }
            userGroups.forEach { addField(PARTICIPANT_NAMES, it.name) }
            addField(CREATED_AT, chat.createdAt.toDate())
            addField(UPDATED_AT, chat.updatedAt.toDate())
            addField(SORT_DATE, chat.sortDate.toDate())
        }
    }

    /**
     * The tenant id is taken from the loaded chat, and the text has its mentions translated by
     * getMessageWithTranslatedMentions.
     */
    private fun UserMessage.toMessageDocument(data: ChatSolrIndexData): SolrInputDocument =
        SolrInputDocument().apply {
            addField(ID, id.toCanonicalId())
            addField(DOC_TYPE, DOC_TYPE_MESSAGE)
            addField(CHAT_ID, chatId.toCanonicalId())
            addField(TENANT_ID, data.chat.tenantId.toCanonicalId())
            addField(MESSAGE_TEXT, getMessageWithTranslatedMentions())
            addField(AUTHOR_ID, author.toCanonicalId())
            addField(CREATED_AT, createdAt.toDate())
            // An edited message reports its edit time, otherwise its update time. sort_date stays
            // at creation, so an edit does not move the message.
            addField(UPDATED_AT, (editedAt ?: updatedAt).toDate())
            addField(SORT_DATE, createdAt.toDate())
        }
}
