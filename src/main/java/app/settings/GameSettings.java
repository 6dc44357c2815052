/*
 * Central singleton store for app-wide settings: game options, colour sets, backgrounds, consent
 * and region flags, rate-prompt counters, hint and undo budgets, and board-unlock progress. The
 * static instance is built when the class loads, and its constructor builds the colour-set table
 * before anything else runs. load reads every value from one libGDX Preferences file and pushes
 * sound, rank, network-limit and feature-flag state into the other managers; save writes the same
 * keys back, so a key renamed in one must be renamed in the other. checkConsentRegion depends on
 * the country table that only load fills, and the install checks need setInstallType to have run.
 */
package app.settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;

import com.badlogic.gdx.utils.Json;

import game.progress.AchievementManager;
import app.layout.ThemeSelection;
import app.model.GameBoard;
import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.files.FileHandle;
import app.manager.FeatureFlags;
import app.manager.ServiceManager;
import app.manager.SoundManager;
import app.manager.StatsManager;

public final class GameSettings {

    /**
     * Name of the libGDX Preferences store; load and save must open the same one, or saved values
     * are never read back.
     */
    public final String PREFS_NAME = "TicTacToe_Blocks_Settings";
    /**
     * The single shared object that every getInstance call returns. The constructor is private, so
     * other code reaches settings only through this field.
     */
    public static GameSettings instance = new GameSettings();
    private GameVariant variant = GameVariant.CLASSIC;
    private GameBoard gameBoard = GameBoard.getDefault();
    private FirstStep firstStep = FirstStep.XO;
    private Difficulty difficulty = Difficulty.MEDIUM;
    private Side side = Side.CROSS;
    private int backgroundIndex = 0;
    /**
     * Number of backgrounds. nextBackground and previousBackground keep backgroundIndex within
     * 0..14 by wrapping at both ends.
     */
    private final int backgroundCount = 15;
    private GameMode gameMode = GameMode.ONE_PLAYER;
    private BoardStyle boardStyle = BoardStyle.BLACK;
    public boolean isParentalControlTestPassed = false;
    public boolean isAutoStartRound = false;
    private boolean isShowRateMeDialog = true;
    private int countDeclinedRateInGame = 0;
    private int countDeclinedRatePreGame = 0;
    private int countDeclinedRateInOnlineGame = 0;
    private int countDeclinedRateInLocalMultiplayerGame = 0;
    private boolean isShowRecommendApp = true;
    public boolean isShowHowToUndoAndHint = true;
    private int hintsLeft = 0;
    private int hintsTotal = 0;
    private int undosLeft = 0;
    private int undosTotal = 0;
    /**
     * Free-use counters that useUndo and useHint count down to zero. Until they reach zero, the
     * rate-me checks for undos and hints stay false. limitFreeItems(false) caps both at 1.
     */
    private int undosFreeAtFirstStart = 3;
    private int hintsFreeAtFirstStart = 3;
    private boolean isParentalGateShown = false;
    public int appVersionCode;
    public boolean isShowFirstHowTo;
    public int gameOpenCount = 0;
    /**
     * Minimum gameOpenCount for the pre-game rate prompt. Because load always adds 1 to the stored
     * count, this value is reached on the first launch.
     */
    private final int defaultOpenCount = 1;
    private boolean inAppReviewAvailable = false;
    private int age = 0;
    private ConsentStatus consentStatus = ConsentStatus.SHOW_DIALOG;
    private boolean isUserFromUSA = false;
    private boolean isUserFromRegionGDPR = false;
    private boolean isUserFromRegionLGPD = false;
    /**
     * Maps ISO3 country codes to an age-of-consent threshold read from data/GDPR_Countries.json.
     * It stays null until load succeeds in parsing that file.
     */
    private HashMap<String, Float> gdprCountryThresholds;
    private boolean isUnderAgeOfConsent;
    public int adsShownCount = 0;
    public long adsDisabledTimeMillis = 0;
    private boolean isSignInDeclined = false;
    public Gender gender = Gender.UNKNOWN;
    public String playerName;
    public String playerId;
    private String userId;
    public final int rateMeMinScore = 6;
    private boolean isRussianLocale;
    // The run length that wins, for every board
    private int pointsToWin = 5;
    private int boardSize;
    public GameBoard currentBoard;
    public boolean boardLocked;
    public String versionName;
    public boolean isInGame;
    public String sessionId;
    public PauseSource pauseReason;
    private ThemeSelection selectedSet;
    private String pendingGameId;
    private GameBoard lastUnlockedBoard;
    private int launchCount = 0;

    /**
     * Marks the locale as Russian when the default language code contains "ru", then builds the
     * colour-set table. Because this runs while the class is loading, the table exists before load
     * or any unlocked-set callback touches it.
     */
    private GameSettings() {
        if (Locale.getDefault().getLanguage().contains("ru")) {
          isRussianLocale = true;
        } else {
            isRussianLocale = false;
        }
        initSets();
    }

    /**
     * Score gate for the pre-game rate prompt: it needs at least three total wins recorded by
     * StatsManager.
     */
    private boolean hasEnoughScoreForPreGame() {
        return StatsManager.getInstance().getTotalWins() >= 3;
    }

    public static GameSettings getInstance() {
        return instance;
    }

    public GameBoard getSelectedBoard() { return currentBoard; }

    public int getAge() {
        return age;
    }

    public int getBackgroundIndex() {
        return backgroundIndex;
    }

    // The recommend scene shows on the way out of the app while this is set; it clears it once shown
    public boolean isShowRecommendApp() { return isShowRecommendApp; }

    public void setShowRecommendApp(boolean show) { isShowRecommendApp = show; }

    public ConsentStatus getConsentStatus() {
        return consentStatus;
    }

    public enum PauseSource {
        AD_FULLSCREEN_SHOWING,
        OUTSIDE_APP,
        ONLINE_SERVICE,
        IAP,
        SHARE
    }

