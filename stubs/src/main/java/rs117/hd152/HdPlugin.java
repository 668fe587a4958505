// Stand-in for the host HD renderer: only the members this repository calls.
package rs117.hd152;

import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;
import rs117.hd152.scene.SceneContext;

@PluginDescriptor(name = "117 HD", enabledByDefault = false)
public class HdPlugin extends Plugin
{
	/** The texture unit the UI texture is bound to. */
	public static final int TEXTURE_UNIT_UI = 1;

	private SceneContext sceneContext;

	/** The scene being drawn, or null when none is loaded. */
	public SceneContext getSceneContext()
	{
		return sceneContext;
	}
}
