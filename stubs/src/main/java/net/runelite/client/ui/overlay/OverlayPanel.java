// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.client.ui.overlay;

import java.awt.Dimension;
import java.awt.Graphics2D;

import net.runelite.client.plugins.Plugin;
import net.runelite.client.ui.overlay.components.PanelComponent;

public abstract class OverlayPanel extends Overlay
{
	protected final PanelComponent panelComponent = new PanelComponent();

	protected OverlayPanel(Plugin plugin)
	{
		super(plugin);
	}

	@Override
	public Dimension render(Graphics2D graphics)
	{
		// Children stay in panelComponent after painting here, unlike RuneLite's OverlayPanel,
		// which by default clears them after each render.
		return panelComponent.render(graphics);
	}
}
