package app.dispatch;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts each message to its looper; the delegate current when it runs receives it.
 */
public class MessageHandler
{
	public interface Delegate
	{
		void deliver(String message);
	}

	public volatile Delegate delegate;
	private final Handler handler;

	public MessageHandler(Looper looper)
	{
		handler = new Handler(looper);
	}

	public void post(String message)
	{
		handler.post(new DispatchTask(this, message));
	}
}
