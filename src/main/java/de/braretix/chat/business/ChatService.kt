package de.braretix.chat.business

import de.braretix.chat.business.model.Chat
import de.braretix.chat.business.model.ChatParticipant
import de.braretix.chat.business.model.MultiUserChat
import de.braretix.chat.business.model.event.ChatCreatedEvent
import de.braretix.chat.business.model.event.ChatMarkedForDeletionEvent
import de.braretix.chat.business.model.event.ChatUpdatedEvent
import de.braretix.chat.exception.NotFoundException
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ParticipantId
import de.braretix.chat.model.ProfileId
import de.braretix.chat.persistence.ChatDeletionRepository
import de.braretix.chat.persistence.ChatRepository
import de.braretix.chat.persistence.model.DbChat.Companion.toChat
import de.braretix.chat.persistence.model.DbChat.Companion.toDbChat
import de.braretix.chat.persistence.model.DbChatDeletion
import de.braretix.chat.util.TransactionUtils
import java.time.Clock
import java.time.Instant
import java.util.stream.Stream
import org.springframework.context.ApplicationEventPublisher
import org.springframework.data.domain.Page
import org.springframework.data.domain.Pageable
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class ChatService(
    private val chatRepository: ChatRepository,
    private val chatDeletionRepository: ChatDeletionRepository,
    private val applicationEventPublisher: ApplicationEventPublisher,
    private val transactionUtils: TransactionUtils,
    private val clock: Clock,
) {
    /** Ids of all chats not marked for deletion; needs a surrounding transaction. */
    fun streamAllIds(): Stream<ChatId> = chatRepository.streamAllNotDeletedIds().map { ChatId(it) }

    /** The chat, or null if it does not exist or is marked for deletion. */
    fun findById(chatId: ChatId): Chat? =
        if (isMarkedForDeletion(chatId)) null else findByIdIncludingDeleted(chatId)

    fun getById(chatId: ChatId): Chat = findById(chatId) ?: throw NotFoundException("Chat $chatId not found")

    fun findByIds(chatIds: Set<ChatId>): List<Chat> =
        chatRepository.findNotDeletedByIds(chatIds.map { it.value }).map { it.toChat() }

    fun findByIdIncludingDeleted(chatId: ChatId): Chat? =
        chatRepository.findById(chatId.value).map { it.toChat() }.orElse(null)

    fun exists(chatId: ChatId): Boolean = chatRepository.existsById(chatId.value)

    fun isMarkedForDeletion(chatId: ChatId): Boolean = chatDeletionRepository.existsById(chatId.value)

    /** Chats not marked for deletion in which one of [participantIds] takes part, most recent first as [pageable] sorts. */
    fun findByParticipantIds(participantIds: Set<ParticipantId>, pageable: Pageable): Page<Chat> =
        chatRepository.findNotDeletedByParticipantIds(participantIds.map { it.toCanonicalId() }, pageable)
            .map { it.toChat() }

    @Transactional
    fun create(chat: Chat): Chat {
        val savedChat = chatRepository.save(chat.toDbChat()).toChat()
        transactionUtils.afterCommit { applicationEventPublisher.publishEvent(ChatCreatedEvent(this, savedChat)) }
        return savedChat
    }

    /** Saves a changed title or icon. */
    @Transactional
    fun update(chat: MultiUserChat): Chat {
        val dbChat = chatRepository.findById(chat.id.value).orElseThrow { NotFoundException("Chat ${chat.id} not found") }
        dbChat.title = chat.title
        dbChat.iconId = chat.iconId?.value
        dbChat.syncDate = clock.instant()
        val savedChat = chatRepository.save(dbChat).toChat()
        transactionUtils.afterCommit { applicationEventPublisher.publishEvent(ChatUpdatedEvent(this, chat.id)) }
        return savedChat
    }

    @Transactional
    fun updateLastMessage(chatId: ChatId, lastMessageId: ChatMessageId, sortDate: Instant) {
        val dbChat = chatRepository.findById(chatId.value).orElseThrow { NotFoundException("Chat $chatId not found") }
        dbChat.lastMessageId = lastMessageId.value
        dbChat.sortDate = sortDate
        dbChat.syncDate = clock.instant()
        chatRepository.save(dbChat)
    }

    @Transactional
    fun markForDeletion(chat: Chat, deletedBy: ProfileId, participants: Collection<ChatParticipant>) {
        chatDeletionRepository.save(DbChatDeletion(chat.id, deletedBy))
        transactionUtils.afterCommit {
            applicationEventPublisher.publishEvent(ChatMarkedForDeletionEvent(this, chat, deletedBy, participants))
        }
    }

    @Transactional
    fun restore(chat: Chat) {
        chatDeletionRepository.deleteById(chat.id.value)
        transactionUtils.afterCommit { applicationEventPublisher.publishEvent(ChatCreatedEvent(this, chat)) }
    }
}
