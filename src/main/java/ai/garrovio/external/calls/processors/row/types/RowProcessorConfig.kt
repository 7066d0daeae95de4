/*
 * A sealed marker type, so its direct implementations must be in this module and package.
 */
package ai.garrovio.external.calls.processors.row.types

sealed interface RowProcessorConfig
