/*
 * Derives a mobile client kind and a comparable version number from a servlet request's User-Agent
 * header, then checks that number against a per-client minimum. toClientVersion tries four
 * patterns in a fixed order. It hands the captured text to an Android parser, which reads a plain
 * integer, or to an iOS parser, which packs a dotted name into one number. A missing header or no
 * match gives the shared UNKNOWN_CLIENT_VERSION. validate rejects Connect clients outright and
 * Social clients below their minimum, while isFromMobile only reports whether a known client was
 * recognised.
 */
package de.braretix.chat.mobile.model

import de.braretix.chat.exception.ValidationException
import jakarta.servlet.http.HttpServletRequest
import org.slf4j.LoggerFactory

data class MobileClientVersion(
    val client: Client,
    val versionCode: Long,
) {
    /**
     * Iff app version code is greater than or equal to this field the client is assumed to be recent enough and
     * [validate] will pass.
     */
    enum class Client(val minVersion: Long) {
        /**
         * Never reached by the minimum check, since validate rejects this client before comparing.
         */
        ANDROID_CONNECT(Long.MAX_VALUE),

        ANDROID_SOCIAL(44504),

        IOS_CONNECT(Long.MAX_VALUE),

        // now means 3.21.0
        IOS_SOCIAL(3021000),

        /**
         * Every version code, including the -1 fallback, is at least this, so unknown clients
         * always pass validate.
         */
        UNKNOWN(Long.MIN_VALUE)
    }

    /**
     * Validates that client can be trusted to be running on a supported version.
     */
    fun validate() {
        when (client) {
            // Checked first, so a Connect client fails whatever its version code.
            Client.ANDROID_CONNECT, Client.IOS_CONNECT ->
                throw ValidationException("The Connect app is not supported anymore.")

            else -> if (versionCode < client.minVersion) {
                // For example ANDROID_SOCIAL with code 44503 fails here, while 44504 passes.
                throw ValidationException(
                    "The app version code is too low. Found version $versionCode, min version for $client is ${client.minVersion}"
                )
            }
        }
    }

    companion object {
        /**
         * The 0 never matters for validation, because UNKNOWN's minimum is Long.MIN_VALUE.
         */
        val UNKNOWN_CLIENT_VERSION = MobileClientVersion(Client.UNKNOWN, 0)
        private val LOG = LoggerFactory.getLogger(MobileClientVersion::class.java)

        /** [Regex] to extract the Android version code from the android User-Agent. */
        private val ANDROID_CONNECT_VERSION_CODE_REGEX = "\\bJustConnect/(\\d+)\\b.*\\(Android/.*".toRegex()

        /** [Regex] to extract the Android version code from the android User-Agent. */
        private val ANDROID_SOCIAL_VERSION_CODE_REGEX = "\\bJustSocial/(\\d+)\\b.*\\(Android/.*".toRegex()

        /** [Regex] to extract the iOS version name from the iOS User-Agent. */
        private val IOS_CONNECT_VERSION_CODE_REGEX = """\bJustConnect/(\d+\.\d+(?:\.\d+)?) Build/\d+ iOS/""".toRegex()

        /** [Regex] to extract the iOS version name from the iOS User-Agent. */
        private val IOS_SOCIAL_VERSION_CODE_REGEX = """\bJustSocial/(\d+\.\d+(?:\.\d+)?) Build/\d+ iOS/""".toRegex()

        /** [Regex] to split an iOS version name into major, minor and bugfix parts. */
        private val IOS_APP_VERSION_REGEX = """(\d+)\.(\d+)(?:\.(\d+))?""".toRegex()

        /**
         * Only the header pattern decides this; version code and validity are ignored.
         */
        fun HttpServletRequest.isFromMobile() = toClientVersion().client.let {
            when (it) {
                Client.ANDROID_CONNECT,
                Client.ANDROID_SOCIAL,
                Client.IOS_CONNECT,
                Client.IOS_SOCIAL -> true

                Client.UNKNOWN -> false
            }
        }

        /**
         * Patterns are tried Connect before Social and Android before iOS; the first that captures
         * a non-blank version wins.
         */
        fun HttpServletRequest.toClientVersion(): MobileClientVersion {
            val userAgent = getHeader("User-Agent") ?: return UNKNOWN_CLIENT_VERSION
            findVersionCode(ANDROID_CONNECT_VERSION_CODE_REGEX, userAgent)?.let { androidConnectVersionCodeString ->
                return androidClientVersion(Client.ANDROID_CONNECT, androidConnectVersionCodeString)
            }
            findVersionCode(ANDROID_SOCIAL_VERSION_CODE_REGEX, userAgent)?.let { androidSocialVersionCodeString ->
                return androidClientVersion(Client.ANDROID_SOCIAL, androidSocialVersionCodeString)
            }
            findVersionCode(IOS_CONNECT_VERSION_CODE_REGEX, userAgent)?.let { iosConnectVersionCodeString ->
                return iosClientVersion(Client.IOS_CONNECT, iosConnectVersionCodeString)
            }
            findVersionCode(IOS_SOCIAL_VERSION_CODE_REGEX, userAgent)?.let { iosSocialVersionCodeString ->
                return iosClientVersion(Client.IOS_SOCIAL, iosSocialVersionCodeString)
            }
            return UNKNOWN_CLIENT_VERSION
        }

        private fun androidClientVersion(client: Client, versionString: String): MobileClientVersion {
            return try {
                MobileClientVersion(client, versionString.toLong())
            } catch (e: NumberFormatException) {
                LOG.warn("Android version code $versionString cannot be parsed as Long.")
                // The -1 code keeps the detected client, so a Social client whose number cannot be
                // read, such as one with too many digits for Long, still fails validate.
                unknownClientVersion(client)
            }
        }

        private fun unknownClientVersion(client: Client) = MobileClientVersion(client, -1)

        private fun iosClientVersion(client: Client, versionString: String): MobileClientVersion {
            // For "3.21" the groups are "3.21", "3", "21" and an empty string, because an
            // unmatched optional group yields "" rather than null.
            val versionGroups = IOS_APP_VERSION_REGEX.find(versionString)?.groupValues?.takeIf { it.size >= 3 }
                ?: run {
                    LOG.warn("Version code \"$versionString\" cannot be parsed.")
                    return unknownClientVersion(client)
                }
            val bugfix = if (versionGroups[3].isBlank()) "0" else versionGroups[3]
            return try {
                val major = versionGroups[1].toLong()
                val minor = versionGroups[2].toLong()
                val bugfix = bugfix.toLong()
                // Packs the parts into groups of three digits: 3.21.0 becomes (3*1000+21)*1000+0 =
                // 3021000, matching IOS_SOCIAL's minimum, while 3.20.9 gives 3020009, which is
                // lower.
                MobileClientVersion(client, (((major * 1000) + minor) * 1000) + bugfix)
            } catch (e: NumberFormatException) {
                LOG.warn("Version code \"$versionString\" cannot be parsed.")
                unknownClientVersion(client)
            }
        }

        private fun findVersionCode(regex: Regex, userAgent: String): String? {
            // Returns capture group 1 of the first match, or null when nothing matches or the
            // capture is blank.
            return regex.find(userAgent)?.groupValues?.get(1)?.takeIf { it.isNotBlank() }
        }
    }
}
