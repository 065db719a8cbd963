/*
 * Covers the chat message API end to end: sending with text, files, citations and mentions, then
 * paging, editing, reacting and deleting. The last test checks the teaser text of UserMessage
 * without HTTP. The send helper posts one multipart message with a client-chosen id and returns
 * that id, so later requests can address the message without parsing a response. messages returns
 * the ids of one page. Each test builds its own group chat, so their messages don't mix.
 */
package de.braretix.chat

import de.braretix.chat.business.model.ChatMessageAttachment
import de.braretix.chat.business.model.UserMessage
import de.braretix.chat.business.model.UserMessage.Companion.teaserMessage
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageAttachmentId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.DriveDocumentId
import de.braretix.chat.model.DriveDocumentVersionId
import de.braretix.chat.model.ProfileId
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import java.time.Instant
import java.util.UUID

class MessageTest : ServiceTest() {
    /**
     * Optional parts are left out entirely: a null text or citation drops its field, no file drops
     * the attachments part, and no mentions drops personMentions. A mention of profile 2 is sent
     * as profileId PROFILE,2 with name P2.
     */
    private fun send(chatId: String, user: Long, text: String?, cited: String? = null, file: Boolean = false, mentions: List<Long> = emptyList()): String {
        val id = "CHAT_MESSAGE,${UUID.randomUUID()}"
        val response = multipart("/api/chats/$chatId/messages", user,
            fields = listOfNotNull("id" to id, text?.let { "message" to it }, cited?.let { "citedMessageId" to it }).toMap(),
            files = if (file) mapOf("attachments" to byteArrayOf(1, 2, 3)) else emptyMap(),
            jsonParts = if (mentions.isEmpty()) emptyMap() else mapOf("personMentions" to mentions.map { mapOf("profileId" to "PROFILE,$it", "name" to "P$it") }))
        // check throws IllegalStateException, so a failed send stops the calling test at the send
        // rather than at a later assertion.
        check(response.status == 200) { "sending failed: $response" }
        return id
    }

    /**
     * query is appended unchanged after '?', so an empty query leaves the service's default
     * paging.
     */
    private fun messages(chatId: String, query: String = "", user: Long = ALICE) =
        get("/api/chats/$chatId/messages?$query", user).json["content"].map { it["id"].asText() }

    @Test
    fun `messages are written, read, edited, reacted to and deleted`() {
        val chatId = createGroupChat("Messages", mapOf("PROFILE,$BOB" to "WRITER", "PROFILE,$CAROL" to "READER"))
        // The text names PROFILE,2, BOB's id, matching the mention passed in; that mention is what
        // later makes amIMentioned true for BOB.
        val hello = send(chatId, ALICE, "hello <@PROFILE,2>", mentions = listOf(BOB))
        val file = send(chatId, BOB, null, file = true)
        val reply = send(chatId, BOB, "re", cited = hello)
        val page = get("/api/chats/$chatId/messages", CAROL).json["content"]
        // Pages list newest first, so the reply sent last comes first.
        assertThat(page.map { it["id"].asText() }).startsWith(reply, file, hello)
        // multipart names each uploaded file after its part name with a .png suffix, hence
        // attachments.png.
        assertThat(page[1]["attachments"][0]["fileName"].asText()).isEqualTo("attachments.png")
        assertThat(page[2]["personMentions"][0]["name"].asText()).isEqualTo("P2")
        assertThat(get("/api/chats/$chatId/messages/$reply", CAROL).json["citedMessage"]["id"].asText()).isEqualTo(hello)
        assertThat(get("/api/chats/$chatId", BOB).json["amIMentioned"].asBoolean()).isTrue()

        // Only the author may edit: BOB gets 403 on ALICE's message, while ALICE herself gets 200
        // next.
        assertThat(put("/api/chats/$chatId/messages/$hello", BOB, mapOf("newMessageText" to "x", "newPersonMentions" to emptyList<Any>())).status).isEqualTo(403)
        assertThat(put("/api/chats/$chatId/messages/$hello", ALICE, mapOf("newMessageText" to "hi", "newPersonMentions" to emptyList<Any>())).status).isEqualTo(200)
        put("/api/chats/$chatId/messages/$hello/react?reaction=A", CAROL)
        // A second reaction by the same user replaces the first, so only B remains.
        put("/api/chats/$chatId/messages/$hello/react?reaction=B", CAROL)
        val edited = get("/api/chats/$chatId/messages/$hello", CAROL).json
        assertThat(edited["message"].asText()).isEqualTo("hi")
        assertThat(edited["reactions"].map { it["reaction"].asText() }).containsExactly("B")
        delete("/api/chats/$chatId/messages/$hello/react", CAROL)
        assertThat(get("/api/chats/$chatId/messages/$hello", CAROL).json["reactions"]).isEmpty()
        // Removing the reaction leaves one row for this message, keyed by the bare UUID after the
        // comma of its id.
        assertThat(jdbc.queryForList("SELECT * FROM removed_message_reaction_for_sync WHERE message_id = ?", UUID.fromString(hello.substringAfter(',')))).hasSize(1)

        // Deleting is restricted to the author as well. The deleted message stays readable, with
        // type DELETED_MESSAGE.
        assertThat(delete("/api/chats/$chatId/messages/$file", ALICE).status).isEqualTo(403)
        assertThat(delete("/api/chats/$chatId/messages/$file", BOB).status).isEqualTo(200)
        assertThat(get("/api/chats/$chatId/messages/$file", CAROL).json["messageType"].asText()).isEqualTo("DELETED_MESSAGE")
        // CAROL is a READER, so her attempt to send is refused.
        assertThat(multipart("/api/chats/$chatId/messages", CAROL, fields = mapOf("id" to "CHAT_MESSAGE,${UUID.randomUUID()}", "message" to "no")).status).isEqualTo(403)
        // No user is passed, so the request runs as the default ALICE and fails only because the
        // message id is unknown.
        assertThat(get("/api/chats/$chatId/messages/CHAT_MESSAGE,${UUID.randomUUID()}").status).isEqualTo(404)
    }

