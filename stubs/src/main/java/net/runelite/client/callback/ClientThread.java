// Stand-in for the host client framework: tasks for the client loop.
package net.runelite.client.callback;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tasks for the client loop, which runs them in the order they were queued. The client thread is
 * the thread that calls runQueued.
 */
@Singleton
public class ClientThread
{
	private static final Logger LOG = LoggerFactory.getLogger(ClientThread.class);

	private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
	private volatile Thread thread;

	/** Runs the task at once on the client thread, else queues it. */
	public void invoke(Runnable task)
	{
		if (isClientThread())
		{
			run(task);
		}
		else
		{
			tasks.add(task);
		}
	}

	/** Queues the task for the next pass of the client loop. */
	public void invokeLater(Runnable task)
	{
		tasks.add(task);
	}

	public boolean isClientThread()
	{
		return Thread.currentThread() == thread;
	}

	/**
	 * Called by the client loop: makes the calling thread the client thread and runs the tasks
	 * queued before this call; tasks they queue wait for the next call.
	 */
	public void runQueued()
	{
		thread = Thread.currentThread();
		for (int count = tasks.size(); count > 0; count--)
		{
			Runnable task = tasks.poll();
			if (task == null)
			{
				break;
			}
			run(task);
		}
	}

	private static void run(Runnable task)
	{
		try
		{
			task.run();
		}
		catch (RuntimeException | LinkageError e)
		{
			LOG.warn("Client thread task failed", e);
		}
	}
}
