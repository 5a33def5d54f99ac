package dev.teldetor.api;

import com.google.gson.JsonObject;

/**
 * A single gamemode ranking for a player.
 *
 * <p>A {@code tier} number (1 is the best) and a {@code pos} number (0 is the
 * high ranking, 1 is the low ranking). A {@code peak_tier}/{@code peak_pos}
 * high-water mark records the best ranking ever held.
 */
public record Ranking(
        int tier,
        int pos,
        int peakTier,
        int peakPos,
        long attained,
        boolean retired
) {
    /**
     * Returns a single comparable score where smaller means stronger.
     *
     * <p>The high/low split means a {@code pos} of 0 outranks {@code pos} of 1
     * within the same tier, so the score doubles the tier and adds the position.
     */
    public int score() {
        // Tier 2 high scores 4, tier 2 low scores 5 and tier 3 high scores 6, so consecutive
        // rankings differ by exactly one.
        return tier * 2 + pos;
    }

    /**
     * Returns the comparable score of the peak ranking, using the same scale as
     * {@link #score()}.
     */
    public int peakScore() {
        return peakTier * 2 + peakPos;
    }

    /**
     * Returns whether this ranking is in the high half of its tier.
     */
    public boolean isHigh() {
        return pos == 0;
    }

    /**
     * Returns whether the player has fallen since their peak, i.e. their current
     * ranking is weaker than the best they ever held.
     */
    public boolean hasDecayed() {
        // The comparison is strict, so a ranking equal to its peak has not decayed.
        return peakScore() < score();
    }

    /**
     * Returns a view of this ranking with the peak substituted in as the current
     * ranking.
     */
    public Ranking peak() {
        // The peak view keeps attained but always clears retired.
        return new Ranking(peakTier, peakPos, peakTier, peakPos, attained, false);
    }

    static Ranking parse(JsonObject json) {
        int tier = getInt(json, "tier", 0);
        // A missing, zero or negative tier means unranked, and the whole ranking is discarded.
        if (tier <= 0) {
            return null;
        }
        // Peak fields default to the current values, so a body without them never reads as
        // decayed.
        int pos = getInt(json, "pos", 0);
        return new Ranking(
                tier,
                pos,
                getInt(json, "peak_tier", tier),
                getInt(json, "peak_pos", pos),
                json.has("attained") && !json.get("attained").isJsonNull()
                        ? json.get("attained").getAsLong() : 0L,
                json.has("retired") && !json.get("retired").isJsonNull() && json.get("retired").getAsBoolean()
        );
    }

    private static int getInt(JsonObject json, String key, int fallback) {
        if (!json.has(key) || json.get(key).isJsonNull()) {
            return fallback;
        }
        try {
            return json.get(key).getAsInt();
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
