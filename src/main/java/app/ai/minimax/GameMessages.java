/*
 * Builds the game's status strings from Localizer keys, often joining a seed's symbol with a
 * translated phrase. In Hebrew the symbol goes after the phrase, and the win and lose texts drop
 * the separate "you" word.
 */
package app.ai.minimax;

import app.settings.Localizer;

import com.veldenix.shared.multiplayer.data.Seed;

public class GameMessages {

    /**
     * In English the result is the symbol, then " - ", then the game_goes_first text; Hebrew swaps
     * the two ends around the same separator.
     */
    public String goesFirstText(Seed seed) {
        if (Localizer.getLanguage() == Localizer.Language.HE) {
            // Appending an empty string turns the symbol into a String.
            return Localizer.concat(Localizer.localize("game_goes_first"), " - ", seed.symbol + "");
        } else {
            return Localizer.concat(seed.symbol + "", " - ", Localizer.localize("game_goes_first"));
        }
    }

    public String opponentFirstTurnText() {
        return Localizer.localize("opponent_first_turn");
    }

    public String tieText() {
        return Localizer.localize("game_tie");
    }

    public String youGoFirstText() {
        return Localizer.concat(Localizer.localize("game_you"), " ", Localizer.localize("game_go_first"));
    }

    public String loseText() {
        return Localizer.getLanguage() == Localizer.Language.HE ?
                Localizer.localize("game_lose") :
                Localizer.concat(Localizer.localize("game_you"), " ", Localizer.localize("game_lose"));
    }

    public String turnText(Seed seed) {
        if (Localizer.getLanguage() == Localizer.Language.HE) {
            return Localizer.concat(Localizer.localize("game_turn"), " - ", seed.symbol + "");
        } else {
            return Localizer.concat(seed.symbol + "", " - ", Localizer.localize("game_turn"));
        }
    }
    
    public String wonText() {
        return Localizer.getLanguage() == Localizer.Language.HE ?
                Localizer.localize("game_won") :
                Localizer.concat(Localizer.localize("game_you"), " ", Localizer.localize("game_won"));
    }

    public String seedWonText(Seed seed) {
        return Localizer.concat(seed.symbol + "", " ", Localizer.localize("game_won"));
    }

    /**
     * The flag picks one of two keys; no seed symbol is added.
     */
    public String timeoutText(boolean isTimedOut) {
        return Localizer.localize(isTimedOut ? "timeout_lose" : "timeout_opponent");
    }
}
