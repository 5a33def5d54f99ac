/*
 * Builds a head-to-head screen for two usernames. The load method looks up each name on every
 * configured tier source at once. Profiles that come back are stored in a concurrent map, and a
 * counter for each comparison tracks how many lookups are still outstanding. Each frame draws both
 * players' busts from the first profile found. It then draws one section per source inside a
 * clipped, scrollable viewport. Each section lists every kit either player holds, highlights the
 * better score in each kit and prints a tally verdict. Scrolling is clamped against the content
 * height measured on the previous frame.
 */
package dev.teldetor.gui;

import dev.teldetor.TeldeTorClient;
import dev.teldetor.api.GamemodeRegistry;
import dev.teldetor.api.PlayerTiers;
import dev.teldetor.api.Ranking;
import dev.teldetor.api.TierService;
import dev.teldetor.api.TierSource;
import dev.teldetor.compat.InputScreen;
import dev.teldetor.render.CombatTitle;
import dev.teldetor.render.KitIcons;
import dev.teldetor.render.PlayerModels;
import dev.teldetor.render.PlayerSkins;
import dev.teldetor.render.TierFormatter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Two players side by side, in every mode either of them has been ranked in.
 */
public class CompareScreen extends InputScreen {
    private static final int MUTED = 0xFF9A9A9A;
    private static final int FAINT = 0xFF6A6A6A;
    private static final int WHITE = 0xFFFFFFFF;
    /**
     * Colour of the verdict line. The winner highlight in drawTier uses the same RGB at low alpha.
     */
    private static final int WIN   = 0xFF52D98A;


    private final class_437 parent;

    private class_342 leftField;
    private class_342 rightField;

    private String leftName = "";
    private String rightName = "";

    /**
     * Written from lookup completion callbacks and read while rendering, so it is a concurrent
     * map. Keys come from key(), and only found profiles are ever stored.
     */
    private final Map<String, PlayerTiers> loaded = new ConcurrentHashMap<>();
    /**
     * Lookups still outstanding for the current comparison. While this is above zero, empty areas
     * read "loading…" instead of "no data". Each comparison gets a counter of its own.
     */
    private volatile AtomicInteger pending = new AtomicInteger();

    /**
     * Pixels the sections are shifted upward. onScroll keeps it between 0 and maxScroll().
     */
    private int scroll;
    /**
     * Height of all sections as measured on the last frame that drew them. It stays 0 until then,
     * which keeps maxScroll() at 0.
     */
    private int contentHeight;

    /**
     * Latest mouse position from render, passed on to the player model drawing.
     */
    private float mouseXNow, mouseYNow;


    /**
     * Either name may be blank. Lookups start on their own only when init finds both names filled.
     */
    public CompareScreen(class_437 parent, String left, String right) {
        super(class_2561.method_43470("Compare"));
        this.parent = parent;
        this.leftName = left;
        this.rightName = right;
    }

    @Override
    protected void method_25426() {
        // The two fields sit at centre−160 and centre+20, each 140 wide. This leaves a gap in the
        // middle where "vs" is drawn at y 28.
        leftField = new class_342(field_22793, field_22789 / 2 - 160, 24, 140, 18, class_2561.method_43470("Player one"));
        leftField.method_1880(16);
        leftField.method_1852(leftName);
        method_37063(leftField);

        rightField = new class_342(field_22793, field_22789 / 2 + 20, 24, 140, 18, class_2561.method_43470("Player two"));
        rightField.method_1880(16);
        rightField.method_1852(rightName);
        method_37063(rightField);

        method_37063(class_4185.method_46430(class_2561.method_43470("Compare"), button -> load())
                .method_46434(field_22789 / 2 - 50, field_22790 - 46, 100, 20).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470("Back"), button -> method_25419())
                .method_46434(field_22789 / 2 - 50, field_22790 - 24, 100, 20).method_46431());

