/*
 * Holds an XMPP address as node, domain and optional resource, printing it as node@domain/resource
 * and parsing that form back.
 */
package de.braretix.chat.business.model.xmpp

import de.braretix.chat.model.ProfileId

data class JabberId(
    val node: String,
    val domain: String,
    val resource: String? = null
) {
    override fun toString() = "$node@$domain${(resource?.let { "/$it" } ?: "")}"

    companion object {
        /**
         * Splits at the first '@' and then the first '/', so "a@host/x/y" gives node a, domain
         * host, resource x/y; input without '@' throws IllegalArgumentException.
         */
        fun parse(jabberId: String) = let {
            val split = jabberId.split("@", limit = 2)
            if (1 < split.size) {
                val rightSplit = split[1].split("/", limit = 2)
                val node = split[0]
                val domain = rightSplit[0]
                val resource = rightSplit.getOrNull(1)
                JabberId(node, domain, resource)
            } else
                throw IllegalArgumentException("Jabber Id '$jabberId' is not a valid jabber id")
        }

        /**
         * Uses the profile id value as the node, with no resource.
         */
        fun ProfileId.toJabberId(domain: String) = JabberId(this.value.toString(), domain)
    }
}
