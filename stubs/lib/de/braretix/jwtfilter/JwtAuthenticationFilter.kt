// Stand-in for the maker's library de.braretix.jwtfilter (JwtAuthenticationFilter):
// reads the JWT from header `just-token` or `Authorization: Bearer`, decodes its payload (no signature check)
// and puts a JwtAuthenticationToken into the SecurityContext. It rejects nothing itself.
package de.braretix.jwtfilter

import com.fasterxml.jackson.databind.ObjectMapper
import jakarta.servlet.FilterChain
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import java.util.Base64
import org.slf4j.LoggerFactory
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.web.filter.OncePerRequestFilter

class JwtAuthenticationFilter : OncePerRequestFilter() {

    override fun doFilterInternal(request: HttpServletRequest, response: HttpServletResponse, filterChain: FilterChain) {
        val token = request.getHeader(TOKEN_HEADER)
            ?: request.getHeader("Authorization")?.takeIf { it.startsWith(BEARER) }?.removePrefix(BEARER)?.trim()
        token?.let(::parse)?.let { authentication ->
            SecurityContextHolder.setContext(SecurityContextHolder.createEmptyContext().apply {
                this.authentication = authentication
            })
        }
        filterChain.doFilter(request, response)
    }

    private fun parse(token: String): JwtAuthenticationToken? =
        try {
            val payload = token.split(".").takeIf { it.size == 3 }?.get(1)
                ?: throw IllegalArgumentException("not a JWT")
            @Suppress("UNCHECKED_CAST")
            val claims = MAPPER.readValue(Base64.getUrlDecoder().decode(payload), Map::class.java) as Map<String, Any?>
            val subject = claims["sub"]?.toString() ?: throw IllegalArgumentException("no sub claim")
            JwtAuthenticationToken(subject, claims - "sub", token)
        } catch (e: Exception) {
            LOG.debug("Ignoring unreadable token: {}", e.message)
            null
        }

    companion object {
        private val LOG = LoggerFactory.getLogger(JwtAuthenticationFilter::class.java)
        private val MAPPER = ObjectMapper()
        const val TOKEN_HEADER = "just-token"
        private const val BEARER = "Bearer "
    }
}
