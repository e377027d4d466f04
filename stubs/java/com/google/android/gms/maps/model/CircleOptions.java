/* Stand-in for Google Play services' maps API (see stubs/README.md). */
package com.google.android.gms.maps.model;

/**
 * Unlike Google's CircleOptions, this stub has no stroke colour, z-index or visibility options,
 * nor getStrokeWidth.
 */
public final class CircleOptions {

    private LatLng center;
    private double radius;
    private float strokeWidth = 10;
    private int fillColor;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        this.strokeWidth = width;
        return this;
    }

    public CircleOptions fillColor(int color) {
        this.fillColor = color;
        return this;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public int getFillColor() {
        return fillColor;
    }

    @Override
    public String toString() {
        return String.format("%.0fm around %s, fill #%08X, stroke %.0f", radius, center, fillColor, strokeWidth);
    }
}
