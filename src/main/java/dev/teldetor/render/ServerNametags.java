package dev.teldetor.render;

import dev.teldetor.Diagnostics;
import dev.teldetor.KitDetector;
import dev.teldetor.TeldeTorClient;
import dev.teldetor.api.TierService;
import dev.teldetor.compat.Profiles;
import dev.teldetor.config.TeldeTorConfig;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_5250;

/**
 * Adds tier badges to labels drawn by the server instead of the vanilla nametag: names carried by
 * non-player entities and text displays that hover over a player.
 *
 * <p>Ownership is decided by position: a label belongs to a player only if it hangs above them.
 * The player's username is then used to find where the name sits inside the label's text.
 */
public final class ServerNametags {
  /** Squared horizontal distance within which a label counts as hovering over a player. */
  private static final double HORIZONTAL_RANGE_SQ = 1.5 * 1.5;
  /** Height band, relative to the player's position, in which a label counts as theirs. */
  private static final double MIN_HEIGHT = -0.5;
  private static final double MAX_HEIGHT = 4.0;
  /** Width in blocks of one spatial-hash cell of the player index. */
  private static final int CELL = 2;
  /** How many ticks a recorded sighting stays valid. */
  private static final long SIGHTING_TICKS = 20L;

  /** Players in the world, bucketed by {@link #CELL}; rebuilt when the tick or world changes. */
  private static Map<Long, List<class_1657>> byCell = Map.of();
  private static long indexedAtTick = -1L;
  private static WeakReference<Object> indexedWorld = new WeakReference<>(null);

  /** Players whose name was found on a non-player entity's label, with the tick it was seen. */
  private static final Map<UUID, Long> claims = new HashMap<>();
  /** Players whose vanilla nametag was drawn, with the tick it was drawn. */
  private static final Map<UUID, Long> vanillaLabels = new HashMap<>();
  /** Players whose name was found on a text display, with that display. */
  private static final Map<UUID, class_1297> displayClaims = new HashMap<>();

  /** Minimum number of ticks between two text display sweeps (see {@link #tick}). */
  private static final long SWEEP_INTERVAL_TICKS = 5L;
  /** Badge, config and kit state as of the last display sweep. */
  private static int badgeGeneration = Integer.MIN_VALUE;
  private static long lastSweepTick = Long.MIN_VALUE;

  private ServerNametags() {
  }

  /**
   * Decorates the name label of a non-player entity that hovers over a player whose name it
   * contains.
   *
   * <p>Returns {@code null} when the label is left alone.
   */
  public static class_2561 decorate(class_1297 owner, class_2561 label) {
    // A player's own label is the vanilla nametag. Only labels on other entities are handled here.
    if (label == null || owner instanceof class_1657) {
      return null;
    }

    TeldeTorConfig config = TeldeTorClient.config();
    if (!config.enabled || !config.showInNametags || !config.decorateServerNametags) return null;

    class_310 client = class_310.method_1551();
    if (client.field_1687 == null || client.field_1724 == null) return null;

    class_1657 player = owner(client, owner, label);
    if (player == null) return null;

    long now = client.field_1687.method_75260();
    // The player's vanilla nametag is already being drawn; leave this label alone.
    if (recent(vanillaLabels, player.method_5667(), now)) return null;

    // Claimed before any badge exists, so the claim holds while the badge is still loading.
    claims.put(player.method_5667(), now);
    Diagnostics.SERVER_LABEL.increment();
    TierService.rememberName(player.method_5667(), Profiles.name(player.method_7334()));

    class_2561 decoration = TierFormatter.cachedDecoration(player.method_5667(), true);
    // The claim above stays even when no badge is cached yet.
    if (decoration == null) return null;

    Diagnostics.SERVER_LABEL_BADGE.increment();
    return TierFormatter.decorateWith(label, decoration);
  }

