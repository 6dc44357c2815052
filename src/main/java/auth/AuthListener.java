/*
 * A single callback taking a boolean, so a Java or Kotlin lambda can implement it.
 */
package auth;

/** Answers an interactive sign-in once: true when signed in. */
public interface AuthListener {
    void onResult(boolean signedIn);
}
