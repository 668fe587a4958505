// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.client;

import javax.inject.Singleton;

@Singleton
public class Notifier
{
	public void notify(String message)
	{
		System.out.println("[notification] " + message);
	}
}
