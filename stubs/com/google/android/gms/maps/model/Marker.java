// Stand-in for Google Maps' Marker: shown as a row of the map's view, with its title beside its
// drawable, or on its colour.
package com.google.android.gms.maps.model;

import android.graphics.Color;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final String id;
    private final MarkerOptions options;
    private final GoogleMap map;
    private final TextView row;
    private boolean infoWindowShown;
    private Object tag;

    public Marker(String id, MarkerOptions options, GoogleMap map, TextView row) {
        this.id = id;
        this.options = options;
        this.map = map;
        this.row = row;
        row.setText(options.title);
        if (options.icon.resourceId != 0) {
            row.setCompoundDrawablesWithIntrinsicBounds(options.icon.resourceId, 0, 0, 0);
        } else {
            row.setBackgroundColor(Color.HSVToColor(new float[] {options.icon.hue, 0.6f, 1f}));
        }
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return options.title;
    }

    public String getSnippet() {
        return options.snippet;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void remove() {
        hideInfoWindow();
        map.removeRow(row);
    }

    public void showInfoWindow() {
        // With no info window adapter nothing shows and this stays false, unlike Google Maps,
        // which shows a default window with the title and snippet.
        infoWindowShown = map.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        if (infoWindowShown) map.hideInfoWindow();
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
