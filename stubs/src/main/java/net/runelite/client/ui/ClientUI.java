// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.client.ui;

import java.awt.Rectangle;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.swing.JFrame;

import net.runelite.client.config.ConfigManager;
import net.runelite.client.config.RuneLiteConfig;

/**
 * The client window. The private members are reached by reflection from
 * lanvitix.client.ClientPreferencePersistence, so their names and types must stay as they are.
 */
@Singleton
public class ClientUI
{
	private final RuneLiteConfig config;
	private final ConfigManager configManager;
	private JFrame frame;
	/**
	 * The frame's last bounds in its normal (not maximized or iconified) state, as "x:y:width:height".
	 */
	private String lastNormalBounds;

	@Inject
	public ClientUI(RuneLiteConfig config, ConfigManager configManager)
	{
		this.config = config;
		this.configManager = configManager;
	}

	private void setLastNormalBounds()
	{
		if (frame != null)
		{
			Rectangle bounds = frame.getBounds();
			lastNormalBounds = bounds.x + ":" + bounds.y + ":" + bounds.width + ":" + bounds.height;
		}
	}

	private void saveClientBoundsConfig()
	{
		if (lastNormalBounds != null)
		{
			configManager.setConfiguration("runelite", "clientBounds", lastNormalBounds);
		}
	}
}
