package de.braretix.chat.util

import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.KeyDeserializer

/**
 * Wraps a parsing function as a Jackson [KeyDeserializer] for map keys.
 */
fun <T> ((String) -> T).toKeyDeserializer(): KeyDeserializer {
    val parse = this
    return object : KeyDeserializer() {
        override fun deserializeKey(key: String, ctxt: DeserializationContext): Any? = parse(key)
    }
}
