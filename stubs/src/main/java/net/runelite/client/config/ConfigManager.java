// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.client.config;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Properties;

import javax.inject.Singleton;

import lanvitix.client.ClientPreferencePersistence;

/**
 * Settings are held as "group.key" strings. The field names are read by reflection from
 * lanvitix.client.ClientPreferencePersistence.
 */
@Singleton
public class ConfigManager
{
	private ConfigProfile profile;
	private ConfigProfile rsProfile;
	private final Properties configProfile = new Properties();
	private final Properties rsProfileConfigProfile = new Properties();
	private String rsProfileKey;

	public String getConfiguration(String group, String key)
	{
		return configProfile.getProperty(group + "." + key);
	}

	public void setConfiguration(String group, String key, Object value)
	{
		configProfile.setProperty(group + "." + key, stringify(value));
		ClientPreferencePersistence.configurationChanged(this);
	}

	/**
	 * Writes the settings to their store. Nothing is persisted by this stand-in yet.
	 */
	public void sendConfig()
	{
	}

	public String getRSProfileKey()
	{
		return rsProfileKey;
	}

	public ConfigProfile getProfile()
	{
		return profile;
	}

	public void switchProfile(ConfigProfile target)
	{
		profile = target;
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
		InvocationHandler handler = (proxy, method, args) ->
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
			Object value = item == null ? null : parse(getConfiguration(group.value(), item.keyName()), method);
			if (value != null)
			{
				return value;
			}
			return method.isDefault() ? InvocationHandler.invokeDefault(proxy, method, args) : null;
		};
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler));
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

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static Object parse(String stored, Method method)
	{
		if (stored == null)
		{
			return null;
		}
		Class<?> type = method.getReturnType();
		try
		{
			if (type == String.class)
			{
				return stored;
			}
			if (type == boolean.class || type == Boolean.class)
			{
				return Boolean.parseBoolean(stored);
			}
			if (type == int.class || type == Integer.class)
			{
				return Integer.parseInt(stored);
			}
			if (type.isEnum())
			{
				return Enum.valueOf((Class<? extends Enum>) type, stored);
			}
			if (type == Keybind.class)
			{
				String[] parts = stored.split(":");
				return new Keybind(Integer.parseInt(parts[0]), parts.length > 1 ? Integer.parseInt(parts[1]) : 0);
			}
		}
		catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e)
		{
			// An unreadable value falls back to the default.
		}
		return null;
	}
}
