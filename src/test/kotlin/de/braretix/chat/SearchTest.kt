/*
 * Tests chat, person and message search backed by Solr, and the rule for index titles. Random
 * words keep each test's texts unique, so hits can't come from earlier runs. Indexing is
 * asynchronous, so assertions after writes are wrapped in eventually. The last test calls
 * SolrIndexService.getTitle directly, without HTTP.
 */
package de.braretix.chat

import de.braretix.chat.business.model.MultiUserChat
import de.braretix.chat.business.model.OneOnOneChat
import de.braretix.chat.business.model.Profile
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.ProfileStatus
import de.braretix.chat.model.TenantId
import de.braretix.chat.search.SolrIndexService
import org.apache.solr.client.solrj.SolrClient
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import java.time.Instant
import java.util.UUID

class SearchTest : ServiceTest() {
    @Autowired
    @Qualifier("chatCoreLeaderSolrClient")
    lateinit var solr: SolrClient

    /**
     * Keeps only the letters of eight UUID characters and pads them to six with q. For example,
     * 3f2a9c1b gives facb, then facbqq, then wfacbqq. The result is always 7 to 9 letters.
     */
    private fun word() = "w" + UUID.randomUUID().toString().take(8).filter { it.isLetter() }.padEnd(6, 'q')

    /**
     * Unlike MessageTest's send, this helper doesn't check the status, and ALICE is always the
     * sender.
     */
    private fun send(chatId: String, text: String): String {
        val id = "CHAT_MESSAGE,${UUID.randomUUID()}"
        multipart("/api/chats/$chatId/messages", ALICE, fields = mapOf("id" to id, "message" to text))
        return id
    }

    /**
     * query and extra go into the URL unencoded, so they must be URL-safe, as the random words
     * are.
     */
    private fun suggest(query: String, user: Long = BOB, extra: String = "") =
        get("/api/search/suggest?query=$query$extra", user).json["content"].map { it["id"].asText() }

    private fun messages(query: String, user: Long = BOB, extra: String = "") =
        get("/api/search/messages?query=$query$extra", user).json["content"].map { it["chatMessage"]["id"].asText() }

    @Test
    fun `chats, people and messages are found, edits, deletions and leaving followed`() {
        val (title, old, new) = listOf(word(), word(), word())
        val chatId = createGroupChat("Project $title", mapOf("PROFILE,$BOB" to "WRITER"))
        val first = send(chatId, "hello $old")
        val second = send(chatId, "hello again $old")
        eventually {
            // Five letters of the title word find the chat, so suggestions match prefixes.
            assertThat(suggest(title.take(5))).containsExactly(chatId)
            // ACTIVITY sorting lists the later message first.
            assertThat(messages(old, extra = "&sortType=ACTIVITY&chatId=$chatId")).containsExactly(second, first)
        }
        assertThat(suggest("Carol", extra = "&onlyPersonResults=true")).containsExactly("PROFILE,$CAROL")
        // CAROL isn't a participant, so neither the chat nor its messages show up for her.
        assertThat(suggest(title, CAROL)).isEmpty()
        assertThat(messages(old, CAROL)).isEmpty()
        put("/api/chats/$chatId/messages/$first", ALICE, mapOf("newMessageText" to "bye $new", "newPersonMentions" to emptyList<Any>()))
        delete("/api/chats/$chatId/messages/$second", ALICE)
        eventually {
            assertThat(messages(new)).containsExactly(first)
            // The edit removed the old word from first, and second was deleted, so the old word
            // matches nothing.
            assertThat(messages(old)).isEmpty()
        }
        delete("/api/chats/$chatId/leave", BOB)
        // Once BOB has left, his search no longer finds the message, while ALICE's still does.
        // These checks aren't retried.
        assertThat(messages(new)).isEmpty()
        assertThat(messages(new, ALICE)).containsExactly(first)
        delete("/api/chats/$chatId", ALICE)
        eventually { assertThat(suggest(title, ALICE)).isEmpty() }
    }

    @Test
    fun `reindexing refills an emptied core`() {
        val title = word()
        val chatId = createGroupChat("Reindex $title", mapOf("PROFILE,$BOB" to "WRITER"))
        eventually { assertThat(suggest(title)).containsExactly(chatId) }
        // Empties the whole core, including documents of other tests.
        solr.deleteByQuery("*:*")
        solr.commit()
        // After the commit the chat is expected to be gone at once, without retrying.
        assertThat(suggest(title)).isEmpty()
        assertThat(post("/internal/search/reindexChatCore", user = null).status).isEqualTo(200)
        eventually { assertThat(suggest(title)).containsExactly(chatId) }
    }

    @Test
    fun `a one-on-one chat is titled by its participants' names in order, a group chat by its title`() {
        val now = Instant.now()
        val profile = { id: Long, name: String ->
            Profile(ProfileId(id), null, name, name, name, null, "", ProfileStatus.ACTIVE, now, now)
        }
        val tenantId = TenantId(UUID.randomUUID())
        val oneOnOne = OneOnOneChat(id = ChatId.generate(), tenantId = tenantId, sortDate = now, createdAt = now, updatedAt = now)
        // The profiles are passed as Zoe then Adam, yet the title reads Adam, Zoe. Adam has both
        // the lower id and the earlier name, so this case doesn't show which of the two orders the
        // title.
        assertThat(SolrIndexService.getTitle(oneOnOne, listOf(profile(2, "Zoe"), profile(1, "Adam")))).isEqualTo("Adam, Zoe")
        val group = MultiUserChat(id = ChatId.generate(), title = "Group", tenantId = tenantId, iconId = null, sortDate = now,
            createdAt = now, updatedAt = now)
        // A group chat uses its own title and ignores the profiles.
        assertThat(SolrIndexService.getTitle(group, listOf(profile(1, "Adam")))).isEqualTo("Group")
    }
}
