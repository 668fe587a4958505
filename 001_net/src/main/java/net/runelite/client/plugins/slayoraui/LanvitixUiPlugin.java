/*
 * Rearranges and reskins game interface widgets on each client tick while logged in, and undoes
 * the changes in shutDown. Each refresh moves four tabs to fixed x positions, swaps two tab
 * sprites, centres two widgets, shrinks or re-iconises timer rows by their label text, forces item
 * icons into a row of graphics, and adds a graphic child to a panel. Before most changes, the
 * widget's earlier state is saved in a weak map keyed by widget, so widgets the client drops are
 * released. shutDown writes the saved states back and then clears every map.
 */
package net.runelite.client.plugins.slayoraui;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;
import javax.inject.Inject;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.SpritePixels;
import net.runelite.api.events.ClientTick;
import net.runelite.api.widgets.ItemQuantityMode;
import net.runelite.api.widgets.Widget;
import net.runelite.api.widgets.WidgetPositionMode;
import net.runelite.api.widgets.WidgetTextAlignment;
import net.runelite.api.widgets.WidgetType;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;

@PluginDescriptor(
	name = "Lanvitix UI",
	description = "Lanvitix orb, summary and event timer layout",
	enabledByDefault = true
)
public final class LanvitixUiPlugin extends Plugin
{
	public static final int BATTLE_PASS_CHILD = 80;
	/**
	 * Sprite id under which the loaded artwork is registered in the client's sprite override map;
	 * addBattlePass stops early while another sprite already holds this id there.
	 */
	public static final int BATTLE_PASS_SPRITE = 62001;
	/**
	 * Item ids written in order to graphics in group 844 at children 133, 138, 143 and so on, one
	 * every 5 children, so index 2 goes to child 143.
	 */
	private static final int[] BOOST_SCROLL_ITEMS = {
		30460, 30459, 30456, 30457, 30455, 30453, 608
	};
	/**
	 * Base child ids of timer rows in group 239: each row's icon is at base + 1 and its label at
	 * base + 2, so base 10 gives icon 11 and label 12.
	 */
	private static final int[] TIMER_ROWS = {
		10, 15, 20, 25, 30, 35, 40, 45, 53, 58,
		63, 68, 84, 89, 94, 99, 104, 109, 114, 119,
		124, 129, 134, 139, 144, 149, 154, 159, 164, 169,
		174, 179
	};

	@Inject
	private Client client;

	/**
	 * Geometry from before the first change, captured once per widget so later ticks never
	 * overwrite that first snapshot.
	 */
	private final Map<Widget, Geometry> originals = new WeakHashMap<>();
	/**
	 * Holds an entry only while a row's label reads Evil Tree; the entry is removed once the icon
	 * is restored.
	 */
	private final Map<Widget, Geometry> timerOriginals = new WeakHashMap<>();
	private final Map<Widget, Integer> tabSprites = new WeakHashMap<>();
	private final Map<Widget, IconState> boostOriginals = new WeakHashMap<>();
	private final Map<Widget, IconState> eventOriginals = new WeakHashMap<>();
	/**
	 * Both stay null until addBattlePass first succeeds and are reset in shutDown.
	 */
	private Widget battlePass;
	private SpritePixels battlePassSprite;

	@Subscribe
	public void onClientTick(ClientTick event)
	{
		// Runs every tick, and each step compares current values first, so widgets already in the
		// wanted state are not changed or revalidated again.
		if (client.getGameState() == GameState.LOGGED_IN)
		{
			refresh();
		}
	}

