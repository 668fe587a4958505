// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.client.plugins;

import javax.inject.Singleton;

/**
 * Callers here only receive it by injection and pass it on.
 */
@Singleton
public class PluginManager
{
}