    public enum GameMode {
        ONE_PLAYER,
        MULTI_PLAYER,
        ONLINE
    }

    /**
     * Scans the sets in insertion order for the cross/nought pair and returns its stored index. A
     * pair that was never created returns 0, which is the X_red&O_yellow slot. For example, X_cyan
     * with O_cyan maps to 0 because initSets skips that pair.
     */
    private int getSetIndex(CrossColor crossColor, NoughtColor noughtColor) {
        for (Map.Entry<String, ThemeSelection> entry : unlockedSets.entrySet()) {
            ThemeSelection value = entry.getValue();
            if (value.crossColor == crossColor &&
                    value.noughtColor == noughtColor)
                return value.index;
        }
        return 0;
    }

    public enum Side {
        CROSS,
        NOUGHT
    }

    public enum Gender {
        MALE, FEMALE, UNKNOWN
    }

    public enum Difficulty {
        EASY, MEDIUM, EXPERT, ONLINE, NONE;

        /**
         * Copied from ordinal() in the constructor, so EASY..ONLINE map to 0..3 and getLabel can
         * switch on the number. Reordering the constants changes the labels.
         */
        private int level = 0;

        Difficulty() {
            level = ordinal();
        }

        /**
         * Returns the localized name for levels 0 to 3. NONE (level 4) returns an empty string.
         */
        public String getLabel() {
            switch (level) {
                case 0:
                    return Localizer.get("easy");
                case 1:
                    return Localizer.get("medium");
                case 2:
                    return Localizer.get("expert");
                case 3:
                    return Localizer.get("online");
                default:
                    return "";
            }
        }
    }

    public enum CrossColor {

        X_red("#ff4747"),
        X_cyan("#6bd0ff"),
        X_green("#7dff63"),
        X_pink("#db48a5"),
        X_violet("#b875fd"),
        X_white("#c6cfd3");

        public String colorHex;

        CrossColor(String hex) {
            this.colorHex = hex;
        }
    }

    public enum NoughtColor {

        O_yellow("#f9fe71"),
        O_cyan("#6bd0ff"),
        O_green("#7dff63"),
        O_pink("#ff699a"),
        O_honey("ffc852"),
        O_white("#eeeeee");

        public String colorHex;

        NoughtColor(String hex) {
            this.colorHex = hex;
        }
    }

    public enum GameVariant {
        CLASSIC
    }

    public enum BoardStyle {
        BLACK,
        WHITE
    }

    public String getPendingGameId() {
        return pendingGameId;
    }

    /**
     * Returns every board up to and including the last unlocked one, in getBoards order. The debug
     * line runs before defineLastUnlockedBoard, so it can print a stale or null value.
     */
    public ArrayList<GameBoard> getUnlockedBoards() {
        ArrayList<GameBoard> lastUnlockedGameBoards = new ArrayList<>();
        Gdx.app.debug("xo", "Settings getUnlockedGameBoards: lastUnlockedGameBoard = " + getInstance().lastUnlockedBoard);
        // Must run before the loop, because the loop dereferences lastUnlockedBoard, which is
        // still null until it is defined or loaded.
        defineLastUnlockedBoard();
        for (GameBoard board : GameBoard.getBoards()) {
            if (board.ordinal() <= getInstance().lastUnlockedBoard.ordinal()) {
                lastUnlockedGameBoards.add(board);
            }
        }
        return lastUnlockedGameBoards;
    }

    public boolean isUserFromUsa() {
        return isUserFromUSA;
    }

    public boolean isTfuaAccepted() {
        return isUnderAgeOfConsent;
    }

    public boolean isRussian() {
        return isRussianLocale;
    }

    public boolean isUserFromGdpr() {
        return isUserFromRegionGDPR;
    }

    public boolean isUserFromLgpd() {
        return isUserFromRegionLGPD;
    }

    public enum FirstStep {
        X, O, XO
    }

    private boolean isTutorialShown = false;
    public boolean isFirstTimePlayingGame;
    public boolean isFirstTimePlayingBigBoard;

    public void disableRateMeDialog() {
        isShowRateMeDialog = false;
    }

    private String installType;
    private Map<String, ThemeSelection> unlockedSets;
    public boolean isRateMeDisabled = false;

    private void setLastUnlockedBoard(GameBoard lastUnlockedBoard) {
        this.lastUnlockedBoard = lastUnlockedBoard;
    }

    /**
     * Callback for the unlocked-set list from the service API. A null list is ignored, and ids
     * that don't match a key built by putSet are skipped. For each matching set, it sets the
     * enabled flag to false.
     */
    private void onUnlockedSetsLoaded(List<String> unlockedSets) {
        if (unlockedSets == null) {
            return;
        }
        for (String bindId : unlockedSets) {
            final ThemeSelection selection = this.unlockedSets.get(bindId);
            if (selection != null) {
                selection.enabled = false;
                DebugLog.log(() -> describeUnlock(selection));
            }
        }
    }

    private String describeUnlock(ThemeSelection selection) {
        return "Settings " +
                "onLoadedUnlockedSetsXO " +
                "unlock: "
                + selection.crossColor + ", " + selection.noughtColor;
    }

