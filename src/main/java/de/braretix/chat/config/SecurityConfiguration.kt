/*
 * Builds the single security filter chain: stateless, without CSRF, with the JWT filter placed
 * ahead of UsernamePasswordAuthenticationFilter, and a bare 401 for unauthenticated requests to
 * /api.
 */
package de.braretix.chat.config

import de.braretix.jwtfilter.JwtAuthenticationFilter
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.http.HttpStatus
import org.springframework.security.config.annotation.web.builders.HttpSecurity
import org.springframework.security.config.http.SessionCreationPolicy
import org.springframework.security.web.SecurityFilterChain
import org.springframework.security.web.authentication.HttpStatusEntryPoint
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter

/**
 * Requires a JWT on the /api paths; the internal endpoints and the actuator stay open to the cluster.
 */
@Configuration
class SecurityConfiguration {
    /**
     * No sessions are kept, so every request must carry its token. A request to /api without
     * authentication gets a plain 401 from the entry point instead of a redirect.
     */
    @Bean
    fun securityFilterChain(http: HttpSecurity): SecurityFilterChain =
        http
            .csrf { it.disable() }
            .sessionManagement { it.sessionCreationPolicy(SessionCreationPolicy.STATELESS) }
            .addFilterBefore(JwtAuthenticationFilter(), UsernamePasswordAuthenticationFilter::class.java)
            .authorizeHttpRequests {
                it.requestMatchers("/api/**").authenticated()
                it.anyRequest().permitAll()
            }
            .exceptionHandling { it.authenticationEntryPoint(HttpStatusEntryPoint(HttpStatus.UNAUTHORIZED)) }
            .build()
}
