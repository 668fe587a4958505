// Stand-in for the host: the typed console's framework commands; other commands go to the game client.
package net.runelite.client;

import java.awt.Canvas;
import java.awt.DefaultKeyboardFocusManager;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.inject.Inject;
import javax.swing.SwingUtilities;

import net.runelite.api.Client;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.hiscore.HiscoreClient;
import net.runelite.client.hiscore.HiscorePanel;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginManager;
import net.runelite.client.ui.ClientToolbar;
import net.runelite.client.ui.NavigationButton;
import rs117.hd152.HdPlugin;

class Console
{
	private static final String HELP = String.join("\n",
		"Framework commands (lines starting with # are comments):",
		"  help                                    this list, then the game's commands",
		"  plugins                                 list the plugins, on or off",
		"  enable <plugin>                         e.g. enable Lanvitix Sales",
		"  disable <plugin>                        e.g. disable Lanvitix Bank Locks",
		"  config get <group> <key>                e.g. config get runelite clientBounds",
		"  config set <group> <key> <value>        e.g. config set slayoraboosttimers iconSize 48",
		"  key press|type|release <key> [mods]     e.g. key press f ctrl+shift, key type a, key release F5",
		"  mouse move|press|release|drag <x> <y> [left|middle|right] [mods]   e.g. mouse press 100 200 right",
		"  mouse wheel <x> <y> [amount]            e.g. mouse wheel 100 200 -1",
		"  panel [name]                            list the side bar buttons, or open/close one: panel Lanvitix Sales",
		"  tick [N]                                run N game ticks, e.g. tick 5",
		"  render <file.png>                       write the painted frame with overlays, e.g. render target/frame.png",
		"  sleep <ms>                              let the client loop run, e.g. sleep 500",
		"  hiscore <name>                          look a player up as the hiscore panel would, e.g. hiscore Foo_Bar",
		"  hd                                      print the HD plugin's lighting and shader uniforms",
		ProfileConsole.HELP,
		"  quit                                    stop the client");

	private final Client client;
	private final GameHost host;
	private final PluginManager pluginManager;
	private final ConfigManager configManager;
	private final ClientToolbar toolbar;
	private final HiscoreClient hiscoreClient;
	private RuneLite program;
	@Inject
	private ProfileConsole profiles;
	private int heldButton;
	private int pressX = -1;
	private int pressY = -1;
	private boolean dragged;

	@Inject
	Console(Client client, GameHost host, PluginManager pluginManager, ConfigManager configManager,
		ClientToolbar toolbar, HiscoreClient hiscoreClient)
	{
		this.hiscoreClient = hiscoreClient;
		this.client = client;
		this.host = host;
		this.pluginManager = pluginManager;
		this.configManager = configManager;
		this.toolbar = toolbar;
	}

	void setProgram(RuneLite program)
	{
		this.program = program;
	}

	/** Runs one line on the client loop; what it prints goes to standard output. */
	void run(String line)
	{
		String text = line.trim();
		if (text.isEmpty() || text.startsWith("#"))
		{
			return;
		}
		String[] words = text.split("\\s+");
		String name = words[0].toLowerCase(Locale.ROOT);
		String[] args = Arrays.copyOfRange(words, 1, words.length);
		PrintStream out = System.out;
		try
		{
			if (!framework(name, args, text, out) && !host.command(name, args, out))
			{
				out.println("Unknown command: " + text);
			}
		}
		catch (IllegalArgumentException e)
		{
			out.println("Error: " + e.getMessage());
		}
		catch (Exception e)
		{
			out.println("Error: " + e);
			e.printStackTrace(out);
		}
	}

