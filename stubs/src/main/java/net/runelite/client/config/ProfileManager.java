// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.client.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Inject;
import javax.inject.Singleton;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The configuration profiles, kept in profiles.json in the settings folder (see ConfigManager).
 * With none stored there is one, "default" (id 0), active. A lock whose holder marked the list
 * dirty writes the file when it closes.
 */
@Singleton
public class ProfileManager
{
	private static final Logger LOG = LoggerFactory.getLogger(ProfileManager.class);
	private static final Gson GSON = new Gson();

	private final ReentrantLock mutex = new ReentrantLock();
	private final Path file;
	private final List<ConfigProfile> profiles = new ArrayList<>();
	private boolean dirty;

	@Inject
	public ProfileManager()
	{
		file = ConfigManager.home().resolve("profiles.json");
		if (Files.isRegularFile(file))
		{
			try
			{
				List<ConfigProfile> stored = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8),
					new TypeToken<List<ConfigProfile>>()
					{
					}.getType());
				if (stored != null)
				{
					profiles.addAll(stored);
				}
			}
			catch (IOException | JsonParseException e)
			{
				LOG.warn("Unable to read {}", file, e);
			}
		}
		if (profiles.isEmpty())
		{
			ConfigProfile first = new ConfigProfile(0, "default");
			first.setActive(true);
			profiles.add(first);
		}
	}

	public Lock lock()
	{
		mutex.lock();
		return new Lock();
	}

	private void save()
	{
		try
		{
			Files.createDirectories(file.getParent());
			Path temp = file.resolveSibling("profiles.json.tmp");
			Files.writeString(temp, GSON.toJson(profiles), StandardCharsets.UTF_8);
			Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
		}
		catch (IOException e)
		{
			LOG.warn("Unable to write {}", file, e);
		}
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

		/** A new inactive profile with the next free id. */
		public ConfigProfile createProfile(String name)
		{
			long id = 0;
			for (ConfigProfile profile : profiles)
			{
				id = Math.max(id, profile.getId() + 1);
			}
			ConfigProfile profile = new ConfigProfile(id, name);
			profiles.add(profile);
			dirty = true;
			return profile;
		}

		public void dirty()
		{
			dirty = true;
		}

		@Override
		public void close()
		{
			try
			{
				if (dirty)
				{
					dirty = false;
					save();
				}
			}
			finally
			{
				mutex.unlock();
			}
		}
	}
}
