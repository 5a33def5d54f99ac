package dev.teldetor.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.teldetor.TeldeTorClient;
import dev.teldetor.api.TierSource;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

/** User-facing configuration, persisted as JSON in the Fabric config directory. */
public final class TeldeTorConfig {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final Path PATH = FabricLoader.getInstance().getConfigDir().resolve("teldetor.json");

	/**
	 * The tier sites to pool.
	 * Retained for config compatibility.
	 * Use {@link #sources} for currently active sources
	 */
	public enum SourceMode {
		MCTIERS_ONLY("MCTiers only"),
		PVPTIERS_ONLY("PvPTiers only"),
		BEST_OF_BOTH("Best of both"),
		BOTH("Show both");

		public final String label;

		SourceMode(String label) { this.label = label; }
	}

	/** How pooled sources are put together. */
	public enum SourceCombine {
		/** One badge, the best placement from any source. */
		BEST("Best placement"),
		/** One badge per source. */
		EVERY("One per site");

		public final String label;

		SourceCombine(String label) { this.label = label; }
	}

	public enum BadgePosition {
		BEFORE_NAME("Before name"),
		AFTER_NAME("After name");

		public final String label;

		BadgePosition(String label) { this.label = label; }
	}

	public enum HudAnchor {
		TOP_LEFT("Top left"),
		TOP_CENTER("Top centre"),
		TOP_RIGHT("Top right"),
		BOTTOM_LEFT("Bottom left"),
		BOTTOM_RIGHT("Bottom right");

		public final String label;

		HudAnchor(String label) { this.label = label; }
	}

	/** Schema version; see {@link #migrate()} before bumping. */
	public int configVersion = 1;

	public boolean enabled = true;
	
	/** 
	* The tier sites to pool.
	* Superseded by {@link #sources}; only read to migrate.
	*/
	public SourceMode sourceMode;
	/**
	 * The tier sites to pool.
	 * {@code null} hasn't migrated yet.
	 */
	public List<String> sources;
	public SourceCombine sourceCombine = SourceCombine.BEST;

	/**
	 * The primary gamemode key; defaults to "best". Mirrors the first entry of {@link #gamemodes}.
	 */
	public String gamemode = "best";

	/** The gamemodes to resolve; {@link #gamemode} is the first entry. */
	public List<String> gamemodes;

	/** Use each player's detected kit as the gamemode. */
	public boolean autoDetectKit = false;
	/**
	 * setGamemodes keeps at most six keys.
	 */
	public static final int MAX_GAMEMODES = 6;

	/** Show badges above nametags in the world. */
	public boolean showInNametags = true;
	/** Show badges in the tab player list. */
	public boolean showInTabList = true;
	/** Show badges in chat against sender display names. */
	public boolean showInChat = false;
	public BadgePosition position = BadgePosition.BEFORE_NAME;

	/** Label unranked players instead of leaving their nametag untouched. */
	public boolean showUnranked = false;
	public String unrankedText = "NR";
	/** Prepend an {@code R} when the headline tier has decayed. */
	public boolean showRetiredPrefix = true;
	/** When decayed, show the peak tier instead of the retired one. */
	public boolean showPeakWhenDecayed = false;
	/** Prefix badges with the gamemode abbreviation of the tier that was picked. */
	public boolean showGamemodeLabel = false;
	/** Prefix the region code. */
	public boolean showRegion = false;
	/** Render picked kits with Tier Vision's icon font instead of the label's first letter. */
	public boolean showKitIcon = true;
	/** Restyle the nametags of vanilla-rendered server players instead of replacing them.
	 *  Turn off if your server renders ranks itself and ours fight it. */
	public boolean decorateServerNametags = true;

	/** Show the tier tag for players whose nametag is hidden. */
	public boolean showTagWhenServerHidesIt = true;
	/** When the tag is forced on a player, draw their name too (set off for a tag-only line). */
	public boolean hiddenTagShowName = true;
	/** Off = every nearby player within the distance gate earns the effect. */
	public boolean hiddenTagOnlyCrosshair = false;
	/** Most players that get a forced tag at once. */
	public int hiddenTagMaxPlayers = 15;
	/** Maximum distance, in blocks, for forced tags. */
	public double hiddenTagMaxDistance = 48.0;
	/** Height in blocks appended above each head for the force-decorated line. */
	public double hiddenTagOffset = 0.45;

	/** Show a corner HUD listing players you killed or who killed you recently, with
	 *  their tier under the requested gamemode. Off by default. */
	public boolean combatHud = false;
	/** How long, in seconds, an entry stays visible before it expires by itself. */
	public int combatHudSeconds = 6;
	/** Which corner the HUD is anchored to. */
	public HudAnchor combatHudAnchor = HudAnchor.TOP_LEFT;
	/** Show each recent player's tier for every gamemode, not just the primary one. */
	public boolean combatHudShowAllModes = true;
	/** Have the combat HUD follow the crosshair. */
	public boolean combatHudFollowCrosshair = true;

