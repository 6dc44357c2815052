/*
 * A three-value status passed to onFetchStatus and onAvailableItemsFetchedError.
 */
package billing

enum class FetchStatus { READY, PENDING, FAILED }
