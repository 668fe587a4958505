/*
 * Connects the first-person camera to the client. `startUp` registers a hotkey, an AWT key
 * dispatcher, mouse listeners, a draw filter and the overlay, and `shutDown` removes them. Each
 * client tick rebuilds the input context and updates facing, the view model and walk requests.
 * `syncMode` switches `FirstPersonCamera` on or off only when the wanted state changes. Mouse look
 * and zoom arrive on input threads and run later on the client thread, where a generation counter
 * drops actions queued before a capture or release.
 */
package net.runelite.client.plugins.firstperson;

import com.google.inject.Provides;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.Renderable;
import net.runelite.api.events.BeforeRender;
import net.runelite.api.events.ClientTick;
import net.runelite.api.events.FocusChanged;
import net.runelite.api.events.GameStateChanged;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.callback.Hooks;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.events.ConfigChanged;
import net.runelite.client.events.PluginChanged;
import net.runelite.client.input.KeyManager;
import net.runelite.client.input.MouseManager;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;
import net.runelite.client.ui.overlay.OverlayManager;
import net.runelite.client.util.HotkeyListener;

@PluginDescriptor(
	name = "Lanvitix First Person",
	description = "Look through your character's eyes with visible arms and equipment, mouse look and WASD movement",
	tags = {"camera", "first person", "wasd", "lanvitix", "immersive"},
	enabledByDefault = false
)
public class FirstPersonPlugin extends Plugin
{
	@Inject
	private Client client;

	@Inject
	private ClientThread clientThread;

	@Inject
	private FirstPersonConfig config;

	@Inject
	private ConfigManager configManager;

	@Inject
	private KeyManager keyManager;

	@Inject
	private MouseManager mouseManager;

	@Inject
	private Hooks hooks;

	@Inject
	private OverlayManager overlayManager;

	@Inject
	private FirstPersonOverlay overlay;

	// Volatile fields are read by input callbacks and the key dispatcher as well as by
	// client-thread code.
	private volatile boolean started;
	private volatile List<Rectangle> interfaceBounds = Collections.emptyList();
	// The camera state last applied by `syncMode`; only touched on the client thread.
	private boolean cameraEnabled;
	private volatile boolean toggleLookEnabled;
	private volatile Canvas inputCanvas;
	private volatile FirstPersonControlContext controls = FirstPersonControlContext.EMPTY;
	private final FirstPersonMouseCapture mouseCapture = new FirstPersonMouseCapture();
	private final FirstPersonMovement movement = new FirstPersonMovement();
	private final FirstPersonFacing facing = new FirstPersonFacing();
	// Bumped on every capture and release; queued look and zoom tasks run only if the value they
	// saw is still current.
	private final AtomicLong lookGeneration = new AtomicLong();
	private final KeyEventDispatcher controlKeys = this::dispatchControlKey;
	private final Hooks.RenderableDrawListener drawListener = this::shouldDraw;
	private final HotkeyListener toggle = new HotkeyListener(() -> config.toggleKey())
	{
		@Override
		public void hotkeyPressed()
		{
			// Flips the stored setting and syncs at once on the client thread, skipping the call
			// if the plugin stopped meanwhile.
			clientThread.invokeLater(() ->
			{
				if (started)
				{
					configManager.setConfiguration("slayorafirstperson", "firstPersonView",
						!config.firstPersonView());
					syncMode();
				}
			});
		}
	};
	private final FirstPersonInput input = new FirstPersonInput(new FirstPersonInput.View()
	{
		@Override
		public boolean toggleLookEnabled()
		{
			return toggleLookEnabled;
		}

		@Override
		public boolean canCapture(MouseEvent event)
		{
			return controls.canCapture(event);
		}

		@Override
		public boolean canMove()
		{
			return controls.canMove();
		}

		@Override
		public Point captureAnchor()
		{
			return mouseCapture.anchor();
		}

		@Override
		public void releaseCapture()
		{
			// Bumping before release discards look and zoom tasks still queued from the captured
			// session.
			lookGeneration.incrementAndGet();
			mouseCapture.release();
		}

		@Override
		public boolean recenterCapture()
		{
			return mouseCapture.recenter();
		}

		@Override
		public boolean capture(MouseEvent event)
		{
			FirstPersonControlContext snapshot = controls;
			boolean captured = snapshot.canCapture(event) && mouseCapture.capture(snapshot.canvas(),
				snapshot.viewport());
			if (captured)
			{
				lookGeneration.incrementAndGet();
			}
			return captured;
		}

		@Override
		public boolean canLook(MouseEvent event)
		{
			// Immersive controls rely on the tick's context snapshot; otherwise look is allowed
			// only inside the viewport outside blocking interfaces.
			if (toggleLookEnabled)
			{
				return controls.canLook(event);
			}
			return started && config.firstPersonView() && FirstPersonCamera.canControl()
				&& !client.isMenuOpen() && client.getDraggedWidget() == null && insideViewport(event);
		}

		@Override
		public void look(int dx, int dy)
		{
			// Sensitivity is clamped to 1..10; horizontal motion is subtracted from yaw and
			// vertical added to pitch, so dx 3 at sensitivity 5 lowers yaw by 15. `invertLook`
			// flips only the vertical sign.
			int sensitivity = Math.max(1, Math.min(10, config.mouseSensitivity()));
			int vertical = config.invertLook() ? -dy : dy;
			long generation = lookGeneration.get();
			clientThread.invokeLater(() ->
			{
				// State may have changed between the mouse event and this task, so every condition
				// is checked again on the client thread.
				if (generation != lookGeneration.get() || !started || !config.firstPersonView()
					|| !FirstPersonCamera.canControl() || client.isMenuOpen())
				{
					return;
				}
				FirstPersonCamera.setYaw(FirstPersonCamera.getYaw() - dx * sensitivity);
				FirstPersonCamera.setPitch(FirstPersonCamera.getPitch() + vertical * sensitivity);
			});
		}

		@Override
		public void zoom(int wheelRotation)
		{
			long generation = lookGeneration.get();
			clientThread.invokeLater(() ->
			{
				if (generation != lookGeneration.get() || !started || !config.firstPersonView()
					|| !FirstPersonCamera.canControl() || client.isMenuOpen()
					|| client.getDraggedWidget() != null)
				{
					return;
				}
				// Each wheel notch changes the scale by 5 within 10..100: current 50 with rotation
				// 2 gives 40. Long arithmetic keeps large rotations from overflowing, and config
				// is written only on change.
				int current = Math.max(10, Math.min(100, config.viewScale()));
				int scale = (int) Math.max(10L, Math.min(100L, current - 5L * wheelRotation));
				if (scale != config.viewScale())
				{
					configManager.setConfiguration("slayorafirstperson", "viewScale", scale);
				}
				FirstPersonCamera.setViewScale(scale);
			});
		}
	});

