package reactive;

/**
 * Receives values and control signals from a source it has subscribed to.
 */
public interface Subscriber<T> {

	/**
	 * Provides the {@link Subscription} used to control the data flow.
	 */
	void onSubscribe(Subscription subscription);

	/**
	 * Delivers the next item.
	 */
	void onNext(T t);

	/**
	 * Signals that the sequence has completed.
	 */
	void onComplete();

	/**
	 * Signals that the sequence has failed with the given error.
	 */
	void onError(Throwable error);

}