	private boolean framework(String name, String[] args, String text, PrintStream out) throws Exception
	{
		switch (name)
		{
			case "help":
				out.println(HELP);
				host.command(name, args, out);
				return true;
			case "plugins":
				for (Plugin plugin : pluginManager.getPlugins())
				{
					boolean enabled = pluginManager.isPluginEnabled(plugin);
					out.println((enabled ? "on   " : "off  ") + PluginManager.name(plugin)
						+ (enabled && !pluginManager.isPluginActive(plugin) ? " (not running: it failed to start)" : ""));
				}
				return true;
			case "enable":
			case "disable":
				setEnabled(name.equals("enable"), rest(text, 1, "<plugin>"), out);
				return true;
			case "config":
				config(args, text, out);
				return true;
			case "key":
				key(args, out);
				return true;
			case "mouse":
				mouse(args, out);
				return true;
			case "panel":
				panel(args.length == 0 ? null : rest(text, 1, ""), out);
				return true;
			case "tick":
				int ticks = args.length == 0 ? 1 : number(args[0]);
				program.tick(ticks);
				out.println("Ticked " + ticks);
				return true;
			case "render":
				File file = new File(rest(text, 1, "<file.png>"));
				if (file.getAbsoluteFile().getParentFile() != null)
				{
					file.getAbsoluteFile().getParentFile().mkdirs();
				}
				var image = program.render();
				ImageIO.write(image, "png", file);
				out.println("Rendered " + image.getWidth() + "x" + image.getHeight() + " to " + file);
				return true;
			case "sleep":
				program.sleep(number(rest(text, 1, "<ms>")));
				return true;
			case "hiscore":
				HiscorePanel.lookup(hiscoreClient, text.length() > name.length() ? text.substring(name.length() + 1) : "", out);
				return true;
			case "profile":
				profiles.run(args, text, out);
				return true;
			case "hd":
				Plugin hd = pluginManager.findPlugin("HD");
				out.println(hd != null && pluginManager.isPluginActive(hd) ? ((HdPlugin) hd).describe() : "HD is not running");
				return true;
			case "quit":
				program.quit();
				return true;
			default:
				return false;
		}
	}

	private void setEnabled(boolean enable, String query, PrintStream out)
	{
		Plugin plugin = pluginManager.findPlugin(query);
		if (plugin == null)
		{
			out.println("No plugin named " + query);
			return;
		}
		boolean active = pluginManager.isPluginActive(plugin);
		if (enable ? active : !active && !pluginManager.isPluginEnabled(plugin))
		{
			out.println(PluginManager.name(plugin) + " is already " + (enable ? "on" : "off"));
			return;
		}
		pluginManager.setPluginEnabled(plugin, enable);
		if (!enable)
		{
			pluginManager.stopPlugin(plugin);
			out.println("Disabled " + PluginManager.name(plugin));
		}
		else if (pluginManager.startPlugin(plugin))
		{
			out.println("Enabled " + PluginManager.name(plugin));
		}
		else
		{
			out.println("Enabled " + PluginManager.name(plugin) + ", but it failed to start (see the log)");
		}
	}

	private void config(String[] args, String text, PrintStream out)
	{
		if (args.length >= 3 && args[0].equalsIgnoreCase("get"))
		{
			String value = configManager.getConfiguration(args[1], args[2]);
			out.println(args[1] + "." + args[2] + (value == null ? " is not set" : " = " + value));
		}
		else if (args.length >= 4 && args[0].equalsIgnoreCase("set"))
		{
			String value = rest(text, 4, "<value>");
			configManager.setConfiguration(args[1], args[2], value);
			out.println(args[1] + "." + args[2] + " = " + value);
		}
		else
		{
			throw new IllegalArgumentException("usage: config get <group> <key> | config set <group> <key> <value>");
		}
	}

	private void panel(String query, PrintStream out) throws Exception
	{
		List<NavigationButton> buttons = toolbar.getButtons();
		if (query == null)
		{
			for (NavigationButton button : buttons)
			{
				out.println((button == toolbar.getSelected() ? "open " : "     ") + button.getTooltip());
			}
			return;
		}
		for (NavigationButton button : buttons)
		{
			if (button.getTooltip().equalsIgnoreCase(query))
			{
				boolean open = toolbar.getSelected() != button;
				toolbar.select(open ? button : null);
				// The panel has heard of it before the line ends.
				SwingUtilities.invokeAndWait(() ->
				{
				});
				out.println((open ? "Opened " : "Closed ") + button.getTooltip());
				return;
			}
		}
		out.println("No side bar button named " + query);
	}

