/*
 * Tests TierHttp.get against the fixture server, first how 200, 404 and 403 answers are mapped,
 * then throttling for each site. A 429 carrying Retry-After 3 throttles SUBTIERS for about 3 s,
 * and calls made in that time fail with ThrottledException without reaching the server. The next
 * failure, a 500, doubles the wait to about 4 s, and a success clears the throttle.
 */
package dev.teldetor.api;

import static dev.teldetor.Fx.*;
import static dev.teldetor.api.TierSource.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.teldetor.Fx;
import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TierHttpTest {
    @BeforeEach
    void setUp() {
        Fx.reset();
    }

    /**
     * Returns the cause unwrapped from the ExecutionException thrown by the failed future.
     */
    static Throwable failure(String path) {
        return assertThrows(ExecutionException.class, () -> TierHttp.get(SUBTIERS, BASE + path).get()).getCause();
    }

    @Test
    void okNotFoundAndRefusedAnswers() throws Exception {
        route("/t/ok", 200, "{}");
        route("/t/no", 403, "");
        assertEquals(Optional.of("{}"), TierHttp.get(PVPTIERS, BASE + "/t/ok").get());
        // /t/none has no route, so the server answers 404, which maps to an empty Optional.
        assertEquals(Optional.empty(), TierHttp.get(PVPTIERS, BASE + "/t/none").get());
        ExecutionException e = assertThrows(ExecutionException.class, () -> TierHttp.get(PVPTIERS, BASE + "/t/no").get());
        assertInstanceOf(IOException.class, e.getCause());
        // A 403 fails the call but does not throttle the site.
        assertFalse(TierHttp.isThrottled(PVPTIERS));
    }

    @Test
    void failuresThrottleTheSiteHonouringRetryAfterAndGrowing() throws Exception {
        route("/t/busy", 429, "", "3");
        route("/t/down", 500, "");
        route("/t/ok", 200, "{}");
        assertInstanceOf(IOException.class, failure("/t/busy"));
        long wait = TierHttp.throttledForMs(SUBTIERS);
        assertTrue(wait > 2_500 && wait <= 3_000, "Retry-After 3 s, got " + wait);
        assertSame(SUBTIERS, assertInstanceOf(TierHttp.ThrottledException.class, failure("/t/busy")).source());
        // A single hit proves that the second call was refused before any request was sent.
        assertEquals(1, hits("/t/busy"));
        // Throttling applies to one site only.
        assertFalse(TierHttp.isThrottled(MCTIERS));

        // The 50 ms margin makes sure the window has passed before the next request.
        Thread.sleep(TierHttp.throttledForMs(SUBTIERS) + 50);
        assertInstanceOf(IOException.class, failure("/t/down"));
        wait = TierHttp.throttledForMs(SUBTIERS);
        assertTrue(wait > 3_500 && wait <= 4_000, "second failure doubles to 4 s, got " + wait);

        Thread.sleep(wait + 50);
        assertEquals(Optional.of("{}"), TierHttp.get(SUBTIERS, BASE + "/t/ok").get());
        // A successful answer clears the throttle.
        assertFalse(TierHttp.isThrottled(SUBTIERS));
    }
}
