// Stand-in for the host game client: the RuneLite objects placed in the scene, drawn with it and listed on the console.
import java.io.PrintStream;
import java.util.LinkedHashSet;
import java.util.Set;

import net.runelite.api.Animation;
import net.runelite.api.AnimationController;
import net.runelite.api.Model;
import net.runelite.api.RuneLiteObject;
import net.runelite.api.coords.LocalPoint;

/** The scene holds an object while it is active; an inactive one is left to whoever made it. */
public final class SceneObjects
{
	private final Set<SceneObject> active = new LinkedHashSet<>();

	public RuneLiteObject create()
	{
		return new SceneObject();
	}

	/** One line per active object, after a count; world tiles from the scene base. */
	public void print(PrintStream out, int baseX, int baseY)
	{
		out.println(active.size() + " active objects");
		for (SceneObject object : active)
		{
			out.println("  " + object.describe(baseX, baseY));
		}
	}

	/** Hands the active objects on the plane to the scene being drawn. */
	void addTo(SceneCamera scene, int plane)
	{
		for (SceneObject object : active)
		{
			if (object.plane == plane)
			{
				scene.add(object.model, object.location, object.orientation, null);
			}
		}
	}

	private final class SceneObject implements RuneLiteObject, AnimationController
	{
		Model model;
		Animation animation;
		int frame;
		boolean loop;
		int orientation;
		LocalPoint location;
		int plane;

		@Override
		public void setModel(Model model)
		{
			this.model = model;
		}

		@Override
		public void setAnimation(Animation animation)
		{
			this.animation = animation;
			frame = 0;
		}

		@Override
		public AnimationController getAnimationController()
		{
			return this;
		}

		/**
		 * Nothing advances the frame in this stub: it changes only through setFrame and
		 * setAnimation. The client steps a running animation on as time passes.
		 */
		@Override
		public void setFrame(int frame)
		{
			this.frame = frame;
		}

		@Override
		public void setShouldLoop(boolean shouldLoop)
		{
			loop = shouldLoop;
		}

		/**
		 * The radius and the draw-order setting are ignored in this stub. The client uses them
		 * when it draws the object.
		 */
		@Override
		public void setRadius(int radius)
		{
		}

		@Override
		public void setDrawFrontTilesFirst(boolean drawFrontTilesFirst)
		{
		}

		@Override
		public void setOrientation(int orientation)
		{
			this.orientation = orientation & 2047;
		}

		@Override
		public void setLocation(LocalPoint point, int plane)
		{
			location = point;
			this.plane = plane;
		}

		@Override
		public boolean isActive()
		{
			return active.contains(this);
		}

		@Override
		public void setActive(boolean on)
		{
			if (on)
			{
				active.add(this);
			}
			else
			{
				active.remove(this);
			}
		}

		String describe(int baseX, int baseY)
		{
			String at = location == null ? "nowhere" : (baseX + (location.getX() >> 7)) + "," + (baseY + (location.getY() >> 7))
				+ " plane " + plane;
			int modelId = model instanceof GeneratedModels.Lit ? ((GeneratedModels.Lit) model).id : -1;
			String sequence = animation instanceof SceneModels.Sequence
				? ", animation " + ((SceneModels.Sequence) animation).id + " frame " + frame + (loop ? " looping" : "") : "";
			return "model " + modelId + " at " + at + ", orientation " + orientation + sequence;
		}
	}
}