	public void refresh()
	{
		int drawerProxyX = 7;
		int gapX = 52;
		int lanvitixTabX = 97;
		int orbAndBattlePassX = 142;
		positionTab(client.getWidget(629, 2), drawerProxyX);
		positionTab(client.getWidget(629, 10), gapX);
		positionTab(client.getWidget(629, 18), lanvitixTabX);
		positionTab(client.getWidget(629, 26), orbAndBattlePassX);
		swapTabIcon(client.getWidget(629, 25), 835);
		swapTabIcon(client.getWidget(629, 33), 836);
		Widget combatWarning = client.getWidget(320, 24);
		// Skips the widget once x is 0 with centre mode, so a repeat tick does nothing.
		if (combatWarning != null &&
			(combatWarning.getOriginalX() != 0 || combatWarning.getXPositionMode() != WidgetPositionMode.ABSOLUTE_CENTER))
		{
			remember(combatWarning);
			combatWarning.setOriginalX(0).setXPositionMode(WidgetPositionMode.ABSOLUTE_CENTER);
			combatWarning.revalidate();
		}

		Widget combatNoticeText = client.getWidget(320, 27);
		if (combatNoticeText != null &&
			(combatNoticeText.getOriginalX() != 0 || combatNoticeText.getXPositionMode() != WidgetPositionMode.ABSOLUTE_CENTER
				|| combatNoticeText.getXTextAlignment() != WidgetTextAlignment.CENTER))
		{
			remember(combatNoticeText);
			combatNoticeText.setOriginalX(0).setXPositionMode(WidgetPositionMode.ABSOLUTE_CENTER)
				.setXTextAlignment(WidgetTextAlignment.CENTER);
			combatNoticeText.revalidate();
		}

		resizeEvilTree();
		correctBoostIcons();
		correctEventIcons();
		addBattlePass();
	}

	private void swapTabIcon(Widget tab, int sprite)
	{
		if (tab == null)
		{
			return;
		}

		// putIfAbsent keeps the sprite seen on the first call, before the swap; later calls see
		// the new sprite and leave the entry alone.
		tabSprites.putIfAbsent(tab, tab.getSpriteId());
		if (tab.getSpriteId() != sprite)
		{
			tab.setSpriteId(sprite);
		}
	}

	private void positionTab(Widget tab, int x)
	{
		if (tab == null)
		{
			return;
		}

		// The snapshot is taken even when x already matches.
		remember(tab);
		if (tab.getOriginalX() != x)
		{
			tab.setOriginalX(x);
			tab.revalidate();
		}
	}

	private void remember(Widget widget)
	{
		originals.computeIfAbsent(widget, Geometry::new);
	}

	private void correctBoostIcons()
	{
		for (int i = 0; i < BOOST_SCROLL_ITEMS.length; i++)
		{
			Widget widget = client.getWidget(844, 133 + i * 5);
			if (widget == null || widget.getType() != WidgetType.GRAPHIC)
			{
				continue;
			}

			boostOriginals.computeIfAbsent(widget, IconState::new);
			int item = BOOST_SCROLL_ITEMS[i];
			// All four fields are rewritten together when any one differs, and the sprite id is
			// cleared to -1.
			if (widget.getItemId() != item || widget.getSpriteId() != -1 ||
				widget.getItemQuantity() != 1 || widget.getItemQuantityMode() != ItemQuantityMode.NEVER)
			{
				widget.setItemId(item)
					.setItemQuantity(1)
					.setItemQuantityMode(ItemQuantityMode.NEVER)
					.setSpriteId(-1);
			}
		}
	}

	private void correctEventIcons()
	{
		for (int base : TIMER_ROWS)
		{
			Widget label = client.getWidget(239, base + 2);
			Widget icon = client.getWidget(239, base + 1);
			if (label == null || icon == null || icon.getType() != WidgetType.GRAPHIC)
			{
				continue;
			}

			String text = label.getText();
			if (text == null)
			{
				continue;
			}

			// Tags of the form <...> are stripped before comparing, so a label like
			// <col=ff0000>Ember Rush</col> still matches.
			text = text.replaceAll("<[^>]*>", "").trim();
			// Any other label skips the row, leaving its icon as it is, including a sprite set on
			// an earlier tick.
			int sprite = "Ember Rush".equals(text) ? 213 : "Slayer Superior".equals(text) ? 216 : -1;
			if (sprite < 0)
			{
				continue;
			}

			eventOriginals.computeIfAbsent(icon, IconState::new);
			if (icon.getItemId() != -1 || icon.getSpriteId() != sprite)
			{
				icon.setItemId(-1).setSpriteId(sprite);
			}
		}
	}

