// Stand-in for the host client framework: the client window with the game canvas and the side bar.
package net.runelite.client.ui;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.WindowConstants;

import lanvitix.client.ClientPreferencePersistence;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.config.RuneLiteConfig;

/**
 * The client window. The private members config, configManager, frame, lastNormalBounds,
 * setLastNormalBounds() and saveClientBoundsConfig() are reached by reflection from
 * lanvitix.client.ClientPreferencePersistence, so their names and types must stay as they are.
 */
@Singleton
public class ClientUI
{
	private static final int PANEL_WIDTH = 242;
	private static final int ICON_SIZE = 20;

	private final RuneLiteConfig config;
	private final ConfigManager configManager;
	private final ClientToolbar toolbar;
	private JFrame frame;
	/**
	 * The frame's last bounds in its normal (not maximized or iconified) state, as "x:y:width:height".
	 */
	private String lastNormalBounds;
	/** The width the side bar's own changes added to the frame since it opened; saved bounds leave it out. */
	private int sideGrowth;
	private JPanel side;
	private JPanel buttonBar;
	private JPanel panelHolder;
	private JLabel message;
	private Timer messageTimer;

	@Inject
	public ClientUI(RuneLiteConfig config, ConfigManager configManager, ClientToolbar toolbar)
	{
		this.config = config;
		this.configManager = configManager;
		this.toolbar = toolbar;
	}

	/**
	 * Opens the window around the canvas, at the stored bounds when there are any. Runs on the
	 * event dispatch thread; onClose runs when the user closes the window.
	 */
	public void open(Canvas canvas, Runnable onClose)
	{
		// The canvas is heavyweight, so tooltips must be too to show over it.
		ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);

