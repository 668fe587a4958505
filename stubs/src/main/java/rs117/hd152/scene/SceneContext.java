// Stand-in for the host HD renderer: only the members this repository calls.
package rs117.hd152.scene;

public class SceneContext
{
	/** World x and y of the scene's south-west corner, or null when unknown. */
	public int[] sceneBase;
}
