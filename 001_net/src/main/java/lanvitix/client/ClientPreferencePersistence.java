/*
 * Remembers a client window's chosen normal bounds and debounces configuration saves.
 * `clientShown` must run first, on the event dispatch thread. It registers the UI once, seeds the
 * last chosen bounds from the stored "clientBounds" value and adds a window state listener that
 * either restores and saves those bounds or takes a new snapshot. `normalBoundsCaptured` checks
 * that registration before saving or reverting. `configurationChanged` separately batches
 * `sendConfig` calls per manager on one writer thread, letting only the newest scheduled write
 * run. The `SHOWN` monitor guards `SHOWN`, `LAST_CHOSEN` and writes to `lastNormalBounds`; the
 * `PENDING` monitor guards `PENDING`, `GENERATIONS` and `generation`.
 */
package lanvitix.client;

import java.awt.Frame;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import net.runelite.client.config.ConfigManager;
import net.runelite.client.config.RuneLiteConfig;
import net.runelite.client.ui.ClientUI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ClientPreferencePersistence
{
	private static final Logger LOG = LoggerFactory.getLogger(ClientPreferencePersistence.class);
	private static final Map<ClientUI, Boolean> SHOWN = new WeakHashMap<>();
	/**
	 * Holds the bounds string last accepted as the normal bounds for each registered UI, used to
	 * undo captures taken in other window states.
	 */
	private static final Map<ClientUI, String> LAST_CHOSEN = new WeakHashMap<>();
	private static final Map<ConfigManager, ScheduledFuture<?>> PENDING = new WeakHashMap<>();
	/**
	 * Holds the generation number that the manager's pending write must still match when it runs.
	 */
	private static final Map<ConfigManager, Long> GENERATIONS = new WeakHashMap<>();
	/**
	 * True only on the writer thread while `sendConfig` runs, so configuration changes raised by
	 * that flush don't schedule another write.
	 */
	private static final ThreadLocal<Boolean> FLUSHING = ThreadLocal.withInitial(() -> Boolean.FALSE);
	/**
	 * A single counter shared by every manager, so each scheduled write gets a distinct number.
	 */
	private static long generation;
	/**
	 * One daemon thread runs the writes one at a time and does not keep the JVM alive.
	 */
	private static final ScheduledThreadPoolExecutor WRITER = new ScheduledThreadPoolExecutor(1, runnable ->
	{
		Thread thread = new Thread(runnable, "lanvitix-preference-writer");
		thread.setDaemon(true);
		return thread;
	});
	/**
	 * A missing member makes class initialization fail with `ExceptionInInitializerError` instead
	 * of failing later on first use.
	 */
	private static final Field FRAME = field(ClientUI.class, "frame");
	private static final Field CONFIG = field(ClientUI.class, "config");
	private static final Field MANAGER = field(ClientUI.class, "configManager");
	private static final Field LAST_NORMAL = field(ClientUI.class, "lastNormalBounds");
	private static final Field PROFILE = field(ConfigManager.class, "profile");
	private static final Field RS_PROFILE = field(ConfigManager.class, "rsProfile");
	private static final Field DATA = field(ConfigManager.class, "configProfile");
	private static final Field RS_DATA = field(ConfigManager.class, "rsProfileConfigProfile");
	private static final Method SAVE = method("saveClientBoundsConfig");
	private static final Method SNAPSHOT = method("setLastNormalBounds");

	static
	{
		// Cancelled writes leave the queue at once instead of waiting out their delay.
		WRITER.setRemoveOnCancelPolicy(true);
	}

	private ClientPreferencePersistence()
	{
	}

	private static Field field(Class<?> type, String name)
	{
		try
		{
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field;
		}
		catch (ReflectiveOperationException e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	private static Method method(String name)
	{
		try
		{
			Method method = ClientUI.class.getDeclaredMethod(name);
			method.setAccessible(true);
			return method;
		}
		catch (ReflectiveOperationException e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	private static Frame frame(ClientUI ui) throws IllegalAccessException
	{
		return (Frame) FRAME.get(ui);
	}

	private static boolean shown(ClientUI ui)
	{
		boolean registered;
		synchronized (SHOWN)
		{
			registered = SHOWN.containsKey(ui);
		}
		return registered;
	}

	private static boolean allowed(ClientUI ui) throws IllegalAccessException
	{
		Frame frame = frame(ui);
		// Requires registration by `clientShown`, a displayable, visible, showing, non-iconified
		// frame, and `rememberScreenBounds` turned on.
		return shown(ui) && frame != null && frame.isDisplayable() && frame.isVisible() && frame.isShowing()
			&& (frame.getExtendedState() & Frame.ICONIFIED) == 0
			&& ((RuneLiteConfig) CONFIG.get(ui)).rememberScreenBounds();
	}

	public static void clientShown(ClientUI ui)
	{
		// Calls from other threads do nothing.
		if (!SwingUtilities.isEventDispatchThread())
		{
			return;
		}

		try
		{
			Frame frame = frame(ui);
			if (frame == null || !frame.isDisplayable() || !frame.isVisible())
			{
				return;
			}

			synchronized (SHOWN)
			{
				// `put` returns non-null for an already registered UI, so the listener is added at
				// most once per UI.
				if (SHOWN.put(ui, Boolean.TRUE) != null)
				{
					return;
				}
			}

			if (((RuneLiteConfig) CONFIG.get(ui)).rememberScreenBounds())
			{
				// Seeding both values means a maximize before any normal capture restores the
				// stored bounds.
				String bounds = ((ConfigManager) MANAGER.get(ui)).getConfiguration("runelite", "clientBounds");
				LAST_NORMAL.set(ui, bounds);
				synchronized (SHOWN)
				{
					LAST_CHOSEN.put(ui, bounds);
				}
			}

			// The listener holds the UI weakly so the frame's listener list does not keep the map
			// keys reachable; after collection it does nothing.
			var reference = new WeakReference<>(ui);
			frame.addWindowStateListener(event ->
			{
				ClientUI live = reference.get();
				if (live == null)
				{
					return;
				}

				try
				{
					if (!allowed(live))
					{
						return;
					}
					// any maximized state restores the last chosen normal bounds before saving
					if ((event.getNewState() & Frame.MAXIMIZED_BOTH) != 0)
					{
						synchronized (SHOWN)
						{
							LAST_NORMAL.set(live, LAST_CHOSEN.get(live));
						}
						SAVE.invoke(live);
					}
					else
					{
						// In any non-maximized state, `setLastNormalBounds` records the current
						// bounds.
						SNAPSHOT.invoke(live);
					}
				}
				catch (ReflectiveOperationException | RuntimeException e)
				{
					LOG.warn("Unable to retain client window state", e);
				}
			});
		}
		catch (IllegalAccessException | RuntimeException e)
		{
			LOG.warn("Unable to initialize client window persistence", e);
		}
	}

	public static void normalBoundsCaptured(ClientUI ui)
	{
		if (!SwingUtilities.isEventDispatchThread())
		{
			return;
		}

		try
		{
			// Saves only when allowed and the state has none of the bits in 7 set. The new
			// `lastNormalBounds` then becomes the last chosen value, read after `SAVE` runs.
			if (allowed(ui) && (frame(ui).getExtendedState() & 7) == 0)
			{
				SAVE.invoke(ui);
				synchronized (SHOWN)
				{
					LAST_CHOSEN.put(ui, (String) LAST_NORMAL.get(ui));
				}
			}
			else if (shown(ui) && ((RuneLiteConfig) CONFIG.get(ui)).rememberScreenBounds())
			{
				synchronized (SHOWN)
				{
					LAST_NORMAL.set(ui, LAST_CHOSEN.get(ui));
				}
			}
		}
		catch (ReflectiveOperationException | RuntimeException e)
		{
			LOG.warn("Unable to retain client window bounds", e);
		}
	}

	public static void configurationChanged(ConfigManager manager)
	{
		// Ignores changes raised by its own flush.
		if (FLUSHING.get())
		{
			return;
		}

		try
		{
			// No write is scheduled until both profiles and both of their data objects are set.
			if (PROFILE.get(manager) == null
				|| RS_PROFILE.get(manager) == null
				|| DATA.get(manager) == null
				|| RS_DATA.get(manager) == null)
			{
				return;
			}
		}
		catch (IllegalAccessException e)
		{
			LOG.warn("Unable to inspect client preference readiness", e);
			return;
		}

		synchronized (PENDING)
		{
			// `cancel(false)` lets a write that is already running finish. A task that started but
			// has not yet taken the lock is stopped by the generation check. Example: a change at
			// 0 ms schedules generation 5; a change at 100 ms cancels it and schedules generation
			// 6, which alone runs at about 400 ms.
			ScheduledFuture<?> previous = PENDING.remove(manager);
			if (previous != null)
			{
				previous.cancel(false);
			}

			// only the most recently scheduled write per manager is allowed to run
			long scheduledGeneration = ++generation;
			GENERATIONS.put(manager, scheduledGeneration);
			PENDING.put(manager, WRITER.schedule(() ->
			{
				synchronized (PENDING)
				{
					// A task whose generation was replaced exits without touching either map.
					if (!Long.valueOf(scheduledGeneration).equals(GENERATIONS.get(manager)))
					{
						return;
					}
					PENDING.remove(manager);
					GENERATIONS.remove(manager);
				}

				FLUSHING.set(Boolean.TRUE);
				try
				{
					manager.sendConfig();
				}
				catch (RuntimeException e)
				{
					LOG.warn("Unable to save client preferences", e);
				}
				finally
				{
					// `remove` drops the flag back to its initial FALSE.
					FLUSHING.remove();
				}
			}, 300, TimeUnit.MILLISECONDS));
		}
	}
}
