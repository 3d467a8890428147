/*
 * Holds a fixed, ordered list of sound tracks built once in a static block and offers lookups over
 * it: filtering by category, finding by slug, and stepping forward or back with wraparound. All
 * methods are static and read the same unmodifiable list, so its order defines both the display
 * order and the next/previous sequence.
 */
package com.meldetor.noism;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TrackCatalog {
    /**
     * Unmodifiable after class initialisation, so callers of all() or of byCategory's unfiltered
     * case cannot alter it.
     */
    private static final List<Track> ALL_TRACKS;

    static {
        // Insertion order is the order all(), byCategory and the stepping methods see, with the
        // Rain, Ocean and Wind entries grouped together.
        List<Track> tracks = new ArrayList<Track>();
        tracks.add(new Track("rain-long-loop", "Rain long loop", "Rain", R.raw.rain_long_loop));
        tracks.add(new Track("light-rain-atmosphere", "Light rain atmosphere", "Rain", R.raw.light_rain_atmosphere));
        tracks.add(new Track("light-rain-loop", "Light rain loop", "Rain", R.raw.light_rain_loop));
        tracks.add(new Track("light-rain-loop-soft", "Soft light rain loop", "Rain", R.raw.light_rain_loop_soft));
        tracks.add(new Track("heavy-rain-ambience", "Heavy rain ambience", "Rain", R.raw.heavy_rain_ambience));
        tracks.add(new Track("heavy-rain", "Heavy rain", "Rain", R.raw.heavy_rain));
        tracks.add(new Track("heavy-rain-drops", "Heavy rain drops", "Rain", R.raw.heavy_rain_drops));
        tracks.add(new Track("car-glass-interior-rain", "Rain on car glass interior", "Rain", R.raw.car_glass_interior_rain));
        tracks.add(new Track("metal-roof-rain", "Rain on metal roof", "Rain", R.raw.metal_roof_rain));
        tracks.add(new Track("umbrella-rain", "Rain on umbrella", "Rain", R.raw.umbrella_rain));
        tracks.add(new Track("rain-splashing", "Rain splashing", "Rain", R.raw.rain_splashing));

        tracks.add(new Track("close-sea-waves", "Close sea waves", "Ocean", R.raw.close_sea_waves));
        tracks.add(new Track("sea-coast-breaking-waves", "Sea coast breaking waves", "Ocean", R.raw.sea_coast_breaking_waves));
        tracks.add(new Track("rough-sea-waves", "Rough sea waves", "Ocean", R.raw.rough_sea_waves));
        tracks.add(new Track("windy-sea-loop", "Windy sea loop", "Ocean", R.raw.windy_sea_loop));

        tracks.add(new Track("wind-blowing-ambience", "Wind blowing ambience", "Wind", R.raw.wind_blowing_ambience));
        tracks.add(new Track("mountain-wind", "Wind on a mountain top", "Wind", R.raw.mountain_wind));
        tracks.add(new Track("breeze-through-the-trees", "Breeze through the trees", "Wind", R.raw.breeze_through_the_trees));
        tracks.add(new Track("winter-wind-loop", "Winter wind loop", "Wind", R.raw.winter_wind_loop));
        tracks.add(new Track("cold-interior-wind", "Cold interior wind", "Wind", R.raw.cold_interior_wind));

        ALL_TRACKS = Collections.unmodifiableList(tracks);
    }

    private TrackCatalog() {
    }

    public static List<Track> all() {
        return ALL_TRACKS;
    }

    public static List<Track> byCategory(String category) {
        // Null or "All" in any letter case returns the shared unmodifiable list; any other value
        // returns a new mutable list, empty when no category matches.
        if (category == null || category.equalsIgnoreCase("All")) {
            return ALL_TRACKS;
        }
        List<Track> filtered = new ArrayList<Track>();
        for (Track track : ALL_TRACKS) {
            // Category match ignores case, so "rain" selects the 11 Rain entries.
            if (track.getCategory().equalsIgnoreCase(category)) {
                filtered.add(track);
            }
        }
        return filtered;
    }

    public static Track bySlug(String slug) {
        if (slug == null) {
            return null;
        }
        for (Track track : ALL_TRACKS) {
            // Unlike category matching, slug comparison is exact and case-sensitive; no match
            // yields null.
            if (track.getSlug().equals(slug)) {
                return track;
            }
        }
        return null;
    }

    /**
     * Returns the track after the given slug, wrapping from the last to the first: with 20 tracks,
     * index 19 gives (19 + 1) % 20 = 0. A null or unknown slug starts from the first track.
     */
    public static Track nextOf(String currentSlug) {
        if (ALL_TRACKS.isEmpty()) {
            return null;
        }
        if (currentSlug == null) {
            return ALL_TRACKS.get(0);
        }
        for (int i = 0; i < ALL_TRACKS.size(); i += 1) {
            if (ALL_TRACKS.get(i).getSlug().equals(currentSlug)) {
                return ALL_TRACKS.get((i + 1) % ALL_TRACKS.size());
            }
        }
        return ALL_TRACKS.get(0);
    }

    /**
     * Mirror of nextOf: index 0 wraps to the last entry, and a null or unknown slug yields the
     * last track rather than null.
     */
    public static Track previousOf(String currentSlug) {
        if (ALL_TRACKS.isEmpty()) {
            return null;
        }
        if (currentSlug == null) {
            return ALL_TRACKS.get(ALL_TRACKS.size() - 1);
        }
        for (int i = 0; i < ALL_TRACKS.size(); i += 1) {
            if (ALL_TRACKS.get(i).getSlug().equals(currentSlug)) {
                int previousIndex = i == 0 ? ALL_TRACKS.size() - 1 : i - 1;
                return ALL_TRACKS.get(previousIndex);
            }
        }
        return ALL_TRACKS.get(ALL_TRACKS.size() - 1);
    }
}