    /**
     * Builds the colour-set table in a fixed order, giving indices 0 to 29. X_red gets 6 noughts
     * (0-5), X_cyan 5 (6-10), X_green 4 (11-14), X_pink 4 (15-18), X_white 5 (19-23) and X_violet
     * 6 (24-29). The LinkedHashMap keeps this order for getSets and getSetIndex.
     */
    private void initSets() {
        unlockedSets = new LinkedHashMap<>();
        int i = 0;
        for (NoughtColor oc: NoughtColor.values()) {
            putSet(i++, CrossColor.X_red, oc);
        }
        for (NoughtColor oc: NoughtColor.values()) {
            if (oc != NoughtColor.O_cyan) {
                putSet(i++, CrossColor.X_cyan, oc);
            }
        }
        for (NoughtColor oc: NoughtColor.values()) {
            if (oc != NoughtColor.O_green && oc != NoughtColor.O_cyan) {
                putSet(i++, CrossColor.X_green, oc);
            }
        }
        for (NoughtColor oc: NoughtColor.values()) {
            if (oc != NoughtColor.O_pink && oc != NoughtColor.O_green) {
                putSet(i++, CrossColor.X_pink, oc);
            }
        }
        for (NoughtColor oc: NoughtColor.values()) {
            if (oc != NoughtColor.O_white) {
                putSet(i++, CrossColor.X_white, oc);
            }
        }
        for (NoughtColor oc: NoughtColor.values()) {
            putSet(i++, CrossColor.X_violet, oc);
        }
        // These lookups use the "cross&nought" key format that putSet builds. If that format
        // changed, get would return null here.
        unlockedSets.get("X_red&O_yellow").enabled = false;
        unlockedSets.get("X_red&O_cyan").enabled = false;
    }

    /**
     * Keys each set as crossName&noughtName from the enum names, for example "X_red&O_yellow". The
     * unlocked-set ids from the service and the lookups in initSets depend on this format.
     */
    private void putSet(int index, CrossColor cs, NoughtColor oc) {
        ThemeSelection selection = new ThemeSelection(index, cs, oc);
        unlockedSets.put(selection.crossColor + "&" + selection.noughtColor, selection);
    }

    private boolean isStudentOrAbove() {
        // True when a rank is loaded and it is at STUDENT or any later rank in the enum.
        return AchievementManager.getInstance().rank != null && AchievementManager.getInstance().rank.ordinal() >= AchievementManager.AchievementRank.STUDENT.ordinal();
    }

    /**
     * Needs at least 3 points of your own, and either no fewer than the AI or at most 2 behind it.
     * For example, 3 against 5 passes, 3 against 6 fails, and 2 against 0 fails. The second
     * argument is not read.
     */
    private boolean isScoreEnough(int yourScore, int secondScore, int aiScore) {
        return yourScore >= 3 && yourScore >= aiScore || yourScore >= 3 && aiScore - yourScore <= 2;
    }

    public void incrementGameOpenCount() {
        gameOpenCount++;
    }

    public void incrementRateDeclinedInGame() {
        countDeclinedRateInGame++;
    }

    public void incrementRateDeclinedPreGame() {
        countDeclinedRatePreGame++;
    }

    public void incrementRateDeclinedInOnlineGame() {
        countDeclinedRateInOnlineGame++;
    }

    // The decline counter shouldShowRateMeOnline checks for local two-player games.
    public void incrementRateDeclinedInLocalGame() {
        countDeclinedRateInLocalMultiplayerGame++;
    }
    /**
     * Only a false argument changes anything: each free counter above 1 is lowered to 1. A true
     * argument leaves both counters as they are.
     */
    public void limitFreeItems(boolean limit) {
        if (!limit) {
            if (undosFreeAtFirstStart > 1) {
                undosFreeAtFirstStart = 1;
            }
            if (hintsFreeAtFirstStart > 1) {
                hintsFreeAtFirstStart = 1;
            }
        }
    }
    /**
     * Decides whether the UMP consent dialog applies. This needs the GDPR region flag, a user not
     * under the age of consent, an install type other than "old", and the remote config switch.
     */
    public boolean shouldShowConsentDialogUMP() {
        if (DebugLog.enabled) {
            DebugLog.log("Settings isShowConsentDialogUMP: isUserFromRegionGDPR=" + isUserFromRegionGDPR + ", underTheAgeOfConsent=" + isUnderAgeOfConsent + ", isConsentDialogUMP=" + ServiceManager.getInstance().getGeneralConfig().getConfig().isConsentDialogUMP());
        }
        // installType is dereferenced here, so setInstallType must have run first.
        return isUserFromRegionGDPR && !isUnderAgeOfConsent && !installType.equals("old") && ServiceManager.getInstance().getGeneralConfig().getConfig().isConsentDialogUMP();
    }
    public boolean isAdsDisabled() {
        return FeatureFlags.instance.isAdsDisabled();
    }
    public boolean isNoAds() {
        return FeatureFlags.instance.isAdsDisabled();
    }
    public boolean shouldShowAds() { return isAdsDisabled(); }

    public boolean isAdsDisabledFlag() { return isAdsDisabled(); }

    public boolean isAdsRemoved() {
        return false;
    }
    /**
     * Sign-in starts only for non-"old" installs, when sign-in wasn't declined and the age is 13
     * or more. With the default age of 0 it stays false until setAge runs.
     */
    public boolean shouldStartSignIn() {
        Gdx.app.debug("xo", "Settings isStartSignIn isSignInDeclined = " + isSignInDeclined + ", age = " + age);

        return isNotOldInstall() && !isSignInDeclined && age >= 13;
    }

    public void setPendingGameId(String pendingGameId) {
        this.pendingGameId = pendingGameId;
    }

    /**
     * Compares against the literal "old". A null installType, meaning setInstallType was not
     * called, fails here.
     */
    public boolean isNotOldInstall() {
        return !getInstance().installType.equals("old");
    }

    public void setFirstStep(FirstStep step) {
        firstStep = step;
    }

    public void setSignInDeclined(boolean declined) {
        isSignInDeclined = declined;
    }

    public void setInstallType(String installType) {
        this.installType = installType;
    }

    /**
     * DISAGREED denies consent, and every status except UNKNOWN allows it. UNKNOWN with a known
     * age allows it. UNKNOWN with age 0 asks checkConsentRegion, which also rewrites the region
     * and consent fields.
     */
    public boolean isConsentAllowed() {
        switch (consentStatus) {
            case DISAGREED:
                return false;
            case UNKNOWN:
                // Example: age 0 in a country with threshold 16. checkConsentRegion returns false
                // and sets NOT_REQUIRED, so this returns true. A country not in the table also
                // returns false, so consent is allowed and the status stays UNKNOWN.
                if (age == 0) {
                    return !checkConsentRegion();
                }
                return true;
            default:
                return true;
        }
    }

