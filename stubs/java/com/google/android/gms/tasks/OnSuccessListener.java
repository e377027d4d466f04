/* Stand-in for Google Play services' tasks API (see stubs/README.md). */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
