package ai.garrovio.enrichment.domain.provider.parameter

import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.identifiers.EnrichmentProviderQueryParameterId

/**
 * A parameter that a provider's query takes, and where and how its value is sent.
 */
data class EnrichmentProviderQueryFilter(
    val id: EnrichmentProviderQueryParameterId,
    val apiParameterName: String,
    val placement: EnrichmentParameterPlacement,
    val isRequired: Boolean = false,
    val isValueStatic: Boolean = false,
    val isValueArray: Boolean = false,
    val isValueWithoutQuotes: Boolean = false,
    val inputType: PrimitiveType = PrimitiveType.TEXT,
    val parameterBuildOptions: EnrichmentProviderQueryParameterBuildOptions = EnrichmentProviderQueryParameterBuildOptions()
)
