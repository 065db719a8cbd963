package de.braretix.chat.business

import de.braretix.chat.business.model.AttachmentFilter
import de.braretix.chat.business.model.ChatMessage
import de.braretix.chat.business.model.ChatMessageAttachment
import de.braretix.chat.business.model.ChatMessageReaction
import de.braretix.chat.business.model.DeletedMessage
import de.braretix.chat.business.model.PersonMention
import de.braretix.chat.business.model.SystemMessage
import de.braretix.chat.business.model.UserMessage
import de.braretix.chat.business.model.UserMessage.Companion.toDeletedMessage
import de.braretix.chat.business.model.drive.DriveAttachment
import de.braretix.chat.business.model.drive.DriveAttachment.Companion.toDbChatMessageAttachment
import de.braretix.chat.business.model.event.ChatMessageCreatedEvent
import de.braretix.chat.business.model.event.ChatMessageDeletedEvent
import de.braretix.chat.business.model.event.ChatMessageReactionsChangedEvent
import de.braretix.chat.business.model.event.UserMessageUpdatedEvent
import de.braretix.chat.exception.NotFoundException
import de.braretix.chat.exception.ValidationException
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ChatMessagePayload
import de.braretix.chat.model.ProfileId
import de.braretix.chat.persistence.ChatMessageAttachmentRepository
import de.braretix.chat.persistence.ChatMessageReactionRepository
import de.braretix.chat.persistence.ChatMessageRepository
import de.braretix.chat.persistence.PersonMentionRepository
import de.braretix.chat.persistence.RemovedMessageReactionForSyncRepository
import de.braretix.chat.persistence.model.DbChatMessage
import de.braretix.chat.persistence.model.DbChatMessage.Companion.toChatMessage
import de.braretix.chat.persistence.model.DbChatMessage.Companion.toDbChatMessage
import de.braretix.chat.persistence.model.DbChatMessageAttachment.Companion.toChatMessageAttachment
import de.braretix.chat.persistence.model.DbChatMessageReaction
import de.braretix.chat.persistence.model.DbChatMessageReaction.Companion.toChatMessageReaction
import de.braretix.chat.persistence.model.DbPersonMention
import de.braretix.chat.persistence.model.DbPersonMentionId
import de.braretix.chat.persistence.model.DbReactionId
import de.braretix.chat.persistence.model.DbRemovedMessageReactionForSync
import de.braretix.chat.util.TransactionUtils
import jakarta.persistence.EntityManager
import org.springframework.context.ApplicationEventPublisher
import org.springframework.data.domain.Page
import org.springframework.data.domain.PageImpl
import org.springframework.data.domain.PageRequest
import org.springframework.data.domain.Pageable
import org.springframework.data.domain.Sort
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import java.time.Clock
import java.time.Instant
import java.util.UUID
import java.util.stream.Stream

