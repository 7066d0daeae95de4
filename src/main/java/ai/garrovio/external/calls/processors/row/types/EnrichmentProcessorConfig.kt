package ai.garrovio.external.calls.processors.row.types

import ai.garrovio.enrichment.domain.provider.parameter.EnrichmentProviderQueryFilter
import ai.garrovio.enrichment.domain.provider.query.EnrichmentProviderQuery
import ai.garrovio.graph.declared.DeclaredEnrichmentQueryParameter
import ai.garrovio.types.identifiers.EnrichmentProviderQueryParameterId

/**
 * Base configuration interface for row processors that perform enrichment operations.
 *
 * This interface defines the common structure needed for processors that enrich
 * data from external sources.
 */
sealed interface EnrichmentProcessorConfig : RowProcessorConfig {
    val enrichmentProviderQuery: EnrichmentProviderQuery
    val queryParameters: List<DeclaredEnrichmentQueryParameter>

    /**
     * Maps each non-static, non-manual query parameter that is bound to a column
     * to the index of that column. Fails if a bound column is missing from [columnNameIndexMap].
     */
    fun evaluateParameter(
        apiParameterToColumnName: Map<String, String>,
        columnNameIndexMap: Map<String, Int>,
        declaredQueryParametersById: Map<EnrichmentProviderQueryParameterId, DeclaredEnrichmentQueryParameter>,
    ): Map<Pair<EnrichmentProviderQueryFilter, String>, Int> {
        // If two parameters share a filter and name, toMap keeps the last one's column index.
        return this.enrichmentProviderQuery.queryParameters
            .filter { parameter ->
                val declaredParam = declaredQueryParametersById[parameter.id]
                // A parameter with no declaration counts as not manual, so it can still be bound
                // to a column.
                val isManual = declaredParam?.isManual == true
                // Static and manual values never come from a column, so they never appear in the
                // result.
                !parameter.isValueStatic && !isManual
            }.mapNotNull { apiParameter ->
                val apiParamName = apiParameter.apiParameterName
                val columnName = apiParameterToColumnName[apiParamName]
                // Parameters with no column mapping are dropped silently; only mapped columns must
                // exist.
                if (columnName != null) {
                    columnName to apiParameter
                } else null
            }.map { (columnName, apiParameter) ->
                val apiParamName = apiParameter.apiParameterName

                // A mapped column absent from the index map throws an IllegalArgumentException
                // rather than skipping the parameter.
                val columnIndex = requireNotNull(columnNameIndexMap[columnName]) {
                    "Column name '$columnName' not found for query parameter '$apiParamName'"
                }
                (apiParameter to apiParamName) to columnIndex
            }.toMap()
    }
}
