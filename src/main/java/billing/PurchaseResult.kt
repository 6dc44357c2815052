/*
 * The outcome passed with its item to onPurchaseResult and onPurchasedResult; that item may be
 * null.
 */
package billing

enum class PurchaseResult { SUCCEED, CANCELLED, FAILED, NETWORK_ERROR, PENDING, UNKNOWN_ERROR }
