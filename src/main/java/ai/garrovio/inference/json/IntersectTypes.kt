package ai.garrovio.inference.json

import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.graph.expression.PrimitiveType

/**
 * The type to keep when a guessed candidate meets the requested type: the candidate when it
 * agrees or nothing was requested yet (the default type), else the requested type if it may absorb
 * the candidate, else null.
 */
fun intersectTypes(
    requestedType: FieldType,
    candidateType: FieldType?,
    allowAbsorbTypeToTargetType: Boolean
): FieldType? = when {
    // A value whose type could not be guessed is dropped, whatever the flag says.
    candidateType == null -> null
    candidateType == requestedType || requestedType == PrimitiveType.default -> candidateType
    // Example: NUMBER requested, TEXT guessed, absorbing allowed, so NUMBER is kept.
    allowAbsorbTypeToTargetType -> requestedType
    else -> null
}
