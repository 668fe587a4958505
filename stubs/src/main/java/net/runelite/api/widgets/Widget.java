// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.api.widgets;

import java.awt.Rectangle;

public interface Widget
{
	/** Packed id: group << 16 | child. */
	int getId();

	int getType();

	int getContentType();

	Widget getParent();

	Widget getChild(int index);

	Widget[] getChildren();

	void setChildren(Widget[] children);

	Widget[] getDynamicChildren();

	Widget[] getStaticChildren();

	Widget[] getNestedChildren();

	Widget createChild(int index, int type);

	void deleteAllChildren();

	void revalidate();

	void revalidateScroll();

	boolean isHidden();

	boolean isSelfHidden();

	Widget setHidden(boolean hidden);

	String getText();

	Widget setText(String text);

	Widget setName(String name);

	void setAction(int index, String action);

	int getSpriteId();

	Widget setSpriteId(int spriteId);

	int getItemId();

	Widget setItemId(int itemId);

	int getItemQuantity();

	Widget setItemQuantity(int quantity);

	int getItemQuantityMode();

	Widget setItemQuantityMode(int mode);

	int getModelType();

	Widget setModelType(int modelType);

	int getModelId();

	Widget setModelId(int modelId);

	Widget setModelZoom(int modelZoom);

	int getRotationX();

	Widget setRotationX(int rotationX);

	int getRotationY();

	Widget setRotationY(int rotationY);

	int getRelativeY();

	int getOriginalX();

	Widget setOriginalX(int originalX);

	int getOriginalY();

	Widget setOriginalY(int originalY);

	int getOriginalWidth();

	Widget setOriginalWidth(int originalWidth);

	int getOriginalHeight();

	Widget setOriginalHeight(int originalHeight);

	int getXPositionMode();

	Widget setXPositionMode(int mode);

	int getYPositionMode();

	Widget setYPositionMode(int mode);

	int getXTextAlignment();

	Widget setXTextAlignment(int alignment);

	int getWidth();

	int getHeight();

	/** Bounds on the canvas. */
	Rectangle getBounds();

	int getScrollY();

	Widget setScrollY(int scrollY);

	int getScrollHeight();

	Widget setScrollHeight(int scrollHeight);

	int getClickMask();

	Widget setClickMask(int mask);

	boolean getNoClickThrough();

	void setNoClickThrough(boolean noClickThrough);

	boolean getNoScrollThrough();

	void setNoScrollThrough(boolean noScrollThrough);

	void setHasListener(boolean hasListener);

	void setDragParent(Widget dragParent);

	Object[] getOnKeyListener();

	void setOnClickListener(Object... args);

	void setOnScrollWheelListener(Object... args);

	void setOnDragListener(Object... args);

	void setOnDragCompleteListener(Object... args);
}
