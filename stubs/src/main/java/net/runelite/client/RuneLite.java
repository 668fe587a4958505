// Stand-in for the host: the program that starts the game client, the plugins, the window and the client loop, and reads the console.
package net.runelite.client;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.inject.Singleton;
import javax.swing.SwingUtilities;

import com.google.gson.Gson;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Provides;

import lanvitix.standin.HiscoreService;
import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.callback.Hooks;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.config.RuneLiteConfig;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.input.KeyManager;
import net.runelite.client.input.MouseManager;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginManager;
import net.runelite.client.ui.ClientUI;
import net.runelite.client.ui.overlay.OverlayManager;
import okhttp3.OkHttpClient;

/**
 * The client program. The loop thread "Client" runs queued client-thread tasks, one console line
 * at a time, a client tick and a painted frame about every 20 ms, and a game tick every 600 ms
 * while logged in.
 */
public class RuneLite
{
	private static final long FRAME_MILLIS = 20;
	private static final long TICK_MILLIS = 600;

	private final Injector injector;
	private final Client client;
	private final GameHost host;
	private final ClientThread clientThread;
	private final OverlayManager overlayManager;
	private final PluginManager pluginManager;
	private final ConfigManager configManager;
	private final ClientUI clientUI;
	private final Console console;
	private final BlockingQueue<Line> lines = new LinkedBlockingQueue<>();
	private final Thread loop = new Thread(this::loop, "Client");
	private volatile boolean running = true;
	private volatile long holdUntil;
	private BufferedImage buffer;
	private String lastError;

	/**
	 * RuneLite's own main parses command-line options and loads the game client through its
	 * launcher, while this one starts the stub program and feeds standard input to the console
	 * line by line.
	 */
	public static void main(String[] args) throws Exception
	{
		boolean headless = GraphicsEnvironment.isHeadless();
		if (Boolean.getBoolean("lanvitix.hiscore.serve"))
		{
			HiscoreService.start(HiscoreService.DEFAULT_PORT, null);
		}
		RuneLite program = start(headless);
		// Piped input is echoed so that a run reads as a transcript.
		boolean echo = System.console() == null;
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while (program.running && (line = input.readLine()) != null)
		{
			if (echo && !line.isBlank())
			{
				System.out.println("> " + line);
			}
			program.execute(line);
		}
		// Under a display the window stays until it is closed or quit is typed.
		while (!headless && program.loop.isAlive())
		{
			program.loop.join();
		}
		program.shutdown();
		System.exit(0);
	}

	/**
	 * Creates the game client and the injector, opens the window unless headless, starts the
	 * plugins and the client loop. Settings live in the folder named by the lanvitix.home property.
	 */
	public static RuneLite start(boolean headless) throws Exception
	{
		Output.install();
		Console.installFocusManager();
		EventBus eventBus = new EventBus();
		Object game = Class.forName("client").getConstructor(EventBus.class).newInstance(eventBus);
		return new RuneLite(Guice.createInjector(new ProgramModule(eventBus, game)), headless);
	}

	private RuneLite(Injector injector, boolean headless) throws Exception
	{
		this.injector = injector;
		client = injector.getInstance(Client.class);
		host = injector.getInstance(GameHost.class);
		clientThread = injector.getInstance(ClientThread.class);
		overlayManager = injector.getInstance(OverlayManager.class);
		pluginManager = injector.getInstance(PluginManager.class);
		configManager = injector.getInstance(ConfigManager.class);
		clientUI = headless ? null : injector.getInstance(ClientUI.class);
		console = injector.getInstance(Console.class);
		console.setProgram(this);

		Canvas canvas = client.getCanvas();
		injector.getInstance(EventBus.class).register(injector.getInstance(KeyManager.class));
		attachInput(canvas, injector.getInstance(KeyManager.class), injector.getInstance(MouseManager.class));
		pluginManager.loadPlugins();
		pluginManager.startPlugins();
		// The window opens with the started plugins' side bar buttons in place.
		canvas.setPreferredSize(client.getRealDimensions());
		if (clientUI == null)
		{
			canvas.setSize(canvas.getPreferredSize());
		}
		else
		{
			SwingUtilities.invokeAndWait(() -> clientUI.open(canvas, this::windowClosed));
		}
		loop.start();
	}

	public Injector getInjector()
	{
		return injector;
	}

