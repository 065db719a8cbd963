/*
 * Exercises internal endpoints and background jobs of the running service. It checks the
 * republishing of permission data, the syncing of drive items, the creation and cleanup of Kafka
 * topics, and how permission check results map to HTTP statuses. Each test calls the service over
 * HTTP through the ServiceTest helpers, without a token where user is null. It then inspects the
 * resulting Kafka topics with records or with an AdminClient.
 */
package de.braretix.chat

import de.braretix.chat.kafka.KafkaTopicCleanupService
import org.apache.kafka.clients.admin.AdminClient
import org.apache.kafka.clients.admin.NewTopic
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired

class InternalTest : ServiceTest() {
    @Autowired
    lateinit var topicCleanup: KafkaTopicCleanupService

    @Test
    fun `republishing permissions writes each chat's item and role assignments`() {
        // TEAM joins as READER while ALICE creates the chat, so the role assignment record for
        // this chat is expected to list READER and the group next to MANAGER and ALICE's profile.
        val chatId = createGroupChat("Permissions", mapOf(TEAM to "READER"))
        assertThat(post("/internal/publish/permissions", user = null).status).isEqualTo(200)
        // records returns the whole topic from its start, so filtering by this chat's key and
        // taking the last record gives the newest value written for it; last() throws if the
        // service wrote none.
        assertThat(records("just.permission.items").filter { it.first == chatId }.last().second).contains(TENANT)
        assertThat(records("just.permission.roleAssignments").filter { it.first == chatId }.last().second)
            .contains("READER", TEAM, "MANAGER", "PROFILE,$ALICE")
    }

    @Test
    fun `syncing drive items publishes the documents of a chat`() {
        val chatId = createGroupChat("Drive", mapOf("PROFILE,$BOB" to "WRITER"))
        multipart("/api/chats/$chatId/messages", ALICE, fields = mapOf("id" to "CHAT_MESSAGE,${java.util.UUID.randomUUID()}"),
            files = mapOf("attachments" to byteArrayOf(1, 2, 3)))
        assertThat(post("/internal/drive/syncChatItems", user = null).status).isEqualTo(200)
        assertThat(records("just.drive.chatItems").filter { it.first == chatId }.last().second).contains("documentIds", "-")
    }

    @Test
    fun `topics are created and old topics deleted`() {
        AdminClient.create(mapOf<String, Any>("bootstrap.servers" to "localhost:9092")).use { admin ->
            admin.createTopics(listOf(NewTopic("just.connect.pubSub.operations", 1, 1))).all().get()
            topicCleanup.deleteOldTopics()
            // Kafka creates and deletes topics asynchronously, so the listing is retried until
            // both the service's own topics exist and the old one is gone.
            eventually {
                assertThat(admin.listTopics().names().get())
                    .contains("just.chat.pubSub.operations", "just.chat-service.search.chat.updateIndex")
                    .doesNotContain("just.connect.pubSub.operations")
            }
        }
    }

    @Test
    fun `role checks map OK, NOT_ALLOWED and NOT_FOUND to 200, 403 and 404`() {
        val participants = mapOf("PROFILE,$ALICE" to "WRITER")
        // Every call uses a fresh chat id, so the three cases never touch the same chat and only
        // the caller and participants decide the status.
        val chat = { user: Long, participants: Map<String, String> ->
            multipart("/api/chats/CHAT,${java.util.UUID.randomUUID()}", user,
                jsonParts = mapOf("chat" to mapOf("title" to "Roles", "type" to "MULTI_USER_CHAT", "participants" to participants))).status
        }
        assertThat(chat(CAROL, participants)).isEqualTo(200)
        assertThat(chat(BOB, participants)).isEqualTo(403)
        // A profile the permission source doesn't know makes the check answer NOT_FOUND, which the
        // service turns into 404.
        assertThat(chat(CAROL, mapOf("PROFILE,999999" to "WRITER"))).isEqualTo(404)
    }
}
