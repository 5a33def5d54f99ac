/*
 * Keeps static counters that hooks elsewhere increment, and formats a call counter with its badge
 * counter as one line for display.
 */
package dev.teldetor;

import java.util.concurrent.atomic.LongAdder;

public final class Diagnostics {
   public static final LongAdder NAMETAG_HOOK = new LongAdder();
   public static final LongAdder NAMETAG_BADGE = new LongAdder();
   public static final LongAdder TABLIST_HOOK = new LongAdder();
   public static final LongAdder TABLIST_BADGE = new LongAdder();

   public static final LongAdder HIDDEN_LABEL = new LongAdder();

   public static final LongAdder SERVER_LABEL = new LongAdder();

   public static final LongAdder SERVER_LABEL_BADGE = new LongAdder();

   private Diagnostics() {
   }

   /**
    * Zero calls gives the fixed notice instead of numbers; for example, 40 calls with 12 badged
    * gives "40 calls, 12 with a badge".
    */
   public static String summary(LongAdder hook, LongAdder badge) {
      long calls = hook.sum();
      return calls == 0L ? "never fired (mixin not applied?)" : calls + " calls, " + badge.sum() + " with a badge";
   }
}
