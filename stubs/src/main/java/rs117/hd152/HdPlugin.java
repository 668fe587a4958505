// Stand-in for the host HD renderer: only the members this repository calls.
package rs117.hd152;

import javax.inject.Inject;

import net.runelite.api.Client;
import net.runelite.api.WorldView;
import net.runelite.api.events.BeforeRender;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;
import rs117.hd152.opengl.shader.SkyShaderProgram;
import rs117.hd152.opengl.shader.UIShaderProgram;
import rs117.hd152.scene.EnvironmentManager;
import rs117.hd152.scene.SceneContext;

/**
 * The renderer without GL: each frame it takes the scene base and updates its sky program from its
 * environment; the programs keep their uniform values so that they can be printed.
 */
@PluginDescriptor(name = "HD", enabledByDefault = false)
public class HdPlugin extends Plugin
{
	/** The texture unit the UI texture is bound to. */
	public static final int TEXTURE_UNIT_UI = 1;

	@Inject
	private Client client;

	@Inject
	private EnvironmentManager environmentManager;

	@Inject
	private SkyShaderProgram skyProgram;

	@Inject
	private UIShaderProgram uiProgram;

	private SceneContext sceneContext;
	private float brightness = 1f;

	@Override
	protected void startUp()
	{
		sceneContext = new SceneContext();
		skyProgram.compile();
		uiProgram.compile();
	}

	@Override
	protected void shutDown()
	{
		// Only the scene is dropped, and the programs keep their uniform values. The real HD
		// plugin also frees its GL programs and buffers on shutdown.
		sceneContext = null;
	}

	/** The frame is drawn after every other BeforeRender subscriber has had its say. */
	@Subscribe(priority = -1000)
	public void onBeforeRender(BeforeRender event)
	{
		WorldView view = client.getTopLevelWorldView();
		sceneContext.sceneBase = view == null ? null : new int[] {view.getBaseX(), view.getBaseY()};
		skyProgram.update(environmentManager, System.nanoTime() / 1e9);
		environmentManager.reset();
	}

	/** The scene being drawn, or null when none is loaded. */
	public SceneContext getSceneContext()
	{
		return sceneContext;
	}

	public EnvironmentManager getEnvironmentManager()
	{
		return environmentManager;
	}

	/** Scene brightness, 1 unless something adjusts it. */
	public float getBrightness()
	{
		return brightness;
	}

	public void setBrightness(float brightness)
	{
		this.brightness = brightness;
	}

	/** The lighting and every program's uniforms, one line each, for printing. */
	public String describe()
	{
		return "brightness=" + brightness + "\nsky: " + skyProgram + "\nui: " + uiProgram;
	}
}
