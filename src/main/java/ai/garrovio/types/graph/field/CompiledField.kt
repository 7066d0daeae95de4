/*
 * A named, typed field fed to calls; equality compares both name and type.
 */
package ai.garrovio.types.graph.field

import ai.garrovio.types.graph.expression.FieldType

data class CompiledField(
    val name: String,
    val type: FieldType
)