    @Test
    fun `pages go older or newer from a message or a date`() {
        val chatId = createGroupChat("Paging", mapOf("PROFILE,$BOB" to "WRITER"))
        // ids[0] is the oldest message and ids[4] the newest.
        val ids = (1..5).map { send(chatId, ALICE, "m$it") }
        // Worked example: offset ids[2], limit 2 and the default direction give the two older
        // messages newest first, ids[1] then ids[0], without the offset message itself.
        assertThat(messages(chatId, "offsetMessageId=${ids[2]}&limit=2")).containsExactly(ids[1], ids[0])
        assertThat(messages(chatId, "offsetMessageId=${ids[2]}&limit=2&direction=NEWER")).containsExactly(ids[4], ids[3])
        // includeOffsetMessage adds ids[2] itself, so limit 3 with NEWER returns ids[4], ids[3],
        // ids[2]; the results stay newest first in this direction too.
        assertThat(messages(chatId, "offsetMessageId=${ids[2]}&limit=3&direction=NEWER&includeOffsetMessage=true"))
            .containsExactly(ids[4], ids[3], ids[2])
        val date = get("/api/chats/$chatId/messages/${ids[3]}").json["createDate"].asText()
        // The millisecond offset equals the creation time of ids[3], and ids[3] is excluded along
        // with everything newer, so the boundary is exclusive.
        assertThat(messages(chatId, "offsetMilliSeconds=${Instant.parse(date).toEpochMilli()}&limit=10"))
            .startsWith(ids[2], ids[1], ids[0]).doesNotContain(ids[3], ids[4])
    }

    @Test
    fun `a message can only be edited within the time limit`() {
        val chatId = createGroupChat("Edit window", mapOf("PROFILE,$BOB" to "WRITER"))
        val id = send(chatId, ALICE, "old")
        // Backdating created_at by ten minutes in the database puts the message outside the edit
        // window, and the edit then fails with 400.
        jdbc.update("UPDATE chat_message SET created_at = now() - interval '10 minutes' WHERE id = ?", UUID.fromString(id.substringAfter(',')))
        assertThat(put("/api/chats/$chatId/messages/$id", ALICE, mapOf("newMessageText" to "new", "newPersonMentions" to emptyList<Any>())).status)
            .isEqualTo(400)
    }

    @Test
    fun `the teaser names the first attachment, else the text with mentions written out`() {
        val now = Instant.now()
        val author = ProfileId(1)
        val attachment = ChatMessageAttachment(ChatMessageAttachmentId(UUID.randomUUID()), ChatMessageId.generate(), author,
            DriveDocumentId(UUID.randomUUID()), DriveDocumentVersionId(UUID.randomUUID()), "image/png", "cat.png", 3, null, null, now, now)
        val message = UserMessage(ChatMessageId.generate(), ChatId.generate(), "hi <@PROFILE,2>", emptyList(),
            listOf(de.braretix.chat.business.model.PersonMention(ProfileId(2), "Bob", now, now)), null, author, now, now)
        // The token <@PROFILE,2> is written out as @ followed by the mention's name.
        assertThat(message.teaserMessage()).isEqualTo("hi @Bob")
        // With an attachment the teaser names the first attachment instead of the text, and
        // addMimeTypePrefix turns image/png into the Image: prefix.
        assertThat(message.copy(attachments = listOf(attachment)).teaserMessage(addMimeTypePrefix = true)).isEqualTo("Image: cat.png")
    }
}
