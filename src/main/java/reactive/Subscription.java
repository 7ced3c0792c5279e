package reactive;

/**
 * Links a {@link Subscriber} to its source, used to request data and to cancel
 * demand.
 */
public interface Subscription {

	/**
	 * Requests up to {@code n} more items.
	 *
	 * @param n the requested item count.
	 */
	void request(long n);

	/**
	 * Stops the data flow.
	 */
	void cancel();

}
