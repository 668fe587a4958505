// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.api;

import net.runelite.api.coords.LocalPoint;

public interface RuneLiteObject
{
	void setModel(Model model);

	void setAnimation(Animation animation);

	AnimationController getAnimationController();

	void setShouldLoop(boolean shouldLoop);

	void setRadius(int radius);

	void setDrawFrontTilesFirst(boolean drawFrontTilesFirst);

	void setOrientation(int orientation);

	void setLocation(LocalPoint point, int plane);

	boolean isActive();

	void setActive(boolean active);
}
