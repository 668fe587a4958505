/*
 * Rewrites part of a bank display from two unrelated client events. When the definition for object
 * 50748 is built, two of its menu action labels are overwritten. On each game tick while widget
 * (12, 13) is visible, the handler renames the title widget through title(String). It also
 * corrects item slots for id 6529 that show Integer.MAX_VALUE, using the real count from the bank
 * container. The handlers share no state except the injected client.
 */
package net.runelite.client.plugins.slayorabank;

import java.util.Locale;

import javax.inject.Inject;

import net.runelite.api.Client;
import net.runelite.api.InventoryID;
import net.runelite.api.ItemContainer;
import net.runelite.api.events.GameTick;
import net.runelite.api.events.PostObjectComposition;
import net.runelite.api.widgets.Widget;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;

/**
 * Small static adjustments for the Galanor bank.
 */
@PluginDescriptor(
		name = "Lanvitix Bank Display",
		configName = "slayorabankdisplay",
		description = "Maintains Galanor bank labels and accurate bank widget quantities",
		enabledByDefault = true,
		hidden = true
)
public final class LanvitixBankDisplayPlugin extends Plugin
{
	@Inject
	private Client client;

	@Subscribe
	public void onPostObjectComposition(PostObjectComposition ev)
	{
		if (ev.getObjectComposition().getId() != 50748)
		{
			return;
		}
		String[] actions = ev.getObjectComposition().getActions();
		// The actions array is edited in place, so the new labels are what the menu shows; a null
		// array or one shorter than four is left alone to avoid an out-of-bounds write.
		if (actions != null && actions.length >= 4)
		{
			actions[2] = "Preset";
			actions[3] = "Last - preset";
		}
	}

	/** Replaces a bank title with the Galanor name, keeping any " (...)" suffix. */
	static String title(String original)
	{
		if (original == null)
		{
			return "Bank of Galanor";
		}
		// Tags are stripped only for the prefix test; the suffix is cut from the original text, so
		// "<col=ff>Bank of X</col> (3)" becomes "Bank of Galanor (3)".
		String plain = original.replaceAll("<[^>]*>", "").trim();
		// The "Bank of " test ignores case; any title that matches neither prefix is returned as
		// the same instance, which the tick handler compares against.
		if (!plain.regionMatches(true, 0, "Bank of ", 0, 8)
			&& !plain.toLowerCase(Locale.ROOT).startsWith("potion"))
		{
			return original;
		}
		// The first " (" wins, so "Bank of A (b) (c)" keeps " (b) (c)".
		int suffix = original.indexOf(" (");
		return "Bank of Galanor" + (suffix >= 0 ? original.substring(suffix) : "");
	}

	@Subscribe
	public void onGameTick(GameTick ignored)
	{
		Widget bank = client.getWidget(12, 13);
		if (bank == null || bank.isHidden())
		{
			return;
		}

		Widget title = client.getWidget(12, 3);
		if (title != null)
		{
			String replacement = title(title.getText());
			// Once renamed, title() returns the text unchanged, so later ticks skip setText.
			if (!replacement.equals(title.getText()))
			{
				title.setText(replacement);
			}
		}

		ItemContainer bankItems = client.getItemContainer(InventoryID.BANK);
		if (bankItems == null || bank.getChildren() == null)
		{
			return;
		}
		int actual = bankItems.count(6529);
		// A negative count leaves every slot as the client drew it.
		if (actual < 0)
		{
			return;
		}
		for (Widget child : bank.getChildren())
		{
			// Only slots showing exactly Integer.MAX_VALUE are rewritten; if the container itself
			// reports that value there is nothing to correct.
			if (child == null || child.getItemId() != 6529
				|| child.getItemQuantity() != Integer.MAX_VALUE
				|| actual == Integer.MAX_VALUE)
			{
				continue;
			}
			child.setItemQuantity(actual);
			// With a zero count the slot is hidden and its quantity mode reset instead of drawing
			// "0".
			if (actual == 0)
			{
				child.setItemQuantityMode(0);
				child.setHidden(true);
			}
		}
	}
}
