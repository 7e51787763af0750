// Stand-in for the Marketing Cloud SDK, which no registry serves: the members the app calls, no more.
package com.salesforce.marketingcloud.registration;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps the device id, contact key and attributes on the device, as the SDK does across
 * launches. commit() raises a registration event, on the main thread, only when it changed
 * something.
 */
public class RegistrationManager {
    private static final String CONTACT_KEY = "contact_key";
    private static final String DEVICE_ID = "device_id";
    private static final String ATTRIBUTE = "attribute.";

    private final SharedPreferences store;
    private final List<RegistrationEventListener> listeners = new ArrayList<>();

    public interface RegistrationEventListener {
        void onRegistrationReceived(Registration registration);
    }

    public RegistrationManager(Context context) {
        store = context.getSharedPreferences("marketingcloud_registration", Context.MODE_PRIVATE);
        if (getDeviceId() == null) {
            store.edit().putString(DEVICE_ID, UUID.randomUUID().toString()).commit();
        }
    }

    public String getDeviceId() {
        return store.getString(DEVICE_ID, null);
    }

    public String getContactKey() {
        return store.getString(CONTACT_KEY, null);
    }

    public Map<String, String> getAttributes() {
        Map<String, String> attributes = new HashMap<>();
        for (Map.Entry<String, ?> entry : store.getAll().entrySet()) {
            if (entry.getKey().startsWith(ATTRIBUTE)) {
                attributes.put(entry.getKey().substring(ATTRIBUTE.length()), (String) entry.getValue());
            }
        }
        return attributes;
    }

    public void registerForRegistrationEvents(RegistrationEventListener listener) {
        listeners.add(listener);
    }

    public Editor edit() {
        return new Editor();
    }

    public class Editor {
        private final Map<String, String> changes = new HashMap<>();

        public Editor setContactKey(String contactKey) {
            changes.put(CONTACT_KEY, contactKey);
            return this;
        }

        public Editor setAttribute(String key, String value) {
            changes.put(ATTRIBUTE + key, value);
            return this;
        }

        /**
         * Changes are only written to the device's preferences and nothing is sent to a server,
         * whereas the SDK contacts its server before it raises the event.
         */
        public boolean commit() {
            SharedPreferences.Editor editor = store.edit();
            boolean changed = false;
            for (Map.Entry<String, String> change : changes.entrySet()) {
                String old = store.getString(change.getKey(), null);
                if (old == null ? change.getValue() != null : !old.equals(change.getValue())) {
                    editor.putString(change.getKey(), change.getValue());
                    changed = true;
                }
            }
            if (changed) {
                editor.commit();
                // Tags are always an empty set here, while the SDK reports the device's registered
                // tags.
                final Registration registration = new Registration(getDeviceId(), getContactKey(),
                        new HashSet<String>(), Locale.getDefault().toString());
                // As the SDK, which reports once its server has the registration.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        for (RegistrationEventListener listener : new ArrayList<>(listeners)) {
                            listener.onRegistrationReceived(registration);
                        }
                    }
                });
            }
            return changed;
        }
    }
}
