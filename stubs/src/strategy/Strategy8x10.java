// Stand-in for the Play Billing store service held in Strategy8x10.service: no store is reached and
// nothing is paid. A purchase answers CANCELLED (unpaid); only a test's own call (markPurchased)
// makes an item owned. Prices are those a test sets; owned items are kept in memory.
package strategy;

import android.app.Activity;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import billing.BillingState;
import billing.ItemId;
import billing.PurchaseResult;
import billing.StartStatus;
import billing.StoreListener;

/**
 * Every callback runs at once on the caller's thread, outside the lock, and gets a copy of the
 * state. bindLauncher reports StartStatus.OK straight away. Calls made before bindLauncher, or
 * after release, notify nobody, though setPrice and markPurchased still record their state.
 */
public class Strategy8x10 {

    public static final Strategy8x10 service = new Strategy8x10();

    private final EnumSet<ItemId> owned = EnumSet.noneOf(ItemId.class);
    private final Map<ItemId, String> prices = new EnumMap<>(ItemId.class);
    private Activity launcher;
    private StoreListener listener;

    public void bindLauncher(Activity launcher, StoreListener listener) {
        synchronized (this) {
            this.launcher = launcher;
            this.listener = listener;
        }
        listener.onBillingStateChanged(new BillingState(StartStatus.OK));
    }

    public void resume() {
        StoreListener l = listener;
        if (l != null) l.onPurchasedItemsFetched(getOwned());
    }

    public synchronized void release() {
        launcher = null;
        listener = null;
    }

    /** Answers the prices of the items on sale. */
    public void fetchPrices() {
        StoreListener l = listener;
        Map<ItemId, String> copy;
        synchronized (this) {
            copy = new EnumMap<>(prices);
        }
        if (l != null) l.onAvailableItemsFetched(copy);
    }

    public void refreshPurchases() {
        resume();
    }

    public void purchase(ItemId item) {
        StoreListener l = listener;
        if (l != null) l.onPurchasedResult(PurchaseResult.CANCELLED, item);
    }

    /** A test's own call: the price the store shows for item. */
    public synchronized void setPrice(ItemId item, String price) {
        prices.put(item, price);
    }

    /** A test's own call: item is paid for, and the bound listener hears of it. */
    public void markPurchased(ItemId item) {
        synchronized (this) {
            owned.add(item);
        }
        StoreListener l = listener;
        if (l != null) l.onPurchasedResult(PurchaseResult.SUCCEED, item);
    }

    private synchronized Set<ItemId> getOwned() {
        return EnumSet.copyOf(owned);
    }
}
