// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.client.config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Singleton;

@Singleton
public class ProfileManager
{
	private final ReentrantLock mutex = new ReentrantLock();
	private final List<ConfigProfile> profiles = new ArrayList<>();
	private boolean dirty;

	public Lock lock()
	{
		mutex.lock();
		return new Lock();
	}

	/**
	 * Holds the profile list for the duration of a try-with-resources block.
	 */
	public final class Lock implements AutoCloseable
	{
		private Lock()
		{
		}

		public List<ConfigProfile> getProfiles()
		{
			return profiles;
		}

		public ConfigProfile findProfile(long id)
		{
			for (ConfigProfile profile : profiles)
			{
				if (profile.getId() == id)
				{
					return profile;
				}
			}
			return null;
		}

		public void dirty()
		{
			dirty = true;
		}

		@Override
		public void close()
		{
			mutex.unlock();
		}
	}
}
