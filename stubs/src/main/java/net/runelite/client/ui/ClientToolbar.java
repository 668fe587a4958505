// Stand-in for the host client framework: the side bar's navigation buttons and the one whose panel is open.
package net.runelite.client.ui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.inject.Singleton;
import javax.swing.SwingUtilities;

@Singleton
public class ClientToolbar
{
	private final List<NavigationButton> buttons = new ArrayList<>();
	private NavigationButton selected;
	private Runnable listener = () ->
	{
	};

	public void addNavigation(NavigationButton button)
	{
		synchronized (this)
		{
			if (buttons.contains(button))
			{
				return;
			}
			buttons.add(button);
			// a stable sort keeps buttons of equal priority in the order they came
			buttons.sort(Comparator.comparingInt(NavigationButton::getPriority));
		}
		changed();
	}

	public void removeNavigation(NavigationButton button)
	{
		boolean open;
		synchronized (this)
		{
			if (!buttons.remove(button))
			{
				return;
			}
			open = selected == button;
		}
		if (open)
		{
			select(null);
		}
		changed();
	}

	public synchronized List<NavigationButton> getButtons()
	{
		return new ArrayList<>(buttons);
	}

	public synchronized NavigationButton getSelected()
	{
		return selected;
	}

	/**
	 * Opens the button's panel in the side bar, closing the one that was open; null closes it.
	 * The panels hear of it on the event dispatch thread, as from a click.
	 */
	public void select(NavigationButton button)
	{
		SwingUtilities.invokeLater(() ->
		{
			NavigationButton previous;
			synchronized (this)
			{
				if (button != null && !buttons.contains(button))
				{
					return;
				}
				previous = selected;
				selected = button;
			}
			if (previous == button)
			{
				return;
			}
			if (previous != null && previous.getPanel() != null)
			{
				previous.getPanel().onDeactivate();
			}
			listener.run();
			if (button != null && button.getPanel() != null)
			{
				button.getPanel().onActivate();
			}
		});
	}

	/** The window's refresh, run on the event dispatch thread whenever the buttons or the open panel change. */
	void setListener(Runnable listener)
	{
		this.listener = listener;
	}

	private void changed()
	{
		SwingUtilities.invokeLater(listener);
	}
}
