/*
 * Feeds records to the people topics the way another producer would. It checks that the service's
 * consumers update profiles, push tokens, group membership, group names and chat participants.
 * Each test publishes through ServiceTest.publish and then polls the database or API with
 * eventually, because consumption is asynchronous. Tests that change seeded data (DAVE, TEAM)
 * restore it in finally blocks, so later tests see the seed again.
 */
package de.braretix.chat

import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import java.util.UUID

class PeopleKafkaTest : ServiceTest() {
    /**
     * Builds a profile record with the fields the hosts seed publishes. The email is the
     * lowercased first name, and the tenant id goes without its TENANT prefix.
     */
    private fun profile(id: Long, firstName: String, active: Boolean = true, deleted: Boolean = false) = mapOf(
        "id" to id, "tenantId" to TENANT.substringAfter(','), "email" to "$firstName@example.org".lowercase(),
        "fullName" to "$firstName Test", "firstName" to firstName, "lastName" to "Test", "profileUrl" to null,
        "imageUrl" to "https://images.example.org/$id.png", "active" to active, "blocked" to false, "deleted" to deleted,
    )

    /**
     * Each row must have exactly one column, else single() throws.
     */
    private fun column(sql: String, vararg args: Any): List<Any?> = jdbc.queryForList(sql, *args).map { it.values.single() }

    @Test
    fun `profile records create, rename and deactivate a profile, unreadable records are skipped`() {
        // Gives a fresh id per run, so rows from earlier runs are unlikely to share it. For
        // example, nanoTime 123456789 gives 1000 + 56789 = 57789.
        val id = 1000 + System.nanoTime() % 100_000
        // A String is published unchanged rather than as JSON, so this record can't be read as a
        // profile. The test expects the consumer to skip it and still apply the next record.
        publish("just.people.profiles", "PROFILE,$id", "not a profile")
        publish("just.people.profiles", "PROFILE,$id", profile(id, "Erin"))
        eventually { assertThat(column("SELECT full_name FROM profile WHERE id = ?", "PROFILE,$id")).containsExactly("Erin Test") }
        // A push token is planted for the profile so that the deactivation below can be seen
        // removing it.
        jdbc.update("INSERT INTO mobile_push_token VALUES ('token-$id', 'IOS', NULL, ?, 'en', false, now(), now())", "PROFILE,$id")
        publish("just.people.profiles", "PROFILE,$id", profile(id, "Erina", active = false))
        eventually {
            assertThat(column("SELECT full_name FROM profile WHERE id = ? AND NOT active", "PROFILE,$id")).containsExactly("Erina Test")
            assertThat(column("SELECT token FROM mobile_push_token WHERE profile_id = ?", "PROFILE,$id")).isEmpty()
        }
    }

    @Test
    fun `a deleted profile leaves its chats with a system message`() {
        val chatId = createGroupChat("Dave's chat", mapOf("PROFILE,$DAVE" to "WRITER", "PROFILE,$BOB" to "READER"))
        // DAVE gets a different last name so that the system message can be told apart from his
        // seeded name.
        val dave = profile(DAVE, "Dave", active = false) + mapOf("fullName" to "Dave Dormant", "lastName" to "Dormant")
        publish("just.people.profiles", "PROFILE,$DAVE", dave + ("deleted" to true))
        try {
            eventually { assertThat(get("/api/chats/$chatId/participants").body).doesNotContain("PROFILE,$DAVE") }
            assertThat(get("/api/chats/$chatId/messages", BOB).body).contains("Dave Dormant")
        } finally {
            // Republishing the record without deleted restores DAVE for other tests, even when an
            // assertion failed.
            publish("just.people.profiles", "PROFILE,$DAVE", dave)
        }
    }

    @Test
    fun `membership records set a group's members, group records rename and delete groups`() {
        val chatId = createGroupChat("Team chat", mapOf(TEAM to "WRITER"))
        // BOB reads the chat only as a member of TEAM.
        assertThat(get("/api/chats/$chatId", BOB).status).isEqualTo(200)
        val team = mapOf("id" to TEAM.substringAfter(','), "tenantId" to TENANT.substringAfter(','), "name" to "Team",
            "allTenantUsersGroup" to false, "deleted" to false)
        // The member list replaces the group's members, so with only CAROL left, BOB loses access
        // through TEAM.
        publish("just.people.userGroupMembers", TEAM, listOf("PROFILE,$CAROL"))
        publish("just.people.userGroups", TEAM, team + ("name" to "Team 2"))
        try {
            eventually {
                assertThat(get("/api/chats/$chatId", BOB).status).isEqualTo(403)
                assertThat(column("SELECT name FROM user_group WHERE id = ?", TEAM)).containsExactly("Team 2")
            }
        } finally {
            // Restores TEAM's members and name, which later tests expect.
            publish("just.people.userGroupMembers", TEAM, listOf("PROFILE,$BOB", "PROFILE,$CAROL"))
            publish("just.people.userGroups", TEAM, team)
        }
        eventually { assertThat(get("/api/chats/$chatId", BOB).status).isEqualTo(200) }

        val crew = "USER_GROUP,${UUID.randomUUID()}"
        publish("just.people.userGroups", crew, team + mapOf("id" to crew.substringAfter(','), "name" to "Crew"))
        eventually { assertThat(column("SELECT name FROM user_group WHERE id = ?", crew)).containsExactly("Crew") }
        // The group is added as a participant directly in the database, so deleting the group must
        // also remove this row.
        jdbc.update("INSERT INTO chat_participant VALUES (?, ?, 'WRITER', now(), now())", UUID.fromString(chatId.substringAfter(',')), crew)
        // The delete record reuses the team fields with only id and deleted changed.
        publish("just.people.userGroups", crew, team + mapOf("id" to crew.substringAfter(','), "deleted" to true))
        eventually {
            assertThat(column("SELECT id FROM user_group WHERE id = ?", crew)).isEmpty()
            assertThat(column("SELECT participant_id FROM chat_participant WHERE participant_id = ?", crew)).isEmpty()
        }
    }
}
