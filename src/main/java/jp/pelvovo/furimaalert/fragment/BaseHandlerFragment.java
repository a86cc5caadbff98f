package jp.pelvovo.furimaalert.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.fragment.app.Fragment;

import java.util.Vector;

/**
 * 一時停止状態でもメッセージを保持して再開後に受け取ることが出来るHandlerクラス
 */
public abstract class BaseHandlerFragment extends Fragment {

	public abstract void processMessage(Message message);

	/**
	 * A {@link Handler} allows you to send messages associated with a thread. A {@link android.os.MessageQueue} is attached
	 * to the thread that owns the {@link Handler} instance.  The {@link Handler} class allows you to
	 * perform actions outside of a particular thread's normal execution.
	 *
	 * This abstract class adds the ability to pause the handler.  It is useful when posting to the
	 * handler from another thread that does not have a clearly defined life-cycle.  One instance
	 * where this is useful is if the calling code lives in a {@link android.app.Fragment}.
	 *
	 */
	public abstract static class PauseHandler extends Handler {
		/**
		 * Holds messages that arrive while paused. Vector is synchronized, and element 0 is always
		 * taken first, so replay keeps arrival order.
		 */
		final Vector<Message> messageQueueBuffer = new Vector<>();
		private boolean paused;

		/**
		 * Stores the message in a buffer if the message should be resent after the handler is
		 * resumed.
		 *
		 * @param message the message to store for possibly resending later
		 * @return true if the message should be stored, false otherwise.
		 */
		protected abstract boolean storeMessage(Message message);

		/**
		 * Handle the given message. This should generally be the same as {@link Handler#handleMessage(Message)}.
		 *
		 * @param message
		 */
		protected abstract void processMessage(Message message);

		public final void resume() {
			paused = false;

			while (messageQueueBuffer.size() > 0) {
				final Message msg = messageQueueBuffer.elementAt(0);
				messageQueueBuffer.removeElementAt(0);
				// Replayed messages go back through the queue and handleMessage, so a pause before
				// they are dispatched buffers them again.
				sendMessage(msg);
			}
		}

		public final void pause() {
			paused = true;
		}

		@Override
		public final void handleMessage(Message message) {
			if (paused) {
				if (storeMessage(message)) {
					// The copy is required because the Looper recycles the original Message after
					// handleMessage returns.
					final Message msg = new Message();
					msg.copyFrom(message);
					messageQueueBuffer.add(msg);
				}
			}
			else {
				processMessage(message);
			}
		}
	}

	/**
	 * A concrete sub-class of PauseHandler.
	 */
	static class ConcreteTestHandler extends PauseHandler {

		protected BaseHandlerFragment fragment;

		final void setFragment(BaseHandlerFragment fragment) {
			this.fragment = fragment;
		}

		/**
		 * Called back when a message is no longer stored for later re-sending. This call happens
		 * when the Handler is in the unpaused state. This should generally be the same as {@link #handleMessage(Message)}.
		 *
		 * @param message the message that was added to the buffer and being removed
		 */
		@Override
		final protected void processMessage(final Message message) {
			// A message handled before the first onResume has no fragment yet and is dropped.
			// paused starts false, so such a message is not buffered.
			if (null != fragment) {
				fragment.processMessage(message);
			}
		}

		/**
		 * Called back before a message is going to be stored for later re-sending. This call happens
		 * when the Handler is in the paused state. This will be called as a result of sending a
		 * message to the handler.
		 *
		 * @param message the message that is about to be added to the buffer.
		 * @return true if the message should be put into the buffer, false otherwise.
		 */
		@Override
		final protected boolean storeMessage(final Message message) {
			// Every message is kept, so none are lost while paused.
			return true;
		}
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this fragment.
	 */
	public ConcreteTestHandler handler = new ConcreteTestHandler();
	public void sendMessage(final int what) {
		sendMessage(what, null);
	}

	public void sendMessage(final int what, Bundle data) {
		Message msg = handler.obtainMessage(what);
		if (null != data) {
			msg.setData(data);
		}
		handler.sendMessage(msg);
	}

	@Override
	public void onPause() {
		super.onPause();
		handler.pause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The fragment must be set before resume, so replayed messages have a receiver.
		handler.setFragment(this);
		handler.resume();
	}

}