  /**
   * Splices badges into a text display's text, next to the name of each player the display hovers
   * over. Returns {@code text} unchanged when nothing is added.
   */
  public static class_2561 decorateDisplay(class_1297 display, class_2561 text) {
    if (text == null) return text;

    TeldeTorConfig config = TeldeTorClient.config();
    if (!config.enabled || !config.showInNametags || !config.decorateServerNametags) return text;

    class_310 client = class_310.method_1551();
    if (client.field_1687 == null || client.field_1724 == null) return text;

    Map<Long, List<class_1657>> index = index(client);
    if (index.isEmpty()) return text;

    String plate = text.getString();
    if (plate.isEmpty()) return text;

    long now = client.field_1687.method_75260();
    // Several players may stand under one display; each splice works on the result of the previous
    // one, so later names are searched in the already decorated text.
    class_2561 decorated = null;
    for (class_1657 player : under(index, display)) {
      String name = Profiles.name(player.method_7334());
      // Offsets must index the text that will be spliced. After a badge goes in before an earlier
      // name, later names sit further along, so they are searched in the decorated string.
      int at = indexOfName(decorated == null ? plate : decorated.getString(), name);
      if (at < 0) continue;
      // The player's vanilla nametag is already being drawn; no badge here.
      if (recent(vanillaLabels, player.method_5667(), now)) continue;
      // The claim is recorded before the badge lookup, as in decorate, so it holds while the badge
      // is still loading.
      displayClaims.put(player.method_5667(), display);
      Diagnostics.SERVER_LABEL.increment();
      TierService.rememberName(player.method_5667(), name);
      class_2561 badge = TierFormatter.cachedDecoration(player.method_5667(), true);
      if (badge == null) continue;
      class_2561 spliced = splice(decorated == null ? text : decorated, at, name.length(), TierFormatter.attachment(badge));
      if (spliced != null) {
        Diagnostics.SERVER_LABEL_BADGE.increment();
        decorated = spliced;
      }
    }
    return decorated == null ? text : decorated;
  }

  /**
   * When badge, config or kit state has changed, drops the cached lines of every text display that
   * hovers over a player so they are rebuilt with current badges. Sweeps at most once every
   * {@link #SWEEP_INTERVAL_TICKS} ticks; a change seen during that wait is swept afterwards.
   */
  public static void tick(class_310 client) {
    TeldeTorConfig config = TeldeTorClient.config();
    if (client.field_1687 == null) return;

    // Only compared for equality, so int overflow is harmless. Kit changes count only while
    // autoDetectKit is on.
    int generation = TierService.generation() * 31
        + TeldeTorConfig.generation() * 17
        + (config.autoDetectKit ? KitDetector.generation() : 0);
    if (generation == badgeGeneration) return;
    long now = client.field_1687.method_75260();
    if (now < lastSweepTick + SWEEP_INTERVAL_TICKS && now >= lastSweepTick) return;
    // The generation is stored only once a sweep actually runs, so a change held back by the
    // interval still differs on a later tick and is swept then.
    badgeGeneration = generation;
    lastSweepTick = now;

    Map<Long, List<class_1657>> index = index(client);
    if (index.isEmpty()) return;

    // Only text displays hovering over some indexed player have their lines dropped. Others keep
    // their cached lines.
    for (class_1297 entity : client.field_1687.method_18112()) {
      if (entity instanceof TextDisplayLines displayLines && !under(index, entity).isEmpty()) {
        displayLines.teldetor$dropLines();
      }
    }
  }

  /** Records that {@code player}'s vanilla nametag was drawn this tick. */
  public static void noteVanillaLabel(class_1657 player) {
    if (!TeldeTorClient.config().decorateServerNametags) return;
    class_310 client = class_310.method_1551();
    if (client.field_1687 != null) vanillaLabels.put(player.method_5667(), client.field_1687.method_75260());
  }

  /**
   * Whether a server label over {@code player} is currently handled here: either a claimed text
   * display that is still alive and still hovers over the player, or a recent label claim.
   */
  public static boolean decorated(class_1657 player) {
    if (!TeldeTorClient.config().decorateServerNametags) return false;
    class_310 client = class_310.method_1551();
    if (client.field_1687 == null) return false;
    class_1297 display = displayClaims.get(player.method_5667());
    // A claimed display counts only while it is alive and still over the player. Entries for
    // displays that moved away stay in the map but are ignored here.
    if (display != null && !display.method_31481() && hovers(display, player)) return true;
    return recent(claims, player.method_5667(), client.field_1687.method_75260());
  }

