/*
 * Draws a half-transparent grayscale copy of the item icon over each of the 25 bingo tiles whose
 * state and item widgets are visible and whose state widget does not show the complete-check
 * sprite. render finds each tile's state and item widgets, picks the item widget to cover and
 * draws its grayscale image from a per-item cache. An item missing from the cache starts an
 * asynchronous load and is skipped until a later frame. clear empties both the cache and the set
 * of pending loads.
 */
package net.runelite.client.plugins.bingotiles;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

import net.runelite.api.Client;
import net.runelite.api.widgets.Widget;
import net.runelite.client.game.ItemManager;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayLayer;
import net.runelite.client.ui.overlay.OverlayPosition;
import net.runelite.client.util.AsyncBufferedImage;
import net.runelite.client.util.ImageUtil;

final class BingoTilesOverlay extends Overlay
{
	private static final int INTERFACE_ID = 5113;
	private static final int ITEM_COMPONENT_START = 45;
	private static final int STATE_COMPONENT_START = 95;
	private static final int COMPLETE_CHECK_SPRITE = 24132;
	/**
	 * Tile i, for i from 0 to 24, pairs item component 45 + i with state component 95 + i, so the
	 * item components run 45 to 69 and the state components 95 to 119.
	 */
	private static final int TILE_COUNT = 25;

	private final Client client;
	private final ItemManager itemManager;
	/**
	 * Grayscale icons keyed by item id, filled by image-load callbacks and read by render.
	 */
	private final Map<Integer, BufferedImage> grayscale = new ConcurrentHashMap<>();
	/**
	 * Item ids whose image load has started and not finished, so repeated frames for the same
	 * uncached item request its image only once.
	 */
	private final Set<Integer> loading = ConcurrentHashMap.newKeySet();

	@Inject
	private BingoTilesOverlay(Client client, ItemManager itemManager)
	{
		this.client = client;
		this.itemManager = itemManager;
		setLayer(OverlayLayer.ABOVE_WIDGETS);
		setPosition(OverlayPosition.DYNAMIC);
		setPriority(0.75f);
	}

	@Override
	public Dimension render(Graphics2D graphics)
	{
		for (int tileIndex = 0; tileIndex < TILE_COUNT; tileIndex++)
		{
			Widget stateWidget = client.getWidget(INTERFACE_ID, STATE_COMPONENT_START + tileIndex);
			Widget itemContainer = client.getWidget(INTERFACE_ID, ITEM_COMPONENT_START + tileIndex);
			if (stateWidget == null || itemContainer == null || stateWidget.isHidden() || itemContainer.isHidden()
				|| stateWidget.getSpriteId() == COMPLETE_CHECK_SPRITE)
			{
				continue;
			}

			Widget itemWidget = firstItem(itemContainer);
			if (itemWidget == null)
			{
				continue;
			}

			int itemId = itemWidget.getItemId();
			BufferedImage image = grayscale.get(itemId);
			if (image == null)
			{
				load(itemId);
				continue;
			}

			Rectangle bounds = itemWidget.getBounds();
			// The previous composite is restored in finally so the 0.5 alpha does not carry over
			// into later drawing on the same Graphics2D.
			Composite composite = graphics.getComposite();
			try
			{
				graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
				graphics.drawImage(image, bounds.x, bounds.y, bounds.width, bounds.height, null);
			}
			finally
			{
				graphics.setComposite(composite);
			}
		}
		return null;
	}

	private Widget firstItem(Widget container)
	{
		// First visible item child, otherwise the container itself if it holds an item.
		Widget[] dynamicChildren = container.getDynamicChildren();
		if (dynamicChildren != null)
		{
			for (Widget child : dynamicChildren)
			{
				if (child != null && !child.isHidden() && child.getItemId() >= 0)
				{
					return child;
				}
			}
		}

		return container.getItemId() >= 0 ? container : null;
	}

	private void load(int itemId)
	{
		// add returns false when the id is already present, so a second call for an item that is
		// still loading returns here.
		if (!loading.add(itemId))
		{
			return;
		}

		AsyncBufferedImage image = itemManager.getImage(itemId);
		image.onLoaded(() ->
		{
			// The id leaves loading only after its image is stored, so render finds either the
			// cached image or a load in progress.
			grayscale.put(itemId, ImageUtil.grayscaleImage(image));
			loading.remove(itemId);
		});
	}

	void clear()
	{
		grayscale.clear();
		loading.clear();
	}
}
