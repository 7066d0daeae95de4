/*
 * Holds a total record count as a single-field data class.
 */
package ai.garrovio.external.calls.request.processor

data class ApiMetaBundle(val totalRecords: Int)
