/*
 * Lists the sites tier data can come from, with each one's display settings and URL rules. Each
 * constant builds its own profile, name-search and tier-list URLs from a base URL. A system
 * property can replace that base URL for each source, and a constant can be found from its id
 * without regard to case.
 */
package dev.teldetor.api;

import java.util.UUID;

/**
 * A source of tier data. Each source speaks a slightly different dialect of the
 * same API at its own base URL.
 */
public enum TierSource {
    MCTIERS("mctiers", "MCTiers", "https://mctiers.com", 0x55FF55, "/api/v2/profile/", true, true),
    PVPTIERS("pvptiers", "PvPTiers", "https://pvptiers.com", 0x55AAFF, "/api/profile/", false, true),
    SUBTIERS("subtiers", "SubTiers", "https://subtiers.net", 0xA177FF, "/api/v2/profile/", true, false);

    private final String id;
    private final String displayName;
    private final String baseUrl;
    private final int accentColor;
    private final String profilePath;
    private final boolean acceptsDashedUuid;
    private final boolean supportsNameLookup;

    TierSource(String id, String displayName, String baseUrl, int accentColor, String profilePath, boolean acceptsDashedUuid, boolean supportsNameLookup) {
        this.id = id;
        this.displayName = displayName;
        // The property teldetor.<id>.url, for example teldetor.subtiers.url for SUBTIERS, replaces
        // the base URL. It is read once, when the constant is created, so changing it later has no
        // effect.
        this.baseUrl = System.getProperty("teldetor." + id + ".url", baseUrl);
        this.accentColor = accentColor;
        this.profilePath = profilePath;
        this.acceptsDashedUuid = acceptsDashedUuid;
        this.supportsNameLookup = supportsNameLookup;
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    public int accentColor() {
        return accentColor;
    }

    public String profileUrl(UUID uuid) {
        // For sources that don't accept dashed UUIDs the dashes are stripped, leaving 32 hex
        // digits. The id is added with no separator, so profilePath must end with a slash, as each
        // constant's does.
        String id = acceptsDashedUuid ? uuid.toString() : uuid.toString().replace("-", "");
        return baseUrl + profilePath + id;
    }

    public boolean supportsNameLookup() {
        return supportsNameLookup;
    }

    /** Name-based lookup endpoint; only meaningful when {@link #supportsNameLookup()}. */
    public String searchUrl(String name) {
        // The name is joined to the URL unchanged, without any encoding.
        return baseUrl + "/api/search_profile/" + name;
    }

    public String tierlistsUrl() {
        return baseUrl + "/api/tierlists";
    }

    public static TierSource byId(String id) {
        // The match ignores case, so "MCTIERS" finds MCTIERS. An unknown or null id falls through
        // the loop and returns null.
        for (TierSource source : values()) if (source.id.equalsIgnoreCase(id)) return source;
        return null;
    }
}
