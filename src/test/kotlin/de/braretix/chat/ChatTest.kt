/*
 * Drives the chat API end to end through the ServiceTest helpers, acting as ALICE, BOB and CAROL,
 * with TEAM as a group participant. The tests cover listing and counting, creation and renaming,
 * participants and their permissions, read state and muting, and deletion through restore to
 * cleanup. The cleanup test runs ChatCleanupService inside the injected TransactionTemplate and
 * then checks the chat row directly with JDBC.
 */
package de.braretix.chat

import de.braretix.chat.business.ChatCleanupService
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.transaction.support.TransactionTemplate
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID

class ChatTest : ServiceTest() {
    @Autowired
    lateinit var chatCleanupService: ChatCleanupService

    @Autowired
    lateinit var transactions: TransactionTemplate

    /**
     * Each call sends a fresh random message id, so repeated sends create separate messages; file
     * = true adds one attachments part.
     */
    private fun send(chatId: String, user: Long, file: Boolean = false) = multipart("/api/chats/$chatId/messages", user,
        fields = mapOf("id" to "CHAT_MESSAGE,${UUID.randomUUID()}", "message" to "text"),
        files = if (file) mapOf("attachments" to byteArrayOf(1)) else emptyMap())

    @Test
    fun `chats are listed and counted, app permissions follow the roles`() {
        val first = createGroupChat("First", mapOf("PROFILE,$BOB" to "WRITER"))
        val second = createGroupChat("Second", mapOf(TEAM to "READER"))
        send(first, ALICE)
        // The count is read before the second send and compared relatively, so the test holds
        // whatever BOB had unread before.
        val unread = get("/api/chats/unreadMessageCount", BOB).body.toLong()
        send(second, ALICE)
        assertThat(get("/api/chats/unreadMessageCount", BOB).body.toLong()).isEqualTo(unread + 1)
        val chats = get("/api/chats/?pageSize=100", BOB).json["content"]
        // containsSubsequence checks only the order: the chat with the newer message is listed
        // before the other one.
        assertThat(chats.map { it["id"].asText() }).containsSubsequence(second, first)
        val chat = get("/api/chats/$first", BOB).json
        assertThat(chat["lastMessage"]["message"].asText()).isEqualTo("text")
        assertThat(chat["allowedActions"]["postMessage"].asBoolean()).isTrue()
        assertThat(chat["allowedActions"]["editTitle"].asBoolean()).isFalse()
        assertThat(get("/api/chats/appPermissions", BOB).json["createMultiUserChat"].asBoolean()).isFalse()
        assertThat(get("/api/chats/appPermissions", ALICE).json["createMultiUserChat"].asBoolean()).isTrue()
        // An unknown chat id gives 404, while an existing chat that CAROL does not take part in
        // gives 403.
        assertThat(get("/api/chats/CHAT,${UUID.randomUUID()}", BOB).status).isEqualTo(404)
        assertThat(get("/api/chats/$first", CAROL).status).isEqualTo(403)
    }

    @Test
    fun `chats are created with icon, one-on-one chats found again, titles and icons changed`() {
        val chatId = "CHAT,${UUID.randomUUID()}"
        val created = multipart("/api/chats/$chatId", ALICE, files = mapOf("icon" to byteArrayOf(1, 2)), jsonParts = mapOf(
            "chat" to mapOf("title" to "Icons", "type" to "MULTI_USER_CHAT", "participants" to mapOf("PROFILE,$BOB" to "WRITER"))))
        assertThat(created.json["iconId"].asText()).startsWith("DRIVE_DOCUMENT,")
        // Both sides asking for their one-on-one chat get the same id. Asking for a chat with
        // oneself is rejected with a body of exactly error and errorCode.
        val oneOnOne = get("/api/chats/oneOnOne/PROFILE,$BOB", ALICE).json["id"].asText()
        assertThat(get("/api/chats/oneOnOne/PROFILE,$ALICE", BOB).json["id"].asText()).isEqualTo(oneOnOne)
        val self = get("/api/chats/oneOnOne/PROFILE,$ALICE", ALICE)
        assertThat(self.status).isEqualTo(400)
        assertThat(self.json.fieldNames().asSequence().toList()).containsExactlyInAnyOrder("error", "errorCode")
        // An empty title is rejected, BOB as writer may not rename, and ALICE may. The rename and
        // the icon change then show up as chat messages.
        assertThat(put("/api/chats/$chatId?title=", ALICE).status).isEqualTo(400)
        assertThat(put("/api/chats/$chatId?title=Renamed", BOB).status).isEqualTo(403)
        assertThat(put("/api/chats/$chatId?title=Renamed", ALICE).json["title"].asText()).isEqualTo("Renamed")
        assertThat(delete("/api/chats/$chatId/chatIcon", ALICE).json["iconId"].isNull).isTrue()
        assertThat(multipart("/api/chats/$chatId/chatIcon", ALICE, files = mapOf("icon" to byteArrayOf(3))).json["iconId"].isNull).isFalse()
        assertThat(get("/api/chats/$chatId/messages", BOB).body).contains("renamed the chat", "changed the chat icon")
    }

