/*
 * Empty class with no members or behaviour of its own.
 */
package de.braretix.chat.mobile.model

class MobileMessageReaction
