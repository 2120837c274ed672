/*
 * Lifecycle hooks for an Activity; only onActivityCreated receives the Activity itself.
 */
package app.lifecycle;

import android.app.Activity;

public interface ActivityCallback {

    void onStart();

    void onActivityCreated(Activity activity);

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onRestart();
}