@Service
class ChatMessageService(
    private val chatMessageRepository: ChatMessageRepository,
    private val chatMessageAttachmentRepository: ChatMessageAttachmentRepository,
    private val chatMessageReactionRepository: ChatMessageReactionRepository,
    private val personMentionRepository: PersonMentionRepository,
    private val removedMessageReactionForSyncRepository: RemovedMessageReactionForSyncRepository,
    private val chatService: ChatService,
    private val entityManager: EntityManager,
    private val applicationEventPublisher: ApplicationEventPublisher,
    private val transactionUtils: TransactionUtils,
    private val clock: Clock,
) {
    companion object {
        private val NEWEST_FIRST = Sort.by(Sort.Direction.DESC, "createdAt", "id")
        private val OLDEST_FIRST = Sort.by(Sort.Direction.ASC, "createdAt", "id")
        private const val CHUNK_SIZE = 500
    }

    /** Needs a surrounding transaction; the caller closes the stream. */
    @Transactional(readOnly = true)
    fun streamAllUserMessageIds(): Stream<Pair<ChatId, ChatMessageId>> =
        chatMessageRepository.streamIdsByType(DbChatMessage.Type.USER)
            .map { ChatId(it.chatId) to ChatMessageId(it.id) }

    @Transactional(readOnly = true)
    fun findById(id: ChatMessageId): ChatMessage? =
        chatMessageRepository.findById(id.value).map { it.toChatMessage() }.orElse(null)

    @Transactional(readOnly = true)
    fun getById(id: ChatMessageId): ChatMessage =
        findById(id) ?: throw NotFoundException("Chat message $id not found")

    @Transactional(readOnly = true)
    fun findByIds(ids: Set<ChatMessageId>): Map<ChatMessageId, ChatMessage> =
        if (ids.isEmpty()) {
            emptyMap()
        } else {
            chatMessageRepository.findAllById(ids.map { it.value })
                .map { it.toChatMessage() }
                .associateBy { it.id }
        }

    /**
     * Messages of the chat around an offset (the given message's creation date, else the date; none: the newest
     * for [LoadDirection.OLDER], the oldest for [LoadDirection.NEWER]), newest first.
     * [limit] counts all messages of the page, the offset message included. The total counts the messages on the
     * loaded side of the offset.
     */
    @Transactional(readOnly = true)
    fun getMessages(
        chatId: ChatId,
        offsetDate: Instant?,
        offsetMessageId: ChatMessageId?,
        limit: Int,
        direction: LoadDirection,
        includeOffsetMessage: Boolean,
    ): Page<ChatMessage> {
        if (limit < 1) {
            throw ValidationException("The limit must be at least 1, not $limit", "INVALID_LIMIT")
        }
        val offsetMessage = offsetMessageId?.let { id ->
            chatMessageRepository.findById(id.value).orElse(null)?.takeIf { it.chatId == chatId.value }
                ?: throw NotFoundException("Chat message $id not found in chat $chatId")
        }
        val offset = offsetMessage?.let { checkNotNull(it.createdAt) } ?: offsetDate
        val offsetMessages = listOfNotNull(offsetMessage?.takeIf { includeOffsetMessage })
        val inclusive = offsetMessage == null && offset != null && includeOffsetMessage
        val remaining = limit - offsetMessages.size
        val (olderLimit, newerLimit) = when {
            direction == LoadDirection.NEWER -> 0 to remaining
            else -> remaining to 0
        }
        val chatUuid = chatId.value
        val older = if (olderLimit > 0) {
            val pageable = PageRequest.of(0, olderLimit, NEWEST_FIRST)
            when {
                offset == null -> chatMessageRepository.findByChatId(chatUuid, pageable)
                offsetMessage != null -> chatMessageRepository.findBeforeMessage(chatUuid, offset, offsetMessage.id, pageable)
                inclusive -> chatMessageRepository.findByChatIdAndCreatedAtLessThanEqual(chatUuid, offset, pageable)
                else -> chatMessageRepository.findByChatIdAndCreatedAtLessThan(chatUuid, offset, pageable)
            }
        } else {
            Page.empty()
        }
        val newer = if (newerLimit > 0) {
            val pageable = PageRequest.of(0, newerLimit, OLDEST_FIRST)
            when {
                offset == null -> chatMessageRepository.findByChatId(chatUuid, pageable)
                offsetMessage != null -> chatMessageRepository.findAfterMessage(chatUuid, offset, offsetMessage.id, pageable)
                inclusive -> chatMessageRepository.findByChatIdAndCreatedAtGreaterThanEqual(chatUuid, offset, pageable)
                else -> chatMessageRepository.findByChatIdAndCreatedAtGreaterThan(chatUuid, offset, pageable)
            }
        } else {
            Page.empty()
        }
        val messages = (newer.content.reversed() + offsetMessages + older.content).map { it.toChatMessage() }
        return PageImpl(
            messages,
            PageRequest.of(0, limit),
            older.totalElements + newer.totalElements + offsetMessages.size,
        )
    }

    @Transactional(readOnly = true)
    fun findAttachments(chatId: ChatId, filter: AttachmentFilter, pageable: Pageable): Page<ChatMessageAttachment> {
        val attachments = when (filter) {
            AttachmentFilter.ALL -> chatMessageAttachmentRepository.findByChatId(chatId.value, pageable)
            AttachmentFilter.IMAGES -> chatMessageAttachmentRepository.findImagesByChatId(chatId.value, pageable)
            AttachmentFilter.FILES -> chatMessageAttachmentRepository.findFilesByChatId(chatId.value, pageable)
        }
        return attachments.map { it.toChatMessageAttachment() }
    }

    @Transactional(readOnly = true)
    fun findReactions(messageIds: Set<ChatMessageId>): Map<ChatMessageId, List<ChatMessageReaction>> =
        if (messageIds.isEmpty()) {
            emptyMap()
        } else {
            chatMessageReactionRepository.findByMessageIdIn(messageIds.map { it.value })
                .sortedBy { it.createdAt }
                .map { it.toChatMessageReaction() }
                .groupBy { it.chatMessage }
        }

    /**
     * Per chat of [readDates], the number of user messages of others created after the read date (all of them
     * where it is null).
     */
    @Transactional(readOnly = true)
    fun countUnreadMessages(profileId: ProfileId, readDates: Map<ChatId, Instant?>): Map<ChatId, Long> {
        val counts = readDates.keys.associateWithTo(mutableMapOf()) { 0L }
        readDates.entries.chunked(CHUNK_SIZE).forEach { chunk ->
            val conditions = chunk.mapIndexed { i, (_, readDate) ->
                if (readDate == null) "m.chatId = :c$i" else "(m.chatId = :c$i AND m.createdAt > :d$i)"
            }
            val query = entityManager.createQuery(
                "SELECT m.chatId, COUNT(m) FROM DbChatMessage m " +
                    "WHERE m.type = :type AND m.author <> :author AND (${conditions.joinToString(" OR ")}) " +
                    "GROUP BY m.chatId",
                Array<Any>::class.java,
            )
            query.setParameter("type", DbChatMessage.Type.USER)
            query.setParameter("author", profileId.toCanonicalId())
            chunk.forEachIndexed { i, (chatId, readDate) ->
                query.setParameter("c$i", chatId.value)
                readDate?.let { query.setParameter("d$i", it) }
            }
            query.resultList.forEach { row -> counts[ChatId(row[0] as UUID)] = (row[1] as Number).toLong() }
        }
        return counts
    }

    /** Chats of [readDates] where someone else mentioned the profile after the read date (ever where it is null). */
    @Transactional(readOnly = true)
    fun findChatIdsMentioningSince(profileId: ProfileId, readDates: Map<ChatId, Instant?>): Set<ChatId> =
        readDates.keys.chunked(CHUNK_SIZE).flatMap { chatIds ->
            personMentionRepository.findLastMentionDates(
                profileId.toCanonicalId(),
                DbChatMessage.Type.USER,
                chatIds.map { it.value },
            )
        }
            .map { ChatId(it.chatId) to it.lastMentionedAt }
            .filter { (chatId, lastMentionedAt) -> readDates[chatId]?.let { lastMentionedAt.isAfter(it) } ?: true }
            .mapTo(LinkedHashSet()) { it.first }

    /**
     * Saves a new user message with its uploaded attachments and mentions, and makes it the chat's last message.
     */
    @Transactional
    fun createUserMessage(message: UserMessage, driveAttachments: List<DriveAttachment>): UserMessage {
        if (chatMessageRepository.existsById(message.id.value)) {
            throw ValidationException("Chat message ${message.id} already exists", "CHAT_MESSAGE_EXISTS")
        }
        message.citedMessageId?.let { citedMessageId ->
            val citedMessage = chatMessageRepository.findById(citedMessageId.value).orElseThrow {
                NotFoundException("Cited chat message $citedMessageId not found")
            }
            if (citedMessage.chatId != message.chatId.value) {
                throw ValidationException("Cited chat message $citedMessageId is not part of chat ${message.chatId}", "INVALID_CITED_MESSAGE")
            }
        }
        val dbMessage = chatMessageRepository.save(message.toDbChatMessage())
        dbMessage.attachments.addAll(
            chatMessageAttachmentRepository.saveAll(driveAttachments.map { it.toDbChatMessageAttachment(message) }),
        )
        dbMessage.personMentions.addAll(saveMentions(dbMessage, message.personMentions))
        val savedMessage = dbMessage.toChatMessage() as UserMessage
        chatService.updateLastMessage(savedMessage.chatId, savedMessage.id, savedMessage.createdAt)
        transactionUtils.afterCommit {
            applicationEventPublisher.publishEvent(ChatMessageCreatedEvent(this, savedMessage))
        }
        return savedMessage
    }

    /** Saves a system message of the chat and makes it the chat's last message. */
    @Transactional
    fun saveSystemMessage(chatId: ChatId, author: ProfileId, payload: ChatMessagePayload): SystemMessage {
        val now = clock.instant()
        val message = SystemMessage(ChatMessageId.generate(), chatId, author, now, now, payload)
        val savedMessage = chatMessageRepository.save(message.toDbChatMessage()).toChatMessage() as SystemMessage
        chatService.updateLastMessage(chatId, savedMessage.id, savedMessage.createdAt)
        transactionUtils.afterCommit {
            applicationEventPublisher.publishEvent(ChatMessageCreatedEvent(this, savedMessage))
        }
        return savedMessage
    }

    /** Saves the new text, edit date and mentions of [editedMessage]. */
    @Transactional
    fun updateUserMessage(editedMessage: UserMessage): UserMessage {
        val dbMessage = getDbMessage(editedMessage.id)
        dbMessage.message = editedMessage.message
        dbMessage.editedAt = editedMessage.editedAt
        replaceMentions(dbMessage, editedMessage.personMentions)
        transactionUtils.afterCommit {
            applicationEventPublisher.publishEvent(UserMessageUpdatedEvent(this, editedMessage.chatId, editedMessage))
        }
        return editedMessage
    }

    /** Turns the user message into a deleted message: text, attachments, mentions and reactions are removed. */
    @Transactional
    fun deleteUserMessage(message: UserMessage): DeletedMessage {
        val chat = chatService.getById(message.chatId)
        val dbMessage = getDbMessage(message.id)
        chatMessageAttachmentRepository.deleteByChatMessageId(dbMessage.id)
        personMentionRepository.deleteByChatMessageId(dbMessage.id)
        chatMessageReactionRepository.deleteByMessageId(dbMessage.id)
        dbMessage.type = DbChatMessage.Type.DELETED
        dbMessage.message = null
        dbMessage.citedMessageId = null
        dbMessage.editedAt = null
        transactionUtils.afterCommit {
            applicationEventPublisher.publishEvent(ChatMessageDeletedEvent(this, chat, message.id))
        }
        return message.toDeletedMessage()
    }

    /** Sets the profile's reaction to the message, replacing an earlier one. */
    @Transactional
    fun react(message: ChatMessage, profileId: ProfileId, reaction: String) {
        val reactionId = DbReactionId(message.id, profileId)
        val existingReaction = chatMessageReactionRepository.findById(reactionId).orElse(null)
        if (existingReaction?.reaction == reaction) {
            return
        }
        if (existingReaction != null) {
            existingReaction.reaction = reaction
        } else {
            chatMessageReactionRepository.save(
                DbChatMessageReaction(message.id.value, profileId.toCanonicalId(), reaction),
            )
        }
        removedMessageReactionForSyncRepository.deleteById(reactionId)
        publishReactionsChanged(message)
    }

    /** Removes the profile's reaction to the message and remembers the removal for syncing clients. */
    @Transactional
    fun deleteReaction(message: ChatMessage, profileId: ProfileId) {
        val reactionId = DbReactionId(message.id, profileId)
        val existingReaction = chatMessageReactionRepository.findById(reactionId).orElse(null) ?: return
        chatMessageReactionRepository.delete(existingReaction)
        val removedReaction = removedMessageReactionForSyncRepository.findById(reactionId).orElse(null)
        if (removedReaction != null) {
            removedReaction.updatedAt = clock.instant()
        } else {
            removedMessageReactionForSyncRepository.save(
                DbRemovedMessageReactionForSync(message.id.value, profileId.toCanonicalId()),
            )
        }
        publishReactionsChanged(message)
    }

    private fun publishReactionsChanged(message: ChatMessage) {
        transactionUtils.afterCommit {
            applicationEventPublisher.publishEvent(ChatMessageReactionsChangedEvent(this, message.chatId, message.id))
        }
    }

    private fun getDbMessage(id: ChatMessageId): DbChatMessage =
        chatMessageRepository.findById(id.value).orElseThrow { NotFoundException("Chat message $id not found") }

    private fun saveMentions(dbMessage: DbChatMessage, mentions: List<PersonMention>): List<DbPersonMention> =
        personMentionRepository.saveAll(
            mentions.distinctBy { it.profileId }.map { mention ->
                DbPersonMention(DbPersonMentionId(dbMessage.id, mention.profileId.toCanonicalId()), dbMessage, mention.name)
            },
        )

    private fun replaceMentions(dbMessage: DbChatMessage, mentions: List<PersonMention>) {
        val existingMentions = personMentionRepository.findByChatMessageId(dbMessage.id).associateBy { it.id.profileId }
        val newMentions = mentions.associateBy { it.profileId.toCanonicalId() }
        personMentionRepository.deleteAll(existingMentions.filterKeys { it !in newMentions }.values)
        existingMentions.forEach { (profileId, existingMention) ->
            newMentions[profileId]?.let { existingMention.name = it.name }
        }
        saveMentions(dbMessage, newMentions.filterKeys { it !in existingMentions }.values.toList())
    }
}
