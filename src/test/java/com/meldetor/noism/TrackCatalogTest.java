/*
 * Plain JUnit tests, with no Robolectric, of TrackCatalog's static lookups: filtering by category,
 * finding by slug, and stepping forward and back with wrap-around. Results are compared by
 * identity with ALL, so lookups must return the catalog's own list and Track objects.
 */
package com.meldetor.noism;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class TrackCatalogTest {
    private static final List<Track> ALL = TrackCatalog.all();

    @Test
    public void byCategoryIgnoresCaseAndTreatsNullOrAllAsTheWholeList() {
        assertEquals(20, ALL.size());
        // Null and "aLL" return the very same list; other categories match in any case, and an
        // unknown one gives an empty list.
        assertSame(ALL, TrackCatalog.byCategory(null));
        assertSame(ALL, TrackCatalog.byCategory("aLL"));
        assertEquals(11, TrackCatalog.byCategory("rain").size());
        assertEquals(4, TrackCatalog.byCategory("OCEAN").size());
        assertEquals("close-sea-waves", TrackCatalog.byCategory("Ocean").get(0).getSlug());
        assertTrue(TrackCatalog.byCategory("Forest").isEmpty());
    }

    @Test
    public void bySlugMatchesExactly() {
        assertEquals(R.raw.heavy_rain, TrackCatalog.bySlug("heavy-rain").getResourceId());
        // Slugs match case-sensitively, and null finds nothing.
        assertNull(TrackCatalog.bySlug("Heavy-Rain"));
        assertNull(TrackCatalog.bySlug("unknown"));
        assertNull(TrackCatalog.bySlug(null));
    }

    @Test
    public void nextAndPreviousStepThroughTheWholeCatalogAndWrap() {
        Track first = ALL.get(0);
        Track last = ALL.get(19);
        // close-sea-waves sits at index 11, so next is 12 and previous is 10.
        assertSame(ALL.get(12), TrackCatalog.nextOf("close-sea-waves"));
        assertSame(ALL.get(10), TrackCatalog.previousOf("close-sea-waves"));
        assertSame(first, TrackCatalog.nextOf(last.getSlug()));
        assertSame(last, TrackCatalog.previousOf(first.getSlug()));
        // A null or unknown slug makes next give the first track and previous give the last.
        assertSame(first, TrackCatalog.nextOf(null));
        assertSame(first, TrackCatalog.nextOf("unknown"));
        assertSame(last, TrackCatalog.previousOf(null));
        assertSame(last, TrackCatalog.previousOf("unknown"));
    }
}
