/*
 * Client entrypoint that loads the settings and, if enabled, the cache store. It then registers
 * commands, two keybinds, an attack hook, a per-tick handler, per-session resets on disconnect and
 * a cache save on shutdown. The tick handler opens a screen queued by openScreen and ticks server
 * nametags. It also opens the lookup or nearest-player screen on key presses and starts a
 * background cache save every five minutes.
 */
package dev.teldetor;

import dev.teldetor.api.CacheStore;
import dev.teldetor.api.GamemodeRegistry;
import dev.teldetor.api.TierService;
import dev.teldetor.combat.CombatHud;
import dev.teldetor.combat.CombatTracker;
import dev.teldetor.command.TeldeTorCommands;
import dev.teldetor.compat.Keys;
import dev.teldetor.config.TeldeTorConfig;
import dev.teldetor.gui.LookupScreen;
import dev.teldetor.gui.NearestPlayerScreen;
import dev.teldetor.render.CrosshairTarget;
import dev.teldetor.render.NearbyPlayers;
import dev.teldetor.render.OnlinePlayers;
import dev.teldetor.render.PlayerModels;
import dev.teldetor.render.ServerNametags;
import dev.teldetor.render.TierFormatter;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TeldeTorClient implements ClientModInitializer {
   public static final String MOD_ID = "teldetor";
   public static final Logger LOGGER = LoggerFactory.getLogger("TeldeTor");
   /**
    * Built during class initialisation from the version the mod loader reports, or "dev" when no
    * container is found for MOD_ID.
    */
   public static final String USER_AGENT = "TeldeTor/" + version() + " (Minecraft mod)";
   private static final long CACHE_SAVE_INTERVAL_MS = 300000L;
   /**
    * Holds defaults until onInitializeClient swaps in the loaded settings.
    */
   private static TeldeTorConfig config = new TeldeTorConfig();
   private static class_304 lookupKey;
   private static class_304 nearestKey;
   /**
    * Volatile so that a screen queued from another thread is seen by the next tick; a second call
    * before that tick replaces the first screen.
    */
   private static volatile class_437 pendingScreen;
   private static long lastCacheSave;

   public static TeldeTorConfig config() {
      return config;
   }

   public static void openScreen(class_437 screen) {
      pendingScreen = screen;
   }

   public void onInitializeClient() {
      config = TeldeTorConfig.load();
      lastCacheSave = System.currentTimeMillis();
      if (config.persistCache) {
         CacheStore.load();
      }

      GamemodeRegistry.refresh();
      TeldeTorCommands.register();
      lookupKey = Keys.register("key.teldetor.lookup", GLFW.GLFW_KEY_Y);
      nearestKey = Keys.register("key.teldetor.nearest", GLFW.GLFW_KEY_G);
      AttackEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
         class_310 client = class_310.method_1551();
         // Only attacks made by client.field_1724 on a class_1657 entity engage combat tracking,
         // and the callback returns the same value in every case.
         if (client.field_1724 == player && entity instanceof class_1657 target) {
            CombatTracker.engage(target, false);
         }

         return class_1269.field_5811;
      });
      ClientTickEvents.END_CLIENT_TICK.register(TeldeTorClient::tick);
      // Clears per-connection state so nothing from one server carries into the next.
      ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
         CombatTracker.reset();
         CombatHud.reset();
         PlayerModels.clear();
         CrosshairTarget.reset();
         NearbyPlayers.reset();
         ServerNametags.reset();
         OnlinePlayers.reset();
         TierFormatter.clearBadgeCache();
         TierService.dropTransient();
      });
      // Runs whether or not persistCache is set, unlike the load at start and the periodic save.
      ClientLifecycleEvents.CLIENT_STOPPING.register(client -> CacheStore.save());
      LOGGER.info("TeldeTor ready — MCTiers and PvPTiers");
   }

   private static void tick(class_310 client) {
      class_437 screen = pendingScreen;
      // Cleared before opening so the same screen is not opened again on later ticks.
      if (screen != null) {
         pendingScreen = null;
         client.method_1507(screen);
      }

      ServerNametags.tick(client);

      // The null checks cover ticks before the keys are registered, and each pass of a loop opens
      // a new screen.
      while (lookupKey != null && lookupKey.method_1436()) {
         client.method_1507(new LookupScreen(client.field_1755));
      }

      while (nearestKey != null && nearestKey.method_1436()) {
         client.method_1507(new NearestPlayerScreen(client.field_1755));
      }

      long now = System.currentTimeMillis();
      // Saves every CACHE_SAVE_INTERVAL_MS, which is 5 minutes. lastCacheSave starts at init, so the
      // first save comes 5 minutes after start.
      if (config.persistCache && now - lastCacheSave > CACHE_SAVE_INTERVAL_MS) {
         // Updated before the save starts, so the next tick does not start another one.
         lastCacheSave = now;
         CacheStore.saveAsync();
      }
   }

   private static String version() {
      return FabricLoader.getInstance().getModContainer(MOD_ID)
         .map(container -> container.getMetadata().getVersion().getFriendlyString())
         .orElse("dev");
   }
}