	/**
	 * Runs one console line on the client loop and returns what was printed meanwhile, up to the
	 * loop's next pass (or the end of a sleep), so that work the line queued has run too.
	 */
	public String execute(String text)
	{
		Line line = new Line(text);
		lines.add(line);
		try
		{
			while (!line.done.await(100, TimeUnit.MILLISECONDS))
			{
				if (!loop.isAlive())
				{
					break;
				}
			}
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		return line.output.toString(StandardCharsets.UTF_8);
	}

	/** Stops the loop, closes the window before the plugins stop (so their side bar changes do not move it), then writes the settings. */
	public void shutdown() throws InterruptedException
	{
		running = false;
		if (Thread.currentThread() != loop)
		{
			loop.join(10_000);
		}
		if (clientUI != null)
		{
			clientUI.close();
		}
		for (Plugin plugin : pluginManager.getPlugins())
		{
			pluginManager.stopPlugin(plugin);
		}
		configManager.sendConfig();
	}

	void quit()
	{
		running = false;
	}

	/** Holds the next console line back while the loop runs on for this long. */
	void sleep(long millis)
	{
		holdUntil = System.currentTimeMillis() + millis;
	}

	void tick(int count)
	{
		for (int i = 0; i < count; i++)
		{
			host.gameTick();
			clientThread.runQueued();
		}
	}

	/** A frame painted at the canvas size: the scene and widgets, then the overlays. */
	BufferedImage render()
	{
		Canvas canvas = client.getCanvas();
		BufferedImage image = new BufferedImage(Math.max(1, canvas.getWidth()), Math.max(1, canvas.getHeight()),
			BufferedImage.TYPE_INT_RGB);
		paint(image);
		return image;
	}

	private void paint(BufferedImage image)
	{
		Graphics2D graphics = image.createGraphics();
		try
		{
			graphics.setColor(Color.BLACK);
			graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
			host.paint(graphics, image.getWidth(), image.getHeight());
			overlayManager.paint(graphics, client);
		}
		finally
		{
			graphics.dispose();
		}
	}

	private void present()
	{
		Canvas canvas = client.getCanvas();
		int width = Math.max(1, canvas.getWidth());
		int height = Math.max(1, canvas.getHeight());
		if (buffer == null || buffer.getWidth() != width || buffer.getHeight() != height)
		{
			buffer = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		}
		paint(buffer);
		if (clientUI != null && canvas.isShowing())
		{
			Graphics graphics = canvas.getGraphics();
			if (graphics != null)
			{
				graphics.drawImage(buffer, 0, 0, null);
				graphics.dispose();
				Toolkit.getDefaultToolkit().sync();
			}
		}
	}

	/**
	 * RuneLite runs no loop of its own like this: the game client's thread drives ticks and frames
	 * and calls into RuneLite through its callbacks.
	 */
	private void loop()
	{
		long nextTick = System.currentTimeMillis() + TICK_MILLIS;
		Line current = null;
		while (running)
		{
			long start = System.currentTimeMillis();
			step(clientThread::runQueued);
			if (current != null && start >= holdUntil)
			{
				current.finish();
				current = null;
			}
			if (current == null && (current = lines.poll()) != null)
			{
				holdUntil = 0;
				Output.capture(current.output);
				console.run(current.text);
			}
			step(host::clientTick);
			step(this::present);
			if (client.getGameState() != GameState.LOGGED_IN)
			{
				nextTick = start + TICK_MILLIS;
			}
			else if (start >= nextTick)
			{
				step(host::gameTick);
				nextTick = start + TICK_MILLIS;
			}
			try
			{
				Thread.sleep(Math.max(1, FRAME_MILLIS - (System.currentTimeMillis() - start)));
			}
			catch (InterruptedException e)
			{
				break;
			}
		}
		running = false;
		if (current != null)
		{
			current.finish();
		}
		for (Line rest; (rest = lines.poll()) != null; )
		{
			rest.done.countDown();
		}
	}

	/** A step of the loop that fails is printed (once while it keeps failing the same way); the loop goes on. */
	private void step(Runnable step)
	{
		try
		{
			step.run();
		}
		catch (RuntimeException | Error e)
		{
			String error = String.valueOf(e);
			if (!error.equals(lastError))
			{
				lastError = error;
				System.out.println("Client loop error:");
				e.printStackTrace(System.out);
			}
		}
	}

	private void windowClosed()
	{
		// Not on the event dispatch thread, which the loop may be waiting on.
		new Thread(() ->
		{
			try
			{
				shutdown();
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
			System.exit(0);
		}, "Shutdown").start();
	}

	/** The canvas hands its key and mouse events to the key and mouse managers. */
	private static void attachInput(Canvas canvas, KeyManager keys, MouseManager mice)
	{
		canvas.addKeyListener(keys);
		canvas.addMouseListener(mice);
		canvas.addMouseMotionListener(mice);
		canvas.addMouseWheelListener(mice);
	}

	private static final class ProgramModule extends AbstractModule
	{
		private final EventBus eventBus;
		private final Object game;

		ProgramModule(EventBus eventBus, Object game)
		{
			this.eventBus = eventBus;
			this.game = game;
		}

		@Override
		protected void configure()
		{
			bind(EventBus.class).toInstance(eventBus);
			bind(Client.class).toInstance((Client) game);
			bind(GameHost.class).toInstance((GameHost) game);
			bind(Hooks.class).toInstance(((Client) game).getCallbacks());
			bind(OkHttpClient.class).toInstance(new OkHttpClient());
			bind(Gson.class).toInstance(new Gson());
		}

		@Provides
		@Singleton
		RuneLiteConfig provideRuneLiteConfig(ConfigManager configManager)
		{
			return configManager.getConfig(RuneLiteConfig.class);
		}
	}

	private static final class Line
	{
		private final String text;
		private final ByteArrayOutputStream output = new ByteArrayOutputStream();
		private final CountDownLatch done = new CountDownLatch(1);

		Line(String text)
		{
			this.text = text;
		}

		void finish()
		{
			Output.capture(null);
			done.countDown();
		}
	}

	/** Standard output, copied into the running console line's buffer while there is one. */
	private static final class Output extends OutputStream
	{
		private static Output installed;
		private final PrintStream target;
		private ByteArrayOutputStream capture;

		private Output(PrintStream target)
		{
			this.target = target;
		}

		static synchronized void install()
		{
			if (installed == null)
			{
				installed = new Output(System.out);
				System.setOut(new PrintStream(installed, true, StandardCharsets.UTF_8));
			}
		}

		static void capture(ByteArrayOutputStream buffer)
		{
			synchronized (installed)
			{
				installed.capture = buffer;
			}
		}

		@Override
		public synchronized void write(int b)
		{
			target.write(b);
			if (capture != null)
			{
				capture.write(b);
			}
		}

		@Override
		public synchronized void write(byte[] bytes, int offset, int length)
		{
			target.write(bytes, offset, length);
			if (capture != null)
			{
				capture.write(bytes, offset, length);
			}
		}

		@Override
		public void flush()
		{
			target.flush();
		}
	}
}
