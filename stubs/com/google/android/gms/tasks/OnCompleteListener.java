// Stand-in for Google Play services (no machine here has it): only what the plugin calls.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
