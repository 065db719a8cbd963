/*
 * Checks that the service mirrors each chat into an ejabberd publish-subscribe node. Subscriptions
 * follow direct and group participants, messages and edits get published, and nodes go with the
 * chat or come back on resync. The node state is read from outside the service by dumping ejabberd
 * tables with ejabberdctl and matching the dumped Erlang terms with regular expressions. Published
 * items are looked up in the server log.
 */
package de.braretix.chat

import de.braretix.chat.business.XmppService
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import java.io.File
import java.util.UUID

class XmppTest : ServiceTest() {
    @Autowired
    lateinit var xmppService: XmppService

    /**
     * Configuration directory of the local ejabberd, which also holds its log.
     */
    private val ejabberd = "/tmp/chat-service-ejabberd"

    private fun dump(table: String): String {
        val file = File("/tmp/xmpp-dump-${UUID.randomUUID()}.txt")
        // waitFor ensures the dump file is complete before it is read, and the random file name
        // keeps separate dumps apart.
        ProcessBuilder("/usr/sbin/ejabberdctl", "--config-dir", ejabberd, "dump_table", file.path, table).start().waitFor()
        return file.readText().also { file.delete() }
    }

    /** The profile ids subscribed to the chat's node, or null when there is no node. */
    private fun subscribers(chatId: String): Set<String>? {
        // Finds the node record for the chat id and captures the number that follows it, the
        // node's index. Without such a record there is no node, and null is returned.
        val index = Regex("""<<"$chatId">>\},\s*(\d+),""").find(dump("pubsub_node"))?.groupValues?.get(1) ?: return null
        // Matches pubsub_state entries of that index whose state is subscribed and captures the
        // numeric user part of each localhost JID, which the assertions compare with profile
        // numbers such as 2.
        return Regex("""\{pubsub_state,\{\{<<"(\d+)">>,<<"localhost">>,<<>>},$index},\s*$index,\[],\w+,\s*\[\{subscribed""")
            .findAll(dump("pubsub_state")).map { it.groupValues[1] }.toSet()
    }

    /**
     * Reads the whole log on every call, so text logged at any earlier time also counts.
     */
    private fun published(text: String) = File("$ejabberd/log/ejabberd.log").readText().contains(text)

    @Test
    fun `a chat's node follows its participants and group members, gets its messages and goes with the chat`() {
        val chatId = createGroupChat("Xmpp", mapOf(TEAM to "READER"))
        // The seeded TEAM members BOB and CAROL are subscribed along with the manager ALICE.
        eventually { assertThat(subscribers(chatId)).containsExactlyInAnyOrder("1", "2", "3") }
        publish("just.people.userGroupMembers", TEAM, listOf("PROFILE,$CAROL"))
        try {
            eventually { assertThat(subscribers(chatId)).containsExactlyInAnyOrder("1", "3") }
        } finally {
            publish("just.people.userGroupMembers", TEAM, listOf("PROFILE,$BOB", "PROFILE,$CAROL"))
        }
        eventually { assertThat(subscribers(chatId)).containsExactlyInAnyOrder("1", "2", "3") }
        // The participants are replaced by ALICE and BOB alone, so TEAM drops out and CAROL's
        // subscription goes.
        put("/api/chats/$chatId/participants", ALICE, mapOf("PROFILE,$ALICE" to "MANAGER", "PROFILE,$BOB" to "WRITER"))
        eventually { assertThat(subscribers(chatId)).containsExactlyInAnyOrder("1", "2") }

        val messageId = "CHAT_MESSAGE,${UUID.randomUUID()}"
        multipart("/api/chats/$chatId/messages", BOB, fields = mapOf("id" to messageId, "message" to "xmpp"))
        // The item id in the log is the bare UUID after the comma of the message id.
        eventually { assertThat(published("item id='${messageId.substringAfter(',')}'")).isTrue() }
        put("/api/chats/$chatId/messages/$messageId", BOB, mapOf("newMessageText" to "xmpp edited", "newPersonMentions" to emptyList<Any>()))
        eventually { assertThat(published("xmpp edited")).isTrue() }
        delete("/api/chats/$chatId", ALICE)
        eventually { assertThat(subscribers(chatId)).isNull() }
    }

    @Test
    fun `resync recreates nodes removed by hand`() {
        val chatId = createGroupChat("Resync", mapOf("PROFILE,$BOB" to "WRITER"))
        eventually { assertThat(subscribers(chatId)).containsExactlyInAnyOrder("1", "2") }
        // Removes the node directly, leaving the chat itself untouched.
        xmppService.deleteNode(chatId)
        eventually { assertThat(subscribers(chatId)).isNull() }
        assertThat(post("/internal/xmpp/resyncChatNodes", user = null).status).isEqualTo(200)
        // Not retried, so the resync must have rebuilt the node by the time the endpoint returns.
        assertThat(subscribers(chatId)).containsExactlyInAnyOrder("1", "2")
    }
}
