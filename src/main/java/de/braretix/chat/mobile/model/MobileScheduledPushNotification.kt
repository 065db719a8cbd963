/*
 * Wraps a push notification with the time it entered the queue, the time it is due and how many
 * retries it has had, as one of two immutable subtypes that match the notification kind. The
 * companion invoke picks the subtype from the notification's runtime type, so callers need not
 * name it. A retry yields a new copy with a new due time and a higher count, leaving the entry
 * time untouched. The id, token and push token id all come from the wrapped notification.
 */
package de.braretix.chat.mobile.model

import java.time.Instant
import java.util.UUID

/**
 * A [MobilePushNotification] with scheduling and retry information.
 */
sealed interface MobileScheduledPushNotification {

    val pushNotification: MobilePushNotification

    val entryTime: Instant

    val scheduledTime: Instant

    val retryCount: Int

    /**
     * Returns a new entry due at the given time with retryCount one higher; the receiver itself is
     * not changed.
     */
    fun retry(scheduledTime: Instant): MobileScheduledPushNotification

    val id: MobilePushNotification.Id get() = pushNotification.id

    val token: MobilePushNotification.Token
        get() = pushNotification.token

    /**
     * Apns maps to IOS and Fcm to ANDROID, so the same token string on the two platforms gives
     * distinct ids.
     */
    val pushTokenId: MobilePushToken.Id
        get() = MobilePushToken.Id(
            token = token.value,
            mobilePlatform = when (pushNotification) {
                is MobilePushNotification.Apns -> MobilePlatform.IOS
                is MobilePushNotification.Fcm -> MobilePlatform.ANDROID
            },
        )

    data class NewChatMessage(
        override val pushNotification: MobilePushNotification.NewChatMessage,
        override val entryTime: Instant,
        override val scheduledTime: Instant,
        override val retryCount: Int = 0,
    ) : MobileScheduledPushNotification {
        // For example, retryCount 2 becomes 3 while entryTime stays as it was.
        override fun retry(scheduledTime: Instant): MobileScheduledPushNotification = copy(
            scheduledTime = scheduledTime,
            retryCount = retryCount + 1,
        )
    }

    data class ChatUpdate(
        override val pushNotification: MobilePushNotification.ChatUpdate,
        override val entryTime: Instant,
        override val scheduledTime: Instant,
        override val retryCount: Int = 0,
    ) : MobileScheduledPushNotification {
        override fun retry(scheduledTime: Instant): MobileScheduledPushNotification = copy(
            scheduledTime = scheduledTime,
            retryCount = retryCount + 1,
        )
    }

    /**
     * Always yields a ChatUpdate, even when called on a NewChatMessage, and carries over the entry
     * time, schedule and retry count.
     */
    fun withPushNotification(pushNotification: MobilePushNotification.ChatUpdate): ChatUpdate {
        return ChatUpdate(
            pushNotification = pushNotification,
            entryTime = entryTime,
            scheduledTime = scheduledTime,
            retryCount = retryCount,
        )
    }

    companion object {
        /**
         * Allows constructor-like call syntax; a ChatUpdate notification gives a ChatUpdate entry
         * and a NewChatMessage gives a NewChatMessage entry.
         */
        operator fun invoke(
            pushNotification: MobilePushNotification,
            entryTime: Instant,
            scheduledTime: Instant,
            retryCount: Int = 0,
        ): MobileScheduledPushNotification = when (pushNotification) {
            is MobilePushNotification.ChatUpdate -> ChatUpdate(
                pushNotification = pushNotification,
                entryTime = entryTime,
                scheduledTime = scheduledTime,
                retryCount = retryCount,
            )
            is MobilePushNotification.NewChatMessage -> NewChatMessage(
                pushNotification = pushNotification,
                entryTime = entryTime,
                scheduledTime = scheduledTime,
                retryCount = retryCount,
            )
        }
    }
}
