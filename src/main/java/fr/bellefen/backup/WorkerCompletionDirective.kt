package fr.bellefen.backup

/**
 * What the worker or job reports back to the system once a run ends.
 */
enum class WorkerCompletionDirective {
    /**
     * Adding a value forces every exhaustive when over this enum to handle it.
     */
    SUCCESS,
    RETRY,
    FAILURE
}
