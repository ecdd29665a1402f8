package app.device;

import events.PackageEventChannel;

/**
 * Called once per registered listener for each event, with the one package name taken from the
 * broadcast.
 */
public interface PackageEventCallback {
    void onPackageAdded(String packageNames, PackageEventChannel.PackageEventListener listener);

    void onPackageRemoved(String packageNames, PackageEventChannel.PackageEventListener listener);

    void onPackageChanged(String packageNames, PackageEventChannel.PackageEventListener listener);

    void onPackageReplaced(String packageNames, PackageEventChannel.PackageEventListener listener);
}
