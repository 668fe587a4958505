// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.client.config;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;
import javax.inject.Singleton;

import lanvitix.client.ClientPreferencePersistence;
import lanvitix.client.ClientProfileSelection;
import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.events.GameStateChanged;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.events.ConfigChanged;
import net.runelite.client.events.ProfileChanged;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings are held as "group.key" strings, one set per profile of the ProfileManager, and kept in
 * the settings folder (the system property lanvitix.home, else ~/.lanvitix-client): the profile
 * with id 0 in settings.properties, any other in settings-<id>.properties. The fields profile,
 * rsProfile, configProfile and rsProfileConfigProfile are read by reflection from
 * lanvitix.client.ClientPreferencePersistence. The RS profile key is the
 * logged-in account's name, lower case; when it changes, the profile marked default for it is
 * selected (lanvitix.client.ClientProfileSelection).
 */
@Singleton
public class ConfigManager
{
	private static final Logger LOG = LoggerFactory.getLogger(ConfigManager.class);
	private static final Map<String, Integer> MODIFIERS = Map.of("ctrl", InputEvent.CTRL_DOWN_MASK,
		"alt", InputEvent.ALT_DOWN_MASK, "shift", InputEvent.SHIFT_DOWN_MASK, "meta", InputEvent.META_DOWN_MASK);

