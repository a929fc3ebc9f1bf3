/*
 * Packages one message with its handler as a Runnable, so delivery can run as a separate task.
 */
package app.dispatch;

class DispatchTask implements Runnable
{
	final MessageHandler target;
	final String message;

	DispatchTask(MessageHandler target, String message)
	{
		this.target = target;
		this.message = message;
	}

	@Override
	public void run()
	{
		// The handler's delegate is read when run executes, not when the task is built.
		target.delegate.deliver(message);
	}
}