	/** Minutes a resolved lookup stays fresh. */
	public int cacheMinutes = 45;

	/** Minutes before a player known to be unranked is looked up again. */
	public int negativeCacheMinutes = 180;

	/** Persist results across restarts. */
	public boolean persistCache = true;

	/** Warm the cache for player-list entries as servers send them.
	 */
	public boolean prefetchTabList = true;

	/** Soft cap on remembered players. */
	public int maxCachedPlayers = 400;

	// --- runtime ---------------------------------------------------------

	/** Bumped on every {@link #save}. */
	private static volatile int generation;

	/**
	 * The enabled sources, with unknown and duplicate ids dropped.
	 */
	public List<TierSource> sources() {
		// Returns an immutable empty list when no sources are configured.
		if (sources == null || sources.isEmpty()) return List.of();

		List<TierSource> resolved = new ArrayList<>(sources.size());
		for (String id : sources) {
			// Ids that byId maps to null are skipped, and a repeated source keeps its first
			// position.
			TierSource source = TierSource.byId(id);
			if (source != null && !resolved.contains(source)) resolved.add(source);
		}
		
		return Collections.unmodifiableList(resolved);
	}

	public void setSources(List<TierSource> enabled) {
		List<String> ids = new ArrayList<>(enabled.size());
		for (TierSource source : enabled) {
			if (source != null && !ids.contains(source.id())) ids.add(source.id());
		}
		sources = ids;
	}

	public void setSourceEnabled(TierSource source, boolean enabled) {
		// Going through sources() drops unknown ids before the list is rewritten.
		List<TierSource> current = new ArrayList<>(sources());
		if (enabled) {
			if (!current.contains(source)) {
				current.add(source);
				// Sorted only when a source is added, so after enabling one the list follows the
				// enum's declaration order.
				current.sort(Comparator.<TierSource>comparingInt(Enum::ordinal));
			}
		} else {
			// Removing a source that is absent changes nothing.
			current.remove(source);
		}
		
		setSources(current);
	}

	/** The resolved gamemodes, primary first; never empty. */
	public List<String> gamemodes() {
		// Falls back to a one-entry list; a null or blank gamemode becomes "best".
		if (gamemodes == null || gamemodes.isEmpty()) return List.of(gamemode == null || gamemode.isBlank() ? "best" : gamemode);

		// An unmodifiable view, not a copy, so later changes to the field's list show through.
		return Collections.unmodifiableList(gamemodes);
	}

	/** Normalises, dedups and caps the selection, keeping the primary ({@code gamemode} mirrors it). */
	public void setGamemodes(List<String> keys) {
		List<String> cleaned = new ArrayList<>(MAX_GAMEMODES);
		for (String raw : keys) {
			String key = normaliseGamemode(raw);
			if (key != null && !cleaned.contains(key)) cleaned.add(key);
			// Checked after each add, so at most six keys survive. Entries after the sixth are
			// never read.
			if (cleaned.size() == MAX_GAMEMODES) break;
		}

		// An empty or all-blank selection falls back to "best", so the primary always exists.
		if (cleaned.isEmpty()) cleaned.add("best");

		gamemodes = cleaned;
		gamemode = cleaned.get(0);
	}

	/**
	 * Trims the key and drops any prefix up to the first ':'; a blank result gives {@code null}.
	 */
	private static String normaliseGamemode(String raw) {
		if (raw == null) return null;
		String key = raw.trim();
		int split = key.indexOf(':');
		// Only the first ':' splits. " mc:sword " gives "sword", "a:b:c" gives "b:c", and ":"
		// gives null.
		if (split >= 0) key = key.substring(split + 1).trim();
		return key.isEmpty() ? null : key;
	}

	public static TeldeTorConfig load() {
		if (!Files.exists(PATH)) {
			TeldeTorConfig config = defaults();
			config.save();
			return config;
		}

		try (Reader reader = Files.newBufferedReader(PATH, StandardCharsets.UTF_8)) {
			// Gson builds the object through its no-arg constructor, so fields missing from the
			// file keep their defaults. A file without configVersion reads as 1 and is migrated.
			TeldeTorConfig config = GSON.fromJson(reader, TeldeTorConfig.class);
			if (config == null) {
				// Gson returns null for an empty file; the defaults start at the current version.
				return defaults();
			}

			config.sanitised();
			// Sanitising runs first, so the file that migrate saves already holds the cleaned
			// values.
			config.migrate();
			return config;
		} catch (IOException | RuntimeException e) {
			TeldeTorClient.LOGGER.warn("Could not read teldetor.json, using defaults", e);
			// Nothing is written here, so the unreadable file stays on disk.
			return defaults();
		}
	}

