// Compile-only stand-in for Huawei SupportMapFragment; the build uses Google Play services.
// The layout inflates it in every build and hides its view, so onCreateView gives an empty View.
package com.huawei.hms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(inflater.getContext());
    }

    /**
     * Throws, where HMS calls the callback with the map once it is ready.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        throw new UnsupportedOperationException("Huawei Mobile Services are not part of this build");
    }
}
