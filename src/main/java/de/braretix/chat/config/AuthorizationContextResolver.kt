/*
 * Resolves controller parameters of type AuthorizationContext from the current Spring Security
 * authentication. Spring first calls supportsParameter to choose this resolver, then calls
 * resolveArgument. resolveArgument requires a JwtAuthenticationToken. It parses the principal into
 * a ProfileId and the "tenantId" custom claim into a TenantId, and resolves the request locale,
 * falling back to ApplicationConfiguration.DEFAULT_LOCALE. Every failure ends in
 * UnauthorizedException. Parse failures and unexpected token types are logged as warnings, and the
 * client receives only a generic message.
 */
package de.braretix.chat.config

import de.braretix.chat.authorization.AuthorizationContext
import de.braretix.chat.authorization.AuthorizationService
import de.braretix.chat.exception.UnauthorizedException
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.TenantId
import de.braretix.jwtfilter.JwtAuthenticationToken
import jakarta.servlet.http.HttpServletRequest
import org.slf4j.LoggerFactory
import org.springframework.core.MethodParameter
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.web.bind.support.WebDataBinderFactory
import org.springframework.web.context.request.NativeWebRequest
import org.springframework.web.method.support.HandlerMethodArgumentResolver
import org.springframework.web.method.support.ModelAndViewContainer
import org.springframework.web.servlet.LocaleResolver

class AuthorizationContextResolver(
  private val authorizationService: AuthorizationService,
  private val localeResolver: LocaleResolver
) : HandlerMethodArgumentResolver {
  override fun supportsParameter(parameter: MethodParameter): Boolean {
    // This is an exact class match, so only parameters declared as AuthorizationContext are
    // handled, not subtypes or supertypes.
    return parameter.parameterType == AuthorizationContext::class.java
  }

  override fun resolveArgument(
    parameter: MethodParameter,
    mavContainer: ModelAndViewContainer?,
    webRequest: NativeWebRequest,
    binderFactory: WebDataBinderFactory?
  ): AuthorizationContext {
    // With no authentication in the security context there is no logged-in user, so the request is
    // rejected before any claim is read.
    val authentication = SecurityContextHolder.getContext().authentication
      ?: throw UnauthorizedException("You must be logged in to perform this request")
    if (authentication is JwtAuthenticationToken) {
      val httpServletRequest = webRequest.getNativeRequest(HttpServletRequest::class.java)
      // The locale falls back to DEFAULT_LOCALE in two cases: when the request is not a servlet
      // request, and when the locale resolver returns null.
      val locale =
        if (httpServletRequest != null) {
          localeResolver.resolveLocale(httpServletRequest)
            ?: ApplicationConfiguration.DEFAULT_LOCALE
        } else ApplicationConfiguration.DEFAULT_LOCALE

      return AuthorizationContext(
        profileId(authentication),
        tenantId(authentication),
        locale,
        authorizationService
      )
    } else {
      // Any other authentication type is refused; its class name goes to the log but is not
      // returned to the client.
      LOG.warn("We received an unknown type of authentication: " + authentication.javaClass.name)
      throw UnauthorizedException("An error occurred authorizing your request.")
    }
  }

  private fun profileId(authentication: JwtAuthenticationToken): ProfileId {
    val principal = authentication.principal.toString()
    return try {
      // Only IllegalArgumentException from parsing becomes UnauthorizedException; any other
      // exception from fromCanonicalId propagates unchanged.
      ProfileId.fromCanonicalId(principal)
    } catch (e: IllegalArgumentException) {
      LOG.warn("We received an unparsable profile ID: '$principal'")
      throw UnauthorizedException("An error occurred authorizing your request.")
    }
  }

  private fun tenantId(authentication: JwtAuthenticationToken): TenantId {
    // A token without a "tenantId" claim is treated as not logged in. The claim value, whatever
    // its type, is turned into text with toString before parsing.
    val tenantId =
      authentication.customJwtClaims["tenantId"]
        ?: throw UnauthorizedException("You must be logged in a valid tenant")

    return try {
      TenantId.fromCanonicalId(tenantId.toString())
    } catch (e: IllegalArgumentException) {
      LOG.warn("We received an unparsable tenant ID: '$tenantId'")
      throw UnauthorizedException("An error occurred authorizing your request.")
    }
  }

  companion object {
    private val LOG = LoggerFactory.getLogger(AuthorizationContextResolver::class.java)
  }
}
