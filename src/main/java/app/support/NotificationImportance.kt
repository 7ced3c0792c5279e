package app.support

/**
 * createNotificationChannel maps these to IMPORTANCE_LOW or IMPORTANCE_HIGH, and only on API 26
 * and above.
 */
enum class NotificationImportance {
    Low,
    High
}
