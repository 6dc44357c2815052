/*
 * Holds the online play limits: an on switch, the regions where play is off, a time period, counts
 * of games and minutes, and a room lifespan. The empty constructor keeps the defaults for filling
 * by field name. The full constructor sets every field, and afterwards only getters read them
 * back.
 */
package fendevik.studio.tictactoe.service.config;

import java.util.List;

import app.config.TimePeriod;

/**
 * The online play limits, filled by libGDX Json from the remote config. A limit of 0 means none;
 * with no maxTimePeriod the counters are not checked.
 */
public class MultiPlayerNetLimitsConfig {
    private boolean isEnabled = true;
    /**
     * Null until the config names a list; no empty list is put in its place.
     */
    private List<String> disabledRegions;
    private TimePeriod maxTimePeriod;
    /**
     * Plain ints, so a count the config leaves out reads as 0, as does the minutes field below.
     */
    private int maxPlayedGames;
    private int maxPlayedMinutes;
    /**
     * Boxed, so a lifespan the config leaves out stays null, apart from any number it gives.
     */
    private Integer createdRoomLifespanMinutes;

    public MultiPlayerNetLimitsConfig() {
    }

    public MultiPlayerNetLimitsConfig(boolean isEnabled, List<String> disabledRegions, TimePeriod maxTimePeriod,
                                      int maxPlayedGames, int maxPlayedMinutes, Integer createdRoomLifespanMinutes) {
        this.isEnabled = isEnabled;
        this.disabledRegions = disabledRegions;
        this.maxTimePeriod = maxTimePeriod;
        this.maxPlayedGames = maxPlayedGames;
        this.maxPlayedMinutes = maxPlayedMinutes;
        this.createdRoomLifespanMinutes = createdRoomLifespanMinutes;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public List<String> getDisabledRegions() {
        return disabledRegions;
    }

    public TimePeriod getMaxTimePeriod() {
        return maxTimePeriod;
    }

    public int getMaxPlayedGames() {
        return maxPlayedGames;
    }

    public int getMaxPlayedMinutes() {
        return maxPlayedMinutes;
    }

    public Integer getCreatedRoomLifespanMinutes() {
        return createdRoomLifespanMinutes;
    }

    @Override
    public String toString() {
        return "MultiPlayerNetLimitsConfig{enabled=" + isEnabled + ", disabledRegions=" + disabledRegions + ", maxTimePeriod="
                + maxTimePeriod + ", maxPlayedGames=" + maxPlayedGames + ", maxPlayedMinutes=" + maxPlayedMinutes
                + ", createdRoomLifespanMinutes=" + createdRoomLifespanMinutes + "}";
    }
}
