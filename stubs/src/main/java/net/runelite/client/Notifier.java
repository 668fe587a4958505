// Stand-in for the host client framework: notifications are printed, and shown in the window when there is one.
package net.runelite.client;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.runelite.client.ui.ClientUI;

@Singleton
public class Notifier
{
	private final ClientUI clientUI;

	@Inject
	public Notifier(ClientUI clientUI)
	{
		this.clientUI = clientUI;
	}

	/**
	 * Only prints the message and shows it, whereas RuneLite applies its notification settings.
	 */
	public void notify(String message)
	{
		System.out.println("[notification] " + message);
		clientUI.showMessage(message);
	}
}
