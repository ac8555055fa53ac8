// Stand-in for the Mapbox Maps SDK interface OfflineRegionDefinition (no drawing; state kept in memory).
package com.mapbox.mapboxsdk.offline;

/** What an offline region holds. */
public interface OfflineRegionDefinition {
}
