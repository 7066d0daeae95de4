/*
 * Pairs an updated NodeDictionary with a flag for whether API calls should stop.
 */
package ai.garrovio.external.calls.processors.row.types

import ai.garrovio.graph.flow.NodeDictionary

data class UpdatedDictionaryResult(
    val dictionary: NodeDictionary,
    val stopApiCalls: Boolean
)
