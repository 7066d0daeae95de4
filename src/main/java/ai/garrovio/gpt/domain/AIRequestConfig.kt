/*
 * The AI model settings; optional tuning values are null and web search is off by default.
 */
package ai.garrovio.gpt.domain

data class AIRequestConfig(
    val model: String,
    val webSearch: Boolean = false,
    val temperature: Double? = null,
    val webSearchContextSize: String? = null,
    val reasoningEffort: String? = null,
    val structuredOutput: AIRequestStructuredOutput
)
