package app.suppress

/**
 * Suppression strategy based on `Throwable.addSuppressed`.
 *
 * Defers to the base strategy on Android devices running API version < 19.
 */
public open class ThrowableSuppressor : ThrowableStrategy() {

    /**
     * The holder reads SDK_INT once, on first use, by reflection, so this class also loads on a
     * JVM without Android classes.
     */
    private object SdkVersionHolder {
        /**
         * Null when the Android class is absent or the value is not positive.
         */
        val sdkVersion: Int? = try {
            (Class.forName("android.os.Build\$VERSION").getField("SDK_INT").get(null) as? Int)?.takeIf { it > 0 }
        } catch (throwable: Throwable) {
            null
        }

        /**
         * Null means not Android, which is treated as supporting addSuppressed.
         */
        fun isAtLeastSdk(sdk: Int): Boolean = sdkVersion?.let { it >= sdk } ?: true
    }

    override fun addSuppressed(cause: Throwable, exception: Throwable) {
        // Use addSuppressed when not on Android or on API version >= 19
        if (SdkVersionHolder.isAtLeastSdk(19)) {
            cause.addSuppressed(exception)
        } else {
            super.addSuppressed(cause, exception)
        }
    }
}