		frame = new JFrame("Lanvitix");
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent event)
			{
				// Runs the close action at once, unlike RuneLite's ClientUI, which can first ask
				// the user to confirm leaving when its exit warning is set.
				onClose.run();
			}
		});

		buttonBar = new JPanel();
		buttonBar.setLayout(new BoxLayout(buttonBar, BoxLayout.Y_AXIS));
		buttonBar.setBackground(ColorScheme.DARK_GRAY_COLOR);
		buttonBar.setBorder(BorderFactory.createEmptyBorder(4, 2, 4, 2));
		panelHolder = new JPanel(new BorderLayout());
		panelHolder.setPreferredSize(new Dimension(PANEL_WIDTH, 0));
		panelHolder.setVisible(false);
		side = new JPanel(new BorderLayout());
		side.add(panelHolder, BorderLayout.CENTER);
		side.add(buttonBar, BorderLayout.EAST);
		message = new JLabel(" ");
		message.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
		messageTimer = new Timer(8000, event -> message.setText(" "));
		messageTimer.setRepeats(false);

		frame.add(canvas, BorderLayout.CENTER);
		frame.add(side, BorderLayout.EAST);
		frame.add(message, BorderLayout.SOUTH);
		toolbar.setListener(this::refresh);
		refresh();
		frame.pack();

		Rectangle bounds = config.rememberScreenBounds()
			? parseBounds(configManager.getConfiguration("runelite", "clientBounds"))
			: null;
		if (bounds != null)
		{
			frame.setBounds(bounds);
		}
		else
		{
			frame.setLocationRelativeTo(null);
		}

		frame.addComponentListener(new ComponentAdapter()
		{
			@Override
			public void componentMoved(ComponentEvent event)
			{
				boundsChanged();
			}

			@Override
			public void componentResized(ComponentEvent event)
			{
				boundsChanged();
			}
		});
		frame.setVisible(true);
		canvas.requestFocusInWindow();
		// Queued behind the events of the frame's own placing, so only later moves count as the user's.
		SwingUtilities.invokeLater(() -> ClientPreferencePersistence.clientShown(this));
	}

	/** Shows a message at the foot of the window for a few seconds; nothing without a window. */
	public void showMessage(String text)
	{
		SwingUtilities.invokeLater(() ->
		{
			if (frame != null)
			{
				message.setText(text);
				messageTimer.restart();
			}
		});
	}

	/** Closes the window; dispose() runs on the event dispatch thread and returns once the window is gone. */
	public void close()
	{
		if (frame != null)
		{
			frame.dispose();
		}
	}

	private void boundsChanged()
	{
		// Only a frame in its normal state has bounds worth keeping.
		if (frame.isShowing() && (frame.getExtendedState() & (Frame.ICONIFIED | Frame.MAXIMIZED_BOTH)) == 0)
		{
			setLastNormalBounds();
			ClientPreferencePersistence.normalBoundsCaptured(this);
		}
	}

	private void refresh()
	{
		if (frame == null)
		{
			return;
		}
		NavigationButton open = toolbar.getSelected();
		int sideWidth = side.getPreferredSize().width;
		buttonBar.removeAll();
		for (NavigationButton button : toolbar.getButtons())
		{
			JToggleButton view = new JToggleButton();
			if (button.getIcon() != null)
			{
				Image icon = button.getIcon();
				if (icon.getWidth(null) > ICON_SIZE || icon.getHeight(null) > ICON_SIZE)
				{
					icon = icon.getScaledInstance(ICON_SIZE, ICON_SIZE, Image.SCALE_SMOOTH);
				}
				view.setIcon(new ImageIcon(icon));
			}
			else
			{
				view.setText(button.getTooltip().isEmpty() ? "?" : button.getTooltip().substring(0, 1));
			}
			view.setToolTipText(button.getTooltip());
			view.setSelected(button == open);
			view.setFocusable(false);
			view.setMargin(new Insets(3, 3, 3, 3));
			view.addActionListener(event -> toolbar.select(toolbar.getSelected() == button ? null : button));
			buttonBar.add(view);
		}
		panelHolder.removeAll();
		if (open != null && open.getPanel() != null)
		{
			JScrollPane scroll = new JScrollPane(new SideView(open.getPanel()), ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			scroll.setBorder(null);
			panelHolder.add(scroll, BorderLayout.CENTER);
		}
		panelHolder.setVisible(open != null && open.getPanel() != null);
		// The showing frame grows or shrinks with the side bar, so the canvas keeps its size.
		int change = side.getPreferredSize().width - sideWidth;
		if (change != 0 && frame.isShowing() && (frame.getExtendedState() & Frame.MAXIMIZED_BOTH) == 0)
		{
			frame.setSize(frame.getWidth() + change, frame.getHeight());
			sideGrowth += change;
		}
		frame.getContentPane().revalidate();
		frame.repaint();
	}

	private static Rectangle parseBounds(String stored)
	{
		if (stored == null)
		{
			return null;
		}
		String[] parts = stored.split(":");
		try
		{
			if (parts.length == 4 && Integer.parseInt(parts[2]) > 0 && Integer.parseInt(parts[3]) > 0)
			{
				return new Rectangle(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
					Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
			}
		}
		catch (NumberFormatException e)
		{
			// An unreadable value leaves the window at its packed size.
		}
		return null;
	}

	private void setLastNormalBounds()
	{
		if (frame != null)
		{
			Rectangle bounds = frame.getBounds();
			lastNormalBounds = bounds.x + ":" + bounds.y + ":" + (bounds.width - sideGrowth) + ":" + bounds.height;
		}
	}

	private void saveClientBoundsConfig()
	{
		if (lastNormalBounds != null)
		{
			// Only the normal bounds are stored here, unlike RuneLite's ClientUI, which also
			// stores whether the window was maximized and restores that on start.
			configManager.setConfiguration("runelite", "clientBounds", lastNormalBounds);
		}
	}

	/** Lays a side bar panel out at the side bar's width, so its text wraps there; it scrolls only up and down. */
	private static final class SideView extends JPanel implements Scrollable
	{
		SideView(JPanel panel)
		{
			super(new BorderLayout());
			add(panel, BorderLayout.CENTER);
		}

		@Override
		public Dimension getPreferredScrollableViewportSize()
		{
			return getPreferredSize();
		}

		@Override
		public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction)
		{
			return 16;
		}

		@Override
		public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction)
		{
			return visible.height;
		}

		@Override
		public boolean getScrollableTracksViewportWidth()
		{
			return true;
		}

		@Override
		public boolean getScrollableTracksViewportHeight()
		{
			// A short panel fills the side bar's height.
			return getParent() != null && getParent().getHeight() > getPreferredSize().height;
		}
	}
}