  public static void reset() {
    byCell = Map.of();
    indexedAtTick = -1L;
    indexedWorld = new WeakReference<>(null);
    claims.clear();
    vanillaLabels.clear();
    displayClaims.clear();
    badgeGeneration = Integer.MIN_VALUE;
    lastSweepTick = Long.MIN_VALUE;
  }

  public static int claimedCount() {
    // A player present in both maps counts twice. Expired sightings count until the next index
    // rebuild prunes them.
    return claims.size() + displayClaims.size();
  }

  /** The first player under {@code label} whose name appears in {@code text}, or {@code null}. */
  private static class_1657 owner(class_310 client, class_1297 label, class_2561 text) {
    Map<Long, List<class_1657>> index = index(client);
    if (index.isEmpty()) return null;

    List<class_1657> candidates = under(index, label);
    if (candidates.isEmpty()) return null;

    String str = text.getString();
    for (class_1657 player : candidates) {
      // When several candidates match, the first in bucket order wins.
      if (indexOfName(str, Profiles.name(player.method_7334())) >= 0) return player;
    }
    return null;
  }

  /** Every indexed player that {@code label} hovers over, looked up in the surrounding cells. */
  private static List<class_1657> under(Map<Long, List<class_1657>> index, class_1297 label) {
    // floorDiv keeps negative coordinates in their own cell: x = -0.5 floors to -1 and lands in
    // cell -1. Plain division would put it in cell 0 together with x = 0..1.
    int cx = Math.floorDiv((int) Math.floor(label.method_23317()), CELL);
    int cz = Math.floorDiv((int) Math.floor(label.method_23321()), CELL);
    List<class_1657> found = null;
    // The horizontal range of 1.5 is below the cell width of 2, so a player within range is never
    // more than one cell away and the 3x3 block of cells finds them all.
    for (int dx = -1; dx <= 1; dx++) {
      for (int dz = -1; dz <= 1; dz++) {
        List<class_1657> bucket = index.get(key(cx + dx, cz + dz));
        if (bucket == null) continue;
        for (class_1657 player : bucket) {
          if (!hovers(label, player)) continue;
          if (found == null) {
            found = new ArrayList<>(2);
          }
          found.add(player);
        }
      }
    }
    // The shared empty list is immutable; callers must not add to it.
    return found == null ? List.of() : found;
  }

  /**
   * Inserts {@code attachment} before or after the name at {@code nameAt}, depending on
   * {@link TierFormatter#badgeBeforeName()}, keeping each text run's own style. Returns
   * {@code null} when the text has no runs.
   */
  private static class_2561 splice(class_2561 text, int nameAt, int nameLength, class_2561 attachment) {
    List<String> strings = new ArrayList<>();
    List<class_2583> styles = new ArrayList<>();
    // Collects every styled run in order. Returning empty keeps the visit going to the end.
    text.method_27658((style, string) -> {
      strings.add(string);
      styles.add(style);
      return Optional.empty();
    }, class_2583.field_24360);
    if (strings.isEmpty()) return null;

    // Offsets count characters of the flattened string, the same string indexOfName searched. For
    // runs "[VIP] " and "Steve" with the name at 6, length 5, a badge after the name goes at 11.
    int insertAt = TierFormatter.badgeBeforeName() ? nameAt : nameAt + nameLength;
    class_5250 builder = class_2561.method_43473();
    int offset = 0;
    boolean inserted = false;
    for (int i = 0; i < strings.size(); i++) {
      String str = strings.get(i);
      class_2583 style = styles.get(i);
      if (!inserted && insertAt <= offset) {
        // The insertion point falls on the start of this run.
        builder.method_10852(attachment);
        inserted = true;
      }
      if (!inserted && insertAt < offset + str.length()) {
        int local = insertAt - offset;
        builder.method_10852(class_2561.method_43470(str.substring(0, local)).method_10862(style));
        builder.method_10852(attachment);
        inserted = true;
        builder.method_10852(class_2561.method_43470(str.substring(local)).method_10862(style));
      } else {
        builder.method_10852(class_2561.method_43470(str).method_10862(style));
      }
      offset += str.length();
    }
    // The insertion point is at or past the end of the text, e.g. a badge after a name that ends
    // the label.
    if (!inserted) builder.method_10852(attachment);
    return builder;
  }

