// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.client.plugins;

import com.google.inject.Binder;
import com.google.inject.Injector;
import com.google.inject.Module;

/**
 * A plugin is also the Guice module of its own child injector, so its @Provides methods bind there.
 */
public abstract class Plugin implements Module
{
	/** Set by the plugin manager: the plugin's own child injector. */
	Injector injector;

	@Override
	public void configure(Binder binder)
	{
	}

	public Injector getInjector()
	{
		return injector;
	}

	protected void startUp() throws Exception
	{
	}

	protected void shutDown() throws Exception
	{
	}
}