    // Looks up the device country in the GDPR age table and updates the region and consent flags.
    public boolean checkConsentRegion() {
        // The region flags below are only ever set here, never cleared. A value that load restored
        // as true stays true.
        if (DebugLog.enabled) {
            Gdx.app.debug("xo", "Locale: " + Locale.getDefault().getDisplayCountry() + ", displName = "
                    + Locale.getDefault().getDisplayName() + ", country: " + Locale.getDefault().getCountry()
                    + ", displVariant: " + Locale.getDefault().getDisplayVariant() + ", age=" + age);
        }
        // Stays null when the country is missing from the table or can't be resolved. That null
        // selects the fallback branch at the end.
        Float ageOfConsent = null;
        try {
            // getISO3Country throws MissingResourceException when the locale's country has no
            // three-letter code. That exception is handled below.
            String iso3Country = Locale.getDefault().getISO3Country();
            if (iso3Country != null && !iso3Country.isEmpty()) {
                ageOfConsent = gdprCountryThresholds.get(iso3Country);
                isUserFromUSA = iso3Country.equals("USA");
                isUserFromRegionLGPD = iso3Country.equals("BRA");
            }
        } catch (MissingResourceException e) {
            // Fallback when there is no ISO3 code: a country code containing "ES" uses the ESP
            // threshold, and any other code leaves ageOfConsent null.
            Gdx.app.error("xo", "", e);
            if (Locale.getDefault().getCountry() != null && Locale.getDefault().getCountry().contains("ES")) {
                ageOfConsent = gdprCountryThresholds.get("ESP");
            }
        }
        // A threshold was found, so the country is in the GDPR table. It is marked GDPR unless it
        // was already flagged as USA or Brazil.
        if (ageOfConsent != null) {
            if (!isUserFromUSA && !isUserFromRegionLGPD) {
                isUserFromRegionGDPR = true;
            }
            // The threshold is a Float and is truncated to int. For example, at threshold 16, age
            // 16 passes and returns true, leaving consentStatus unchanged, while age 15 falls
            // through.
            if (getInstance().getAge() >= ageOfConsent.intValue()) {
                isUnderAgeOfConsent = false;
                return true;
            }
            // An under-age user in a listed country gets NOT_REQUIRED and the under-age flag, and
            // the method returns false.
            consentStatus = ConsentStatus.NOT_REQUIRED;
            isUnderAgeOfConsent = true;
            return false;
        }
        // No threshold: 13 is the cut-off, inclusive, so age 13 and the default 0 both count as
        // under age. The status is reset to UNKNOWN either way.
        if (age <= 13) {
            isUnderAgeOfConsent = true;
        } else {
            isUnderAgeOfConsent = false;
        }
        consentStatus = ConsentStatus.UNKNOWN;
        return false;
    }

    public enum ConsentStatus {
        UNKNOWN, NOT_REQUIRED, SHOW_DIALOG, AGREED, DISAGREED
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        this.consentStatus = consentStatus;
    }

    public void setBackgroundIndex(int backgroundIndex) {
        this.backgroundIndex = backgroundIndex;
    }

    public void setInAppReviewAvailable(boolean set) {
        inAppReviewAvailable = set;
    }

    public boolean isInAppReviewAvailable() {
        return inAppReviewAvailable;
    }

    public void setPointsToWin(int value) {
        pointsToWin = value;
    }

    public int getPointsToWin() {
        return pointsToWin;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode mode) {
        gameMode = mode;
    }

    public Side getSide() {
        return side;
    }

    public boolean isVsComputer() {
        return gameMode == GameMode.ONE_PLAYER;
    }

    public void setSide(Side side) {
        Gdx.app.debug("xo", "Settings set side = " + side);
        this.side = side;
    }

    public GameVariant getVariant() {
        return variant;
    }

    public int getBoardSize() {
        return boardSize;
    }

    public void setDifficulty(Difficulty difficulty) {
        this.difficulty = difficulty;
    }

    public void setGameBoard(GameBoard gameBoard) {
        this.gameBoard = gameBoard;
    }

    public GameBoard getGameBoard() {
        return gameBoard;
    }

    public void setBoardSize(int gameSize) {
        boardSize = gameSize;
    }

