package dev.teldetor.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A player's resolved profile for a single source: their overall score, region,
 * and every gamemode ranking the source reports.
 */
public record PlayerTiers(
        TierSource source,
        UUID uuid,
        String name,
        String region,
        int points,
        int overall,
        Map<String, Ranking> rankings,
        List<PlayerTiers.Badge> badges,
        long fetchedAt
) {

    /**
     * A named achievement the source awards outside the tier ladder.
     */
    public record Badge(String title, String description) {
    }

    /**
     * Returns whether this player holds any ranking at all.
     */
    public boolean isRanked() {
        return !rankings.isEmpty();
    }

    /**
     * Returns the ranking for the given gamemode key, or {@code null} if unranked there.
     */
    public Ranking ranking(String gamemodeKey) {
        return rankings.get(gamemodeKey);
    }

    /**
     * Returns the gamemode key where the player is strongest, or {@code null} if unranked.
     */
    public String bestGamemode() {
        // Because the comparison is strict, the first key in map order wins a tie. Empty rankings
        // return null.
        String best = null;
        int bestScore = Integer.MAX_VALUE;
        for (Map.Entry<String, Ranking> entry : rankings.entrySet()) {
            int score = entry.getValue().score();
            if (score < bestScore) {
                bestScore = score;
                best = entry.getKey();
            }
        }
        return best;
    }

    /**
     * Parses a player profile body.
     *
     * @param source    the source the body came from, stamped onto the result
     * @param fallback  used when the body omits a valid UUID
     * @param json      the parsed response object
     */
    public static PlayerTiers parse(TierSource source, UUID fallback, JsonObject json) {
        // Insertion order follows the response, which decides ties in bestGamemode().
        Map<String, Ranking> rankings = new LinkedHashMap<>();
        if (json.has("rankings") && json.get("rankings").isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("rankings").entrySet()) {
                if (!entry.getValue().isJsonObject()) {
                    continue;
                }
                // Rankings with a missing or non-positive tier are dropped, so isRanked() only
                // sees real tiers.
                Ranking ranking = Ranking.parse(entry.getValue().getAsJsonObject());
                if (ranking != null) {
                    rankings.put(entry.getKey(), ranking);
                }
            }
        }

        // Keyed by title so repeated badges collapse into one.
        Map<String, Badge> badges = new LinkedHashMap<>();
        if (json.has("badges") && json.get("badges").isJsonArray()) {
            JsonArray array = json.getAsJsonArray("badges");
            for (JsonElement element : array) {
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject badge = element.getAsJsonObject();
                // All untitled badges share the title "?" and collapse into a single badge.
                String title = string(badge, "title", "?");
                badges.putIfAbsent(title, new Badge(title, string(badge, "desc", "")));
            }
        }

        // fetchedAt is the parse time, even when the profile is rebuilt from the disk cache.
        return new PlayerTiers(
                source,
                parseUuid(string(json, "uuid", null), fallback),
                string(json, "name", "?"),
                string(json, "region", ""),
                number(json, "points"),
                number(json, "overall"),
                rankings,
                List.copyOf(badges.values()),
                System.currentTimeMillis()
        );
    }

    private static UUID parseUuid(String value, UUID fallback) {
        if (value == null || value.isEmpty()) {
            return fallback;
        }
        try {
            // Undashed UUIDs get their hyphens inserted before parsing.
            if (value.length() == 32) {
                // The 32 characters are split into groups of 8-4-4-4-12 before parsing.
                return UUID.fromString(
                        value.substring(0, 8) + "-" + value.substring(8, 12) + "-"
                                + value.substring(12, 16) + "-" + value.substring(16, 20) + "-"
                                + value.substring(20));
            }
            return UUID.fromString(value);
        } catch (IllegalArgumentException e) {
            // A malformed UUID falls back instead of failing the whole profile.
            return fallback;
        }
    }

    private static String string(JsonObject json, String key, String fallback) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : fallback;
    }

    private static int number(JsonObject json, String key) {
        if (!json.has(key) || json.get(key).isJsonNull()) {
            return 0;
        }
        try {
            // A string that is not an integer reads as 0. An object or array value is not caught
            // here.
            return json.get(key).getAsInt();
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
