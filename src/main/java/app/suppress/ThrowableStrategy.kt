package app.suppress

import java.util.logging.Level
import java.util.logging.Logger

/**
 * Suppression for platforms without Throwable.addSuppressed: the suppressed exception is logged
 * instead of being attached to its cause.
 */
public open class ThrowableStrategy {
    public open fun addSuppressed(cause: Throwable, exception: Throwable) {
        Logger.getLogger(ThrowableStrategy::class.java.name)
            .log(Level.WARNING, "Exception suppressed by $cause", exception)
    }
}
