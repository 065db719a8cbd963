/*
 * Models mobile push notifications for APNs and FCM as a sealed hierarchy, so callers can match
 * exhaustively on channel and kind. Every notification carries an id and a device token. A
 * new-message notification can be reduced to a bare chat update for the same channel.
 */
package de.braretix.chat.mobile.model

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ChatProfileId
import de.braretix.chat.model.ProfileId
import java.time.Instant
import java.util.UUID

sealed interface MobilePushNotification {
  val id: Id
  val token: Token

  /**
   * Defaults to a fresh random UUID, so notifications built without an explicit id get distinct
   * ids.
   */
  @JvmInline value class Id(val value: UUID = UUID.randomUUID())

  @JvmInline value class Token(val value: String)

  sealed interface Apns : MobilePushNotification

  data class ApnsNewChatMessage(
    override val id: Id = Id(),
    override val token: Token,
    val userId: ProfileId,
    val authorUserId: ProfileId,
    val authorImageId: MobileImageId,
    val chatId: ChatId,
    val chatType: MobileChatType,
    val chatMessageId: ChatMessageId,
    val chatMessageDate: Instant,
    val title: String,
    val body: String,
    val encryptedContent: ApnsEncryptedContent? = null,
    val unreadMessageCount: Int,
    val unreadSocialNotificationCount: Int,
    val isPostMessageAllowed: Boolean,
  ) : Apns, NewChatMessage {
    /**
     * Keeps this notification's id and token and drops all message details and counts.
     */
    override fun toChatUpdate(): ChatUpdate = ApnsChatUpdate(id, token)

    /**
     * Derived from chatId and userId on each access rather than stored, so equals, hashCode and
     * copy ignore it.
     */
    val chatProfileId
      get() = ChatProfileId(chatId, userId)
  }

  data class ApnsChatUpdate(
    override val id: Id = Id(),
    override val token: Token,
  ) : Apns, ChatUpdate

  data class ApnsEncryptedContent(
    val title: String,
    val subtitle: String?,
    val body: String,
    val encapsulatedKey: String,
  )

  sealed interface Fcm : MobilePushNotification

  data class FcmNewChatMessage(
    override val id: Id = Id(),
    override val token: Token,
    val unreadMessageCount: Int,
    val unreadChatCount: Int,
  ) : Fcm, NewChatMessage {
    /**
     * Keeps id and token but drops both unread counts.
     */
    override fun toChatUpdate(): ChatUpdate = FcmChatUpdate(id, token)
  }

  data class FcmChatUpdate(override val id: Id = Id(), override val token: Token) :
    Fcm, ChatUpdate

  sealed interface NewChatMessage : MobilePushNotification {
    fun toChatUpdate(): ChatUpdate
  }

  sealed interface ChatUpdate : MobilePushNotification
}
