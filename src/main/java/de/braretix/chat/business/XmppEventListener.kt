package de.braretix.chat.business

import de.braretix.chat.business.model.ControlMessage
import de.braretix.chat.business.model.event.ChatCreatedEvent
import de.braretix.chat.business.model.event.ChatMarkedForDeletionEvent
import de.braretix.chat.business.model.event.ChatMessageCreatedEvent
import de.braretix.chat.business.model.event.ChatMessageDeletedEvent
import de.braretix.chat.business.model.event.ChatMessageReactionsChangedEvent
import de.braretix.chat.business.model.event.ChatParticipantsChangedEvent
import de.braretix.chat.business.model.event.ChatReadDateChangedEvent
import de.braretix.chat.business.model.event.ChatSettingsChangedEvent
import de.braretix.chat.business.model.event.ChatUpdatedEvent
import de.braretix.chat.business.model.event.ChatsDeletedEvent
import de.braretix.chat.business.model.event.UserGroupMembersChangedEvent
import de.braretix.chat.business.model.event.UserMessageUpdatedEvent
import de.braretix.chat.business.model.xmpp.PubSubOperation
import de.braretix.chat.exception.XmppException
import de.braretix.chat.kafka.PubSubOperationKafkaProducer
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.UserGroupId
import de.braretix.chat.persistence.ChatParticipantRepository
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.context.event.EventListener
import org.springframework.stereotype.Service

/**
 * Turns chat events into pub sub operations (carried out through Kafka, see PubSubOperationKafkaListener)
 * and sends the control messages of chat and user changes directly to the XMPP server.
 */
@Service
class XmppEventListener(
    private val pubSubOperationKafkaProducer: PubSubOperationKafkaProducer,
    private val chatParticipantService: ChatParticipantService,
    private val xmppService: XmppService,
    private val chatParticipantRepository: ChatParticipantRepository,
) {
    companion object {
        private val LOG: Logger = LoggerFactory.getLogger(XmppEventListener::class.java)
    }

    @EventListener
    internal fun handleChatCreated(evt: ChatCreatedEvent) {
        pubSubOperationKafkaProducer.send(evt.chatId, PubSubOperation.CreateNode)
        subscribe(evt.chatId, chatParticipantService.getProfileIdsOfChat(evt.chatId))
    }

    @EventListener
    internal fun handleChatUpdated(evt: ChatUpdatedEvent) {
        // The event does not tell title from icon changes: clients learn of both.
        controlMessage { xmppService.publishControlMessage(ControlMessage.ChatTitleChanged(evt.chatId)) }
        controlMessage { xmppService.publishControlMessage(ControlMessage.ChatIconChanged(evt.chatId)) }
    }

    @EventListener
    internal fun handleChatParticipantsChanged(evt: ChatParticipantsChangedEvent) {
        subscribe(evt.chatId, evt.addedProfileIds)
        unsubscribe(evt.chatId, evt.removedProfileIds)
        controlMessage { xmppService.sendControlMessage(evt.addedProfileIds, ControlMessage.AddedToChat(evt.chatId)) }
        controlMessage { xmppService.sendControlMessage(evt.removedProfileIds, ControlMessage.RemovedFromChat(evt.chatId)) }
        controlMessage { xmppService.publishControlMessage(ControlMessage.ParticipantsUpdated(evt.chatId)) }
    }

    @EventListener
    internal fun handleUserGroupMembersChanged(evt: UserGroupMembersChangedEvent) {
        findChatIdsOfUserGroup(evt.userGroupId).forEach { chatId ->
            val profileIds = chatParticipantService.getProfileIdsOfChat(chatId)
            subscribe(chatId, evt.addedProfileIds intersect profileIds)
            unsubscribe(chatId, evt.removedProfileIds - profileIds)
        }
    }

    @EventListener
    internal fun handleChatMarkedForDeletion(evt: ChatMarkedForDeletionEvent) {
        pubSubOperationKafkaProducer.send(evt.chat.id, PubSubOperation.DeleteNode)
    }

    @EventListener
    internal fun handleChatsDeleted(evt: ChatsDeletedEvent) {
        evt.chatIds.forEach { pubSubOperationKafkaProducer.send(it, PubSubOperation.DeleteNode) }
    }

    @EventListener
    internal fun handleChatMessageCreated(evt: ChatMessageCreatedEvent) {
        publishMessage(evt.chatMessage.chatId, evt.chatMessage.id)
    }

    @EventListener
    internal fun handleUserMessageUpdated(evt: UserMessageUpdatedEvent) {
        publishMessage(evt.chatId, evt.chatMessage.id)
    }

    @EventListener
    internal fun handleChatMessageDeleted(evt: ChatMessageDeletedEvent) {
        publishMessage(evt.chat.id, evt.chatMessageId)
    }

    @EventListener
    internal fun handleChatMessageReactionsChanged(evt: ChatMessageReactionsChangedEvent) {
        publishMessage(evt.chatId, evt.chatMessageId)
    }

    @EventListener
    internal fun handleChatReadDateChanged(evt: ChatReadDateChangedEvent) {
        val message = if (evt.markedAsUnread) {
            ControlMessage.ChatMarkedAsUnread(evt.chatId)
        } else {
            ControlMessage.ChatMarkedAsRead(evt.chatId, evt.readDate)
        }
        controlMessage { xmppService.sendControlMessage(setOf(evt.profileId), message) }
    }

    @EventListener
    internal fun handleChatSettingsChanged(evt: ChatSettingsChangedEvent) {
        controlMessage { xmppService.sendControlMessage(setOf(evt.profileId), ControlMessage.ChatSettingsChanged(evt.chatId)) }
    }

    private fun subscribe(chatId: ChatId, profileIds: Set<ProfileId>) {
        if (profileIds.isNotEmpty()) {
            pubSubOperationKafkaProducer.send(chatId, PubSubOperation.Subscribe(profileIds.toList()))
        }
    }

    private fun unsubscribe(chatId: ChatId, profileIds: Set<ProfileId>) {
        if (profileIds.isNotEmpty()) {
            pubSubOperationKafkaProducer.send(chatId, PubSubOperation.Unsubscribe(profileIds.toList()))
        }
    }

    private fun publishMessage(chatId: ChatId, chatMessageId: ChatMessageId) {
        pubSubOperationKafkaProducer.send(chatId, PubSubOperation.PublishMessage(chatMessageId))
    }

    // Control messages are notifications sent after the change was committed: a failure is logged, not rethrown.
    private fun controlMessage(send: () -> Unit) {
        try {
            send()
        } catch (e: XmppException) {
            LOG.warn("Sending a control message failed: ${e.message}", e)
        }
    }

    private fun findChatIdsOfUserGroup(userGroupId: UserGroupId): List<ChatId> =
        chatParticipantRepository.findNotDeletedChatIdsByParticipantIds(listOf(userGroupId.toCanonicalId())).map(::ChatId)
}
