/*
 * The output kind of an AI request, plus an optional schema.
 */
package ai.garrovio.gpt.domain

data class AIRequestStructuredOutput(
    val type: AIRequestStructuredOutputType,
    val schema: AIRequestSchema? = null
)
