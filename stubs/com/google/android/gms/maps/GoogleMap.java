// Stand-in for Google Maps' GoogleMap (a renderer that needs Google Play services): markers are
// rows of the map's view; tapping a row opens that marker's info window and taps it.
package com.google.android.gms.maps;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {
    private final LinearLayout view;
    private final UiSettings uiSettings = new UiSettings();
    private boolean myLocationEnabled;
    private OnInfoWindowClickListener infoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private int markerCount;

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    GoogleMap(LinearLayout view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        TextView row = new TextView(view.getContext());
        row.setPadding(16, 16, 16, 16);
        Marker marker = new Marker("m" + markerCount++, options, this, row);
        row.setOnClickListener(v -> {
            marker.showInfoWindow();
            if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(marker);
        });
        view.addView(row);
        return marker;
    }

    /** The plain list has no camera to move. */
    public void animateCamera(CameraUpdate update) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /** Puts the adapter's window for the marker above the rows; false when there is no adapter. */
    public boolean showInfoWindow(Marker marker) {
        if (infoWindowAdapter == null) return false;
        View window = infoWindowAdapter.getInfoWindow(marker);
        if (window == null) window = infoWindowAdapter.getInfoContents(marker);
        hideInfoWindow();
        if (window.getParent() != null) ((android.view.ViewGroup) window.getParent()).removeView(window);
        window.setTag(marker);
        view.addView(window, 0);
        return true;
    }

    public void hideInfoWindow() {
        if (view.getChildCount() > 0 && view.getChildAt(0).getTag() instanceof Marker) view.removeViewAt(0);
    }

    public void removeRow(View row) {
        view.removeView(row);
    }
}
