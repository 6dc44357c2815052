/*
 * Defines a single callback that hands back one result as a Strategy8x10 and Strategy9x11 pair.
 */
package app.callback;

import strategy.Strategy9x11;
import coordinates.Strategy8x10;

public interface ResultCallback<T> {

    void onResult(Strategy8x10 strategyCoordinates, Strategy9x11 strategy);
}
