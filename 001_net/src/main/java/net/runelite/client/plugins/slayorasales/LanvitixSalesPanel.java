/*
 * Swing side panel for a player marketplace: it shows a snapshot from the plugin in Market, Mine
 * and Contacts tabs and has a collapsible form for posting sell offers or buy requests. The plugin
 * pushes data in through render, which keeps the snapshot, icons and a usable flag in fields that
 * later button handlers and the price preview read. Every button reports back to the plugin
 * (refresh, createListing, offerAction, contact) rather than changing the panel itself, so the
 * panel only changes on the next render call. Prices are whole cents and money formats them as
 * euros.
 */
package net.runelite.client.plugins.slayorasales;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

import net.runelite.client.ui.ColorScheme;
import net.runelite.client.ui.PluginPanel;

final class LanvitixSalesPanel extends PluginPanel
{
	/**
	 * Receives every user action from this panel, plus panel visibility changes from onActivate
	 * and onDeactivate.
	 */
	private final LanvitixSalesPlugin plugin;
	private final JTextArea status = text("");
	private final JButton refresh = new JButton("Refresh");
	private final JButton add = new JButton("+");
	private final JPanel create = column();
	private final JPanel market = column();
	private final JPanel mine = column();
	private final JPanel requests = column();
	private final JComboBox<LanvitixSalesSnapshot.CatalogItem> picker = new JComboBox<>();
	private final JComboBox<String> side = new JComboBox<>(new String[]{"Sell an item", "Buy an item"});
	/**
	 * Model range is 1 to Integer.MAX_VALUE, so the spinner arrows cannot go below one item.
	 */
	private final JSpinner quantity = new JSpinner(new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1));
	private final JTextArea selectedName = text("");
	private final JTextArea totalPrice = text("");
	private final JRadioButton min = new JRadioButton();
	private final JRadioButton max = new JRadioButton();
	private final JButton post = new JButton("Post offer");
	private final JTabbedPane tabs = new JTabbedPane();
	/**
	 * Last snapshot given to render, or null before any data arrives; the refresh, paging and post
	 * handlers read it when clicked.
	 */
	private LanvitixSalesSnapshot state;
	private Map<Integer, BufferedImage> icons = Collections.emptyMap();
	/**
	 * usable is true only when logged in, a snapshot exists and nothing is pending; updating stops
	 * the picker listener from firing while render repopulates it.
	 */
	private boolean usable, updating;
	/**
	 * Signature of the catalog last loaded into the picker, compared in render to avoid needless
	 * rebuilds.
	 */
	private String catalogKey = "";

	LanvitixSalesPanel(LanvitixSalesPlugin plugin)
	{
		this.plugin = plugin;
		setLayout(new BorderLayout(0, 8));
		setBorder(BorderFactory.createEmptyBorder(8, 5, 8, 5));
		JPanel top = column();
		JLabel title = new JLabel("Lanvitix Sales");
		title.setForeground(ColorScheme.BRAND_ORANGE);
		top.add(title);
		JPanel actions = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 4, 3));
		add.setToolTipText("Post an offer or a buy request");
		actions.add(refresh);
		actions.add(add);
		top.add(actions);
		top.add(status);
		// Keeps the current market page and own-listings page, falling back to 0 and 0 before the
		// first snapshot.
		refresh.addActionListener(event -> plugin.refresh(state == null ? 0 : state.page, state == null ? 0 : state.ownPage));
		// Toggles the composer; revalidate is needed so the layout reflows around the shown or
		// hidden form.
		add.addActionListener(event -> { create.setVisible(!create.isVisible()); revalidate(); });
		create.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createLineBorder(ColorScheme.MEDIUM_GRAY_COLOR), BorderFactory.createEmptyBorder(6, 6, 6, 6)));
		create.add(label("New listing")); side.setMaximumSize(new Dimension(195, 27)); create.add(side);
		picker.setMaximumSize(new Dimension(195, 27));
		picker.setPreferredSize(new Dimension(195, 27)); create.add(picker); create.add(selectedName);
		JFormattedTextField quantityText =
			((JSpinner.DefaultEditor) quantity.getEditor()).getTextField();
		java.text.NumberFormat integer = java.text.NumberFormat.getIntegerInstance(Locale.ROOT);
		// Accepts plain digits or commas grouped in threes: "1,234" gives 1234, while "12,34",
		// "1.5" and blank text are rejected.
		NumberFormatter formatter = new NumberFormatter(integer)
		{
			@Override
			public Object stringToValue(String text) throws java.text.ParseException
			{
				String value = text == null ? "" : text.trim();
				if (!value.matches("(?:[0-9]+|[0-9]{1,3}(?:,[0-9]{3})+)"))
				{
					throw new java.text.ParseException("Enter a whole quantity.", 0);
				}
				try
				{
					// Text that passes the regex can still overflow int, e.g. "3000000000", and
					// parseInt then throws, which the catch turns into a range error.
					int parsed = Integer.parseInt(value.replace(",", ""));
					if (parsed < 1)
					{
						// Thrown inside the try, so it is caught just below and reported as the
						// range message, e.g. for "0".
						throw new NumberFormatException("Quantity must be positive.");
					}
					return parsed;
				}
				catch (NumberFormatException ex)
				{
					throw new java.text.ParseException("Quantity is outside the allowed range.", 0);
				}
			}
		};
		// Makes the formatter return Integer values, which the integer spinner model expects.
		formatter.setValueClass(Integer.class);
		quantityText.setFormatterFactory(new DefaultFormatterFactory(formatter));
		// PERSIST keeps invalid text after focus loss instead of reverting it, so commitEdit in
		// the post handler can still reject it.
		quantityText.setFocusLostBehavior(JFormattedTextField.PERSIST);
		create.add(label("Quantity")); quantity.setMaximumSize(new Dimension(195, 27)); create.add(quantity);
		ButtonGroup group = new ButtonGroup(); group.add(min); group.add(max); min.setSelected(true);
		min.setOpaque(false); max.setOpaque(false); min.setForeground(Color.LIGHT_GRAY); max.setForeground(Color.LIGHT_GRAY);
		create.add(label("Price per item")); create.add(min); create.add(max); create.add(totalPrice);
		post.setPreferredSize(new Dimension(195, 28));
		post.setMaximumSize(new Dimension(Integer.MAX_VALUE, 28));
		create.add(post); create.setVisible(false); top.add(create);
		// Skipped during render's repopulation; render calls updatePrice once after the picker is
		// rebuilt.
		picker.addActionListener(event -> { if (!updating) { updatePrice(); } });
		side.addActionListener(event -> updatePrice());
		quantity.addChangeListener(event -> updatePrice());
		min.addActionListener(event -> updatePrice());
		max.addActionListener(event -> updatePrice());
		post.addActionListener(event -> {
			LanvitixSalesSnapshot.CatalogItem item =
				(LanvitixSalesSnapshot.CatalogItem) picker.getSelectedItem();
			// Posting needs a usable state, snapshot version 2 or later and a selected catalog
			// item.
			if (usable && state != null && state.version >= 2 && item != null)
			{
				try
				{
					// Pushes the typed text into the spinner model; on a parse failure the status
					// explains why and nothing is posted.
					quantity.commitEdit();
				}
				catch (java.text.ParseException ex)
				{
					status.setText("Enter a whole quantity of at least 1.");
					return;
				}
				// Index 1 is "Buy an item"; the price sent is the item's max or min, depending on
				// which radio button is chosen.
				plugin.createListing(side.getSelectedIndex() == 1 ? "buy" : "sell", item.id,
					((Number) quantity.getValue()).intValue(), max.isSelected() ? item.max : item.min);
			}
		});
		tabs.addTab("Market", market); tabs.addTab("Mine", mine); tabs.addTab("Contacts", requests);
		add(top, BorderLayout.NORTH); add(tabs, BorderLayout.CENTER);
		// Starts in the logged-out, empty state until the plugin supplies data.
		render(null, "Log in to browse Lanvitix Sales.", false, false, Collections.emptyMap());
	}

	@Override
	public void onActivate() { plugin.setPanelVisible(true); }

	@Override
	public void onDeactivate() { plugin.setPanelVisible(false); }

	void render(LanvitixSalesSnapshot state, String message, boolean loggedIn, boolean pending, Map<Integer, BufferedImage> icons)
	{
		// Each call replaces the snapshot and icons; nothing from an earlier render is merged.
		this.state = state; this.icons = icons; usable = loggedIn && state != null && !pending;
		// A non-empty message wins; otherwise it shows a loading text or the listing total.
		status.setText(message == null || message.isEmpty() ? (state == null ? "Loading market..." : state.total + " active listings") : message);
		refresh.setEnabled(loggedIn); add.setEnabled(loggedIn && !pending);
		picker.setEnabled(usable);
		// When state is null, usable is false and short-circuits, so state.version is never read.
		side.setEnabled(usable && state.version >= 2); quantity.setEnabled(usable && state.version >= 2);
		min.setEnabled(usable); max.setEnabled(usable);
		post.setEnabled(usable && state.version >= 2 && !state.catalog.isEmpty());
		// The key joins id, min, max and name for every catalog item, so the picker is rebuilt
		// only when one of these changes and the user's choice survives routine refreshes.
		StringBuilder key = new StringBuilder();
		if (state != null) for (LanvitixSalesSnapshot.CatalogItem i : state.catalog)
		{
			key.append(i.id).append(':').append(i.min).append(':').append(i.max).append(':')
				.append(i.name).append('\n');
		}
		if (!key.toString().equals(catalogKey))
		{
			LanvitixSalesSnapshot.CatalogItem previous =
				(LanvitixSalesSnapshot.CatalogItem) picker.getSelectedItem();
			// The previous selection is restored by id if that item is still present; otherwise
			// the default combo box model selects the first item added.
			int previousId = previous == null ? -1 : previous.id;
			updating = true;
			picker.removeAllItems();
			if (state != null) for (LanvitixSalesSnapshot.CatalogItem i : state.catalog)
			{
				picker.addItem(i);
				if (i.id == previousId)
				{
					picker.setSelectedItem(i);
				}
			}
			updating = false;
			catalogKey = key.toString();
			updatePrice();
		}
		// The three tabs are cleared and rebuilt from scratch on every call.
		market.removeAll(); mine.removeAll(); requests.removeAll();
		if (state == null)
		{
			// Hides the composer when logged out, while leaving it as it is during loading.
			if (!loggedIn) create.setVisible(false);
			market.add(text(loggedIn ? "Loading offers and buy requests..." : "Log in to view the market."));
			mine.add(text("Your listings will appear here.")); requests.add(text("Player responses will appear here."));
			revalidate(); repaint(); return;
		}
		if (state.offers.isEmpty()) market.add(text("No listings yet. Use + to post an offer or buy request."));
		for (LanvitixSalesSnapshot.Offer o : state.offers) market.add(offerRow(o, false));
		JPanel pages = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.CENTER, 3, 4));
		JButton before = new JButton("<"), after = new JButton(">");
		// page is zero-based and shown one-based: page 0 of 3 shows "1 / 3" with "<" disabled. The
		// listeners capture this render's snapshot.
		before.setEnabled(loggedIn && state.page > 0); after.setEnabled(loggedIn && state.page + 1 < state.pages);
		before.addActionListener(event -> plugin.refresh(state.page - 1, state.ownPage));
		after.addActionListener(event -> plugin.refresh(state.page + 1, state.ownPage));
		pages.add(before); pages.add(new JLabel((state.page + 1) + " / " + state.pages)); pages.add(after); market.add(pages);
		mine.add(text(state.mine.size() + " / 6 active listings"));
		for (LanvitixSalesSnapshot.Offer o : state.mine) mine.add(offerRow(o, true));
		if (state.requests.isEmpty()) requests.add(text("No responses to your listings yet."));
		for (LanvitixSalesSnapshot.BuyerRequest r : state.requests)
		{
			JPanel row = card();
			row.add(itemName(r.item));
			// A "buy" response reads as the player offering to sell, and any other side as wanting
			// to buy.
			row.add(text(r.buyer + ("buy".equals(r.side) ? " can sell " : " wants to buy ") + amount(r.quantity) + " items"));
			// The price is widened to long before multiplying so large quantities do not overflow
			// int.
			row.add(text(money(r.price) + " each | Total " + money((long) r.price * r.quantity)));
			// Both buttons stay disabled unless the panel is usable; dismiss sends the request id.
			JButton contact = new JButton("Message " + r.buyer); contact.setEnabled(usable);
			contact.addActionListener(event -> plugin.contact(r.buyer)); row.add(contact);
			JButton dismiss = new JButton("Dismiss"); dismiss.setEnabled(usable);
			dismiss.addActionListener(event -> plugin.offerAction("dismiss", r.id)); row.add(dismiss);
			requests.add(row);
		}
		revalidate(); repaint();
	}

	/**
	 * own is true for rows in the Mine tab, whose button cancels; other rows send a request. A
	 * market row is clickable only if it belongs to another player who is online.
	 */
	private JPanel offerRow(LanvitixSalesSnapshot.Offer o, boolean own)
	{
		boolean buying = "buy".equals(o.side);
		JPanel row = card();
		row.add(text(buying ? "BUYING" : "SELLING"));
		row.add(itemName(o.item));
		row.add(text("Quantity: " + amount(o.quantity)));
		row.add(text(money(o.price) + " each | Total " + money((long) o.price * o.quantity)));
		row.add(text((buying ? "Buyer: " : "Seller: ") + o.seller + (o.online ? " (online)" : " (offline)")));
		JButton action = new JButton(own ? "Cancel listing" : (o.mine ? "Your listing" : !o.online ? "Player offline" : (buying ? "I can sell this" : "I'm interested")));
		action.setEnabled(usable && (own || (!o.mine && o.online)));
		action.setToolTipText(own ? "Remove your listing" : "Let this player know you want to trade");
		action.addActionListener(event -> plugin.offerAction(own ? "cancel" : "request", o.id)); row.add(action);
		// The message button appears only for listings owned by someone else.
		if (!own && !o.mine)
		{
			JButton contact = new JButton("Message player");
			contact.setEnabled(usable && o.online);
			contact.addActionListener(event -> plugin.contact(o.seller)); row.add(contact);
		}
		return row;
	}

	private JPanel itemName(int id)
	{
		// Shows the item's icon when one is loaded and its name from the current snapshot; it is
		// only called from render after a null snapshot has been ruled out.
		JPanel row = new JPanel(new BorderLayout(5, 0));
		row.setOpaque(false);
		BufferedImage icon = icons.get(id);
		if (icon != null)
		{
			JLabel image = new JLabel(new javax.swing.ImageIcon(icon));
			// An async image may still be loading; addTo makes the label repaint once it is ready.
			if (icon instanceof net.runelite.client.util.AsyncBufferedImage)
			{
				((net.runelite.client.util.AsyncBufferedImage) icon).addTo(image);
			}
			row.add(image, BorderLayout.WEST);
		}
		row.add(text(state.item(id).name), BorderLayout.CENTER);
		return row;
	}

	/**
	 * Refreshes the composer's labels and total from the selected item, the side, the committed
	 * spinner value and the chosen price. For example, min 250 cents with quantity 4 gives "Total:
	 * EUR 10.00".
	 */
	private void updatePrice()
	{
		LanvitixSalesSnapshot.CatalogItem item = (LanvitixSalesSnapshot.CatalogItem) picker.getSelectedItem();
		selectedName.setText(item == null ? "" : item.name);
		picker.setToolTipText(item == null ? null : item.name);
		min.setText(item == null ? "Minimum price" : "Min: " + money(item.min));
		max.setText(item == null ? "Maximum price" : "Max: " + money(item.max));
		post.setText(side.getSelectedIndex() == 1 ? "Post buy request" : "Post offer");
		totalPrice.setText(item == null ? "" : "Total: " + money((long) (max.isSelected() ? item.max : item.min) * ((Number) quantity.getValue()).intValue()));
	}

	/**
	 * Splits cents into euros and cents: 123405 becomes "EUR 1,234.05".
	 */
	static String money(long cents) { return String.format(Locale.ROOT, "EUR %,d.%02d", cents / 100, cents % 100); }
	private static String amount(int amount) { return String.format(Locale.ROOT, "%,d", amount); }
	private static JLabel label(String value) { JLabel label = new JLabel(value); label.setForeground(Color.LIGHT_GRAY); return label; }
	/**
	 * Vertical BoxLayout panel; addImpl left-aligns every JComponent child so rows do not shift
	 * when their alignments differ.
	 */
	private static JPanel column() { JPanel panel = new JPanel()
	{
		@Override
		protected void addImpl(java.awt.Component component, Object constraints, int index)
		{
			if (component instanceof JComponent)
			{
				((JComponent) component).setAlignmentX(LEFT_ALIGNMENT);
			}
			super.addImpl(component, constraints, index);
		}

		@Override
		public Dimension getMaximumSize()
		{
			// Keep the header, listings and composer anchored at the top instead of allowing
			// BoxLayout to distribute any surplus vertical space between them.
			return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
		}
	};
	panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS)); panel.setBackground(ColorScheme.DARK_GRAY_COLOR); return panel; }
	/**
	 * A column with a bottom divider line and padding, used for each listing or response row.
	 */
	private static JPanel card() { JPanel panel = column(); panel.setBorder(BorderFactory.createCompoundBorder(
		BorderFactory.createMatteBorder(0, 0, 1, 0, ColorScheme.MEDIUM_GRAY_COLOR), BorderFactory.createEmptyBorder(7, 4, 7, 4))); return panel; }
	/**
	 * Read-only, wrapping, transparent text area used in place of a label so long text breaks onto
	 * several lines.
	 */
	private static JTextArea text(String value)
	{
		JTextArea area = new JTextArea(value)
		{
			@Override
			public Dimension getPreferredSize()
			{
				// Sets the area to its current width (180 before first layout) and a very tall
				// height so the wrapped height is measured for that width. It then puts the real
				// size back.
				Dimension existing = getSize();
				int width = existing.width > 0 ? existing.width : 180;
				setSize(width, Short.MAX_VALUE);
				Dimension preferred = super.getPreferredSize();
				setSize(existing);
				return new Dimension(width, preferred.height);
			}

			@Override
			public Dimension getMinimumSize()
			{
				// A minimum width of zero lets the text shrink inside the narrow side panel
				// instead of forcing it wider.
				return new Dimension(0, getPreferredSize().height);
			}

			@Override
			public Dimension getMaximumSize()
			{
				return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
			}
		};
		area.setEditable(false); area.setFocusable(false); area.setLineWrap(true); area.setWrapStyleWord(true); area.setOpaque(false);
		area.setForeground(Color.LIGHT_GRAY); area.setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 0)); return area;
	}
}
