/*
 * Switches a `ConfigManager` to the profile whose default account list contains the given key, on
 * an executor. A shared counter lets only the latest request act. `enqueue` bumps the counter and
 * queues a task that runs `select` under the caller's gate. `select` checks that the request is
 * still current before the profile lock, inside it and after it, then switches. It then marks only
 * the selected profile active. Any failure is logged and rethrown unchecked.
 */
package lanvitix.client;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicLong;

import net.runelite.client.config.ConfigManager;
import net.runelite.client.config.ConfigProfile;
import net.runelite.client.config.ProfileManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ClientProfileSelection
{
	private static final Logger LOG = LoggerFactory.getLogger(ClientProfileSelection.class);

	private ClientProfileSelection()
	{
	}

	public static void enqueue(
		ConfigManager manager,
		ScheduledExecutorService executor,
		Object gate,
		ProfileManager profiles,
		AtomicLong generation,
		String key)
	{
		// The counter is bumped before the null check, so a null key still supersedes queued
		// requests while scheduling nothing.
		long request = generation.incrementAndGet();
		if (key == null)
		{
			return;
		}

		try
		{
			executor.execute(() ->
			{
				// Drops a superseded request before waiting on the gate.
				if (generation.get() != request)
				{
					return;
				}

				try
				{
					synchronized (gate)
					{
						select(manager, profiles, generation, request, key);
					}
				}
				catch (Throwable failure)
				{
					LOG.warn("Unable to select the configuration profile for the current account", failure);
					// Logged here, then rethrown so the executor also sees the failure.
					rethrow(failure);
				}
			});
		}
		catch (RuntimeException failure)
		{
			LOG.warn("Unable to queue the configuration profile selection", failure);
			throw failure;
		}
	}

	private static boolean current(ConfigManager manager, AtomicLong generation, long request, String key)
	{
		// Current means no newer request exists and the manager's account key still equals `key`.
		return generation.get() == request && Objects.equals(key, manager.getRSProfileKey());
	}

	private static void select(
		ConfigManager manager,
		ProfileManager profiles,
		AtomicLong generation,
		long request,
		String key)
	{
		if (!current(manager, generation, request, key))
		{
			return;
		}

		ConfigProfile target = null;
		// The lock closes before `switchProfile` is called.
		try (ProfileManager.Lock lock = profiles.lock())
		{
			if (!current(manager, generation, request, key))
			{
				return;
			}

			for (ConfigProfile profile : lock.getProfiles())
			{
				// The first profile in the lock's order whose defaults contain the key wins.
				List<String> defaults = profile.getDefaultForRsProfiles();
				if (defaults != null && defaults.contains(key))
				{
					target = profile;
					break;
				}
			}
		}

		if (target == null || !current(manager, generation, request, key))
		{
			return;
		}

		// Reconciliation runs even after a failed switch. Its own failure is suppressed onto the
		// switch failure, or thrown alone if the switch succeeded.
		Throwable switchFailure = null;
		try
		{
			manager.switchProfile(target);
		}
		catch (Throwable failure)
		{
			switchFailure = failure;
		}

		try
		{
			reconcileActiveProfile(manager, profiles);
		}
		catch (Throwable failure)
		{
			if (switchFailure != null)
			{
				switchFailure.addSuppressed(failure);
			}
			else
			{
				switchFailure = failure;
			}
		}

		if (switchFailure != null)
		{
			rethrow(switchFailure);
		}
	}

	private static void reconcileActiveProfile(ConfigManager manager, ProfileManager profiles)
	{
		ConfigProfile selected = manager.getProfile();
		if (selected == null)
		{
			return;
		}

		long selectedId = selected.getId();
		try (ProfileManager.Lock lock = profiles.lock())
		{
			// Skips the update when the selected profile is no longer in the list.
			if (lock.findProfile(selectedId) == null)
			{
				return;
			}

			for (ConfigProfile profile : lock.getProfiles())
			{
				boolean active = profile.getId() == selectedId;
				if (profile.isActive() != active)
				{
					profile.setActive(active);
					// The list is marked dirty only when a flag actually changes.
					lock.dirty();
				}
			}
		}
	}

	// rethrows any throwable without declaring it
	private static <T extends Throwable> void rethrow(Throwable failure) throws T
	{
		throw (T) failure;
	}
}
