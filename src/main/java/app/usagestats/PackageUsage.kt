/*
 * Mutable per-package counters for foreground milliseconds, launches and notifications.
 */
package app.usagestats

class PackageUsage(
        val packageName: String
) {
    var timeInForeground: Long = 0
    var launchCount = 0
    var notifyCount = 0
}
