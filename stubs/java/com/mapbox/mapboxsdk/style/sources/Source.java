// Stand-in for the Mapbox Maps SDK class Source (no drawing; state kept in memory).
package com.mapbox.mapboxsdk.style.sources;

/** A style source, known by its id. */
public abstract class Source {

    private final String id;

    protected Source(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
