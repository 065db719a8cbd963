/*
 * Builds two basic-auth Solr clients for the chat core, one against the leader URL and one against
 * the follower URL, and exposes each as a Spring bean. Both clients are created once, during
 * construction, from the injected URLs and the shared credentials. The bean methods only hand back
 * those stored instances, and Spring closes each one at shutdown.
 */
package de.braretix.chat.config

import de.braretix.search.shared.config.EnabledSolrIndexHandler
import org.apache.solr.client.solrj.SolrClient
import org.apache.solr.client.solrj.impl.HttpJdkSolrClient
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@EnabledSolrIndexHandler
@Configuration
class SolrConfiguration(
    @Value("\${just.search.leader.url}") solrLeaderUrl: String,
    @Value("\${just.search.follower.url}") solrFollowerUrl: String,
    @Value("\${just.solr.username}") username: String,
    @Value("\${just.solr.password}") password: String
) {
    /**
     * Kept in a field so every call of the bean method returns this same instance.
     */
    private val chatCoreLeaderSolrClient: SolrClient =
        buildSolrClient(solrLeaderUrl, CHAT_CORE, username, password)

    private val chatCoreFollowerSolrClient: SolrClient =
        buildSolrClient(solrFollowerUrl, CHAT_CORE, username, password)

    @Bean(destroyMethod = "close")
    fun chatCoreLeaderSolrClient(): SolrClient = chatCoreLeaderSolrClient

    @Bean(destroyMethod = "close")
    fun chatCoreFollowerSolrClient(): SolrClient = chatCoreFollowerSolrClient

    companion object {
        private const val CHAT_CORE = "chat"

        /**
         * Appends the core name to the base URL, so a base ending in /solr yields /solr/chat, and
         * forces HTTP/1.1.
         */
        private fun buildSolrClient(
            baseUrl: String,
            coreName: String,
            username: String,
            password: String
        ): SolrClient = HttpJdkSolrClient.Builder("$baseUrl/$coreName")
            .withBasicAuthCredentials(username, password)
            .useHttp1_1(true)
            .build()
    }
}