        // Each run of init that sees two names starts a fresh lookup round.
        if (!leftName.isBlank() && !rightName.isBlank()) load();
    }


    private void load() {
        // Reads the fields rather than the stored names, so the edited text is what gets compared.
        // If either name is blank after trimming, the method returns and the previous results stay
        // on screen.
        leftName = leftField.method_1882().trim();
        rightName = rightField.method_1882().trim();
        if (leftName.isBlank() || rightName.isBlank()) return;

        loaded.clear();
        // The new comparison starts at the top of its sections.
        scroll = 0;
        List<TierSource> sources = TeldeTorClient.config().sources();
        // Set before any request goes out, so a lookup that completes at once has its decrement
        // counted rather than overwritten. With three sources this is 6: two names times three.
        // Lookups of an earlier comparison count down that comparison's counter, not this one.
        AtomicInteger round = pending = new AtomicInteger(2 * sources.size());

        for (String name : new String[]{leftName, rightName}) {
            for (TierSource source : sources) {
                // The callback may run on another thread, which is why it only touches the
                // concurrent map and the atomic counter.
                TierService.lookupByName(source, name).whenComplete((tiers, error) -> {
                    // Counted down on failure and on an empty result too, so the loading text
                    // always ends. Only a present profile is stored, before the count drops.
                    if (error == null) tiers.ifPresent(value -> loaded.put(key(name, source), value));
                    round.decrementAndGet();
                });
            }
        }
    }

    /**
     * Lower-cases the name, so "Steve" and "steve" on the same source share one entry, "steve@"
     * followed by the source id.
     */
    private static String key(String name, TierSource source) {
        return name.toLowerCase() + "@" + source.id();
    }

    /**
     * Returns null while a lookup is pending, after it failed, or when the player was not found.
     */
    private PlayerTiers profile(String name, TierSource source) {
        return loaded.get(key(name, source));
    }


    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);

        this.mouseXNow = mouseX;
        this.mouseYNow = mouseY;

        context.method_27534(field_22793,
                class_2561.method_43470("Head to head").method_10862(class_2583.field_24360.method_10982(true)),
                field_22789 / 2, 10, WHITE);
        context.method_27534(field_22793, class_2561.method_43470("vs"), field_22789 / 2, 28, MUTED);

        // Before any comparison has names, only the prompt is drawn.
        if (leftName.isBlank() || rightName.isBlank()) {
            context.method_27534(field_22793,
                    class_2561.method_43470("Enter two usernames"), field_22789 / 2, 60, MUTED);
            return;
        }

        int headY = 44;
        renderBusts(context, headY);

        // The message picks between loading and no data from the current round's counter.
        if (loaded.isEmpty()) {
            context.method_27534(field_22793,
                    class_2561.method_43470(pending.get() > 0 ? "loading…" : "no data for either player"),
                    field_22789 / 2, viewportTop() + 10, MUTED);
            return;
        }


        int top = viewportTop();
        int bottom = viewportBottom();

        // Clips drawing to the band between top and bottom. The matching call after the loop ends
        // the clip, so the two calls must stay paired.
        context.method_44379(0, top, field_22789, bottom);
        // Content starts scroll pixels above the viewport top. Each section returns the y where
        // the next one begins.
        int y = top - scroll;

        for (TierSource source : TeldeTorClient.config().sources()) {
            y = renderSection(context, source, y);
        }

        // Undoes the scroll offset to get the height the sections take up. For example, top 100,
        // scroll 30 and final y 370 give 300.
        contentHeight = y + scroll - top;
        context.method_44380();

        renderScrollHint(context, top, bottom);
    }

    private int viewportTop() {
        // The viewport starts 6 px below the busts, whose height depends on the window-sized
        // scale.
        return 44 + PlayerSkins.bustHeight(bustScale()) + 6;
    }

    private int viewportBottom() {
        return field_22790 - 50;
    }

    private int maxScroll() {
        // For example, 300 px of content in a 200 px viewport allows 100 px of scroll. Content
        // shorter than the viewport gives 0.
        return Math.max(0, contentHeight - (viewportBottom() - viewportTop()));
    }

    private void renderScrollHint(class_332 context, int top, int bottom) {
        if (maxScroll() <= 0) return;
        int x = field_22789 / 2 + 154;
        context.method_25294(x, top, x + 2, bottom, 0x30FFFFFF);

        int viewport = bottom - top;
        // The thumb is proportional to the visible fraction, with a floor of 12 px. For example, a
        // 200 px viewport with 400 px of content gives a 100 px thumb and 100 px of travel. Scroll
        // 100 of a maximum of 200 then places it 50 px down.
        int thumb = Math.max(12, viewport * viewport / Math.max(1, contentHeight));
        int travel = viewport - thumb;
        int offset = maxScroll() == 0 ? 0 : travel * scroll / maxScroll();
        context.method_25294(x, top + offset, x + 2, top + offset + thumb, 0xA0FFFFFF);
    }

    @Override
    protected boolean onScroll(double mouseX, double mouseY, double amount) {
        // One wheel step of 1.0 moves the content 12 px. Positive amounts scroll up, and the
        // result is clamped to 0..maxScroll().
        scroll = Math.max(0, Math.min(scroll - (int) (amount * 12), maxScroll()));
        return true;
    }


    /**
     * Smaller on short windows.
     */
    private int bustScale() {
        return field_22790 < 300 ? 2 : 3;
    }


    private void renderBusts(class_332 context, int y) {
        renderBust(context, leftName, field_22789 / 2 - 150, y, true);
        renderBust(context, rightName, field_22789 / 2 + 150, y, false);
    }

    private int modelScale() {
        // Follows the same 300 px height threshold as bustScale, so the 3D model shrinks along
        // with the flat bust.
        return field_22790 < 300 ? 13 : 18;
    }


    /**
     * anchorX is the bust's left edge on the left side and its right edge on the right side, so
     * both busts grow toward the screen edges. Text goes on the inner side of each bust.
     */
    private void renderBust(class_332 context, String name, int anchorX, int y, boolean leftSide) {
        PlayerTiers profile = firstProfile(name);
        UUID uuid = profile == null ? null : profile.uuid();
        int bustW = PlayerSkins.bustWidth(bustScale());
        int bustX = leftSide ? anchorX : anchorX - bustW;

        // The 3D model is placed at the bust's bottom centre. When the model draw returns false,
        // the flat skin bust is drawn in the same box instead.
        if (!PlayerModels.draw(context, uuid, name,
                bustX + bustW / 2, y + PlayerSkins.bustHeight(bustScale()), modelScale(),
                mouseXNow, mouseYNow)) {
            PlayerSkins.drawBust(context, uuid, name, bustX, y, bustScale());
        }

        class_2561 label = class_2561.method_43470(name).method_10862(class_2583.field_24360.method_10982(true));
        // On the right side, each line is right-aligned 6 px left of the bust by subtracting its
        // measured width.
        int textX = leftSide ? bustX + bustW + 6 : bustX - 6 - field_22793.method_27525(label);
        context.method_51439(field_22793, label, textX, y + 8, WHITE, true);

        if (profile != null) {
            // Title, colour and points come from the same first-found profile used for the skin.
            CombatTitle title = CombatTitle.forPoints(profile.points());
            class_2561 sub = class_2561.method_43470(title.label());
            int subX = leftSide ? bustX + bustW + 6 : bustX - 6 - field_22793.method_27525(sub);
            context.method_51439(field_22793, sub, subX, y + 20, title.color(), true);

            class_2561 pts = class_2561.method_43470(profile.points() + " points");
            int ptsX = leftSide ? bustX + bustW + 6 : bustX - 6 - field_22793.method_27525(pts);
            context.method_51439(field_22793, pts, ptsX, y + 31, MUTED, true);
        }
    }

    /**
     * Searches sources in config order and returns the first stored profile. The bust therefore
     * follows the earliest source that lists the player.
     */
    private PlayerTiers firstProfile(String name) {
        for (TierSource source : TeldeTorClient.config().sources()) {
            PlayerTiers value = profile(name, source);
            if (value != null) return value;
        }
        return null;
    }


    /**
     * Returns the y below this section, which the caller uses as the next section's start.
     */
    private int renderSection(class_332 context, TierSource source, int y) {
        PlayerTiers left = profile(leftName, source);
        PlayerTiers right = profile(rightName, source);

        int col0 = field_22789 / 2 - 150;
        int col1 = field_22789 / 2;
        int col2 = field_22789 / 2 + 150;

        KitIcons.drawLogo(context, source, col0, y, 12);
        context.method_51439(field_22793,
                class_2561.method_43470(source.displayName()).method_10862(class_2583.field_24360.method_10982(true)),
                col0 + 16, y + 2, 0xFF000000 | source.accentColor(), true);
        context.method_51738(col0, col2, y + 13, 0x40FFFFFF);

        y += 18;

        // The pending check covers the whole comparison, so this reads "loading…" until every
        // lookup has finished, not just this source's.
        if (left == null && right == null) {
            context.method_27534(field_22793,
                    class_2561.method_43470(pending.get() > 0 ? "loading…" : "neither player is listed here"),
                    field_22789 / 2, y, FAINT);
            return y + 16;
        }

        // Holds the union of both players' kits on this source, best-scored first.
        List<String> kits = new ArrayList<>(kitsOf(left, right));
        if (kits.isEmpty()) {
            context.method_27534(field_22793,
                    class_2561.method_43470("no ranked kits in common"), field_22789 / 2, y, FAINT);
            return y + 16;
        }

        int leftScore = 0;
        int rightScore = 0;

        for (String kit : kits) {
            Ranking leftRanking = left == null ? null : left.ranking(kit);
            Ranking rightRanking = right == null ? null : right.ranking(kit);

            // A missing ranking counts as the worst possible score, so a ranked player always
            // beats an unranked one in that kit.
            int lv = leftRanking == null ? Integer.MAX_VALUE : leftRanking.score();
            int rv = rightRanking == null ? Integer.MAX_VALUE : rightRanking.score();

            // A lower score wins the kit, and equal scores add to neither tally.
            if (lv < rv) leftScore++; else if (rv < lv) rightScore++;

            KitIcons.draw(context, source, kit, col1 - 6, y - 2, 12);

            class_2561 label = class_2561.method_43470(GamemodeRegistry.titleOf(source, kit));
            context.method_27534(field_22793, label, col1, y + 12, MUTED);

            // Tiers are drawn 24 px either side of the centred kit icon, and only the winner of
            // the kit is highlighted.
            drawTier(context, leftRanking, col1 - 24, y, true, lv < rv);
            drawTier(context, rightRanking, col1 + 24, y, false, rv < lv);

            y += 22;
        }


        // For example, tallies of 3 and 1 give "<left name> leads 3 – 1", while 2 and 2 give "even
        // 2 – 2".
        String verdict = leftScore == rightScore
                ? "even " + leftScore + " – " + rightScore
                : (leftScore > rightScore ? leftName : rightName) + " leads "
                + Math.max(leftScore, rightScore) + " – " + Math.min(leftScore, rightScore);

        context.method_27534(field_22793,
                class_2561.method_43470(verdict).method_10862(class_2583.field_24360.method_10982(true)),
                field_22789 / 2, y, WIN);

        return y + 18;
    }

    private Set<String> kitsOf(PlayerTiers left, PlayerTiers right) {
        // Keeps each kit's lower score of the two players, then sorts by it. Ties keep first-seen
        // order, left player first. For example, left {sword 2, axe 5} and right {axe 1, pot 3}
        // give axe, sword, pot.
        Map<String, Integer> order = new LinkedHashMap<>();
        for (PlayerTiers tiers : new PlayerTiers[]{left, right}) {
            if (tiers == null) continue;
            tiers.rankings().forEach((kit, ranking) -> order.merge(kit, ranking.score(), Math::min));
        }
        Set<String> sorted = new LinkedHashSet<>();
        order.entrySet().stream().sorted(Map.Entry.comparingByValue())
                .forEach(entry -> sorted.add(entry.getKey()));
        return sorted;
    }

    private void drawTier(class_332 context, Ranking ranking, int anchorX, int y, boolean leftSide, boolean winner) {
        class_2561 text = ranking == null
                ? class_2561.method_43470("—").method_10862(TierFormatter.plain(0xFF555555))
                : TierFormatter.colored(ranking, true);
        int textWidth = field_22793.method_27525(text);
        // Left-side text is right-aligned so it ends 30 px left of the anchor. Right-side text
        // starts 30 px right of it.
        int x = leftSide ? anchorX - textWidth - 30 : anchorX + 30;

        // The highlight box pads the text by 4 px on each side.
        if (winner) context.method_25294(x - 4, y - 2, x + textWidth + 4, y + 10, 0x3052D98A);
        context.method_51439(field_22793, text, x, y, WHITE, true);
    }


    @Override
    public void method_25419() {
        // Returns to the screen that opened this one. Any lookups still running keep writing into
        // this screen's map.
        field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
