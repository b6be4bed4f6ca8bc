package token.core.widget;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import token.core.R;

public class CountDownTimerView extends LinearLayout {
	/**
	 * A weak reference, so this view does not keep the listener alive. If it has been collected,
	 * no callback is made.
	 */
	private WeakReference<? extends CountDownTimerListener> countDownListener;

	private AsyncTask<Void, Void, Void> current;

	/**
	 * This Handler binds to the Looper of the thread constructing the view, so the text updates
	 * from the background task run on that thread.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			setText(String.valueOf(msg.arg1));
		}
	};
	private ImageView counterImageView;
	private TextView counterTextView;

	public CountDownTimerView(Context context, AttributeSet attrs) {
		super(context, attrs);

		counterImageView = new ImageView(context);
		counterTextView = new TextView(context);

		this.setOrientation(HORIZONTAL);
		this.setGravity(Gravity.CENTER);

		counterImageView.setImageResource(R.drawable.clock);
		counterImageView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		counterTextView.setPadding(10, 10, 10, 10);
		counterTextView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		counterTextView.setGravity(Gravity.CENTER);
		counterTextView.setTextColor(getResources().getColor(R.color.count_down_timer_color));
		counterTextView.setTextSize(getResources().getDimension(R.dimen.count_down_timer_size));

		addView(counterImageView);
		addView(counterTextView);
	}

	/**
	 * Sets the text of the {@link CountDownTimerView}
	 * 
	 * @param text
	 *            to be displayed
	 */
	public void setText(CharSequence text) {
		counterTextView.setText(text);
	}

	/**
	 * Sets the listener to notify when the count down finishes
	 * 
	 * @param countDownListener
	 *            to set
	 */
	public void setCountDownListener(CountDownTimerListener countDownListener) {
		this.countDownListener = new WeakReference<CountDownTimerListener>(countDownListener);
	}

	/**
	 * Starts a new count down. If another count down is in progress is stopped and a new is started
	 * 
	 * @param secondsToCount
	 *            from which the count down will execute
	 */
	public synchronized void start(int secondsToCount) {
		if (current != null) {
			// cancel(true) interrupts the sleep and the loop exits. A cancelled AsyncTask skips
			// onPostExecute, so the replaced count neither hides the view nor notifies the
			// listener.
			current.cancel(true);
		}

		current = new TimerTask(handler, secondsToCount).execute();
	}

	/**
	 * Private asynchronous task that notifies to {@link Handler} the current number of seconds left
	 */
	private class TimerTask extends AsyncTask<Void, Void, Void> {
		private final static long ONE_SECOND = 1000;

		private final Handler handler;
		private int seconds;

		public TimerTask(Handler handler, int secondsToCount) {
			this.handler = handler;
			seconds = secondsToCount;

			setText(String.valueOf(seconds));
			setVisibility(VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			Message msg;

			// start(3) shows 3, 2, 1 about one second apart, then hides the view. 0 is never
			// shown. With 0 or less the loop is skipped, and the view is hidden and the listener
			// notified at once.
			while (seconds > 0 && !isCancelled()) {
				msg = handler.obtainMessage();
				msg.arg1 = seconds;
				handler.sendMessage(msg);

				try {
					Thread.sleep(ONE_SECOND);
				} catch (InterruptedException e) {
					// After an interrupt the decrement still happens, and the loop condition then
					// sees isCancelled().
					Log.v(CountDownTimerView.class.getSimpleName(), e.getMessage(), e);
				}

				seconds--;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			setVisibility(INVISIBLE);

			if (countDownListener != null && countDownListener.get() != null) {
				countDownListener.get().onCountDownFinish();
			}
		}
	}

	/**
	 * Interface to be implemented by listeners that want to be notified about the end of the count down of this
	 * {@link CountDownTimerView}
	 * 
	 */
	public static interface CountDownTimerListener {
		/**
		 * Callback executed when the count down finishes
		 */
		void onCountDownFinish();
	}
}