    /**
     * Restores all settings from preferences and pushes state into SoundManager,
     * AchievementManager, the network limits and FeatureFlags. Enum fields use valueOf, which
     * throws IllegalArgumentException if a stored name no longer matches a constant.
     */
    public void load() {
        Preferences prefs = Gdx.app.getPreferences(PREFS_NAME);
        String preferredLanguage = prefs.getString("language", "");
        // A saved language overrides the system one. The choice must be set before loadStrings, so
        // that strings load for that language.
        if (!preferredLanguage.isEmpty()) {
            Localizer.setLanguage(Localizer.Language.valueOf(preferredLanguage));
        } else {
            Localizer.setSystemLanguage();
        }
        Localizer.loadStrings();
        backgroundIndex = prefs.getInteger("backgroundIndex", 0);
        age = prefs.getInteger("age", 0);
        isUnderAgeOfConsent = prefs.getBoolean("TFUA", false);
        consentStatus = ConsentStatus.valueOf(prefs.getString("consentStatus", ConsentStatus.UNKNOWN.toString()));
        isUserFromUSA = prefs.getBoolean("isUserFromUSA", false);
        isUserFromRegionLGPD = prefs.getBoolean("isUserFromRegionLGPD", false);
        isUserFromRegionGDPR = prefs.getBoolean("isUserFromRegionGDPR", false);
        instance.side = Side.valueOf(prefs.getString("side", Side.CROSS.toString()));
        instance.difficulty = Difficulty.valueOf(prefs.getString("difficulty", instance.difficulty.toString()));
        instance.firstStep = FirstStep.valueOf(prefs.getString("firstStep", FirstStep.XO.toString()));
        instance.gameBoard = GameBoard.valueOf(prefs.getString("gameBoard", GameBoard.getDefault().toString()));
        instance.boardStyle = BoardStyle.valueOf(prefs.getString("gameBoardStyle", BoardStyle.BLACK.toString()));

        // Missing colour keys default to X_red and O_yellow, which is the index-0 set.
        CrossColor selectedStyle = null;
        String styleString = prefs.getString("x_color", null);
        if (styleString == null) {
            selectedStyle = CrossColor.X_red;
        } else {
            selectedStyle = CrossColor.valueOf(styleString);
        }
        NoughtColor selectedVariant = null;
        String variantString = prefs.getString("o_color", null);
        if (variantString == null) {
            selectedVariant = NoughtColor.O_yellow;
        } else {
            selectedVariant = NoughtColor.valueOf(variantString);
        }
        // Builds a new ThemeSelection rather than reusing the map entry, so changes to selectedSet
        // don't reach unlockedSets. This is why resetSets clears both.
        selectedSet = new ThemeSelection(getSetIndex(selectedStyle, selectedVariant),
                selectedStyle,
                selectedVariant);
        // Results come back through onUnlockedSetsLoaded. The table it edits was already built in
        // the constructor.
        ServiceManager.getInstance().serviceApi.loadUnlockedSets(list -> onUnlockedSetsLoaded(list));
        String lastUnlockedBoard = prefs.getString("lastUnlockedBoard", null);
        if (lastUnlockedBoard != null) {
            setLastUnlockedBoard(GameBoard.valueOf(lastUnlockedBoard));
        }
        SoundManager.getInstance().setSoundEnabled(prefs.getBoolean("isSoundOn", true));
        SoundManager.getInstance().setMusicEnabled(prefs.getBoolean("isMusicOn", false));
        isShowRateMeDialog = prefs.getBoolean("isShowRateMeDialog4", true);
        countDeclinedRateInGame = prefs.getInteger("countDeclinedRateInGame4", 0);
        countDeclinedRatePreGame = prefs.getInteger("countDeclinedRatePreGame4", 0);
        countDeclinedRateInLocalMultiplayerGame = prefs.getInteger("countDeclinedRateInLocalMultiplayerGame", 0);
        countDeclinedRateInOnlineGame = prefs.getInteger("countDeclinedRateInOnlineGame1", 0);
        isShowRecommendApp = prefs.getBoolean("isShowRecommendApp5", true);

        isShowHowToUndoAndHint = prefs.getBoolean("isShowHowToUndoAndHint", true);

        isParentalControlTestPassed = prefs.getBoolean("isParentalControlTestPassed", false);
        // Every load counts as one more open. The incremented value is stored back only when save
        // runs.
        gameOpenCount = prefs.getInteger("gameOpenCount", 0);
        gameOpenCount += 1;

        // The current field values serve as defaults, so a fresh install starts with 3 free hints
        // and 3 free undos.
        hintsFreeAtFirstStart = prefs.getInteger("hintsFreeAtFirstStart", hintsFreeAtFirstStart);
        undosFreeAtFirstStart = prefs.getInteger("undosFreeAtFirstStart", undosFreeAtFirstStart);

        isParentalGateShown = prefs.getBoolean("isParentalGateShown", isParentalGateShown);
        isSignInDeclined = prefs.getBoolean("isSignInDeclined", false);
        gender = Gender.valueOf(prefs.getString("gender", Gender.UNKNOWN.toString()));
        // Passes the stored rank name to AchievementManager. The rank read by isStudentOrAbove and
        // the rate checks depends on this call.
        AchievementManager.getInstance().loadRankFromSettings(prefs.getString("currentRank"));
        isParentalGateShown = prefs.getBoolean("isParentalGateShown", isParentalGateShown);
        // If the file is missing or fails to parse, the error is only logged and
        // gdprCountryThresholds keeps its earlier value, which is null on first load.
        try {
            FileHandle gdprFile = Gdx.files.internal("data/GDPR_Countries.json");
            Json json = new Json();
            gdprCountryThresholds = json.fromJson(HashMap.class, gdprFile);
        } catch (Exception e) {
            Gdx.app.log("xo", "loading json gdpr", e);
        }
        isFirstTimePlayingBigBoard = prefs.getBoolean("isFirstTimePlayingBigBoard", true);
        isFirstTimePlayingGame = prefs.getBoolean("isFirstTimePlayingGame", true);

        isShowFirstHowTo = prefs.getBoolean("isShowFirstHowTo", true);
        isAutoStartRound = prefs.getBoolean("isAutoStartRound", false);

        adsDisabledTimeMillis = prefs.getLong("adsDisabledTimeMillisec", 0);
        // The network limits and feature flags read their own keys from this same Preferences
        // object.
        ServiceManager.getInstance().getNetLimits().loadFromSettings(prefs);
        FeatureFlags.instance.load(prefs);
    }

    public int getGameBoardIndex() {
        return GameBoard.indexOf(gameBoard);
    }

    public FirstStep getFirstStep() {
        return firstStep;
    }

    /**
     * Per-game budget by difficulty: EASY 3, MEDIUM 2, EXPERT 1, and ONLINE or NONE 0.
     * getUndosForDifficulty uses the same table.
     */
    private int getHintsForDifficulty() {
        switch (difficulty) {
            case EASY: return 3;
            case MEDIUM: return 2;
            case EXPERT: return 1;
            default: return 0;
        }
    }

    private int getUndosForDifficulty() {
        switch (difficulty) {
            case EASY: return 3;
            case MEDIUM: return 2;
            case EXPERT: return 1;
            default: return 0;
        }
    }

    /**
     * Refills hints and undos from the current difficulty, so it must run after setDifficulty to
     * pick up the new level. For example, a MEDIUM game starts with 2 of each.
     */
    public void resetHintsAndUndos() {
        hintsTotal = getHintsForDifficulty();
        undosTotal = getUndosForDifficulty();
        hintsLeft = hintsTotal;
        undosLeft = undosTotal;
    }

