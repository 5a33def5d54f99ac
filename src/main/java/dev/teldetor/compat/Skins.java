package dev.teldetor.compat;

import com.mojang.authlib.GameProfile;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1068;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_640;
import net.minecraft.class_7920;
import net.minecraft.class_8685;

/**
 * Keeps the skins resolved for players, either taken from the client's player list
 * ({@link #captureFromPlayerList}) or fetched asynchronously ({@link #fetch}).
 */
public final class Skins {
	private Skins() {}

	/** Recently resolved skins; the least recently used are evicted past {@link #MAX_TRACKED}. */
	private static final Map<UUID, class_8685> RESOLVED = Collections.synchronizedMap(
		new LinkedHashMap<UUID, class_8685>(64, 0.75f, true) {
			// Runs after each put. With access order on, reads also refresh an entry, so the 256
			// most recently read or written skins stay.
			@Override protected boolean removeEldestEntry(Map.Entry<UUID, class_8685> eldest) {
				return size() > MAX_TRACKED;
			}
		});
	/**
	 * Holds the ids of fetches in flight, so each player has at most one request at a time.
	 */
	private static final Set<UUID> PENDING = ConcurrentHashMap.newKeySet();
	/**
	 * A compile-time constant, so the map above can use it although it is declared later.
	 */
	private static final int MAX_TRACKED = 256;

	/** The resolved skin, or {@code null} while it is still to be found. */
	public static class_8685 resolved(UUID uuid) {
		// A null uuid gives null without touching the map.
		return uuid == null ? null : RESOLVED.get(uuid);
	}

	/** The resolved skin's texture location, or {@code null} while it is still to be found. */
	public static class_2960 texturePath(UUID uuid) {
		class_8685 skin = resolved(uuid);
		return skin == null ? null : skin.comp_1626().comp_3627();
	}

	/** Slim arms, or classic ones when the skin has not been resolved. */
	public static boolean isSlim(UUID uuid) {
		class_8685 skin = resolved(uuid);
		// An unresolved skin counts as classic, so this is false until a skin is known.
		return skin != null && skin.comp_1629() == class_7920.field_41122;
	}

	/** The default skin texture a player wears until theirs has been resolved. */
	public static class_2960 defaultTexture(UUID uuid) {
		// With no uuid, the single fallback texture is used instead of one picked from the uuid.
		return uuid == null ? class_1068.method_4649()
				: class_1068.method_4648(uuid).comp_1626().comp_3627();
	}

	/** Takes a player's skin from the client's player list.
	 *  Returns whether it managed to find one. */
	public static boolean captureFromPlayerList(class_310 client, UUID uuid) {
		if (client.method_1562() == null) {
			return false;
		}
		class_640 entry = client.method_1562().method_2871(uuid);
		if (entry == null) {
			return false;
		}
		// Overwrites any skin already held. A fetch still in flight may later replace this one.
		RESOLVED.put(uuid, entry.method_52810());
		return true;
	}

	/**
	 * Asks the skin provider for {@code profile}'s skin asynchronously; does nothing
	 * when one is already being fetched.
	 */
	public static void fetch(class_310 client, GameProfile profile, UUID uuid) {
		// add returns false when the uuid is already pending, so a duplicate call does nothing.
		if (!PENDING.add(uuid)) {
			return;
		}
		// An empty result stores nothing. whenComplete runs on success and on failure alike, so a
		// later fetch can retry.
		client.method_1582().method_52863(profile)
			.thenAccept(textures -> textures.ifPresent(skin -> RESOLVED.put(uuid, skin)))
			.whenComplete((ignored, error) -> PENDING.remove(uuid));
	}

	/** Drops the resolved skin. */
	public static void forget(UUID uuid) {
		RESOLVED.remove(uuid);
	}
}
