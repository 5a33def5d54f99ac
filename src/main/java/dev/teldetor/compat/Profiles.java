package dev.teldetor.compat;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

/** Direct bridges to the game profile's name and id. */
public final class Profiles {
	private Profiles() {}

	public static String name(GameProfile profile) {
		return profile.name();
	}

	public static UUID id(GameProfile profile) {
		return profile.id();
	}
}
