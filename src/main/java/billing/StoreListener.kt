/*
 * Prices arrive as a map from item to a display string, a failed fetch as a FetchStatus, and a
 * purchase result may carry no item.
 */
package billing

/** What the store service reports back. */
interface StoreListener {
    fun onAvailableItemsFetchedError(fetchStatus: FetchStatus)
    fun onPurchasedItemsFetched(purchasedItems: Set<ItemId>)
    fun onPurchasedResult(purchaseResult: PurchaseResult, itemId: ItemId?)
    fun onAvailableItemsFetched(itemPrices: Map<ItemId, String>)
    fun onBillingStateChanged(state: BillingState)
}
