/*
 * name() gives each product's store id directly, hence the lower-case names and the suppression.
 */
package billing

/**
 * The store's products, named by their store ids. The shop calls them ShopItem, the pre-game
 * screen PurchaseType and the game scene Product.
 */
@Suppress("EnumEntryName")
enum class ItemId {
    no_ads, unlock_all_xo_sets, unlock_all_boards, unlock_hit_and_undo, full_version
}
