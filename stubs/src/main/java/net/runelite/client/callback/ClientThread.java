// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.client.callback;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.inject.Singleton;

/** Tasks for the client loop, which runs them in the order they were queued. */
@Singleton
public class ClientThread
{
	private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

	public void invoke(Runnable task)
	{
		tasks.add(task);
	}

	public void invokeLater(Runnable task)
	{
		tasks.add(task);
	}
}
