package com.brilavio.captaintortue.helpers;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;

import com.brilavio.captaintortue.server.Async;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

public class MapHelper {

    /**
     * Finds the address with the Geocoder (off the UI thread) and, when found, clears the map,
     * puts a marker on it and moves the camera there. Nothing happens when the address can't be
     * found or the Geocoder fails (no network, no service: the exception is ignored).
     */
    public static void setAddress(Activity activity, final String address, final GoogleMap map) {
        final Geocoder geocoder = new Geocoder(activity);

        new Async<Void, Address>(activity, null, false, true) {
            @Override
            protected Address executeOperation(Void... params) throws Exception {
                List<Address> addresses = geocoder.getFromLocationName(address, 1);
                return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
            }

            @Override
            protected void operationCompleted(Address found) {
                if (found == null) {
                    return;
                }
                LatLng position = new LatLng(found.getLatitude(), found.getLongitude());
                map.clear();
                map.addMarker(new MarkerOptions().position(position).title(address));
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15f));
            }
        }.execute();
    }
}
