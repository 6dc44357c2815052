/*
 * Holds four link strings as public fields set by name. Each starts as an empty string, and
 * toString prints them all for logs.
 */
package fendevik.studio.tictactoe.service.config;

/**
 * The contact and store links, filled by libGDX Json from the remote config; they stay empty
 * until the remote config names them.
 */
public class LinksConfig {
    public String email = "";
    public String telegram = "";
    public String moreGames = "";
    public String recommendedApp = "";

    @Override
    public String toString() {
        return "LinksConfig{email=" + email + ", telegram=" + telegram + ", moreGames=" + moreGames
                + ", recommendedApp=" + recommendedApp + "}";
    }
}
