/*
 * Passes view creation for an action, with or without view settings, straight to ViewFactoryImpl
 * and returns its View2.
 */
package app.factory;

import app.action.Action;

public final class ViewFactory extends BaseFactory {

    public static View2 create(Action action) {
        return ViewFactoryImpl.create(action);
    }

    public static View2 createFor(ViewSettings settings, Action action) {
        return ViewFactoryImpl.createFor(settings, action);
    }
}
