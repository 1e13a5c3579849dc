// Stand-in for Google Maps' CameraUpdate: the plain map has no camera, so it carries nothing.
package com.google.android.gms.maps;

public final class CameraUpdate {
}
