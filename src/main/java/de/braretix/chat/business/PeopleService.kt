/*
 * Searches the people API by name for one tenant and returns the matching participant ids. The
 * caller's offset is turned into limit and offset query parameters. Optional filters are added
 * only when they are set, and each result row's id is parsed as a canonical participant id.
 */
package de.braretix.chat.business

import de.braretix.chat.exception.NotFoundException
import de.braretix.chat.model.Offset
import de.braretix.chat.model.Offset.Companion.asLimitOffset
import de.braretix.chat.model.ParticipantId
import de.braretix.chat.model.PeopleItemType
import de.braretix.chat.model.TenantId
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service
import org.springframework.web.client.RestClient
import org.springframework.web.client.body

@Service
class PeopleService(
    @Value("\${just.people.api.url}")
    private val peopleApiUrl: String,

    @Qualifier("apiGatewayRestClient")
    private val restClient: RestClient,
) {
    fun searchParticipants(
        tenantId: TenantId,
        query: String,
        offset: Offset,
        types: List<PeopleItemType> = emptyList(),
    ): List<ParticipantId> {
        val offsetLimit = offset.asLimitOffset()
        val searchResult = restClient.get().uri(
            "$peopleApiUrl/search/names"
        ) { uriBuilder ->
            uriBuilder
                .queryParam("tenantId", tenantId.toCanonicalId())
                .queryParam("offset", offsetLimit.offset)
                .queryParam("limit", offsetLimit.limit)
            // A blank query is left out, so the API is called with no name filter.
            if (query.isNotBlank()) {
                uriBuilder.queryParam("query", query)
            }
            if (types.isNotEmpty()) {
                // All types go into one comma-separated parameter, using each type's string form.
                uriBuilder.queryParam("type", types.joinToString(","))
            }
            uriBuilder.build()
        }.retrieve().body<SearchResult>() ?: throw NotFoundException("Empty response body")

        return searchResult.toParticipantIds()
    }

    private data class SearchResult(
        val rows: List<SearchResultRow>
    )

    private data class SearchResultRow(
        val id: String
    )

    companion object {
        /**
         * Result order is kept, and each row id must be a valid canonical participant id.
         */
        private fun SearchResult.toParticipantIds(): List<ParticipantId> =
            rows.map { ParticipantId.fromCanonicalId(it.id) }
    }
}
