package token.core;

import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide idle timer. All state is static, and the public methods synchronize on the class.
 */
public final class ShutdownTimer {

	private static final String TAG = "ShutdownTimer";

	private static volatile long idleTime = 0;

	private static TimeOutTask timeoutTask;

	private static List<WeakReference<ShutdownTimerListener>> listeners = new ArrayList<WeakReference<ShutdownTimerListener>>();

	private ShutdownTimer() {
		
		// hidden constructor
	}

	public synchronized static void reset() {
		idleTime = 0;
	}

	/**
	 * Cancels any earlier task first so only one countdown runs. The count is reset before execute
	 * so the new task starts from zero. It runs on the thread pool: it lasts as long as the user
	 * is active, and on the serial executor it would hold up every other AsyncTask.
	 */
	public synchronized static void start(final long seconds) {
		if (timeoutTask != null) {
			timeoutTask.cancel(true);
		}
		timeoutTask = new TimeOutTask(seconds);
		ShutdownTimer.reset();
		timeoutTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public synchronized static void stop() {
		if (timeoutTask != null) {
			timeoutTask.cancel(true);
		}
	}

	public synchronized static void addTimeoutListener(ShutdownTimerListener l) {
		ShutdownTimer.listeners.add(new WeakReference<ShutdownTimerListener>(l));
	}

	/**
	 * Listeners are held weakly. Entries whose listener was collected are skipped but stay in the
	 * list.
	 */
	private static void onTimeout() {
		for (WeakReference<ShutdownTimerListener> l : listeners) {
			if (l.get() != null) {
				l.get().onTimeout();
			}
		}
	}

	public interface ShutdownTimerListener {

		void onTimeout();
	}

	public static class TimeOutTask extends AsyncTask<Void, Void, Void> {

		private final long seconds;

		private static final long ONE_SECOND = 1000;

		public TimeOutTask(long seconds) {
			this.seconds = seconds;
		}

		// Do the long-running work in here
		@Override
		protected Void doInBackground(Void... args) {
			// idleTime goes up by one after each one-second sleep. Calling reset() sets it back to
			// 0, which postpones the timeout.
			while (idleTime < seconds) {
				try {
					Thread.sleep(ONE_SECOND);
				} catch (InterruptedException e) {
					Log.v(TAG, e.getMessage(), e);
					return null;
				}
				synchronized (ShutdownTimer.class) {
					++idleTime;
				}
			}
			return null;
		}

		// This is called when doInBackground() is finished
		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread once the loop finishes without being cancelled.
			ShutdownTimer.onTimeout();
		}
	}
}
