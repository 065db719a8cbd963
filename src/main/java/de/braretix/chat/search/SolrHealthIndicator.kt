/*
 * Implements a Spring Boot actuator health check that pings every injected Solr client. It records
 * one detail entry per map key, holding the base URL, a derived status, and either the ping
 * response status or the exception message. The overall status starts UP and switches to DOWN once
 * any client returns a nonzero ping status or throws. Nothing sets it back to UP.
 */
package de.braretix.chat.search

import org.apache.solr.client.solrj.SolrClient
import org.apache.solr.client.solrj.impl.Http2SolrClient
import org.springframework.boot.actuate.health.AbstractHealthIndicator
import org.springframework.boot.actuate.health.Health
import org.springframework.boot.actuate.health.Status
import org.springframework.stereotype.Service

/**
 * Returns the status of Solr.
 *
 * Uses a solr ping.
 */
@Service
class SolrHealthIndicator(private val solrClients: Map<String, SolrClient>) :
    AbstractHealthIndicator("Solr ping health check failed") {

    override fun doHealthCheck(builder: Health.Builder) {
        // Aggregates across all clients, so a single failing client marks the whole indicator
        // DOWN.
        var status = Status.UP
        for ((key, client) in solrClients) {
            // Only Http2SolrClient exposes a base URL here, so any other client type is reported
            // as "unknown".
            val baseUrl = if (client is Http2SolrClient) client.baseURL else "unknown"
            try {
                val pingResponse = client.ping()
                val statusInternal =
                    when (pingResponse.status) {
                        // Status 0 counts as healthy. Any other value, for example 500, marks both
                        // this entry and the overall result DOWN.
                        0 -> Status.UP
                        else -> {
                            status = Status.DOWN
                            Status.DOWN
                        }
                    }

                builder.withDetail(key, mapOf(
                    "baseUrl"  to baseUrl,
                    "status" to statusInternal.code,
                    "responseStatus" to pingResponse.status
                ))
            } catch (e: Exception) {
                // A thrown exception does not stop the loop, so the remaining clients are still
                // checked.
                status = Status.DOWN
                builder.withDetail(key, mapOf(
                        "baseUrl" to baseUrl,
                        "status" to Status.DOWN.code,
                        "error" to e.message
                    ))
            }
            // This is called on every iteration, so the last call carries the aggregate status.
            // With an empty client map, builder.status is never called here.
            builder.status(status)
        }
    }
}
