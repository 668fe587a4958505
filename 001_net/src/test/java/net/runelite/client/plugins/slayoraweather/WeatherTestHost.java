package net.runelite.client.plugins.slayoraweather;

import com.google.inject.Guice;
import com.google.inject.Injector;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Map;

import net.runelite.api.Client;
import net.runelite.client.config.RuneLiteConfig;
import net.runelite.client.plugins.PluginManager;

/** Plugins loaded over a fake client, for the weather and HD tests. */
public final class WeatherTestHost
{
	private WeatherTestHost()
	{
	}

	/** Each method answers from the map by its name, else null, zero or false. */
	public static <T> T fake(Class<T> type, Map<String, Object> answers)
	{
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) ->
		{
			switch (method.getName())
			{
				case "equals":
					return proxy == args[0];
				case "hashCode":
					return System.identityHashCode(proxy);
				case "toString":
					return type.getSimpleName();
			}
			Class<?> result = method.getReturnType();
			return answers.containsKey(method.getName()) ? answers.get(method.getName())
				: result.isPrimitive() && result != void.class ? Array.get(Array.newInstance(result, 1), 0) : null;
		}));
	}

	/** An injector whose plugin manager has loaded every plugin, settings kept in home. */
	public static Injector injector(Path home, Client client)
	{
		System.setProperty("lanvitix.home", home.toString());
		Injector injector = Guice.createInjector(binder ->
		{
			binder.bind(Client.class).toInstance(client);
			binder.bind(RuneLiteConfig.class).toInstance(fake(RuneLiteConfig.class, Map.of()));
		});
		injector.getInstance(PluginManager.class).loadPlugins();
		return injector;
	}
}
