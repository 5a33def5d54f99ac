package dev.teldetor.render;

import dev.teldetor.TeldeTorClient;
import dev.teldetor.compat.Texts;

import java.util.Map;
import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_5250;

/**
 * Badges online players named in chat messages.
 *
 * <p>The badge (plus a trailing space) is spliced in front of each known
 * name. The message is rebuilt node by node; non-literal content is copied
 * as is, without looking inside it.
 */
public final class ChatDecorator {

    /** Literals longer than this are left alone. */
    private static final int MAX_MESSAGE_LENGTH = 512;

    /** Deepest sibling nesting that is rebuilt. */
    private static final int MAX_DEPTH = 24;

    private ChatDecorator() {
    }

    public static class_2561 decorate(class_2561 message) {
        if (message == null || !TeldeTorClient.config().enabled || !TeldeTorClient.config().showInChat) {
            return message;
        }
        Map<String, UUID> players = OnlinePlayers.byName();
        if (players.isEmpty()) return message;
        return rebuild(message, players, 0);
    }

    private static class_2561 rebuild(class_2561 node, Map<String, UUID> players, int depth) {
        // Beyond MAX_DEPTH the subtree is returned as is, unbadged, which bounds the recursion.
        if (depth > MAX_DEPTH) return node;

        String literal = Texts.literal(node.method_10851());
        class_5250 out;
        if (literal != null) {
            out = splitLiteral(literal, players);
            out.method_10862(node.method_10866());
        } else {
            // Non-literal content is copied with its style; its siblings are still rebuilt below.
            out = class_5250.method_43477(node.method_10851()).method_10862(node.method_10866());
        }
        for (class_2561 sibling : node.method_10855()) {
            out.method_10852(rebuild(sibling, players, depth + 1));
        }
        return out;
    }

    private static class_5250 splitLiteral(String literal, Map<String, UUID> players) {
        // Empty or over-long literals come back as a fresh literal with no badges.
        if (literal.isEmpty() || literal.length() > MAX_MESSAGE_LENGTH) {
            return class_2561.method_43470(literal);
        }
        class_5250 out = null;
        int cursor = 0;
        int index = 0;
        while (index < literal.length()) {
            if (!isNameChar(literal.charAt(index))) {
                index++;
                continue;
            }
            int start = index;
            // Consumes a maximal run of name characters; for "hi Steve!" the run is "Steve", start
            // 3, index 8. Lookup is by exact map key.
            while (index < literal.length() && isNameChar(literal.charAt(index))) {
                index++;
            }
            UUID uuid = players.get(literal.substring(start, index));
            // Unknown or unbadged names leave cursor unchanged, so their text is emitted later as
            // part of a larger piece.
            if (uuid == null) continue;
            class_2561 decoration = TierFormatter.cachedDecoration(uuid, false);
            if (decoration == null) continue;
            if (out == null) out = class_2561.method_43473();
            if (start > cursor) {
                out.method_10852(class_2561.method_43470(literal.substring(cursor, start)));
            }
            out.method_10852(decoration).method_10852(class_2561.method_43470(" "));
            // The name itself is emitted with the following text.
            cursor = start;
        }
        // No badged name found: a plain literal, whose style rebuild applies afterwards.
        if (out == null) return class_2561.method_43470(literal);
        if (cursor < literal.length()) {
            out.method_10852(class_2561.method_43470(literal.substring(cursor)));
        }
        return out;
    }

    /** Characters treated as part of a player name. */
    private static boolean isNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }
}
