package dorrerix;

/**
 * <p>
 * Placeholder worker thread; running it fails immediately.
 * </p>
 */
public final class PlaceholderThread extends Thread {

	@Override
	public final void run() {
		throw new NullPointerException();
	}
}
