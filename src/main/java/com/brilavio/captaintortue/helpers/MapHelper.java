package com.brilavio.captaintortue.helpers;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;

import com.brilavio.captaintortue.server.Async;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.List;

public class MapHelper {

    public static final float ADDRESS_ZOOM = 15f;

    /**
     * Finds the address with the Geocoder (off the UI thread) and, when found, clears the map,
     * puts a marker on it and moves the camera there. Nothing happens when the address can't be
     * found or the Geocoder fails (no network, no service).
     */
    public static void setAddress(Activity activity, final String address, final GoogleMap map) {
        if (activity == null || map == null || TextUtils.isEmpty(address)) {
            return;
        }
        final Geocoder geocoder = new Geocoder(activity);

        new Async<Void, Address>(activity, null, false, true) {
            @Override
            protected Address executeOperation(Void... params) throws Exception {
                try {
                    List<Address> addresses = geocoder.getFromLocationName(address, 1);
                    if (addresses == null || addresses.isEmpty()) {
                        return null;
                    }
                    Address found = addresses.get(0);
                    return found.hasLatitude() && found.hasLongitude() ? found : null;
                } catch (IOException | IllegalArgumentException e) {
                    return null;
                }
            }

            @Override
            protected void operationCompleted(Address found) {
                if (found == null) {
                    return;
                }
                LatLng position = new LatLng(found.getLatitude(), found.getLongitude());
                map.clear();
                map.addMarker(new MarkerOptions().position(position).title(address));
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, ADDRESS_ZOOM));
            }
        }.execute();
    }
}
