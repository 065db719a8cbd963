package de.braretix.chat

import de.braretix.chat.business.MailService
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.web.client.RestClient
import java.util.UUID

class MailTest : ServiceTest() {
    @Autowired
    lateinit var mailService: MailService

    /**
     * REST API of the test mail server, used to read and purge mailboxes.
     */
    private val greenMail = RestClient.create("http://localhost:8086/api")

    private fun mails(user: String) = JSON.readTree(greenMail.get().uri("/user/$user@example.org/messages/").retrieve().body(String::class.java))

    private fun message(chatId: String) =
        multipart("/api/chats/$chatId/messages", ALICE, fields = mapOf("id" to "CHAT_MESSAGE,${UUID.randomUUID()}", "message" to "news"))

    @Test
    fun `unread chats are mailed once until new messages arrive, not when read, not to users who disabled it`() {
        post("/internal/settings/chatNotifications/$BOB/enable", user = null)
        post("/internal/settings/chatNotifications/$CAROL/enable", user = null)
        // Sends any mails left over from earlier tests and then empties the mailboxes, so the
        // counts below start at zero.
        mailService.sendUnreadChatMails()
        greenMail.post().uri("/mail/purge").retrieve().toBodilessEntity()
        val chatId = createGroupChat("Mail", mapOf("PROFILE,$BOB" to "WRITER", "PROFILE,$CAROL" to "WRITER"))
        message(chatId)
        // At least two, for Bob and Carol; other users may be mailed too.
        assertThat(mailService.sendUnreadChatMails()).isGreaterThanOrEqualTo(2)
        assertThat(mails("bob")).hasSize(1)
        assertThat(mails("carol").first()["subject"].asText()).contains("unread")
        // A second run without new messages sends nothing more.
        mailService.sendUnreadChatMails()
        assertThat(mails("bob")).hasSize(1)

        post("/internal/settings/chatNotifications/$CAROL/disable", user = null)
        // A new message makes the chat due for a mail again, now only for Bob.
        message(chatId)
        mailService.sendUnreadChatMails()
        assertThat(mails("bob")).hasSize(2)
        assertThat(mails("carol")).hasSize(1)

        message(chatId)
        // Reading past the last message means no further mail is sent.
        post("/api/chats/$chatId/markAsRead", BOB, "\"${java.time.Instant.now()}\"")
        mailService.sendUnreadChatMails()
        assertThat(mails("bob")).hasSize(2)
    }

    @Test
    fun `the settings endpoint answers the explicit settings`() {
        post("/internal/settings/chatNotifications/$BOB/enable", user = null)
        post("/internal/settings/chatNotifications/$CAROL/disable", user = null)
        // Only users with an explicit setting appear, so 424242 is missing from the answer.
        assertThat(post("/internal/settings/chatNotifications", null, listOf(BOB, CAROL, 424242)).json)
            .isEqualTo(JSON.readTree("""{"2":true,"3":false}"""))
    }
}
