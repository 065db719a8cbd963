/*
 * Sends a localized notification to a chat's participants when the chat is marked for deletion.
 * The event listener resolves the profile of the person who deleted the chat, collects participant
 * ids and builds a German and English title. It then branches on the chat type to build the
 * localized body text. Both branches hand off to one dispatch routine, which builds a single
 * notification that excludes the person who deleted the chat.
 */
package de.braretix.chat.business

import de.braretix.chat.business.model.MultiUserChat
import de.braretix.chat.business.model.OneOnOneChat
import de.braretix.chat.business.model.Profile
import de.braretix.chat.business.model.event.ChatMarkedForDeletionEvent
import de.braretix.chat.model.ParticipantId
import de.braretix.chat.model.TenantId
import de.braretix.chat.util.mapToSet
import de.braretix.notificationclient.NotificationProducer
import de.braretix.notificationclient.model.Notification
import de.braretix.notificationclient.model.NotificationType
import java.util.Locale
import org.springframework.context.event.EventListener
import org.springframework.context.support.ResourceBundleMessageSource
import org.springframework.stereotype.Service

@Service
class NotificationService(
    private val resourceBundle: ResourceBundleMessageSource,
    private val notificationProducer: NotificationProducer,
    private val profileService: ProfileService
) {
    private val appId = "chat"
    /**
     * Every localized map built here has exactly these keys, and sendNotifications reads the
     * GERMAN entry with getValue, so dropping GERMAN from this list would throw
     * NoSuchElementException.
     */
    private val locales = listOf(Locale.GERMAN, Locale.ENGLISH)

    @EventListener
    fun onChatMarkedForDeletion(event: ChatMarkedForDeletionEvent) {
        val deletedBy = profileService.getById(event.deletedBy)
        // Turning the list into a set collapses a participant that appears more than once, so they
        // are addressed only once.
        val participants = event.participants.map { it.participantId }.toSet()
        val localeNotificationTitle = locales.associateWith {
            resourceBundle.getMessage("chat.notificationService.chatDeletedTitle", emptyArray(), it)
        }
        // Only the two matched chat types produce a notification.
        when (val chat = event.chat) {
            is MultiUserChat -> multiUserChatDeleted(chat, deletedBy, participants, localeNotificationTitle)
            is OneOnOneChat -> oneOnOneChatDeleted(chat.tenantId, deletedBy, participants, localeNotificationTitle)
        }
    }

    private fun oneOnOneChatDeleted(
        tenantId: TenantId,
        deletedBy: Profile,
        receiverIds: Set<ParticipantId>,
        localeNotificationTitle: Map<Locale, String>
    ) {
        // A one-on-one chat has no title, so the name of the person who deleted it fills both
        // message arguments, and the notification title is that name too.
        val localText = locales.associateWith {
            resourceBundle.getMessage(
                "chat.notificationService.chatDeletedText",
                arrayOf(deletedBy.fullName, deletedBy.fullName),
                it
            )
        }
        sendNotifications(
            tenantId = tenantId,
            title = deletedBy.fullName,
            receiverIds = receiverIds,
            excludedReceiverIds = setOf(deletedBy.id),
            notificationType = NotificationType.CONVERSATION_DELETED,
            localText = localText,
            localTitle = localeNotificationTitle
        )
    }

    private fun multiUserChatDeleted(
        chat: MultiUserChat,
        deletedBy: Profile,
        receiverIds: Set<ParticipantId>,
        localeNotificationTitle: Map<Locale, String>,
    ) {
        val localText = locales.associateWith {
            // The first argument is the chat title and the second is the name of the person who
            // deleted it, so the shared text key reads with the group's name here.
            resourceBundle.getMessage("chat.notificationService.chatDeletedText", arrayOf(chat.title, deletedBy.fullName),it)
        }
        sendNotifications(
            tenantId = chat.tenantId,
            title = chat.title,
            receiverIds = receiverIds,
            excludedReceiverIds = setOf(deletedBy.id),
            notificationType = NotificationType.CONVERSATION_DELETED,
            localText = localText,
            localTitle = localeNotificationTitle
        )
    }

    private fun sendNotifications(
        tenantId: TenantId,
        title: String,
        receiverIds: Set<ParticipantId>,
        excludedReceiverIds: Set<ParticipantId>,
        notificationType: NotificationType,
        localText: Map<Locale, String>,
        localTitle: Map<Locale, String>,
    ) {
        // With no participants nothing is dispatched. The person who deleted the chat is removed
        // later through the excluded-receivers list, not here, so a chat whose only participant is
        // that person still sends.
        if (receiverIds.isEmpty()) return
        val notification =
            Notification.builder(tenantId.value, appId, title, localText.getValue(Locale.GERMAN), notificationType)
                .withLocalizedTitle(localTitle)
                .withLocalizedText(localText)
                .withReceivers(receiverIds.mapToSet { it.toCanonicalId() })
                .withExcludedReceivers(excludedReceiverIds.mapToSet { it.toCanonicalId() })
                .withPayload(appId)
                .build()
        notificationProducer.dispatchNotification(notification)
    }
}
