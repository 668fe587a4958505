/*
 * Adds the bingo tile overlay to the overlay manager while the plugin runs. On shutdown it removes
 * the overlay and then calls its clear. The same injected overlay instance is used again if the
 * plugin is started once more.
 */
package net.runelite.client.plugins.bingotiles;

import javax.inject.Inject;

import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;
import net.runelite.client.ui.overlay.OverlayManager;

@PluginDescriptor(name = "Bingo Tiles", description = "Show a faded grayscale copy of each bingo tile's item until the tile is complete", tags = {
	"bingo", "tiles", "items", "lanvitix"}, enabledByDefault = true)
public final class BingoTilesPlugin extends Plugin
{
	@Inject
	private OverlayManager overlayManager;
	@Inject
	private BingoTilesOverlay overlay;

	@Override
	protected void startUp()
	{
		overlayManager.add(overlay);
	}

	@Override
	protected void shutDown()
	{
		overlayManager.remove(overlay);
		overlay.clear();
	}
}
