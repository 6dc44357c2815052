/*
 * Receives each new scene through a single call with no result.
 */
package ub;

import com.badlogic.gdx.Screen;

/** Shows the scene SceneManager hands over; the previous one is already disposed by then. */
public interface ScreenHolder {
    void setScene(Screen scene);
}