	private void resizeEvilTree()
	{
		for (int base : TIMER_ROWS)
		{
			Widget label = client.getWidget(239, base + 2);
			Widget icon = client.getWidget(239, base + 1);
			if (icon == null || label == null)
			{
				continue;
			}

			String text = label.getText();
			boolean evilTree = text != null && "Evil Tree".equals(text.replaceAll("<[^>]*>", "").trim());
			Geometry saved = timerOriginals.get(icon);
			if (evilTree)
			{
				// The snapshot comes from the unshrunk icon on the first matching tick and is
				// reused, so centring stays anchored to the original box.
				if (saved == null)
				{
					saved = new Geometry(icon);
					timerOriginals.put(icon, saved);
				}

				// Centres an 18 by 18 box inside the saved one: saved x 10 and width 32 give 10 +
				// (32 - 18) / 2 = 17, and width 33 also gives 17 because integer division drops
				// the half.
				int x = saved.x + (saved.width - 18) / 2;
				int y = saved.y + (saved.height - 18) / 2;
				if (icon.getOriginalX() != x || icon.getOriginalY() != y ||
					icon.getOriginalWidth() != 18 || icon.getOriginalHeight() != 18)
				{
					icon.setOriginalX(x).setOriginalY(y).setOriginalWidth(18).setOriginalHeight(18);
					icon.revalidate();
				}
			}
			else if (saved != null)
			{
				// Dropping the entry after restoring means a later match takes a fresh snapshot.
				saved.restore(icon);
				timerOriginals.remove(icon);
			}
		}
	}

	private void addBattlePass()
	{
		Widget ability = client.getWidget(160, 0);
		if (ability == null)
		{
			return;
		}

		int panelSize = 26;
		int panelWidth = ability.getWidth();
		int panelHeight = ability.getHeight();
		// A panel under 26 pixels on either side cannot hold the graphic; an existing one is
		// hidden only if this panel is its parent.
		if (panelWidth < panelSize || panelHeight < panelSize)
		{
			if (battlePass != null && battlePass.getParent() == ability)
			{
				battlePass.setHidden(true);
			}
			return;
		}

		Widget existing = ability.getChild(BATTLE_PASS_CHILD);
		// Another widget already holds child slot 80, so that slot is left alone.
		if (existing != null && existing != battlePass)
		{
			return;
		}

		if (battlePassSprite == null)
		{
			// When some other sprite is already registered under this id, nothing is loaded and
			// the step ends; this check repeats on every tick.
			if (client.getSpriteOverrides().containsKey(BATTLE_PASS_SPRITE))
			{
				return;
			}

			try
			{
				BufferedImage image = ImageIO.read(LanvitixUiPlugin.class.getResource("battle-pass.png"));
				if (image == null || image.getWidth() != panelSize || image.getHeight() != panelSize)
				{
					// The image must be exactly 26 by 26; any other size, or an unreadable image,
					// aborts with an exception.
					throw new IllegalStateException("Battlepass artwork must match its native 26-pixel widget");
				}

				int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
				for (int i = 0; i < pixels.length; i++)
				{
					int rgb = pixels[i] & 0x00FFFFFF;
					// Pixels with alpha 0 become 0, opaque black becomes 1, and all others keep
					// only their RGB, so only fully transparent input ends up as 0; 0xFF000000
					// maps to 1 and 0x00FFFFFF maps to 0.
					pixels[i] = pixels[i] >>> 24 == 0 ? 0 : rgb == 0 ? 1 : rgb;
				}

				battlePassSprite = client.createSpritePixels(pixels, image.getWidth(), image.getHeight());
			}
			catch (IOException e)
			{
				throw new IllegalStateException("Missing Battle pass orb", e);
			}
		}

		// Written every tick, so an entry removed elsewhere is put back while the plugin runs.
		client.getSpriteOverrides().put(BATTLE_PASS_SPRITE, battlePassSprite);

		if (existing == null)
		{
			// A child is created only when the slot is empty; otherwise existing is the widget
			// made on an earlier tick.
			battlePass = ability.createChild(BATTLE_PASS_CHILD, WidgetType.GRAPHIC);
			battlePass.setName("").setItemId(-1).setSpriteId(BATTLE_PASS_SPRITE).setOriginalWidth(panelSize)
				.setOriginalHeight(panelSize).setClickMask(6);
			battlePass.setAction(0, "Open battlepass");
			battlePass.setAction(1, "Buy battlepass");
		}

		int x = 0;
		Widget eventTitle = client.getWidget(160, 25);
		// Places the graphic just below child 25 of group 160, so relative y 100 and height 30
		// give y 130; without that child, y falls back to 137.
		int y = eventTitle == null ? 137 : eventTitle.getRelativeY() + eventTitle.getHeight();

		// Hide the orb whenever it would not fit inside the panel
		boolean withinVisiblePanel = y >= 0 && x + panelSize <= panelWidth && y + panelSize <= panelHeight;
		battlePass.setHidden(!withinVisiblePanel);
		if (!withinVisiblePanel)
		{
			return;
		}

		if (battlePass.getOriginalX() != x || battlePass.getOriginalY() != y ||
			battlePass.getXPositionMode() != WidgetPositionMode.ABSOLUTE_LEFT ||
			battlePass.getYPositionMode() != WidgetPositionMode.ABSOLUTE_TOP ||
			battlePass.getWidth() != panelSize || battlePass.getHeight() != panelSize)
		{
			battlePass.setOriginalX(x).setOriginalY(y).setOriginalWidth(panelSize)
				.setOriginalHeight(panelSize).setXPositionMode(WidgetPositionMode.ABSOLUTE_LEFT)
				.setYPositionMode(WidgetPositionMode.ABSOLUTE_TOP);
			battlePass.revalidate();
		}
	}

