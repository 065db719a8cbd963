/*
 * Starts the service and checks access: the version endpoint answers without a user. The chat list
 * returns 200 with a content array for a user and 401 without one.
 */
package de.braretix.chat

import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test

class ApplicationStartTest : ServiceTest() {
    @Test
    fun `starts against its hosts and guards the api`() {
        assertThat(get("/internal/just/version", user = null)).isEqualTo(Response(200, "1.0.0"))
        val chats = get("/api/chats/")
        assertThat(chats.status).isEqualTo(200)
        assertThat(chats.json["content"].isArray).isTrue()
        assertThat(get("/api/chats/", user = null).status).isEqualTo(401)
    }
}
