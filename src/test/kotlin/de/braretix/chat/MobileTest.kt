/*
 * Checks how the service schedules iOS push notifications and how the push gateway client handles
 * a refused licence. Tokens are inserted straight into mobile_push_token. Scheduled pushes are
 * read by reflection from the private repository of the APNs send service, and unread counts come
 * from the internal unread endpoint.
 */
package de.braretix.chat

import de.braretix.chat.exception.JunoLoginException
import de.braretix.chat.mobile.model.MobileScheduledPushNotification
import de.braretix.chat.mobile.service.JunoRestClientService
import de.braretix.chat.mobile.persistence.MobileScheduledPushNotificationRepository
import de.braretix.chat.mobile.service.MobilePushNotificationSendService
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.test.util.ReflectionTestUtils
import java.time.Instant
import java.util.UUID

class MobileTest : ServiceTest() {
    @Autowired
    @Qualifier("mobileApnsSendService")
    lateinit var apns: MobilePushNotificationSendService

    @Autowired
    @Qualifier("junoApnsRestClient")
    lateinit var juno: JunoRestClientService

    /**
     * Reflection reaches the scheduledPushes field by name, so renaming that field in the service
     * breaks this helper at runtime rather than at compile time.
     */
    private fun pushes(token: String) =
        (ReflectionTestUtils.getField(apns, "scheduledPushes") as MobileScheduledPushNotificationRepository)
            .findAll().filter { it.token.value == token }.toList()

    /**
     * The random suffix keeps tokens unique across runs, so filtering pushes by token sees only
     * this test's rows.
     */
    private fun token(user: Long): String = "token-$user-${UUID.randomUUID()}".also {
        jdbc.update("INSERT INTO mobile_push_token VALUES (?, 'IOS', NULL, ?, 'en', false, now(), now())", it, "PROFILE,$user")
    }

    /**
     * The endpoint answers a JSON object keyed by profile id, holding each profile's unread count.
     */
    private fun unread(user: Long) = post("/internal/messages/unread/ios", null, listOf("PROFILE,$user")).json["PROFILE,$user"].asLong()

    @Test
    fun `a new message is pushed to the other unmuted participants, reading turns it into a chat update, Juno refuses the licence`() {
        val chatId = createGroupChat("Push", mapOf("PROFILE,$BOB" to "WRITER", "PROFILE,$CAROL" to "WRITER"))
        post("/api/chats/$chatId/settings/mute", CAROL)
        val (alice, bob, carol) = listOf(token(ALICE), token(BOB), token(CAROL))
        val unread = unread(BOB)
        multipart("/api/chats/$chatId/messages", ALICE, fields = mapOf("id" to "CHAT_MESSAGE,${UUID.randomUUID()}", "message" to "push"))
        // Neither the sender ALICE nor the muted CAROL gets a push.
        assertThat(pushes(alice) + pushes(carol)).isEmpty()
        assertThat(pushes(bob).single()).isInstanceOf(MobileScheduledPushNotification.NewChatMessage::class.java)
        // The count is compared with the baseline taken before sending, so earlier messages to BOB
        // don't matter.
        assertThat(unread(BOB)).isEqualTo(unread + 1)

        post("/api/chats/$chatId/markAsRead", BOB, "\"${Instant.now()}\"")
        // Marking the chat as read replaces the scheduled NewChatMessage with a ChatUpdate, still
        // as a single entry.
        assertThat(pushes(bob).single()).isInstanceOf(MobileScheduledPushNotification.ChatUpdate::class.java)
        assertThat(unread(BOB)).isEqualTo(unread)
        // The gateway refuses the send, so the push stays scheduled and its retryCount goes up.
        eventually { assertThat(pushes(bob).single().retryCount).isGreaterThan(0) }
        val refusal = assertThrows<JunoLoginException> { juno.sendPushNotifications(emptyList()) }
        assertThat(refusal.errorCode).isEqualTo(JunoLoginException.ErrorCode.LICENSE_INVALID)
    }
}