  /**
   * Whether {@code label} lies within the horizontal range of {@code player} and inside the height
   * band above them.
   */
  private static boolean hovers(class_1297 label, class_1657 player) {
    double dx = label.method_23317() - player.method_23317();
    double dz = label.method_23321() - player.method_23321();
    // Comparing squared distances avoids a square root.
    if (dx * dx + dz * dz > HORIZONTAL_RANGE_SQ) return false;
    double dy = label.method_23318() - player.method_23318();
    return dy >= MIN_HEIGHT && dy <= MAX_HEIGHT;
  }

  /**
   * Case-insensitive, word-bounded index of {@code name} in {@code str}, or -1. Word-bounded so a
   * name is not matched inside a longer one.
   */
  private static int indexOfName(String str, String name) {
    if (name == null || name.isEmpty()) return -1;
    // If the name is longer than the text, last is negative and the loop never runs.
    int last = str.length() - name.length();
    for (int i = 0; i <= last; i++) {
      if (!str.regionMatches(true, i, name, 0, name.length())) continue;
      // Boundary checks reject "Steve" inside "Steve_2" but accept it in "[Steve]".
      if (i > 0 && isNameChar(str.charAt(i - 1))) continue;
      int end = i + name.length();
      if (end < str.length() && isNameChar(str.charAt(end))) continue;
      return i;
    }
    return -1;
  }

  /** {@code [A-Za-z0-9_]}, the characters of a Minecraft username. */
  private static boolean isNameChar(char c) {
    return c == '_'
        || (c >= 'a' && c <= 'z')
        || (c >= 'A' && c <= 'Z')
        || (c >= '0' && c <= '9');
  }

  /**
   * Players other than the local one, bucketed by cell. Rebuilt once per tick and world, which also
   * prunes removed displays and expired sightings.
   */
  private static Map<Long, List<class_1657>> index(class_310 client) {
    long tick = client.field_1687.method_75260();
    // Cached per tick and per world instance. The weak reference keeps a world that was left from
    // being held alive by this cache.
    if (tick == indexedAtTick && indexedWorld.get() == client.field_1687) return byCell;

    indexedAtTick = tick;
    indexedWorld = new WeakReference<>(client.field_1687);
    Map<Long, List<class_1657>> fresh = new HashMap<>();
    for (class_1657 player : client.field_1687.method_18456()) {
      if (player == client.field_1724 || player.method_31481()) continue;
      long cell = key(
          Math.floorDiv((int) Math.floor(player.method_23317()), CELL),
          Math.floorDiv((int) Math.floor(player.method_23321()), CELL));
      fresh.computeIfAbsent(cell, ignored -> new ArrayList<>(2)).add(player);
    }
    byCell = fresh;
    // These maps are otherwise only added to, so this once-per-tick rebuild is where they shrink.
    displayClaims.values().removeIf(class_1297::method_31481);
    expire(claims, tick);
    expire(vanillaLabels, tick);
    return byCell;
  }

  private static long key(int cx, int cz) {
    // cx fills the high 32 bits and cz the low 32. The mask stops a negative cz from
    // sign-extending over cx: (1, -1) packs to 0x00000001_FFFFFFFF, while an unmasked -1 would
    // flip every high bit.
    return (long) cx << 32 ^ (cz & 0xFFFFFFFFL);
  }

  private static boolean recent(Map<UUID, Long> sightings, UUID player, long tick) {
    Long at = sightings.get(player);
    if (at == null) return false;
    long age = tick - at;
    // The window is 0 to 20 ticks inclusive. A sighting stamped later than now, for example after
    // the tick counter restarts, is not recent.
    return age >= 0 && age <= SIGHTING_TICKS;
  }

  private static void expire(Map<UUID, Long> sightings, long tick) {
    Iterator<Map.Entry<UUID, Long>> iterator = sightings.entrySet().iterator();
    while (iterator.hasNext()) {
      long age = tick - iterator.next().getValue();
      // Sightings from a later tick than now are treated as expired too.
      if (age < 0 || age > SIGHTING_TICKS) iterator.remove();
    }
  }
}
