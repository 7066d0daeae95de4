/*
 * Row processor configuration that carries only the declared external API information.
 */
package ai.garrovio.external.calls.processors.row.types

import ai.garrovio.graph.declared.DeclaredExternalAPIInfo

data class ApiTableProcessorConfig(
    val externalAPIInfo: DeclaredExternalAPIInfo,
) : RowProcessorConfig
