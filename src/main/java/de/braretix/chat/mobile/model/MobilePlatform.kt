/*
 * Platforms a mobile client can run on: iOS or Android.
 */
package de.braretix.chat.mobile.model

enum class MobilePlatform {
    IOS,
    ANDROID,
}
