/*
 * Declares a single no-argument method, cancel, for implementers.
 */
package unnamed;

public abstract interface Cancellable {
	 public abstract void cancel();

}