    public int getHintsLeft() {
        return hintsLeft;
    }

    public int getHintsTotal() {
        return hintsTotal;
    }

    public int getUndosLeft() {
        return undosLeft;
    }

    public BoardStyle getBoardStyle() {
        return boardStyle;
    }

    public int getUndosTotal() {
        return undosTotal;
    }

    /**
     * Blocked by the feature flag, and false when no hints remain. Otherwise it is true only once
     * the free hints are used up, for example after the third useHint on a fresh install.
     */
    public boolean shouldShowRateMeForHints() {
        if (FeatureFlags.instance.isRateMeBlocked()) {
            return false;
        }
        if (hintsLeft == 0) {
            return false;
        }
        return hintsFreeAtFirstStart == 0;
    }

    public boolean shouldShowRateMeForUndos() {
        if (FeatureFlags.instance.isRateMeBlocked()) {
            return false;
        }
        if (undosLeft == 0) {
            return false;
        }
        return undosFreeAtFirstStart == 0;
    }

    public boolean shouldShowAdForHint() { return shouldShowRateMeForHints(); }

    public boolean shouldShowAdForUndo() { return shouldShowRateMeForUndos(); }

    /**
     * All must hold: rate limits are available, the dialog isn't disabled, it was declined fewer
     * than 2 times before a game, the rank is STUDENT or higher or there are at least 3 total
     * wins, and there has been at least one open.
     */
    public boolean shouldShowRatePreGame() {

        if (Gdx.app.getLogLevel() != Application.LOG_NONE) {

            Gdx.app.debug("xo", "Settings, isShowRateMeDialog, gameOpenCount = " + gameOpenCount + ", currentRank = " +
                    AchievementManager.getInstance().rank + ", isShowRateMeDialog = " + isShowRateMeDialog + ", rateMeDeclinedCountPreGame = "
                    + countDeclinedRatePreGame + ", rateLimitsConfig.isShow=" + ServiceManager.getInstance().getRateLimits().isAvailable()
                    + ", isShowRateMeDialogInPreGameAccordingToScore()=" + hasEnoughScoreForPreGame());
        }

        return ServiceManager.getInstance().getRateLimits().isAvailable() && isShowRateMeDialog &&
                countDeclinedRatePreGame < 2 && (isStudentOrAbove() || hasEnoughScoreForPreGame())
                && gameOpenCount >= defaultOpenCount;
    }

    /**
     * scores must have at least three entries. Index 0 is the player's score and index 2 is the
     * AI's, both passed to isScoreEnough, while index 1 is ignored.
     */
    public boolean shouldShowRateMeForScores(int[] scores) {

        if (Gdx.app.getLogLevel() != Application.LOG_NONE) {

            Gdx.app.debug("xo", "Settings, isShowRateMeDialog, gameOpenCount = " + gameOpenCount + ", currentRank = " +
                    AchievementManager.getInstance().rank + ", isShowRateMeDialog = " + isShowRateMeDialog + ", rateMeDeclinedCountInGame = "
                    + countDeclinedRateInGame + ", ServiceManager.Get().getRateLimits().isShow() = " + ServiceManager.getInstance().getRateLimits().isAvailable());
        }

        // A single in-game decline is enough to stop this prompt, because the counter has to be
        // exactly 0.
        return ServiceManager.getInstance().getRateLimits().isAvailable() && isShowRateMeDialog &&
                (countDeclinedRateInGame == 0  && (isStudentOrAbove() || isScoreEnough(scores[0], scores[1], scores[2])));
    }

    /**
     * Besides the rate limits and the dialog switch, this passes only while
     * countDeclinedRateInOnlineGame is zero.
     */
    public boolean shouldShowRateMeLocal() {
        if (Gdx.app.getLogLevel() != Application.LOG_NONE) {

            Gdx.app.debug("xo", "Settings, isShowRateMeDialog, gameOpenCount = " + gameOpenCount + ", currentRank = " +
                    AchievementManager.getInstance().rank + ", isShowRateMeDialog = " + isShowRateMeDialog + ", countDeclinedRateInLocalMultiplayerGame = "
                    + countDeclinedRateInLocalMultiplayerGame + ", ServiceManager.Get().getRateLimits().isShow() = " + ServiceManager.getInstance().getRateLimits().isAvailable());
        }
        return ServiceManager.getInstance().getRateLimits().isAvailable() && isShowRateMeDialog &&
                (countDeclinedRateInOnlineGame == 0);
    }

    /**
     * Besides the rate limits and the dialog switch, this needs
     * countDeclinedRateInLocalMultiplayerGame to be zero and a score of at least 3.
     */
    public boolean shouldShowRateMeOnline(int score) {

        if (Gdx.app.getLogLevel() != Application.LOG_NONE) {

            Gdx.app.debug("xo", "Settings, isShowRateMeDialog, gameOpenCount = " + gameOpenCount + ", currentRank = " +
                    AchievementManager.getInstance().rank + ", isShowRateMeDialog = " + isShowRateMeDialog + ", countDeclinedRateInOnlineGame = "
                    + countDeclinedRateInOnlineGame + ", ServiceManager.Get().getRateLimits().isShow() = " + ServiceManager.getInstance().getRateLimits().isAvailable());
        }
        return ServiceManager.getInstance().getRateLimits().isAvailable() && isShowRateMeDialog &&
                (countDeclinedRateInLocalMultiplayerGame == 0) && score >= 3;
    }

    /**
     * The free counter stops at zero, while hintsLeft is decremented on every call. Callers
     * compare getHintsLeft against zero before calling.
     */
    public void useHint() {
        if (hintsFreeAtFirstStart > 0) {
            hintsFreeAtFirstStart--;
        }
        hintsLeft--;
    }