	private void key(String[] args, PrintStream out) throws Exception
	{
		int id;
		switch (args.length < 2 ? "" : args[0].toLowerCase(Locale.ROOT))
		{
			case "press":
				id = KeyEvent.KEY_PRESSED;
				break;
			case "type":
				id = KeyEvent.KEY_TYPED;
				break;
			case "release":
				id = KeyEvent.KEY_RELEASED;
				break;
			default:
				throw new IllegalArgumentException("usage: key press|type|release <key> [mods], e.g. key press f ctrl+shift");
		}
		List<String> parts = new ArrayList<>();
		for (String arg : Arrays.copyOfRange(args, 1, args.length))
		{
			for (String part : arg.split("\\+"))
			{
				if (!part.isEmpty())
				{
					parts.add(part);
				}
			}
		}
		if (parts.isEmpty())
		{
			throw new IllegalArgumentException("usage: key press|type|release <key> [mods]");
		}
		// The key is the last part that is not a modifier, or the last part when all are.
		int keyIndex = parts.size() - 1;
		for (int i = parts.size() - 1; i >= 0; i--)
		{
			if (modifier(parts.get(i)) == 0)
			{
				keyIndex = i;
				break;
			}
		}
		String key = parts.get(keyIndex);
		int modifiers = 0;
		for (int i = 0; i < parts.size(); i++)
		{
			if (i != keyIndex)
			{
				int mask = modifier(parts.get(i));
				if (mask == 0)
				{
					throw new IllegalArgumentException("not a modifier: " + parts.get(i));
				}
				modifiers |= mask;
			}
		}
		int keyCode = keyCode(key);
		// A modifier key is down in its own press, as from the keyboard.
		if (id == KeyEvent.KEY_PRESSED)
		{
			modifiers |= modifier(key);
		}
		char keyChar = keyChar(key, keyCode, modifiers);
		KeyEvent event;
		if (id == KeyEvent.KEY_TYPED)
		{
			if (keyChar == KeyEvent.CHAR_UNDEFINED)
			{
				throw new IllegalArgumentException(key + " types no character");
			}
			event = new KeyEvent(canvas(), id, System.currentTimeMillis(), modifiers, KeyEvent.VK_UNDEFINED, keyChar,
				KeyEvent.KEY_LOCATION_UNKNOWN);
		}
		else
		{
			event = new KeyEvent(canvas(), id, System.currentTimeMillis(), modifiers, keyCode, keyChar,
				modifier(key) != 0 ? KeyEvent.KEY_LOCATION_LEFT : KeyEvent.KEY_LOCATION_STANDARD);
		}
		SwingUtilities.invokeAndWait(() -> deliver(event));
		out.println(describe(event));
	}