	@Provides
	FirstPersonConfig provideConfig(ConfigManager configManager)
	{
		return configManager.getConfig(FirstPersonConfig.class);
	}

	@Override
	protected void startUp()
	{
		// Set before any listener is registered, so callbacks that arrive at once already see the
		// plugin as running.
		started = true;
		keyManager.registerKeyListener(toggle);
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(controlKeys);
		mouseManager.registerMouseListener(0, input);
		mouseManager.registerMouseWheelListener(0, input);
		hooks.registerRenderableDrawListener(drawListener);
		overlayManager.add(overlay);
		clientThread.invokeLater(this::syncMode);
	}

	@Override
	protected void shutDown()
	{
		// Input state is cleared before listeners go away; camera and view-model teardown is
		// queued on the client thread.
		started = false;
		controls = FirstPersonControlContext.EMPTY;
		toggleLookEnabled = false;
		interfaceBounds = Collections.emptyList();
		input.focusLost();
		movement.reset();
		facing.reset();
		overlay.setCaptured(false);
		toggle.focusLost();
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(controlKeys);
		inputCanvas = null;
		keyManager.unregisterKeyListener(toggle);
		mouseManager.unregisterMouseListener(input);
		mouseManager.unregisterMouseWheelListener(input);
		hooks.unregisterRenderableDrawListener(drawListener);
		overlayManager.remove(overlay);
		clientThread.invokeLater(() ->
		{
			overlay.clearViewModel();
			FirstPersonCamera.disable(client);
			cameraEnabled = false;
		});
	}

	@Subscribe
	public void onBeforeRender(BeforeRender event)
	{
		syncMode();
	}

	@Subscribe
	public void onClientTick(ClientTick event)
	{
		// The canvas is saved for the key dispatcher, which only handles events from this
		// component.
		inputCanvas = client.getCanvas();
		toggleLookEnabled = started && config.immersiveControls();
		interfaceBounds = started && config.firstPersonView() && client.getGameState() == GameState.LOGGED_IN
			? FirstPersonWidgetBlocker.scan(client)
			: Collections.emptyList();
		controls = toggleLookEnabled
			? FirstPersonControlContext.read(client,
				started && config.firstPersonView() && FirstPersonCamera.canControl(),
				FirstPersonCamera.isActive() && client instanceof FirstPersonMovementAccess)
			: FirstPersonControlContext.EMPTY;
		// An active capture is cancelled once the fresh context no longer allows movement.
		if (input.isCaptured() && !controls.canMove())
		{
			input.cancel();
		}
		boolean captured = input.isCaptured();
		overlay.setCaptured(captured);
		// Following movement needs the camera active and controllable, camera mode 0, and a
		// focused canvas; otherwise the facing state is reset.
		if (!started || !config.firstPersonView() || !config.followMovement()
			|| !FirstPersonCamera.isActive() || !FirstPersonCamera.canControl()
			|| client.getCameraMode() != 0 || inputCanvas == null || !inputCanvas.isFocusOwner())
		{
			facing.reset();
		}
		else
		{
			facing.update(client, input.ownsLook());
		}
		if (!started || !config.firstPersonView() || client.getGameState() != GameState.LOGGED_IN)
		{
			overlay.clearViewModel();
		}
		else
		{
			overlay.updateViewModel();
		}
		// Walk requests are only made while the mouse is captured; otherwise the movement throttle
		// is cleared.
		if (captured)
		{
			movement.update(client, FirstPersonCamera.getYaw(), input.forward(), input.strafe());
		}
		else
		{
			movement.reset();
		}
	}