    /**
     * Same as useHint: the free undo counter stops at zero, and undosLeft is decremented on every
     * call.
     */
    public void useUndo() {
        if (undosFreeAtFirstStart > 0) {
            undosFreeAtFirstStart--;
        }
        undosLeft--;
    }

    public void markParentalGateShown() {
        isParentalGateShown = true;
    }

    public boolean isParentalGateShown() {
        return isParentalGateShown;
    }

    /**
     * Sets the unlock point to the currently chosen board, whatever progress has been recorded.
     */
    public void resetLastUnlockedBoardToBoard() {
        lastUnlockedBoard = gameBoard;
    }

    /**
     * Sets the unlock point to GameBoard.getLast(), which makes every board up to that one
     * unlocked.
     */
    public void resetLastUnlockedBoard() {
        lastUnlockedBoard = GameBoard.getLast();
    }

    public int getGameOpenCount() {
        return gameOpenCount;
    }

    /**
     * Only ever raises lastUnlockedBoard: first to the achievement maximum, then to any later
     * board whose win count is enough.
     */
    public void defineLastUnlockedBoard() {
        GameBoard lastCompleteBoard = AchievementManager.getInstance().getMaxUnlockedBoard();

        if(lastUnlockedBoard == null || lastUnlockedBoard.ordinal() < lastCompleteBoard.ordinal()) {
                lastUnlockedBoard = lastCompleteBoard;
        }
        // Unless the last board is already unlocked, unlock the furthest board whose win requirement is met
        GameBoard[] gameBoards  = GameBoard.getBoards();
        // Starts from the current value, so if no later board qualifies, the final comparison
        // leaves it unchanged.
        GameBoard newCompletion = lastUnlockedBoard;
        if(lastUnlockedBoard != gameBoards[gameBoards.length - 1]) {

            // Later qualifying boards overwrite earlier ones, so boards in between can be skipped.
            // For example, with A, B, C, D unlocked to B, too few wins on C and enough on D, the
            // result is D.
            for (int i = 1; i < gameBoards.length; i++) {
                if (gameBoards[i].ordinal() > lastUnlockedBoard.ordinal()) {
                    int wins = StatsManager.getInstance().getWinsOnBoard(gameBoards[i]);
                    int need = gameBoards[i].getRequiredWins();
                    if (wins >= need) {
                        newCompletion = gameBoards[i];
                    }
                }
            }
            if (newCompletion.ordinal() > lastUnlockedBoard.ordinal()) {
                lastUnlockedBoard = newCompletion;
            }
        }
        Gdx.app.debug("xo", "Settings defineLastUnlockedBoard: lastUnlockedGameBoard = " + lastUnlockedBoard);
    }
    /**
     * Up moves X to XO, XO to O, and O to X. Down goes the other way round. Any value always
     * reaches all three in three steps.
     */
    public void cycleFirstStep(boolean up) {
        switch (getInstance().getFirstStep()) {
            case X:
                if (up) {
                    getInstance().setFirstStep(FirstStep.XO);
                } else {
                    getInstance().setFirstStep(FirstStep.O);
                }
                break;
            case O:
                if (up) {
                    getInstance().setFirstStep(FirstStep.X);
                } else {
                    getInstance().setFirstStep(FirstStep.XO);
                }
                break;
            case XO:
                if (up) {
                    getInstance().setFirstStep(FirstStep.O);
                } else {
                    getInstance().setFirstStep(FirstStep.X);
                }
                break;
            default:
                break;
        }
    }
/**
 * Walks GameBoard.values() from index 1 and returns the first board whose recorded wins are below
 * its requirement. Index 0 is never returned, and null means every checked board has been met.
 */
public GameBoard getFirstLockedBoard() {
    GameBoard[] boards = GameBoard.values();

    for (int i = 1; i < boards.length; i++) {

    int wins = StatsManager.getInstance().getWinsOnBoard(boards[i]);
    int need = boards[i].getRequiredWins();
        if (wins < need) {
        return boards[i];
    }
    }
    return null;
}
    /**
     * Up moves EASY to MEDIUM, MEDIUM to EXPERT, and EXPERT to EASY. Down is the reverse. ONLINE
     * and NONE are left unchanged.
     */
    public void cycleDifficulty(boolean up) {
        switch (getInstance().getDifficulty()) {
            case EASY:
                if (up) {
                    getInstance().setDifficulty(Difficulty.MEDIUM);
                } else {
                    getInstance().setDifficulty(Difficulty.EXPERT);
                }
                break;
            case MEDIUM:
                if (up) {
                    getInstance().setDifficulty(Difficulty.EXPERT);
                } else {
                    getInstance().setDifficulty(Difficulty.EASY);
                }
                break;
            case EXPERT:
                if (up) {
                    getInstance().setDifficulty(Difficulty.EASY);
                } else {
                    getInstance().setDifficulty(Difficulty.MEDIUM);
                }
                break;
            default:
                break;
        }
    }
    public Difficulty getDifficulty() {
        return difficulty;
    }

    /**
     * Computes the unlock point only when neither load nor an earlier call has set it.
     */
    public void ensureLastUnlockedBoard() {
        if (lastUnlockedBoard == null) {
            defineLastUnlockedBoard();
        }
    }

    /**
     * Lazily defines the unlock point on first use. save relies on this, so a null value is filled
     * in before it is written.
     */
    public GameBoard getLastUnlockedBoard() {
        if (lastUnlockedBoard == null) {
            defineLastUnlockedBoard();
        }
        return lastUnlockedBoard;
    }
    /**
     * Sets the value directly, with no comparison, so unlike defineLastUnlockedBoard it can also
     * move the unlock point backwards.
     */
    public void updateLastUnlockedBoard(GameBoard newLvl) {

        lastUnlockedBoard = newLvl;
        Gdx.app.debug("xo", "Settings updateLastUnlockedBoardOnRankReceived: lastUnlockedGameBoard = " + lastUnlockedBoard);
    }