	@Override
	protected void shutDown()
	{
		// getId() & 0xFFFF takes the child index out of the packed widget id.
		tabSprites.forEach((tab, sprite) ->
		{
			// Only restore tabs that still show this plugin's sprite
			int child = tab.getId() & 0xFFFF;
			if ((child == 25 && tab.getSpriteId() == 835) || (child == 33 && tab.getSpriteId() == 836))
			{
				tab.setSpriteId(sprite);
			}
		});
		originals.forEach((widget, original) -> original.restore(widget));
		timerOriginals.forEach((widget, original) -> original.restore(widget));
		boostOriginals.forEach((widget, state) -> state.restore(widget));
		eventOriginals.forEach((widget, state) ->
		{
			// Only restore timer rows that still show one of this plugin's event sprites
			if (widget.getItemId() == -1 &&
				(widget.getSpriteId() == 213 || widget.getSpriteId() == 216))
			{
				state.restore(widget);
			}
		});
		if (battlePass != null)
		{
			Widget parent = battlePass.getParent();
			Widget[] children = parent == null ? null : parent.getChildren();
			// The child is removed by nulling its slot in the parent's array and writing the array
			// back, and only if that slot still holds this plugin's widget.
			if (children != null && children.length > BATTLE_PASS_CHILD &&
				children[BATTLE_PASS_CHILD] == battlePass)
			{
				children[BATTLE_PASS_CHILD] = null;
				parent.setChildren(children);
			}
		}
		// The override is removed only while it is still this plugin's sprite, so one set by other
		// code stays.
		if (client.getSpriteOverrides().get(BATTLE_PASS_SPRITE) == battlePassSprite)
		{
			client.getSpriteOverrides().remove(BATTLE_PASS_SPRITE);
		}
		originals.clear();
		timerOriginals.clear();
		tabSprites.clear();
		boostOriginals.clear();
		eventOriginals.clear();
		battlePass = null;
		battlePassSprite = null;
	}

	/**
	 * Stores position, size, both position modes and text alignment; restore writes all seven back
	 * and revalidates, so it also resets fields this plugin never changed to their captured
	 * values.
	 */
	private static final class Geometry
	{
		final int x;
		final int y;
		final int width;
		final int height;
		final int xMode;
		final int yMode;
		final int textAlignment;

		Geometry(Widget widget)
		{
			x = widget.getOriginalX();
			y = widget.getOriginalY();
			width = widget.getOriginalWidth();
			height = widget.getOriginalHeight();
			xMode = widget.getXPositionMode();
			yMode = widget.getYPositionMode();
			textAlignment = widget.getXTextAlignment();
		}

		void restore(Widget widget)
		{
			widget.setOriginalX(x).setOriginalY(y).setOriginalWidth(width).setOriginalHeight(height)
				.setXPositionMode(xMode).setYPositionMode(yMode).setXTextAlignment(textAlignment);
			widget.revalidate();
		}
	}

	private static final class Shift
	{
		int base;
		int applied;

		Shift(int base)
		{
			this.base = base;
			this.applied = base;
		}
	}

	/**
	 * Stores what a graphic widget shows; restore writes sprite, item, quantity and quantity mode
	 * back without a revalidate.
	 */
	private static final class IconState
	{
		final int sprite;
		final int item;
		final int quantity;
		final int quantityMode;

		IconState(Widget widget)
		{
			sprite = widget.getSpriteId();
			item = widget.getItemId();
			quantity = widget.getItemQuantity();
			quantityMode = widget.getItemQuantityMode();
		}

		void restore(Widget widget)
		{
			widget.setSpriteId(sprite).setItemId(item).setItemQuantity(quantity)
				.setItemQuantityMode(quantityMode);
		}
	}
}
