package ai.garrovio.graph.nodes.descriptors

import ai.garrovio.core.graph.introspection.field.AIFieldDeclaration

/**
 * The output shape: fields declared by hand, or a schema written in the prompt settings.
 */
data class AIStructuredOutputDescriptor(
    val manualFields: List<AIFieldDeclaration>,
    val promptedSchema: AIPromptedSchemaDescriptor
) {
    /**
     * Any hand-declared field wins; with an empty list the prompted schema is used.
     */
    fun useManualFields(): Boolean = manualFields.isNotEmpty()
}
