/*
 * Plain stand-in for Google Maps, written for this project (not the real library). The real map needs
 * the Google Play services app and Google's tile servers, neither of which exists here, and under
 * Robolectric its getMapAsync would never call back.
 * An androidx Fragment whose view is an empty FrameLayout (nothing is drawn) and which owns one
 * GoogleMap. getMapAsync posts onMapReady to the main thread, as the real map calls back later on
 * that thread; a callback that runs after the fragment has left its activity is dropped.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (isAdded()) {
                callback.onMapReady(map);
            }
        });
    }
}
