/*
 * Guesses which ranked kit is being played. It first reads the scoreboard's objective and team
 * texts and falls back to the names of the items held in the inventory. The result is exposed as a
 * key plus a generation counter. Every public accessor goes through scan, which reuses the cached
 * detection for a second before rescanning. Scoreboard text is normalised into padded lowercase
 * words and matched against an alias index sorted longest first. Both paths accept a kit only if
 * some tier source lists it.
 */
package dev.teldetor;

import dev.teldetor.api.GamemodeRegistry;
import dev.teldetor.api.TierSource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_266;
import net.minecraft.class_268;
import net.minecraft.class_269;
import net.minecraft.class_310;
import net.minecraft.class_7923;

public final class KitDetector {
   /**
    * Rescans happen at most once per this many milliseconds, and calls in between get the cached
    * detection.
    */
   private static final long SCAN_INTERVAL_MS = 1000L;
   /**
    * Caps both the collected scoreboard text and the normalised string, so a large scoreboard
    * costs bounded work.
    */
   private static final int MAX_SCAN_CHARS = 4000;
   private static final Map<String, List<String>> ALIASES = new LinkedHashMap<>();
   private static final List<Alias> ALIAS_INDEX;
   private static volatile Detection current;
   private static volatile long nextScanAt;
   /**
    * Counts key changes only: a new source with the same key, such as scoreboard and then
    * inventory both giving pot, leaves it unchanged.
    */
   private static volatile int generation;

   private KitDetector() {
   }

   public static String detected() {
      Detection detection = scan();
      return detection == null ? null : detection.key();
   }

   public static String describe() {
      Detection detection = scan();
      return detection == null ? null : detection.key() + " (" + detection.source() + ")";
   }

   /**
    * Runs scan first, so a caller comparing this number with an earlier one sees any change that
    * is due by now.
    */
   public static int generation() {
      scan();
      return generation;
   }

   private static Detection scan() {
      class_310 client = class_310.method_1551();
      // With either client field null, the cached result is cleared without waiting for the
      // interval, and the generation goes up if a kit was set.
      if (client.field_1687 != null && client.field_1724 != null) {
         long now = System.currentTimeMillis();
         if (now < nextScanAt) {
            return current;
         } else {
            // The next deadline is set before scanning, so even a scan that throws waits a full
            // second before the next try.
            nextScanAt = now + SCAN_INTERVAL_MS;
            String fromText = fromScoreboard(client);
            // Scoreboard text wins, and the inventory is only checked when the text yields no
            // single ranked kit, which includes ambiguous text.
            if (fromText != null) {
               return set(new Detection(fromText, "scoreboard"));
            } else {
               String fromItems = fromInventory(client);
               return set(fromItems == null ? null : new Detection(fromItems, "inventory"));
            }
         }
      } else {
         set(null);
         return null;
      }
   }

   private static Detection set(Detection detection) {
      Detection previous = current;
      boolean changed;
      if (previous == null) {
         changed = detection != null;
      } else {
         changed = detection == null || !previous.key().equals(detection.key());
      }

      current = detection;
      if (changed) {
         generation++;
      }

      return detection;
   }

   private static String fromScoreboard(class_310 client) {
      class_269 scoreboard = client.field_1687.method_8428();
      StringBuilder text = new StringBuilder();

      for (class_266 objective : scoreboard.method_1151()) {
         append(text, objective.method_1114());
      }

      for (class_268 team : scoreboard.method_1159()) {
         append(text, team.method_1144());
         append(text, team.method_1136());
      }

      return match(normalise(text.toString()));
   }

   private static void append(StringBuilder text, class_2561 part) {
      // The cap is checked before appending, so one long part can push the text past
      // MAX_SCAN_CHARS; normalise trims it to the cap again.
      if (part != null && text.length() < MAX_SCAN_CHARS) {
         text.append(part.getString()).append(' ');
      }
   }

   /**
    * Keeps letters and digits, turns each run of other characters into one space and pads both
    * ends; for example, "NethPot-1v1!" becomes " nethpot 1v1  ", so aliases can match only as
    * whole words.
    */
   private static String normalise(String raw) {
      String lower = raw.toLowerCase(Locale.ROOT);
      StringBuilder text = new StringBuilder(Math.min(lower.length(), MAX_SCAN_CHARS) + 2);
      text.append(' ');
      boolean space = true;

      for (int i = 0; i < lower.length() && text.length() < MAX_SCAN_CHARS; i++) {
         char c = lower.charAt(i);
         if (Character.isLetterOrDigit(c)) {
            text.append(c);
            space = false;
         } else if (!space) {
            text.append(' ');
            space = true;
         }
      }

      return text.append(' ').toString();
   }

