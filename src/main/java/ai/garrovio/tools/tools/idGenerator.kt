package ai.garrovio.tools.tools

import java.util.UUID

/**
 * Random UUIDs in their 36-character text form, so callers need no shared counter.
 */
object idGenerator {
    /**
     * A new unique id on every call.
     */
    fun generateId(): String = UUID.randomUUID().toString()
}
