package ai.garrovio.graph.nodes.descriptors

/**
 * An AI column's request settings as the node stores them.
 */
data class AINodeRequestConfigDescriptor(
    val model: String,
    val webSearch: Boolean = false,
    val temperature: Double? = null,
    val webSearchContextSize: String? = null,
    val reasoningEffort: String? = null,
    val structuredOutput: AIStructuredOutputDescriptor
)
