// Stand-in for Google Maps SDK (play-services-maps): Google Play services map renderer is not
// available here, so this keeps what the app gives the map so that it can be read back.
package com.google.android.gms.maps.model;

import java.util.List;

public final class TileOverlay {
    private final List<TileOverlay> owner;
    private final TileProvider provider;

    public TileOverlay(TileOverlayOptions options, List<TileOverlay> owner) {
        this.provider = options.tileProvider;
        this.owner = owner;
    }

    public TileProvider getTileProvider() { return provider; }
    public void remove() { owner.remove(this); }
}
