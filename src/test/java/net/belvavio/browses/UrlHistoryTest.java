/*
 * Checks UrlHistory's insertion order and how its current entry moves. Online visits go right
 * after the current entry: with a and b stored and a current, adding c gives [a, c, b] and makes c
 * current at index 1. Removing the current entry steps current back one, and offline visits go at
 * the end whatever is current.
 */
package net.belvavio.browses;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UrlHistoryTest {
    @Test
    public void onlineVisitGoesRightAfterCurrentAndRemovalStepsBack() {
        UrlHistory history = new UrlHistory();
        history.addEntry("a", false);
        history.addEntry("b", false);
        history.setCurrent("a");
        history.addEntry("c", false);
        assertEquals(java.util.Arrays.asList("a", "c", "b"), history.getHistory());
        assertEquals(1, history.currentIndex());
        // indexFor(true) names the position that online entry took, the same index 1.
        assertEquals(1, history.indexFor(true));

        history.removeEntry("c");
        assertEquals("a", history.getCurrent());
        history.removeEntry("a");
        // Removing the first entry leaves current empty, which stands for the latest entry.
        assertEquals("b", history.getCurrent());
    }

    @Test
    public void offlineVisitIsAppended() {
        UrlHistory history = new UrlHistory();
        history.addEntry("a", false);
        history.addEntry("b", false);
        history.setCurrent("a");
        // Although a is current, the offline entry lands after b rather than after a.
        history.addEntry("saved", true);
        assertEquals(java.util.Arrays.asList("a", "b", "saved"), history.getHistory());
    }
}
