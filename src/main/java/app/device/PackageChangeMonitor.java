/*
 * Turns system package broadcasts (added, removed, changed, replaced) into calls on a
 * PackageEventCallback, once for each registered Flutter event sink. register lazily builds one
 * receiver, adds the sink to the listener set and registers the receiver for the four actions.
 * onReceive maps each action to a notify method, which loops over the listeners. The listener set
 * and the single receiver are state shared by register, the receiver and unregister.
 */
package app.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashSet;

import io.flutter.plugin.common.EventChannel;

public final class PackageChangeMonitor {
    private final PackageEventCallback callback;
    /**
     * A set, so a sink registered twice still gets one callback per event.
     */
    private final HashSet<EventChannel.EventSink> listeners = new HashSet<>();
    /**
     * Created on the first register and reused afterwards, so every registration refers to this
     * same instance.
     */
    private BroadcastReceiver receiver;

    public PackageChangeMonitor(PackageEventCallback callback) {
        this.callback = callback;
    }

    private final void createReceiver() {
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String packageName;
                // Broadcast data is a package: URI, so package:com.example becomes com.example.
                // Without data the name stays null, and the notify methods ignore the event.
                String dataString = intent.getDataString();
                if (dataString != null) {
                    packageName = dataString.replace("package:", "");
                } else {
                    packageName = null;
                }
                // During an update the system also sends REMOVED and ADDED with this extra set to
                // true. Skipping those below means the update is reported once, as REPLACED.
                boolean replacing = intent.getBooleanExtra("android.intent.extra.REPLACING", false);
                String action = intent.getAction();
                if (action != null) {
                    switch (action) {
                        case "android.intent.action.PACKAGE_REPLACED":
                            notifyPackageReplaced(packageName);
                            break;
                        case "android.intent.action.PACKAGE_CHANGED":
                            String[] stringArrayExtra = intent.getStringArrayExtra("android.intent.extra.changed_component_name_list");
                            // Only react when the whole package changed, not a single component
                            if (stringArrayExtra != null && stringArrayExtra.length == 1) {
                                if (stringArrayExtra[0] != null && stringArrayExtra[0].equalsIgnoreCase(packageName)) {
                                    notifyPackageChanged(packageName);
                                }
                            }
                            break;
                        case "android.intent.action.PACKAGE_REMOVED":
                            if (!replacing) {
                                notifyPackageRemoved(packageName);
                            }
                            break;
                        case "android.intent.action.PACKAGE_ADDED":
                            if (!replacing) {
                                notifyPackageAdded(packageName);
                            }
                            break;
                    }
                }
            }
        };
    }

    /**
     * Each notify method returns on a null name and otherwise calls the callback once per sink;
     * with no listeners nothing happens.
     */
    private final void notifyPackageChanged(String packageName) {
        if (packageName == null) {
            return;
        }
        for (EventChannel.EventSink packageEventListener : this.listeners) {
            this.callback.onPackageChanged(packageName, packageEventListener);
        }
    }

    private final void notifyPackageAdded(String packageName) {
        if (packageName == null) {
            return;
        }
        for (EventChannel.EventSink packageEventListener : this.listeners) {
            this.callback.onPackageAdded(packageName, packageEventListener);
        }
    }

    private final void notifyPackageRemoved(String packageName) {
        if (packageName == null) {
            return;
        }
        for (EventChannel.EventSink packageEventListener : this.listeners) {
            this.callback.onPackageRemoved(packageName, packageEventListener);
        }
    }

    /**
     * Reached from PACKAGE_REPLACED whatever the REPLACING extra says.
     */
    private final void notifyPackageReplaced(String packageName) {
        if (packageName == null) {
            return;
        }
        for (EventChannel.EventSink packageEventListener : this.listeners) {
            this.callback.onPackageReplaced(packageName, packageEventListener);
        }
    }

    public final void register(Context context, EventChannel.EventSink events) {
        if (this.receiver == null) {
            createReceiver();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.PACKAGE_ADDED");
        filter.addAction("android.intent.action.PACKAGE_REPLACED");
        filter.addAction("android.intent.action.PACKAGE_CHANGED");
        filter.addAction("android.intent.action.PACKAGE_REMOVED");
        // These broadcasts carry package: data, and an intent with data only matches a filter that
        // names its scheme, so without this line none of them would arrive.
        filter.addDataScheme("package");
        this.listeners.add(events);
        // Called on every register, each time with the same receiver instance.
        context.registerReceiver(this.receiver, filter);
    }

    /**
     * Drops all listeners at once. The receiver is kept for a later register, and is only
     * registered while there are listeners, so a second unregister does nothing.
     */
    public final void unregister(Context context) {
        BroadcastReceiver broadcastReceiver = this.receiver;
        if (broadcastReceiver != null && !this.listeners.isEmpty()) {
            context.unregisterReceiver(broadcastReceiver);
        }
        this.listeners.clear();
    }
}
