// Stand-in for the maker's library de.braretix.jwtfilter (JwtAuthenticationToken).
package de.braretix.jwtfilter

import org.springframework.security.authentication.AbstractAuthenticationToken

/** [subject]: the token's `sub` claim (`PROFILE,<id>`); [customJwtClaims]: all other claims. */
class JwtAuthenticationToken(
    private val subject: String,
    val customJwtClaims: Map<String, Any?>,
    private val token: String
) : AbstractAuthenticationToken(emptyList()) {
    init {
        isAuthenticated = true
    }

    override fun getPrincipal(): Any = subject

    override fun getCredentials(): Any = token
}
