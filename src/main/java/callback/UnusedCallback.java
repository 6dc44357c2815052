package callback;

/** The type of AndroidLauncher.unusedCallback, which nothing sets or calls. */
public interface UnusedCallback {
}
