/*
 * A named JSON schema, with an optional description and strict flag.
 */
package ai.garrovio.gpt.domain

data class AIRequestSchema(
    val name: String,
    val description: String? = null,
    val schema: AIRequestJsonSchema,
    val strict: Boolean? = null
)
