package app.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashSet;
import java.util.Iterator;

import io.flutter.plugin.common.EventChannel;

/**
 * Uses one shared receiver for package broadcasts. Each event is passed to the callback once per
 * registered listener.
 */
public final class PackageChangeMonitor {
    private final PackageEventCallback callback;
    /**
     * Because this is a set, registering the same listener twice still yields one notification per
     * event.
     */
    private final HashSet listeners = new HashSet();
    private BroadcastReceiver receiver;

    public PackageChangeMonitor(PackageEventCallback callback) {
        this.callback = callback;
    }

    /**
     * These static hooks let the anonymous receiver reach the private notify methods.
     */
    public static final void dispatchPackageChanged(PackageChangeMonitor monitor, String packageName) {
        monitor.notifyPackageChanged(packageName);
    }

    public static final void dispatchPackageAdded(PackageChangeMonitor monitor, String packageName) {
        monitor.notifyPackageAdded(packageName);
    }

    public static final void dispatchPackageRemoved(PackageChangeMonitor monitor, String packageName) {
        monitor.notifyPackageRemoved(packageName);
    }

    public static final void dispatchPackageReplaced(PackageChangeMonitor monitor, String packageName) {
        monitor.notifyPackageReplaced(packageName);
    }

    private final void createReceiver() {
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String packageName;
                String dataString = intent.getDataString();
                if (dataString != null) {
                    // Strips the URI scheme, so "package:com.x" becomes "com.x". With no data, the
                    // name stays null and the notify methods drop the event.
                    packageName = dataString.replace("package:", "");
                } else {
                    packageName = null;
                }
                // During an update, a removed/added pair arrives with REPLACING set. Skipping that
                // pair reports the update only as replaced.
                boolean replacing = intent.getBooleanExtra("android.intent.extra.REPLACING", false);
                String action = intent.getAction();
                if (action != null) {
                    // Each case matches the action's hashCode. The equals check then confirms the
                    // action, since different strings can share a hash.
                    switch (action.hashCode()) {
                        case -810471698:
                            if (action.equals("android.intent.action.PACKAGE_REPLACED")) {
                                PackageChangeMonitor.dispatchPackageReplaced(PackageChangeMonitor.this, packageName);
                                return;
                            }
                            return;
                        case 172491798:
                            if (action.equals("android.intent.action.PACKAGE_CHANGED")) {
                                String[] stringArrayExtra = intent.getStringArrayExtra("android.intent.extra.changed_component_name_list");
                                // Only react when the whole package changed, not a single component
                                if (stringArrayExtra != null && stringArrayExtra.length == 1) {
                                    // The single entry is compared to the package name ignoring
                                    // case. Lists naming several components are ignored.
                                    if (stringArrayExtra[0] != null && stringArrayExtra[0].equalsIgnoreCase(packageName)) {
                                        PackageChangeMonitor.dispatchPackageChanged(PackageChangeMonitor.this, packageName);
                                        return;
                                    }
                                    return;
                                }
                                return;
                            }
                            return;
                        case 525384130:
                            if (action.equals("android.intent.action.PACKAGE_REMOVED") && !replacing) {
                                PackageChangeMonitor.dispatchPackageRemoved(PackageChangeMonitor.this, packageName);
                                return;
                            }
                            return;
                        case 1544582882:
                            if (action.equals("android.intent.action.PACKAGE_ADDED") && !replacing) {
                                PackageChangeMonitor.dispatchPackageAdded(PackageChangeMonitor.this, packageName);
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                }
            }
        };
    }

    private final void notifyPackageChanged(String packageName) {
        // Events without a package name reach no listener.
        if (packageName == null) {
            return;
        }
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            Object next = it.next();
            EventChannel.EventSink packageEventListener = (EventChannel.EventSink) next;
            this.callback.onPackageChanged(packageName, packageEventListener);
        }
    }

    private final void notifyPackageAdded(String packageName) {
        if (packageName == null) {
            return;
        }
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            Object next = it.next();
            EventChannel.EventSink packageEventListener = (EventChannel.EventSink) next;
            this.callback.onPackageAdded(packageName, packageEventListener);
        }
    }

    private final void notifyPackageRemoved(String packageName) {
        if (packageName == null) {
            return;
        }
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            Object next = it.next();
            EventChannel.EventSink packageEventListener = (EventChannel.EventSink) next;
            this.callback.onPackageRemoved(packageName, packageEventListener);
        }
    }

    private final void notifyPackageReplaced(String packageName) {
        if (packageName == null) {
            return;
        }
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            Object next = it.next();
            EventChannel.EventSink packageEventListener = (EventChannel.EventSink) next;
            this.callback.onPackageReplaced(packageName, packageEventListener);
        }
    }

    /**
     * The receiver is created once and reused. Each call adds the listener and registers the
     * receiver again with the given context.
     */
    public final void register(Context context, EventChannel.EventSink events) {
        if (this.receiver == null) {
            createReceiver();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.PACKAGE_ADDED");
        filter.addAction("android.intent.action.PACKAGE_REPLACED");
        filter.addAction("android.intent.action.PACKAGE_CHANGED");
        filter.addAction("android.intent.action.PACKAGE_REMOVED");
        // Package broadcasts carry a package: URI, and a filter without a data scheme would not
        // match intents that carry data.
        filter.addDataScheme("package");
        this.listeners.add(events);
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
