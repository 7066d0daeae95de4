package ai.garrovio.graph.nodes.descriptors

/**
 * A named JSON schema kept as text; a blank schema means plain text output.
 */
data class AIPromptedSchemaDescriptor(
    val name: String,
    val description: String,
    val schema: String,
    val strict: Boolean
) {
    companion object {
        /**
         * Blank schema and strict off, so a request built from it asks for text.
         */
        val empty = AIPromptedSchemaDescriptor(name = "", description = "", schema = "", strict = false)
    }
}
