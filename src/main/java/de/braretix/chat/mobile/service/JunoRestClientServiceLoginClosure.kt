package de.braretix.chat.mobile.service

import de.braretix.chat.config.CommonConfigProperties
import java.util.function.Supplier

/**
 * Supplies the licence for [JunoRestClientService.login]. A missing licence is handed on as `null`, so that
 * `Mono.fromCallable` completes empty and the login fails with `LICENSE_NOT_FOUND`.
 */
internal class JunoRestClientServiceLoginClosure(private val commonConfigProperties: CommonConfigProperties) :
  Supplier<String> {

  override fun get(): String = orNull(commonConfigProperties.license)

  private companion object {
    // hands a missing licence on as null without a Kotlin null check
    @Suppress("UNCHECKED_CAST")
    fun <T> orNull(value: T?): T = value as T
  }
}
