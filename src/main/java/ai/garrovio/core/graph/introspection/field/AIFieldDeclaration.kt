package ai.garrovio.core.graph.introspection.field

import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.graph.field.element.FieldElement

/**
 * A field the AI is asked to fill in its structured output.
 */
data class AIFieldDeclaration(
    val name: String,
    val type: FieldType
) {
    /**
     * build and toFieldElement copy only name and type, so they convert back and forth without
     * loss.
     */
    fun toFieldElement(): FieldElement = FieldElement(name, type)

    companion object {
        fun build(field: FieldElement): AIFieldDeclaration = AIFieldDeclaration(field.name, field.type)
    }
}
