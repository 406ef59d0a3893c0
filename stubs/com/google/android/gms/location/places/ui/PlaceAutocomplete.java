// Stand-in for the legacy Places SDK (com.google.android.gms:play-services-places), which is not
// served here: it reads a picked place's position and status from the result intent's extras.
package com.google.android.gms.location.places.ui;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public final class PlaceAutocomplete {
    public static Place getPlace(Context context, Intent intent) {
        if (intent == null || !intent.hasExtra("latitude") || !intent.hasExtra("longitude")) return null;
        final LatLng position = new LatLng(intent.getDoubleExtra("latitude", 0), intent.getDoubleExtra("longitude", 0));
        return () -> position;
    }

    public static Status getStatus(Context context, Intent intent) {
        return new Status(intent == null ? CommonStatusCodes.ERROR : intent.getIntExtra("status", CommonStatusCodes.ERROR));
    }
}
