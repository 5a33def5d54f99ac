package dev.teldetor.render;

import dev.teldetor.TeldeTorClient;
import dev.teldetor.api.TierService;
import dev.teldetor.compat.Profiles;
import dev.teldetor.compat.Texts;
import dev.teldetor.config.TeldeTorConfig;

import java.util.Map;
import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_5250;
import net.minecraft.class_640;

/**
 * Adds tier badges to tab list rows, either next to player names found in the row text or onto the
 * row as a whole.
 */
public final class TabDecorator {
  // Literals longer than this are not scanned for names.
  private static final int MAX_ROW_LENGTH = 256;
  // Limits how deep mentions() and rebuild() descend into the sibling tree.
  private static final int MAX_DEPTH = 24;

  private TabDecorator() {
  }

  /**
   * Decorates a tab list row.
   *
   * <p>If the row's text mentions the entry's own name or an online player's name, badges are
   * inserted next to those names; otherwise the entry's own badge, if any, is added to the row.
   */
  public static class_2561 decorate(class_640 entry, class_2561 row) {
    if (row == null) return row;
    TeldeTorConfig config = TeldeTorClient.config();
    String ownName = null;
    class_2561 ownBadge = null;
    if (entry.method_2966() != null) {
      UUID uuid = Profiles.id(entry.method_2966());
      ownName = Profiles.name(entry.method_2966());
      TierService.rememberName(uuid, ownName);
      ownBadge = TierFormatter.cachedDecoration(uuid, config.prefetchTabList);
    }
    Map<String, UUID> online = OnlinePlayers.byName();
    // A cheap scan first, so rows naming nobody are never rebuilt.
    if (!mentions(row, online, ownName, 0)) {
      return ownBadge == null ? row : TierFormatter.decorateWith(row, ownBadge);
    }
    boolean[] touched = new boolean[1];
    class_2561 decorated = rebuild(row, online, ownName, ownBadge, touched, 0);
    // Names can match yet gain no badge when none is cached. The row then falls back to the
    // entry's own badge.
    if (touched[0]) return decorated;
    return ownBadge == null ? row : TierFormatter.decorateWith(row, ownBadge);
  }

  private static boolean mentions(class_2561 node, Map<String, UUID> online, String ownName, int depth) {
    // Beyond this depth mentions reports nothing and rebuild returns the original subtree
    // unchanged.
    if (depth > MAX_DEPTH) return false;
    String literal = Texts.literal(node.method_10851());
    // Keep this length limit in step with badgeNames, which also leaves longer literals untouched.
    if (literal != null && !literal.isEmpty() && literal.length() <= MAX_ROW_LENGTH) {
      int index = 0;
      while (index < literal.length()) {
        if (!isNameChar(literal.charAt(index))) {
          index++;
          continue;
        }
        int start = index;
        while (index < literal.length() && isNameChar(literal.charAt(index))) index++;
        String word = literal.substring(start, index);
        // Exact, case-sensitive match against whole words.
        if (word.equals(ownName) || online.containsKey(word)) return true;
      }
    }
    for (class_2561 sibling : node.method_10855()) {
      if (mentions(sibling, online, ownName, depth + 1)) return true;
    }
    return false;
  }

  /**
   * Rebuilds the component tree as new components instead of mutating the original, inserting
   * badges into literal parts; {@code touched[0]} is set when a badge was inserted.
   */
  private static class_2561 rebuild(class_2561 node, Map<String, UUID> online, String ownName,
      class_2561 ownBadge, boolean[] touched, int depth) {
    if (depth > MAX_DEPTH) return node;
    String literal = Texts.literal(node.method_10851());
    class_5250 out;
    if (literal != null) {
      out = badgeNames(literal, online, ownName, ownBadge, touched);
      // The node's style goes on the new wrapper; the split pieces and badges become its children.
      out.method_10862(node.method_10866());
    } else {
      // Non-literal content is copied as it is, with its style.
      out = class_5250.method_43477(node.method_10851()).method_10862(node.method_10866());
    }
    for (class_2561 sibling : node.method_10855()) {
      out.method_10852(rebuild(sibling, online, ownName, ownBadge, touched, depth + 1));
    }
    return out;
  }

  /** Splits one literal at whole-word names and inserts each matching player's badge. */
  private static class_5250 badgeNames(String literal, Map<String, UUID> online, String ownName,
      class_2561 ownBadge, boolean[] touched) {
    if (literal.isEmpty() || literal.length() > MAX_ROW_LENGTH) return class_2561.method_43470(literal);
    boolean before = TierFormatter.badgeBeforeName();
    class_5250 out = null;
    int visibleCursor = 0;
    int index = 0;
    while (index < literal.length()) {
      if (!isNameChar(literal.charAt(index))) {
        index++;
        continue;
      }
      int start = index;
      while (index < literal.length() && isNameChar(literal.charAt(index))) index++;
      class_2561 decoration = badgeFor(literal.substring(start, index), online, ownName, ownBadge);
      // Without a badge the word stays in the pending range, because visibleCursor does not move.
      if (decoration == null) continue;
      if (out == null) out = class_2561.method_43473();
      // For "Steve joined" with badges after names, at = 5: "Steve", the badge, then " joined"
      // appended below.
      int at = before ? start : index;
      // Skips an empty literal when two insertion points meet.
      if (at > visibleCursor) out.method_10852(class_2561.method_43470(literal.substring(visibleCursor, at)));
      out.method_10852(TierFormatter.attachment(decoration));
      visibleCursor = at;
      touched[0] = true;
    }
    if (out == null) return class_2561.method_43470(literal);
    if (visibleCursor < literal.length()) {
      out.method_10852(class_2561.method_43470(literal.substring(visibleCursor)));
    }
    return out;
  }

  private static class_2561 badgeFor(String word, Map<String, UUID> online, String ownName, class_2561 ownBadge) {
    // The own name takes precedence over the online map and may yield null. Only the own entry
    // passes config.prefetchTabList; other players pass false.
    if (word.equals(ownName)) return ownBadge;
    UUID uuid = online.get(word);
    return uuid == null ? null : TierFormatter.cachedDecoration(uuid, false);
  }

  private static boolean isNameChar(char c) {
    // Wider than ServerNametags.isNameChar: any Unicode letter or digit counts, so an accented
    // letter next to a name blocks the match here.
    return Character.isLetterOrDigit(c) || c == '_';
  }
}
