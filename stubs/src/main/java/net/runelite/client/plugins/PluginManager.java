// Stand-in for the host client framework: finds, creates, starts and stops the plugins.
package net.runelite.client.plugins;

import com.google.inject.Injector;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.events.PluginChanged;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each plugin gets its own child injector, where the plugin is bound to itself and installed as
 * a module. Whether a plugin is enabled is the setting runelite.&lt;lowercased class name&gt;, else
 * its descriptor's enabledByDefault.
 */
@Singleton
public class PluginManager
{
	private static final Logger LOG = LoggerFactory.getLogger(PluginManager.class);
	private static final String PACKAGE = "net.runelite.client.plugins";
	private static final String HD_PLUGIN = "rs117.hd152.HdPlugin";

	private final Injector injector;
	private final EventBus eventBus;
	private final ConfigManager configManager;
	private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
	private final Set<Plugin> active = ConcurrentHashMap.newKeySet();

	@Inject
	public PluginManager(Injector injector, EventBus eventBus, ConfigManager configManager)
	{
		this.injector = injector;
		this.eventBus = eventBus;
		this.configManager = configManager;
	}

	/** Creates every plugin found, in class name order; one that cannot be created is logged and left out. */
	public void loadPlugins()
	{
		// RuneLite's PluginManager orders plugins so that each comes after the plugins it declares
		// as dependencies; here the order is the sorted scan followed by HD_PLUGIN.
		List<String> names = new ArrayList<>(scan());
		names.add(HD_PLUGIN);
		for (String name : names)
		{
			Class<?> type;
			try
			{
				type = Class.forName(name, false, PluginManager.class.getClassLoader());
			}
			catch (ClassNotFoundException | LinkageError e)
			{
				continue;
			}
			if (!Plugin.class.isAssignableFrom(type) || type.getAnnotation(PluginDescriptor.class) == null
				|| Modifier.isAbstract(type.getModifiers())
				|| plugins.stream().anyMatch(p -> p.getClass() == type))
			{
				continue;
			}
			try
			{
				plugins.add(instantiate(type.asSubclass(Plugin.class)));
			}
			catch (RuntimeException | ReflectiveOperationException | LinkageError e)
			{
				LOG.warn("Unable to load plugin {}", name, e);
			}
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private Plugin instantiate(Class<? extends Plugin> type) throws ReflectiveOperationException
	{
		Constructor<? extends Plugin> constructor = type.getDeclaredConstructor();
		constructor.setAccessible(true);
		Plugin plugin = constructor.newInstance();
		Injector child = injector.createChildInjector(binder ->
		{
			binder.bind((Class) type).toInstance(plugin);
			binder.install(plugin);
		});
		child.injectMembers(plugin);
		plugin.injector = child;
		return plugin;
	}

	/** Class names of the top-level classes in the plugins package and below, in every class folder. */
	private static Set<String> scan()
	{
		Set<String> names = new TreeSet<>();
		String path = PACKAGE.replace('.', '/');
		try
		{
			Enumeration<URL> roots = PluginManager.class.getClassLoader().getResources(path);
			while (roots.hasMoreElements())
			{
				URL root = roots.nextElement();
				if ("file".equals(root.getProtocol()))
				{
					Path base = Paths.get(root.toURI());
					try (Stream<Path> files = Files.walk(base))
					{
						files.map(file -> base.relativize(file).toString().replace(File.separatorChar, '/'))
							.forEach(file -> addClass(names, path + "/" + file));
					}
				}
			}
		}
		catch (IOException | URISyntaxException e)
		{
			LOG.warn("Unable to list the plugin classes", e);
		}
		return names;
	}

	private static void addClass(Set<String> names, String file)
	{
		if (file.endsWith(".class") && !file.contains("$"))
		{
			names.add(file.substring(0, file.length() - ".class".length()).replace('/', '.'));
		}
	}

	/** Starts every loaded plugin that is enabled. */
	public void startPlugins()
	{
		for (Plugin plugin : plugins)
		{
			if (isPluginEnabled(plugin))
			{
				startPlugin(plugin);
			}
		}
	}

	public List<Plugin> getPlugins()
	{
		return Collections.unmodifiableList(plugins);
	}

	public boolean isPluginEnabled(Plugin plugin)
	{
		String stored = configManager.getConfiguration("runelite", enabledKey(plugin));
		return stored != null ? Boolean.parseBoolean(stored)
			: plugin.getClass().getAnnotation(PluginDescriptor.class).enabledByDefault();
	}

	/** Stores whether the plugin is enabled; starting or stopping it is left to the caller. */
	public void setPluginEnabled(Plugin plugin, boolean enabled)
	{
		configManager.setConfiguration("runelite", enabledKey(plugin), String.valueOf(enabled));
	}

	public boolean isPluginActive(Plugin plugin)
	{
		return active.contains(plugin);
	}

	/** Runs startUp, then subscribes the plugin; false when it was already running or startUp threw. */
	public boolean startPlugin(Plugin plugin)
	{
		if (!active.add(plugin))
		{
			return false;
		}
		try
		{
			plugin.startUp();
		}
		catch (Exception | LinkageError e)
		{
			// RuneLite's PluginManager also drops the plugin from the active set but then rethrows
			// the failure as a PluginInstantiationException; here it is only logged and false is
			// returned.
			active.remove(plugin);
			LOG.warn("Unable to start plugin {}", name(plugin), e);
			return false;
		}
		eventBus.register(plugin);
		eventBus.post(new PluginChanged(plugin));
		return true;
	}

	/** Unsubscribes the plugin, then runs shutDown; false when it was not running. */
	public boolean stopPlugin(Plugin plugin)
	{
		if (!active.remove(plugin))
		{
			return false;
		}
		eventBus.unregister(plugin);
		try
		{
			plugin.shutDown();
		}
		catch (Exception | LinkageError e)
		{
			// RuneLite's PluginManager rethrows a failed shutDown as a
			// PluginInstantiationException; here it is logged, the plugin still counts as stopped,
			// and true is returned.
			LOG.warn("Unable to stop plugin {}", name(plugin), e);
		}
		eventBus.post(new PluginChanged(plugin));
		return true;
	}

	/** The plugin whose descriptor name or class simple name is the given one, ignoring case. */
	public Plugin findPlugin(String name)
	{
		for (Plugin plugin : plugins)
		{
			if (name(plugin).equalsIgnoreCase(name) || plugin.getClass().getSimpleName().equalsIgnoreCase(name))
			{
				return plugin;
			}
		}
		return null;
	}

	public static String name(Plugin plugin)
	{
		return plugin.getClass().getAnnotation(PluginDescriptor.class).name();
	}

	private static String enabledKey(Plugin plugin)
	{
		return plugin.getClass().getSimpleName().toLowerCase(Locale.ROOT);
	}
}