	private void mouse(String[] args, PrintStream out) throws Exception
	{
		if (args.length < 3)
		{
			throw new IllegalArgumentException("usage: mouse move|press|release|drag|wheel <x> <y> [button|amount] [mods]");
		}
		String action = args[0].toLowerCase(Locale.ROOT);
		int x = number(args[1]);
		int y = number(args[2]);
		int button = 0;
		int amount = 1;
		int modifiers = 0;
		for (String arg : Arrays.copyOfRange(args, 3, args.length))
		{
			boolean wheel = action.equals("wheel");
			if (wheel && arg.matches("-?\\d+"))
			{
				amount = Integer.parseInt(arg);
			}
			else if (!wheel && button(arg) != 0)
			{
				button = button(arg);
			}
			else
			{
				for (String part : arg.split("\\+"))
				{
					int mask = modifier(part);
					if (mask == 0)
					{
						throw new IllegalArgumentException("not a button or modifier: " + part);
					}
					modifiers |= mask;
				}
			}
		}
		long when = System.currentTimeMillis();
		Canvas canvas = canvas();
		List<MouseEvent> events = new ArrayList<>();
		switch (action)
		{
			case "move":
				events.add(new MouseEvent(canvas, MouseEvent.MOUSE_MOVED, when, modifiers, x, y, 0, false,
					MouseEvent.NOBUTTON));
				break;
			case "press":
				heldButton = button == 0 ? MouseEvent.BUTTON1 : button;
				pressX = x;
				pressY = y;
				dragged = false;
				// Every press (and the click below) gets a click count of 1, so quick repeated
				// presses never count as a double click, unlike AWT, which raises the count for
				// fast presses at one spot.
				events.add(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, when,
					modifiers | InputEvent.getMaskForButton(heldButton), x, y, 1, heldButton == MouseEvent.BUTTON3,
					heldButton));
				break;
			case "drag":
				// A drag is sent even when no press came before it, with button 1 assumed, unlike
				// AWT, which reports drags only while a button is held down.
				int held = button != 0 ? button : heldButton != 0 ? heldButton : MouseEvent.BUTTON1;
				dragged = true;
				events.add(new MouseEvent(canvas, MouseEvent.MOUSE_DRAGGED, when,
					modifiers | InputEvent.getMaskForButton(held), x, y, 0, false, MouseEvent.NOBUTTON));
				break;
			case "release":
				int released = button != 0 ? button : heldButton != 0 ? heldButton : MouseEvent.BUTTON1;
				events.add(new MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, when, modifiers, x, y, 1, false,
					released));
				// A release where the button went down, with no drag between, is also a click.
				if (!dragged && x == pressX && y == pressY)
				{
					events.add(new MouseEvent(canvas, MouseEvent.MOUSE_CLICKED, when, modifiers, x, y, 1, false,
						released));
				}
				heldButton = 0;
				pressX = -1;
				pressY = -1;
				break;
			case "wheel":
				// The scroll amount is fixed at 3 units here, where AWT takes it from the system
				// setting.
				events.add(new MouseWheelEvent(canvas, MouseEvent.MOUSE_WHEEL, when, modifiers, x, y, 0, false,
					MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, amount));
				break;
			default:
				throw new IllegalArgumentException("usage: mouse move|press|release|drag|wheel <x> <y> [button|amount] [mods]");
		}
		for (MouseEvent event : events)
		{
			SwingUtilities.invokeAndWait(() -> deliver(event));
			out.println(describe(event));
		}
	}

	private Canvas canvas()
	{
		return client.getCanvas();
	}

	/**
	 * As the window delivers a key: first to the focus manager's key event dispatchers, then, unless
	 * one of them took it, to the canvas's listeners.
	 */
	private void deliver(KeyEvent event)
	{
		// Unlike the AWT focus manager, this hands the key to the canvas whether or not it holds
		// focus. It calls the canvas's key listeners directly and runs no key event
		// post-processors afterwards.
		KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		if (manager instanceof FocusManager && ((FocusManager) manager).dispatchToDispatchers(event))
		{
			return;
		}
		for (KeyListener listener : canvas().getKeyListeners())
		{
			switch (event.getID())
			{
				case KeyEvent.KEY_PRESSED:
					listener.keyPressed(event);
					break;
				case KeyEvent.KEY_RELEASED:
					listener.keyReleased(event);
					break;
				default:
					listener.keyTyped(event);
			}
		}
	}

	/** As the window delivers a mouse event: through the canvas, to its listeners and then the game. */
	private void deliver(MouseEvent event)
	{
		canvas().dispatchEvent(event);
	}

	private static String describe(KeyEvent event)
	{
		String modifiers = InputEvent.getModifiersExText(event.getModifiersEx());
		String key = event.getID() == KeyEvent.KEY_TYPED
			? "'" + event.getKeyChar() + "'"
			: KeyEvent.getKeyText(event.getKeyCode());
		String name = event.getID() == KeyEvent.KEY_PRESSED ? "pressed"
			: event.getID() == KeyEvent.KEY_RELEASED ? "released" : "typed";
		return "Key " + name + " " + (modifiers.isEmpty() ? "" : modifiers + "+") + key
			+ (event.isConsumed() ? " (consumed)" : "");
	}

	private static String describe(MouseEvent event)
	{
		String name = event.paramString();
		name = name.substring(0, name.indexOf(',')).toLowerCase(Locale.ROOT).replace('_', ' ');
		String modifiers = InputEvent.getModifiersExText(event.getModifiersEx());
		return "Mouse " + name.substring("mouse ".length()) + " at " + event.getX() + "," + event.getY()
			+ (event.getButton() != MouseEvent.NOBUTTON ? " button " + event.getButton() : "")
			+ (event instanceof MouseWheelEvent ? " by " + ((MouseWheelEvent) event).getWheelRotation() : "")
			+ (modifiers.isEmpty() ? "" : " " + modifiers)
			+ (event.isConsumed() ? " (consumed)" : "");
	}

	private static int modifier(String name)
	{
		switch (name.toLowerCase(Locale.ROOT))
		{
			case "ctrl":
				return InputEvent.CTRL_DOWN_MASK;
			case "shift":
				return InputEvent.SHIFT_DOWN_MASK;
			case "alt":
				return InputEvent.ALT_DOWN_MASK;
			case "meta":
				return InputEvent.META_DOWN_MASK;
			default:
				return 0;
		}
	}

	private static int button(String name)
	{
		switch (name.toLowerCase(Locale.ROOT))
		{
			case "left":
				return MouseEvent.BUTTON1;
			case "middle":
				return MouseEvent.BUTTON2;
			case "right":
				return MouseEvent.BUTTON3;
			default:
				return 0;
		}
	}

	private static int keyCode(String name)
	{
		if (name.length() == 1)
		{
			return KeyEvent.getExtendedKeyCodeForChar(name.charAt(0));
		}
		String upper = name.equalsIgnoreCase("ctrl") ? "CONTROL" : name.toUpperCase(Locale.ROOT);
		try
		{
			return KeyEvent.class.getField("VK_" + upper).getInt(null);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalArgumentException("unknown key: " + name);
		}
	}

	/** The character a key gives with these modifiers, as the keyboard gives it. */
	private static char keyChar(String name, int keyCode, int modifiers)
	{
		if (name.length() == 1)
		{
			char c = name.charAt(0);
			if (Character.isLetter(c) && (modifiers & InputEvent.CTRL_DOWN_MASK) != 0)
			{
				return (char) (Character.toLowerCase(c) - 'a' + 1);
			}
			return (modifiers & InputEvent.SHIFT_DOWN_MASK) != 0 ? Character.toUpperCase(c) : c;
		}
		switch (keyCode)
		{
			case KeyEvent.VK_ENTER:
				return '\n';
			case KeyEvent.VK_SPACE:
				return ' ';
			case KeyEvent.VK_TAB:
				return '\t';
			case KeyEvent.VK_BACK_SPACE:
				return '\b';
			case KeyEvent.VK_ESCAPE:
				return 27;
			case KeyEvent.VK_DELETE:
				return 127;
			default:
				return KeyEvent.CHAR_UNDEFINED;
		}
	}

	private static int number(String text)
	{
		try
		{
			return Integer.parseInt(text.trim());
		}
		catch (NumberFormatException e)
		{
			throw new IllegalArgumentException("not a number: " + text);
		}
	}

	/** The text after the first count words, spaces kept. */
	static String rest(String text, int count, String what)
	{
		String[] split = text.split("\\s+", count + 1);
		if (split.length <= count || split[count].isBlank())
		{
			throw new IllegalArgumentException("missing " + what);
		}
		return split[count].trim();
	}

	/**
	 * Put in place before any plugin adds a key event dispatcher, so that console keys reach the
	 * dispatchers as window keys do.
	 */
	static synchronized void installFocusManager()
	{
		if (!(KeyboardFocusManager.getCurrentKeyboardFocusManager() instanceof FocusManager))
		{
			KeyboardFocusManager.setCurrentKeyboardFocusManager(new FocusManager());
		}
	}

	private static final class FocusManager extends DefaultKeyboardFocusManager
	{
		boolean dispatchToDispatchers(KeyEvent event)
		{
			List<KeyEventDispatcher> dispatchers = getKeyEventDispatchers();
			if (dispatchers != null)
			{
				for (KeyEventDispatcher dispatcher : dispatchers)
				{
					if (dispatcher.dispatchKeyEvent(event))
					{
						return true;
					}
				}
			}
			return false;
		}
	}
}