    @Test
    fun `participants are set through profiles and groups, and leave`() {
        val chatId = createGroupChat("Participants", mapOf("PROFILE,$BOB" to "WRITER"))
        // The map replaces the participants, so BOB, who is missing from it, is removed. The chat
        // messages then record the added group and the removed profile.
        assertThat(put("/api/chats/$chatId/participants", ALICE, mapOf("PROFILE,$ALICE" to "MANAGER", TEAM to "READER")).status)
            .isEqualTo(200)
        val participants = get("/api/chats/$chatId/participants", CAROL).json
        assertThat(participants.map { it["id"].asText() }).containsExactlyInAnyOrder("PROFILE,$ALICE", TEAM)
        assertThat(delete("/api/chats/$chatId/leave", ALICE).status).isEqualTo(200)
        assertThat(get("/api/chats/$chatId", ALICE).status).isEqualTo(403)
        assertThat(get("/api/chats/$chatId/messages", CAROL).body).contains("added Team", "removed Bob Builder", "Alice Admin left")
    }

    @Test
    fun `writers manage the participants of a chat without manager, readers do not`() {
        val chatId = createGroupChat("No manager", mapOf("PROFILE,$BOB" to "WRITER", "PROFILE,$CAROL" to "READER"))
        // ALICE's new map leaves the chat without a manager. A reader is then refused, while a
        // writer may change the participants, as allowedActions reports.
        put("/api/chats/$chatId/participants", ALICE, mapOf("PROFILE,$BOB" to "WRITER", "PROFILE,$CAROL" to "READER"))
        assertThat(put("/api/chats/$chatId/participants", CAROL, mapOf("PROFILE,$CAROL" to "WRITER")).status).isEqualTo(403)
        assertThat(get("/api/chats/$chatId", BOB).json["allowedActions"]["editParticipantsNoManager"].asBoolean()).isTrue()
        assertThat(put("/api/chats/$chatId/participants", BOB, mapOf("PROFILE,$BOB" to "WRITER", "PROFILE,$ALICE" to "READER")).status)
            .isEqualTo(200)
    }

    @Test
    fun `read dates, unread marks and mute are kept per user`() {
        val chatId = createGroupChat("Read", mapOf("PROFILE,$BOB" to "WRITER"))
        send(chatId, ALICE)
        assertThat(get("/api/chats/$chatId", BOB).json["messageUnreadCount"].asLong()).isEqualTo(1)
        // Truncated to milliseconds so the stored read date comes back as the identical ISO
        // string.
        val now = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString()
        post("/api/chats/$chatId/markAsRead", BOB, "\"$now\"")
        assertThat(get("/api/chats/$chatId/readDate", BOB).body).isEqualTo("\"$now\"")
        assertThat(get("/api/chats/$chatId", BOB).json["messageUnreadCount"].asLong()).isEqualTo(0)
        post("/api/chats/$chatId/markAsUnread", BOB)
        post("/api/chats/$chatId/settings/mute", BOB)
        val chat = get("/api/chats/$chatId", BOB).json
        assertThat(chat["markedAsUnread"].asBoolean()).isTrue()
        assertThat(chat["chatSettings"]["muted"].asBoolean()).isTrue()
        post("/api/chats/$chatId/settings/unmute", BOB)
        assertThat(get("/api/chats/$chatId", BOB).json["chatSettings"]["muted"].asBoolean()).isFalse()
        // Mute is per user: ALICE's setting stays false throughout.
        assertThat(get("/api/chats/$chatId", ALICE).json["chatSettings"]["muted"].asBoolean()).isFalse()
    }

    @Test
    fun `deleted chats notify their participants, are restored by tenant managers and purged after the cleanup period`() {
        val chatId = createGroupChat("Deleted", mapOf("PROFILE,$BOB" to "WRITER"))
        send(chatId, BOB, file = true)
        send(chatId, BOB)
        // The one-byte attachment is counted among images, not files.
        assertThat(get("/api/chats/$chatId/attachments?attachmentFilter=IMAGES", BOB).json["content"]).hasSize(1)
        assertThat(get("/api/chats/$chatId/attachments?attachmentFilter=FILES", BOB).json["content"]).isEmpty()
        // BOB as writer cannot delete, but ALICE can. The chat then answers 404, and a
        // CONVERSATION_DELETED notification naming BOB and the title appears on the notifications
        // topic.
        assertThat(delete("/api/chats/$chatId", BOB).status).isEqualTo(403)
        assertThat(delete("/api/chats/$chatId", ALICE).status).isEqualTo(200)
        assertThat(get("/api/chats/$chatId", BOB).status).isEqualTo(404)
        eventually { assertThat(records("just.notifications").last().second).contains("CONVERSATION_DELETED", "PROFILE,$BOB", "Deleted") }
        assertThat(get("/api/chats/$chatId/restore", BOB).status).isEqualTo(403)
        assertThat(get("/api/chats/$chatId/restore", ALICE).status).isEqualTo(200)
        assertThat(get("/api/chats/$chatId", BOB).status).isEqualTo(200)
        delete("/api/chats/$chatId", ALICE)
        // A cutoff one second ahead catches the chat just deleted again, so its row is gone and
        // restore then answers 404.
        transactions.executeWithoutResult { chatCleanupService.cleanupChats(Instant.now().plusSeconds(1)) }
        assertThat(jdbc.queryForList("SELECT id FROM chat WHERE id = ?", UUID.fromString(chatId.substringAfter(',')))).isEmpty()
        assertThat(get("/api/chats/$chatId/restore", ALICE).status).isEqualTo(404)
    }
}
