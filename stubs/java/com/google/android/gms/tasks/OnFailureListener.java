/* Stand-in for Google Play services' tasks API (see stubs/README.md). */
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
