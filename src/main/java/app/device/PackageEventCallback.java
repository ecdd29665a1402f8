/*
 * Receives each package event from PackageChangeMonitor, with the package name and the Flutter
 * event sink it is being delivered to.
 */
package app.device;

import io.flutter.plugin.common.EventChannel;

public interface PackageEventCallback {
    void onPackageAdded(String packageName, EventChannel.EventSink listener);

    void onPackageRemoved(String packageName, EventChannel.EventSink listener);

    void onPackageChanged(String packageName, EventChannel.EventSink listener);

    void onPackageReplaced(String packageName, EventChannel.EventSink listener);
}
