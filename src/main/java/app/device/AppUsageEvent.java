/*
 * Immutable record of one app usage event, holding a package name, a timestamp and an integer
 * event type, with value equality over all three fields so equal events collapse in hash sets and
 * maps.
 */
package app.device;

import java.util.Objects;

public final class AppUsageEvent {

    private final String packageName;
    private final long timestamp;
    private final int eventType;

    public AppUsageEvent(String packageName, long timestamp, int eventType) {
        this.packageName = packageName;
        this.timestamp = timestamp;
        this.eventType = eventType;
    }

    public int getEventType() {
        return eventType;
    }

    public String getPackageName() {
        return packageName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof AppUsageEvent)) return false;
        AppUsageEvent o = (AppUsageEvent) other;
        if (!Objects.equals(packageName, o.packageName)) return false;
        if (timestamp != o.timestamp) return false;
        return eventType == o.eventType;
    }

    @Override
    public int hashCode() {
        // Combines the fields in order with the usual 31 multiplier. Long.hashCode folds the
        // timestamp's high and low 32 bits, and two events that differ only in type differ in hash
        // by the difference of their types.
        int result = packageName.hashCode();
        result = result * 31 + Long.hashCode(timestamp);
        result = result * 31 + eventType;
        return result;
    }

    @Override
    public String toString() {
        return "AppUsageEvent(packageName=" + packageName + ", timestamp=" + timestamp + ", eventType=" + eventType + ")";
    }
}
