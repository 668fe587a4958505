// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.client.ui;

import javax.swing.JPanel;

/**
 * A side bar panel shown when its navigation button is selected.
 */
public abstract class PluginPanel extends JPanel
{
	/**
	 * Called when the panel is shown in the side bar.
	 */
	public void onActivate()
	{
	}

	/**
	 * Called when the panel is hidden from the side bar.
	 */
	public void onDeactivate()
	{
	}
}
