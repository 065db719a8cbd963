/*
 * Once the Spring application is ready, opens an admin client to the configured brokers, lists all
 * topics and deletes the ones named on a fixed list. The listing and the deletion each wait at
 * most ten seconds, and the client is closed when the block ends. Interruption, execution and
 * timeout failures are logged rather than rethrown, so startup goes on without the cleanup.
 */
package de.braretix.chat.kafka

import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import org.apache.kafka.clients.admin.AdminClientConfig
import org.apache.kafka.clients.admin.KafkaAdminClient
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.context.event.ApplicationReadyEvent
import org.springframework.context.event.EventListener
import org.springframework.stereotype.Service

/**
 * Cleans up topics that aren't used any more.
 */
@Service
class KafkaTopicCleanupService(
    @Value("\${spring.kafka.bootstrap-servers:localhost:9092}")
    private val bootstrapServers: String,
) {

    @EventListener(ApplicationReadyEvent::class)
    fun deleteOldTopics() {
        val adminConfig = mapOf(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG to bootstrapServers)
        try {
            // Exceptions other than the three types caught below propagate out of this listener.
            KafkaAdminClient.create(adminConfig).use { client ->
                val listTopicsResult = client.listTopics()
                val topicsToDelete = listTopicsResult.listings().get(LISTING_TIMEOUT.toLong(), TimeUnit.SECONDS)
                    .stream()
                    .map { it.name() }
                    .filter { TOPICS_TO_CLEANUP.contains(it) }
                    .toList()

                // Skips the delete call when nothing matches, for example on a fresh cluster or
                // after an earlier cleanup.
                if (topicsToDelete.isNotEmpty()) {
                    LOG.info("Will delete the following old topics: $topicsToDelete")
                    client.deleteTopics(topicsToDelete).all().get(LISTING_TIMEOUT.toLong(), TimeUnit.SECONDS)
                    LOG.info("Topics deleted successfully")
                }
            }
        } catch (e: InterruptedException) {
            LOG.error("Error when trying to delete old topic", e)
        } catch (e: ExecutionException) {
            LOG.error("Error when trying to delete old topic", e)
        } catch (e: TimeoutException) {
            LOG.error("Error when trying to delete old topic", e)
        }
    }

    companion object {
        /**
         * This value is in seconds and is used for both the listing wait and the deletion wait.
         */
        private const val LISTING_TIMEOUT = 10

        private val TOPICS_TO_CLEANUP = listOf(
            "just.connect.pubSub.operations",
            "just.chat-service.search.common.updateIndex",
        )

        private val LOG: Logger = LoggerFactory.getLogger(KafkaTopicCleanupService::class.java)
    }

}
