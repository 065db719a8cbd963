// Stand-in for the maker's library de.braretix.permission.client (rest.JustPermissionRequestConnector):
// asks the permission API (stubs/hosts: POST {url}/roles/check) which of the roles the subject holds.
package de.braretix.permission.client.rest

import com.fasterxml.jackson.databind.ObjectMapper
import de.braretix.permission.client.model.AuthorizationResult
import de.braretix.permission.client.model.Role
import org.springframework.http.HttpEntity
import org.springframework.http.HttpHeaders
import org.springframework.http.MediaType
import org.springframework.web.client.RestTemplate

class JustPermissionRequestConnector(
    private val permissionApiUrl: String,
    private val restTemplate: RestTemplate
) {
    fun checkRoles(subject: Role, roles: Set<Role>): Map<Role, AuthorizationResult> {
        if (roles.isEmpty()) return emptyMap()
        val request = mapOf(
            "subject" to subject.toJson(),
            "roles" to roles.map { it.toJson() }
        )
        val headers = HttpHeaders().apply { contentType = MediaType.APPLICATION_JSON }
        val response = restTemplate.postForObject(
            "${permissionApiUrl.trimEnd('/')}/roles/check",
            HttpEntity(MAPPER.writeValueAsString(request), headers),
            String::class.java
        ) ?: error("Empty answer from the permission API")
        return MAPPER.readTree(response).associate {
            Role(it["name"].asText(), it["itemId"].asText()) to AuthorizationResult.valueOf(it["result"].asText())
        }
    }

    companion object {
        private val MAPPER = ObjectMapper()

        private fun Role.toJson() = mapOf("name" to name, "itemId" to itemId)
    }
}
