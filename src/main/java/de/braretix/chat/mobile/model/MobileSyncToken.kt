/*
 * Turns a mobile client's sync position into an opaque url-safe Base64 string and parses it back.
 * It also turns a decoded token into the change query for the next sync. toChangeQuery compares
 * the token's includedUncertainAt with the current time to decide which requirements to add.
 */
package de.braretix.chat.mobile.model

import de.braretix.chat.business.model.ChangeQuery
import de.braretix.chat.business.model.ChangeRequirement
import de.braretix.chat.exception.InvalidSyncTokenException
import de.braretix.chat.model.TenantId
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.UUID

data class MobileSyncToken(
  val version: Int = VERSION,
  val createdAt: Instant,
  val includedUncertainAt: Instant,
  val clientVersion: Long,
  val tenantId: TenantId,
) {

  // Encoded as url-safe Base64 of "version:createdAt:includedUncertainAt:clientVersion:tenantId"
  fun encode(): String {
    val content =
        listOf(
                version.toString(),
                createdAt.toEpochMilli().toString(),
                includedUncertainAt.toEpochMilli().toString(),
                clientVersion.toString(),
                tenantId.value.toString(),
            )
            .joinToString(":")
    return content.encodeBase64()
  }

  companion object {
    private const val UUID_PATTERN =
        "[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}"

    /**
     * The whole decoded string must match: four unsigned digit fields and then a hyphenated UUID,
     * so extra segments or a non-UUID tenant are rejected.
     */
    private val TOKEN_REGEX =
        "^(\\d+):(\\d+):(\\d+):(\\d+):($UUID_PATTERN)$"
            .toRegex()

    private const val VERSION = 6

    private val INCLUDE_UNCERTAIN_AFTER = Duration.ofHours(1)

    const val FIRST_OPTICON_VERSION = 5

    /**
     * A null token yields ChangeQuery.All; otherwise only changes since the token's createdAt are
     * queried, with requirements that depend on now.
     */
    fun MobileSyncToken?.toChangeQuery(now: Instant): ChangeQuery {
      return if (this == null) {
        ChangeQuery.All
      } else {
        ChangeQuery.Changed(createdAt, getRequirements(now))
      }
    }

    private fun MobileSyncToken.getRequirements(now: Instant): Set<ChangeRequirement> {
      return buildSet {
        // The check is strictly after one hour: with includedUncertainAt at 10:00, now at 11:30
        // adds INCLUDE_UNCERTAIN, while now at exactly 11:00 leaves the set empty.
        if (now > includedUncertainAt.plus(INCLUDE_UNCERTAIN_AFTER)) {
          add(ChangeRequirement.INCLUDE_UNCERTAIN)
        }
      }
    }

    fun decode(encodedSyncToken: String): MobileSyncToken {
      try {
        val (version, createdAt, includedUncertainAt, clientVersion, tenantId) =
            encodedSyncToken.decodeBase64().matchToken(TOKEN_REGEX).destructured
        return MobileSyncToken(
            version.toInt(),
            createdAt.toInstant(),
            includedUncertainAt.toInstant(),
            clientVersion.toLong(),
            tenantId.toTenantId(),
        )
      } catch (e: Exception) {
        // Every failure here, such as bad Base64, a regex mismatch or a number too large for Int
        // or Long, surfaces as InvalidSyncTokenException with the cause kept.
        throw InvalidSyncTokenException(e)
      }
    }

    private fun String.matchToken(tokenRegex: Regex) =
        requireNotNull(tokenRegex.matchEntire(this)) { "No match in token $this" }

    private fun String.encodeBase64() =
        Base64.getUrlEncoder().encodeToString(toByteArray(Charsets.ISO_8859_1))

    /**
     * ISO-8859-1 maps each byte to one char, so the ASCII token content round-trips unchanged.
     */
    private fun String.decodeBase64() =
        String(Base64.getUrlDecoder().decode(this), Charsets.ISO_8859_1)

    private fun String.toInstant(): Instant = Instant.ofEpochMilli(this.toLong())

    private fun String.toTenantId(): TenantId = TenantId(UUID.fromString(this))
  }
}
