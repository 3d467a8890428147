/*
 * Immutable value holding one sound's slug, display title, category name and raw resource id;
 * TrackCatalog builds every instance, and the list adapter reads title, category and slug for each
 * row.
 */
package com.meldetor.noism;

public final class Track {
    private final String slug;
    private final String title;
    private final String category;
    private final int resourceId;

    public Track(String slug, String title, String category, int resourceId) {
        this.slug = slug;
        this.title = title;
        this.category = category;
        this.resourceId = resourceId;
    }

    public String getSlug() {
        return slug;
    }

    public String getTitle() {
        return title;
    }

    public String getCategory() {
        return category;
    }

    public int getResourceId() {
        return resourceId;
    }
}
