/*
 * Mirrors StoreListener's five reports under the shop's names: purchased items, start state, fetch
 * status, prices, and each purchase's result, whose item may be null.
 */
package billing

/** The shop's side of the store results, as ServiceManager hands them on. */
interface ShopListener {
    fun onPurchased(purchasedItems: Set<ItemId>)
    fun onStartResult(state: BillingState)
    fun onFetchStatus(fetchStatus: FetchStatus)
    fun onPricesSet(itemPrices: Map<ItemId, String>)
    fun onPurchaseResult(purchaseResult: PurchaseResult, item: ItemId?)
}