    /**
     * Wraps forward: index 14 goes to 0.
     */
    public void nextBackground() {
        if (backgroundIndex < backgroundCount - 1) {
            backgroundIndex++;
        } else {
            backgroundIndex = 0;
        }
    }
    /**
     * Wraps backward: index 0 goes to 14.
     */
    public void previousBackground() {
        if (backgroundIndex > 0) {
            backgroundIndex--;
        } else {
            backgroundIndex = backgroundCount - 1;
        }
    }
    /**
     * Writes every key that load reads, then flushes, and only after that sends the colour sets to
     * the service API. Any exception is logged and not rethrown, so a failure here is only visible
     * in the log.
     */
    public void save() {
        try {
            Preferences prefs = Gdx.app.getPreferences(PREFS_NAME);
            prefs.putString("language", Localizer.getLanguage().toString());
            prefs.putBoolean("isShowRateMeDialog4", isShowRateMeDialog);
            prefs.putInteger("countDeclinedRateInGame4", countDeclinedRateInGame);
            prefs.putInteger("countDeclinedRatePreGame4", countDeclinedRatePreGame);
            prefs.putInteger("countDeclinedRateInOnlineGame1", countDeclinedRateInOnlineGame);
            prefs.putInteger("countDeclinedRateInLocalMultiplayerGame", countDeclinedRateInLocalMultiplayerGame);
            prefs.putBoolean("isShowRecommendApp5", isShowRecommendApp);

            prefs.putBoolean("isShowHowToUndoAndHint", isShowHowToUndoAndHint);
            prefs.putBoolean("isParentalControlTestPassed", isParentalControlTestPassed);
            prefs.putString("side", side.toString());
            prefs.putString("difficulty", difficulty.toString());
            prefs.putString("firstStep", firstStep.toString());
            prefs.putString("gameBoard", gameBoard.toString());
            prefs.putString("gameBoardStyle", boardStyle.toString());
            // selectedSet is set only by load or setSelectedSet. It must be non-null here, or the
            // exception handler skips the rest of the save.
            prefs.putString("x_color", selectedSet.crossColor.toString());
            prefs.putString("o_color", selectedSet.noughtColor.toString());
            prefs.putInteger("backgroundIndex", backgroundIndex);
            prefs.putBoolean("isSoundOn", SoundManager.getInstance().isSoundEnabled());
            prefs.putBoolean("isMusicOn", SoundManager.getInstance().isMusicEnabled());
            prefs.putInteger("gameOpenCount", gameOpenCount);
            prefs.putInteger("age", age);
            prefs.putBoolean("TFUA", isUnderAgeOfConsent);
            prefs.putString("consentStatus", consentStatus.toString());
            prefs.putBoolean("isSignInDeclined", isSignInDeclined);
            // Stores a null rank when none is loaded, which load passes back to
            // loadRankFromSettings.
            prefs.putString("currentRank", AchievementManager.getInstance().rank != null ? AchievementManager.getInstance().rank.toString() : null);

            prefs.putString("gender", gender.toString());
            prefs.putBoolean("isUserFromUSA", isUserFromUSA);
            prefs.putBoolean("isUserFromRegionLGPD", isUserFromRegionLGPD);
            prefs.putBoolean("isUserFromRegionGDPR", isUserFromRegionGDPR);
            prefs.putBoolean("isFirstTimePlayingGame", isFirstTimePlayingGame);
            prefs.putBoolean("isFirstTimePlayingBigBoard", isFirstTimePlayingBigBoard);
            prefs.putBoolean("isShowFirstHowTo", isShowFirstHowTo);
            prefs.putBoolean("isAutoStartRound", isAutoStartRound);
            prefs.putLong("adsDisabledTimeMillisec", adsDisabledTimeMillis);

            prefs.putBoolean("isParentalGateShown", isParentalGateShown);

            prefs.putInteger("undosFreeAtFirstStart", undosFreeAtFirstStart);
            prefs.putInteger("hintsFreeAtFirstStart", hintsFreeAtFirstStart);
            // getLastUnlockedBoard may run defineLastUnlockedBoard here, so saving can also move
            // the unlock point forward.
            if (getLastUnlockedBoard() != null) {
                prefs.putString("lastUnlockedBoard", getLastUnlockedBoard().toString());
            }
            ServiceManager.getInstance().getNetLimits().saveSettings(prefs);
            FeatureFlags.instance.save(prefs);

            // Nothing written above is persisted until this flush. The service call below runs
            // only after the flush succeeds.
            prefs.flush();
            ServiceManager.getInstance().serviceApi.saveUnlockedSets(unlockedSets);
        } catch (Exception exc) {
            Gdx.app.error("xo", "save settings", exc);
        }
    }

    /**
     * Falls back to the localized "user" string until setUserId supplies a value.
     */
    public String getUserId() {
        if (userId == null) {
            return Localizer.get("user");
        }
        return userId;
    }

    /**
     * Returns a new list in table order, but the ThemeSelection objects are the same ones held in
     * the map. Changing an item's enabled flag changes the stored set.
     */
    public List<ThemeSelection> getSets() {
        List<ThemeSelection> sets = new LinkedList<>(unlockedSets.values());
        return sets;
    }

    public ThemeSelection getSelectedSet() {
        return selectedSet;
    }

    public void setSelectedSet(ThemeSelection selectedColor) {
        this.selectedSet = selectedColor;
    }

    /**
     * Sets enabled to false on every set in the table, and then on selectedSet. selectedSet may be
     * a separate object from the table entries.
     */
    public void resetSets() {
        for (String key : unlockedSets.keySet()) {
            unlockedSets.get(key).enabled = false;
        }
        resetSelectedSet();
    }

    /**
     * Does nothing when no set has been selected yet.
     */
    public void resetSelectedSet() {
        if (selectedSet != null) {
            selectedSet.enabled = false;
        }
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setAge(int age) {
        this.age = age;
    }
}
