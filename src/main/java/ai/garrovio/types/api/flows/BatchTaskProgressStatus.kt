/*
 * Run states in events: tests see PENDING per row, FINISHED on empty runs, and REJECTED on stop
 * errors.
 */
package ai.garrovio.types.api.flows

enum class BatchTaskProgressStatus {
    PENDING,
    FINISHED,
    REJECTED
}