   // Longest aliases are tried first; matches for two different kits are treated as ambiguous.
   private static String match(String haystack) {
      String found = null;
      String remaining = haystack;

      for (Alias alias : ALIAS_INDEX) {
         String padded = " " + alias.text() + " ";
         // Padding stops "pot" from matching inside "potion". An alias for an unranked kit is
         // skipped, and its text stays in place for later aliases.
         if (remaining.contains(padded) && ranked(alias.key())) {
            // Removing matched text stops shorter aliases from matching it again: in " netherite
            // pot " the nethop alias takes both words, so "pot" no longer counts as a second kit.
            // The two spaces keep the neighbours padded.
            remaining = remaining.replace(padded, "  ");
            if (found != null && !found.equals(alias.key())) {
               return null;
            }

            found = alias.key();
         }
      }

      return found;
   }

   /**
    * True when the key, or GamemodeRegistry's equivalent of it, is a gamemode key under any tier
    * source.
    */
   private static boolean ranked(String key) {
      for (TierSource source : TierSource.values()) {
         for (GamemodeRegistry.Gamemode mode : GamemodeRegistry.of(source)) {
            if (mode.key().equals(key) || mode.key().equals(GamemodeRegistry.equivalentOf(key))) {
               return true;
            }
         }
      }

      return false;
   }

   private static String fromInventory(class_310 client) {
      // Holds one name string per distinct item in the non-empty slots, so stack counts and slot
      // positions don't matter.
      Set<String> items = new HashSet<>();
      int size = client.field_1724.method_31548().method_5439();

      for (int slot = 0; slot < size; slot++) {
         class_1799 stack = client.field_1724.method_31548().method_5438(slot);
         if (!stack.method_7960()) {
            items.add(class_7923.field_41178.method_10221(stack.method_7909()).method_12832());
         }
      }

      if (items.isEmpty()) {
         return null;
      } else {
         boolean potions = any(items, "splash_potion", "lingering_potion", "potion");
         boolean netherite = any(items, "netherite_helmet", "netherite_chestplate", "netherite_leggings", "netherite_boots");
         boolean diamond = any(items, "diamond_helmet", "diamond_chestplate", "diamond_leggings", "diamond_boots");
         boolean gapples = any(items, "golden_apple", "enchanted_golden_apple");
         String key = null;
         // The first rule that matches decides. For example, a mace with end crystals gives mace,
         // and potions with both netherite and diamond armour give nethop.
         if (items.contains("mace")) {
            key = "mace";
         } else if (items.contains("end_crystal")) {
            key = "crystal";
         } else if (items.contains("elytra") && any(items, "firework_rocket", "crossbow")) {
            key = "elytra";
         } else if (potions && netherite) {
            key = "nethop";
         } else if (potions && diamond) {
            key = "pot";
         } else if (items.contains("totem_of_undying")) {
            key = "smp";
         } else if (gapples && any(items, "crafting_table", "bow")) {
            key = "uhc";
         } else if (any(items, "diamond_axe", "netherite_axe") && items.contains("shield")) {
            key = "axe";
         } else if (any(items, "diamond_sword", "netherite_sword")) {
            key = "sword";
         } else if (any(items, "iron_sword", "iron_chestplate", "fishing_rod")) {
            key = "vanilla";
         }

         // An unranked result yields null rather than falling through to a later rule.
         return key != null && ranked(key) ? key : null;
      }
   }

   private static boolean any(Set<String> items, String... candidates) {
      for (String candidate : candidates) {
         if (items.contains(candidate)) {
            return true;
         }
      }

      return false;
   }

   public static List<String> knownKits() {
      return new ArrayList<>(ALIASES.keySet());
   }

   static {
      ALIASES.put("mace", List.of("mace"));
      ALIASES.put("crystal", List.of("crystal", "cpvp"));
      ALIASES.put("elytra", List.of("elytra"));
      ALIASES.put("nethop", List.of("netherite op", "netherite pot", "neth op", "neth pot", "nethop", "nethpot"));
      ALIASES.put("vanilla", List.of("vanilla"));
      ALIASES.put("sword", List.of("sword"));
      ALIASES.put("axe", List.of("axe"));
      ALIASES.put("pot", List.of("diamond pot", "diapot", "pot", "potion"));
      ALIASES.put("uhc", List.of("uhc"));
      ALIASES.put("smp", List.of("smp"));
      // Must follow every put, since buildIndex reads ALIASES once and returns an unmodifiable
      // copy.
      ALIAS_INDEX = buildIndex();
   }

   private static List<Alias> buildIndex() {
      List<Alias> index = new ArrayList<>();
      ALIASES.forEach((key, texts) -> texts.forEach(text -> index.add(new Alias(key, text))));
      // Descending length lets multi-word aliases claim their words before the single words inside
      // them. List.sort is stable, so aliases of equal length keep their insertion order.
      index.sort((a, b) -> b.text().length() - a.text().length());
      return List.copyOf(index);
   }

   private record Alias(String key, String text) {
   }

   private record Detection(String key, String source) {
   }
}
