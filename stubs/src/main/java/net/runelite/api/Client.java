// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.api;

import java.awt.Canvas;
import java.awt.Dimension;
import java.util.Map;

import net.runelite.api.coords.LocalPoint;
import net.runelite.api.widgets.Widget;
import net.runelite.api.widgets.WidgetInfo;
import net.runelite.client.callback.Hooks;

public interface Client
{
	Hooks getCallbacks();

	GameState getGameState();

	String getUsername();

	Player getLocalPlayer();

	WorldView getTopLevelWorldView();

	LocalPoint getLocalDestinationLocation();

	boolean isClientThread();

	boolean isMenuOpen();

	Widget getDraggedWidget();

	Widget getWidget(int componentId);

	Widget getWidget(int groupId, int childId);

	Widget getWidget(WidgetInfo info);

	Widget[] getWidgetRoots();

	Canvas getCanvas();

	boolean isStretchedEnabled();

	Dimension getRealDimensions();

	Dimension getStretchedDimensions();

	int getViewportXOffset();

	int getViewportYOffset();

	int getViewportWidth();

	int getViewportHeight();

	Point getMouseCanvasPosition();

	int get3dZoom();

	int getRasterizer3D_clipNegativeMidX();

	int getRasterizer3D_clipMidX2();

	int getRasterizer3D_clipNegativeMidY();

	int getRasterizer3D_clipMidY2();

	int getScale();

	int getCameraMode();

	int getCameraYaw();

	void setCameraYawTarget(int yaw);

	void setCameraPitchRelaxerEnabled(boolean enabled);

	int[] getIntStack();

	int getIntStackSize();

	void setIntStackSize(int size);

	Object[] getObjectStack();

	int getObjectStackSize();

	int[] getVarps();

	int getVarcIntValue(int varc);

	void runScript(Object... args);

	void refreshChat();

	MenuEntry createMenuEntry(int index);

	void menuAction(int param0, int param1, MenuAction action, int id, int itemId, String option, String target);

	ItemContainer getItemContainer(InventoryID inventory);

	ItemComposition getItemDefinition(int itemId);

	ObjectComposition getObjectDefinition(int objectId);

	SpritePixels createSpritePixels(int[] pixels, int width, int height);

	Map<Integer, SpritePixels> getSpriteOverrides();

	int getSkyboxColor();

	void setSkyboxColor(int rgb);

	TextureProvider getTextureProvider();

	RuneLiteObject createRuneLiteObject();

	Animation loadAnimation(int id);

	ModelData loadModelData(int id);
}