	// Handles key events for the game canvas that nothing has consumed yet. Returning true tells
	// AWT to stop delivering the event, which happens only when the input consumed it.
	boolean dispatchControlKey(KeyEvent event)
	{
		if (!started || event.isConsumed() || event.getComponent() != inputCanvas)
		{
			return false;
		}
		switch (event.getID())
		{
			case KeyEvent.KEY_TYPED:
				input.keyTyped(event);
				break;
			case KeyEvent.KEY_PRESSED:
				input.keyPressed(event);
				break;
			case KeyEvent.KEY_RELEASED:
				input.keyReleased(event);
				break;
			default:
				break;
		}
		return event.isConsumed();
	}

	@Subscribe
	public void onGameStateChanged(GameStateChanged event)
	{
		// Any game state change cancels input and clears every cached per-scene state before the
		// camera is synced.
		input.cancel();
		controls = FirstPersonControlContext.EMPTY;
		movement.reset();
		facing.reset();
		overlay.clearViewModel();
		interfaceBounds = Collections.emptyList();
		syncMode();
	}

	@Subscribe
	public void onFocusChanged(FocusChanged event)
	{
		// Only focus loss matters: held keys and capture are dropped so movement cannot continue
		// unattended.
		if (!event.isFocused())
		{
			input.focusLost();
			controls = FirstPersonControlContext.EMPTY;
			movement.reset();
			facing.reset();
			toggle.focusLost();
		}
	}

	@Subscribe
	public void onPluginChanged(PluginChanged event)
	{
		if (!started || event.getPlugin() == this)
		{
			return;
		}

		// Re-register the input listeners at the front after another plugin changes.
		input.cancel();
		mouseManager.unregisterMouseListener(input);
		mouseManager.registerMouseListener(0, input);
		mouseManager.unregisterMouseWheelListener(input);
		mouseManager.registerMouseWheelListener(0, input);
	}

	@Subscribe
	public void onConfigChanged(ConfigChanged event)
	{
		// Setting changes from other plugins are ignored.
		if (!"slayorafirstperson".equals(event.getGroup()))
		{
			return;
		}

		// Changing these modes drops the current context and capture at once, before the queued
		// sync runs.
		if ("eyeViewControls".equals(event.getKey()) || "firstPersonView".equals(event.getKey()))
		{
			controls = FirstPersonControlContext.EMPTY;
			input.cancel();
		}
		clientThread.invokeLater(() ->
		{
			FirstPersonCamera.setEyeHeight(config.eyeHeight());
			syncMode();
		});
	}

	// The view scale is pushed on every call. The camera is switched only when the wanted state
	// differs from `cameraEnabled`, and input and facing are reset before the switch.
	private void syncMode()
	{
		FirstPersonCamera.setViewScale(config.viewScale());
		boolean shouldEnableCamera = started && config.firstPersonView()
			&& client.getGameState() == GameState.LOGGED_IN
			&& client.getLocalPlayer() != null && FirstPersonCamera.isSupported(client);
		if (shouldEnableCamera == cameraEnabled)
		{
			return;
		}

		input.cancel();
		facing.reset();
		if (shouldEnableCamera)
		{
			FirstPersonCamera.enable(client, config.eyeHeight());
		}
		else
		{
			FirstPersonCamera.disable(client);
		}
		cameraEnabled = shouldEnableCamera;
	}

	// Hides only the local player's scene drawing while first person is active; UI drawing and
	// every other renderable pass through.
	boolean shouldDraw(Renderable renderable, boolean drawingUI)
	{
		return drawingUI || !started || !config.firstPersonView() || !FirstPersonCamera.isActive()
			|| renderable != client.getLocalPlayer();
	}

	// Mouse coordinates are converted from stretched to real size before testing. With x 800,
	// stretched width 1600 and real width 800, x becomes 400. Any blocking interface rectangle
	// rejects the point before the viewport bounds are checked.
	private boolean insideViewport(MouseEvent event)
	{
		int x = event.getX();
		int y = event.getY();
		if (client.isStretchedEnabled())
		{
			Dimension real = client.getRealDimensions();
			Dimension stretched = client.getStretchedDimensions();
			if (real == null || stretched == null || stretched.width <= 0 || stretched.height <= 0)
			{
				return false;
			}
			x = (int) ((long) x * real.width / stretched.width);
			y = (int) ((long) y * real.height / stretched.height);
		}
		int left = client.getViewportXOffset();
		int top = client.getViewportYOffset();
		for (Rectangle bounds : interfaceBounds)
		{
			if (bounds.contains(x, y))
			{
				return false;
			}
		}
		return x >= left && y >= top
			&& x < left + client.getViewportWidth()
			&& y < top + client.getViewportHeight();
	}
}
