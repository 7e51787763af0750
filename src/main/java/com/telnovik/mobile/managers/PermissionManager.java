/*
 * Matches a tag against the requests given at construction and checks their permissions on the
 * main thread. When any permission is missing, it asks through a ResultFragment that carries the
 * request and removes itself after the answer. The activity must be a FragmentActivity, because
 * ask casts it to reach the support fragment manager. Every request uses the same request code and
 * fragment tag.
 */
package com.telnovik.mobile.managers;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

/**
 * Asks for runtime permissions by tag and answers through the request's callback: granted when
 * every permission is held or the user grants them, rationale when the system says one is due,
 * denied when the user refuses. The answer arrives in a fragment without a view that this class
 * adds to the activity.
 */
public class PermissionManager {
    private static final String FRAGMENT_TAG = "PermissionManager";
    private static final int REQUEST_CODE = 1;

    private final Activity activity;
    private final PermissionRequest[] requests;

    public PermissionManager(Activity activity, PermissionRequest[] requests) {
        this.activity = activity;
        this.requests = requests;
    }

    public interface PermissionCallback {
        void handleGranted();

        void handleRationale(PermissionRationalRetryBehavior retry);

        void handleDenied();
    }

    public interface PermissionRationalRetryBehavior {
        void requestAgain();
    }

    public static class PermissionRequest {
        private final String tag;
        private final PermissionCallback callback;
        private final String[] permissions;

        public PermissionRequest(String tag, PermissionCallback callback, String... permissions) {
            this.tag = tag;
            this.callback = callback;
            this.permissions = permissions;
        }
    }

    /**
     * May be called from any thread; the request runs on the activity's main thread.
     */
    public void requestPermission(String tag) {
        // Every request with a matching tag runs, so duplicate tags each get their own check; an
        // unknown tag does nothing.
        for (final PermissionRequest request : requests) {
            if (request.tag.equals(tag)) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        check(request);
                    }
                });
            }
        }
    }

    private void check(final PermissionRequest request) {
        // granted starts true, so a request with no permissions counts as granted at once.
        boolean granted = true;
        boolean rationale = false;
        for (String permission : request.permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                // A rationale is due if any missing permission calls for one; permissions already
                // held are not asked about.
                rationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            }
        }
        if (granted) {
            request.callback.handleGranted();
        } else if (rationale) {
            // Nothing is asked until the caller, after explaining, calls requestAgain to go on to
            // the system dialog.
            request.callback.handleRationale(new PermissionRationalRetryBehavior() {
                @Override
                public void requestAgain() {
                    ask(request);
                }
            });
        } else {
            // No rationale is due, either on a first request or after the user chose not to be
            // asked again. In that second case the system answers denied without showing a dialog.
            ask(request);
        }
    }

    private void ask(PermissionRequest request) {
        ResultFragment fragment = new ResultFragment();
        fragment.request = request;
        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
                .add(fragment, FRAGMENT_TAG).commitNow();
        // commitNow has already attached the fragment, which requestPermissions needs; a fragment
        // not yet attached to its host cannot ask.
        fragment.requestPermissions(request.permissions, REQUEST_CODE);
    }

    public static class ResultFragment extends Fragment {
        private PermissionRequest request;

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            // An empty result, which the platform gives when the request is interrupted, counts as
            // denied; otherwise every entry must be granted.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            // request is set only by ask. A fragment the system recreates has none, so it reports
            // nothing and only removes itself.
            if (request != null) {
                if (granted) {
                    request.callback.handleGranted();
                } else {
                    request.callback.handleDenied();
                }
            }
            // commitAllowingStateLoss lets the removal go through even after the activity has
            // saved its state.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