	private final EventBus eventBus;
	private final ProfileManager profiles;
	private final Path folder;
	private volatile ConfigProfile profile;
	private ConfigProfile rsProfile;
	private final Properties configProfile = new Properties();
	private final Properties rsProfileConfigProfile = new Properties();
	private volatile String rsProfileKey;
	private final AtomicLong selection = new AtomicLong();
	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable ->
	{
		Thread thread = new Thread(runnable, "profile-selection");
		thread.setDaemon(true);
		return thread;
	});
	@Inject
	private Client client;

	/** Opens the active profile (or the first) and hears of logins on the event bus. */
	@Inject
	public ConfigManager(EventBus eventBus, ProfileManager profiles)
	{
		this.eventBus = eventBus;
		this.profiles = profiles;
		folder = home();
		try (ProfileManager.Lock lock = profiles.lock())
		{
			profile = lock.getProfiles().stream().filter(ConfigProfile::isActive).findFirst()
				.orElse(lock.getProfiles().get(0));
		}
		load(configProfile, settingsFile(profile));
		rsProfile = new ConfigProfile(-1, "$rsprofile");
		eventBus.register(this);
	}

	/** The settings folder named by the lanvitix.home property. */
	static Path home()
	{
		// RuneLite keeps its settings under .runelite in the user's home folder instead.
		return Paths.get(System.getProperty("lanvitix.home", System.getProperty("user.home") + "/.lanvitix-client"));
	}

	/** The RS profile key of an account name. */
	public static String rsProfileKey(String accountName)
	{
		// Here the key is the trimmed lower-case account name, whereas RuneLite generates a random
		// key for each account and finds it by the account hash.
		return accountName == null || accountName.isBlank() ? null : accountName.trim().toLowerCase(Locale.ROOT);
	}

	private static String settingsFile(ConfigProfile profile)
	{
		return profile.getId() == 0 ? "settings.properties" : "settings-" + profile.getId() + ".properties";
	}

	public String getConfiguration(String group, String key)
	{
		return configProfile.getProperty(group + "." + key);
	}

	/** Stores the value (Keybind as keyCode:modifiers, enum by name) and posts ConfigChanged when it differs. */
	public void setConfiguration(String group, String key, Object value)
	{
		String newValue = stringify(value);
		String oldValue;
		synchronized (configProfile)
		{
			oldValue = (String) configProfile.setProperty(group + "." + key, newValue);
		}
		if (Objects.equals(oldValue, newValue))
		{
			return;
		}
		ClientPreferencePersistence.configurationChanged(this);
		eventBus.post(new ConfigChanged(group, key));
	}

	/**
	 * Writes the settings to their files.
	 */
	public synchronized void sendConfig()
	{
		// Only writes the local files, whereas RuneLite's sendConfig also sends changed settings
		// to its server when the user is signed in to a RuneLite account.
		save(configProfile, settingsFile(profile));
	}

	private void load(Properties properties, String name)
	{
		Path file = folder.resolve(name);
		if (!Files.isRegularFile(file))
		{
			return;
		}
		try (InputStream in = Files.newInputStream(file))
		{
			properties.load(in);
		}
		catch (IOException e)
		{
			LOG.warn("Unable to read {}", file, e);
		}
	}

	private void save(Properties properties, String name)
	{
		Path file = folder.resolve(name);
		try
		{
			Files.createDirectories(folder);
			Path temp = folder.resolve(name + ".tmp");
			Properties copy = new Properties();
			synchronized (properties)
			{
				copy.putAll(properties);
			}
			try (OutputStream out = Files.newOutputStream(temp))
			{
				copy.store(out, null);
			}
			Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
		}
		catch (IOException e)
		{
			LOG.warn("Unable to write {}", file, e);
		}
	}

	public String getRSProfileKey()
	{
		return rsProfileKey;
	}

	public ConfigProfile getProfile()
	{
		return profile;
	}

	/** Writes the current profile's settings, then reads the target's in their place; posts ProfileChanged. */
	public void switchProfile(ConfigProfile target)
	{
		synchronized (this)
		{
			if (target.getId() == profile.getId())
			{
				return;
			}
			sendConfig();
			synchronized (configProfile)
			{
				configProfile.clear();
				load(configProfile, settingsFile(target));
			}
			profile = target;
		}
		LOG.info("Switched to profile {} ({})", target.getName(), target.getId());
		eventBus.post(new ProfileChanged());
	}

	/** Logging in sets the RS profile key to the account's, logging out clears it. */
	@Subscribe
	public void onGameStateChanged(GameStateChanged event)
	{
		String key;
		if (event.getGameState() == GameState.LOGGED_IN && client != null)
		{
			key = rsProfileKey(client.getUsername());
		}
		else if (event.getGameState() == GameState.LOGIN_SCREEN)
		{
			key = null;
		}
		else
		{
			return;
		}
		if (!Objects.equals(key, rsProfileKey))
		{
			rsProfileKey = key;
			ClientProfileSelection.enqueue(this, executor, this, profiles, selection, key);
		}
	}

	/**
	 * A proxy whose methods return the stored value converted to the method's type, or the
	 * interface's default when nothing (or nothing readable) is stored.
	 */
	public <T extends Config> T getConfig(Class<T> type)
	{
		ConfigGroup group = type.getAnnotation(ConfigGroup.class);
		if (group == null)
		{
			throw new IllegalArgumentException(type.getName() + " has no @ConfigGroup");
		}
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(),
			new Class<?>[]{type}, (proxy, method, args) -> invoke(type, group.value(), proxy, method, args)));
	}

	private Object invoke(Class<?> type, String group, Object proxy, Method method, Object[] args) throws Throwable
	{
		if (method.getDeclaringClass() == Object.class)
		{
			switch (method.getName())
			{
				case "equals":
					return proxy == args[0];
				case "hashCode":
					return System.identityHashCode(proxy);
				default:
					return type.getSimpleName();
			}
		}
		ConfigItem item = method.getAnnotation(ConfigItem.class);
		Object value = item == null ? null : parse(getConfiguration(group, item.keyName()), method.getReturnType());
		if (value != null)
		{
			return value;
		}
		return method.isDefault() ? InvocationHandler.invokeDefault(proxy, method, args) : null;
	}

	private static String stringify(Object value)
	{
		if (value instanceof Keybind)
		{
			Keybind keybind = (Keybind) value;
			return keybind.getKeyCode() + ":" + keybind.getModifiers();
		}
		return value instanceof Enum ? ((Enum<?>) value).name() : String.valueOf(value);
	}

	/** The stored text as the given type, or null when it cannot be read as one. */
	private static Object parse(String stored, Class<?> type)
	{
		if (stored == null)
		{
			return null;
		}
		try
		{
			if (type == String.class)
			{
				return stored;
			}
			if (type == boolean.class || type == Boolean.class)
			{
				// Any text other than true or false gives the default here, whereas RuneLite's
				// Boolean.parseBoolean reads it as false.
				return "true".equalsIgnoreCase(stored) ? Boolean.TRUE : "false".equalsIgnoreCase(stored) ? Boolean.FALSE : null;
			}
			if (type == int.class || type == Integer.class)
			{
				return Integer.parseInt(stored.trim());
			}
			if (type.isEnum())
			{
				// Names match without regard to case here, whereas RuneLite's Enum.valueOf is
				// case-sensitive.
				for (Object constant : type.getEnumConstants())
				{
					if (((Enum<?>) constant).name().equalsIgnoreCase(stored.trim()))
					{
						return constant;
					}
				}
				return null;
			}
			if (type == Keybind.class)
			{
				return keybind(stored.trim());
			}
		}
		catch (IllegalArgumentException e)
		{
			// An unreadable value falls back to the default.
		}
		// Other return types, such as Color, Dimension, double and long, always give the interface
		// default here, whereas RuneLite parses them.
		return null;
	}

	/** Reads "keyCode:modifiers" or the Keybind's own text such as "Ctrl+Shift+F". */
	private static Keybind keybind(String stored)
	{
		String[] codes = stored.split(":");
		if (codes.length == 2)
		{
			return new Keybind(Integer.parseInt(codes[0].trim()), Integer.parseInt(codes[1].trim()));
		}
		// The Keybind text form is read only by this stub; RuneLite reads only
		// "keyCode:modifiers".
		String[] parts = stored.split("\\+");
		int modifiers = 0;
		for (int i = 0; i < parts.length - 1; i++)
		{
			Integer mask = MODIFIERS.get(parts[i].trim().toLowerCase(Locale.ROOT));
			if (mask == null)
			{
				throw new IllegalArgumentException("Unknown modifier " + parts[i]);
			}
			modifiers |= mask;
		}
		String key = parts[parts.length - 1].trim();
		try
		{
			int code = key.length() == 1 ? KeyEvent.getExtendedKeyCodeForChar(key.charAt(0))
				: KeyEvent.class.getField("VK_" + key.toUpperCase(Locale.ROOT).replace(' ', '_')).getInt(null);
			return new Keybind(code, modifiers);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalArgumentException("Unknown key " + key, e);
		}
	}
}