	/**
	 * A fresh config starts at the current version, so migrate has nothing to undo. Sanitising
	 * fills in sources and gamemodes.
	 */
	private static TeldeTorConfig defaults() {
		TeldeTorConfig config = new TeldeTorConfig();
		config.configVersion = CURRENT_VERSION;
		return config.sanitised();
	}

	/** Settings revision; changes exactly when {@link #save} writes. For cheap change-detection. */
	public static int generation() { return generation; }

	public void save() {
		// Bumped before the write is tried, so it changes even when the write fails.
		generation++;
		try {
			Files.createDirectories(PATH.getParent());
			try (Writer writer = Files.newBufferedWriter(PATH, StandardCharsets.UTF_8)) {
				GSON.toJson(this, writer);
			}
		} catch (IOException e) {
			TeldeTorClient.LOGGER.error("Could not write teldetor.json", e);
		}
	}

	/**
	 * Fixes up configs written by older versions.
	 * Every bump of {@link #CURRENT_VERSION} must add a block here, or players updating the mod keep the old behaviour forever, as the file
	 * already exists and {@link #load} defaults would never apply.
	 */
	private void migrate() {
		// The blocks below build on each other: a v1 file runs both of them in order.
		if (configVersion >= CURRENT_VERSION) return;

		if (configVersion < 2) {
			// This overwrites the user's saved value for these settings.
			combatHud = false;
			showKitIcon = true;
			TeldeTorClient.LOGGER.info("Migrated teldetor.json to v2 — combat HUD off, kit logos on");
		}
		if (configVersion < 3) {
			hiddenTagOnlyCrosshair = false;
			TeldeTorClient.LOGGER.info("Migrated teldetor.json to v3 — tier tags show for all nearby players");
		}

		// Stamping and saving here means each migration runs only once per file.
		configVersion = CURRENT_VERSION;
		save();
	}

	private static final int CURRENT_VERSION = 3;

	private TeldeTorConfig sanitised() {
		if (sourceCombine == null) {
			sourceCombine = SourceCombine.BEST;
		}
		
		if (sources == null) {
			// A file with no sources list is converted from the legacy mode. No mode at all counts
			// as "best of both".
			SourceMode legacy = sourceMode == null ? SourceMode.BEST_OF_BOTH : sourceMode;
			switch (legacy) {
				// The single-site modes leave sourceCombine as it was loaded.
				case MCTIERS_ONLY -> setSources(List.of(TierSource.MCTIERS));
				case PVPTIERS_ONLY -> setSources(List.of(TierSource.PVPTIERS));
				case BEST_OF_BOTH -> {
					setSources(List.of(TierSource.MCTIERS, TierSource.PVPTIERS));
					sourceCombine = SourceCombine.BEST;
				}
				case BOTH -> {
					setSources(List.of(TierSource.MCTIERS, TierSource.PVPTIERS));
					sourceCombine = SourceCombine.EVERY;
				}
			}
		} else {
			// Round-trip through the typed accessor so stale or duplicate ids are dropped.
			setSources(sources());
		}
		// With Gson's default of skipping nulls, the legacy field drops out of the next saved
		// file.
		sourceMode = null;
		if (position == null) {
			position = BadgePosition.BEFORE_NAME;
		}
		if (combatHudAnchor == null) {
			combatHudAnchor = HudAnchor.TOP_LEFT;
		}
		if (gamemode == null || gamemode.isBlank()) {
			gamemode = "best";
		}

		// An existing list wins, and gamemode is reset to its first entry. Otherwise the single
		// gamemode seeds the list.
		setGamemodes(gamemodes != null && !gamemodes.isEmpty() ? gamemodes : List.of(gamemode));

		if (unrankedText == null) {
			unrankedText = "NR";
		}

		// Clamped to 1..1440 minutes: 0 becomes 1, and 5000 becomes 1440.
		cacheMinutes = Math.max(1, Math.min(cacheMinutes, 24 * 60));
		negativeCacheMinutes = Math.max(1, Math.min(negativeCacheMinutes, 24 * 60));
		combatHudSeconds = Math.max(1, Math.min(combatHudSeconds, 60));
		// Allowed offset is -1 to 3 blocks.
		hiddenTagOffset = Math.max(-1.0, Math.min(hiddenTagOffset, 3.0));
		hiddenTagMaxDistance = Math.max(4.0, Math.min(hiddenTagMaxDistance, 64.0));
		hiddenTagMaxPlayers = Math.max(1, Math.min(hiddenTagMaxPlayers, 64));
		// Floor of 32 and ceiling of 2000 players; a stored 10 becomes 32.
		maxCachedPlayers = Math.max(32, Math.min(maxCachedPlayers, 2000));

		return this;
	}
}
