// Stand-in for the host game client: a widget (interface component) of the game client stand-in.
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.runelite.api.InventoryID;
import net.runelite.api.widgets.Widget;

public class ov implements Widget
{
	/** Set while a model widget's model could not be loaded yet. */
	public static boolean bm;

	final client host;
	/** Packed id: group << 16 | child; a dynamic child shares its parent's id. */
	final int id;
	/** Slot in the parent's dynamic children, or -1 for a static component. */
	final int index;
	/** The parent of a dynamic child. */
	final ov owner;
	/** Packed id of a static component's parent layer, or -1. */
	int parentId = -1;
	/** Interface group mounted in this layer, or -1. */
	int nestedGroup = -1;
	/** Container whose items this widget's dynamic children show, or null. */
	InventoryID container;

	int type;
	ov[] children;
	boolean hidden;
	String text = "";
	String name = "";
	/** The right-click actions by slot. */
	String[] actions = new String[0];
	int textColor = 0xFFFFFF;
	int spriteId = -1;
	int itemId = -1;
	int itemQuantity;
	int itemQuantityMode = 1;
	int modelType;
	int modelId = -1;
	int modelZoom;
	int rotationX;
	int rotationY;
	int originalX;
	int originalY;
	int originalWidth;
	int originalHeight;
	int xPositionMode;
	int yPositionMode;
	int xTextAlignment;
	int scrollY;
	int scrollHeight;
	int clickMask;
	boolean noClickThrough;
	boolean noScrollThrough;
	Widget dragParent;
	Object[] onKeyListener;
	Object[] onClickListener;
	Object[] onScrollWheelListener;
	Object[] onDragListener;
	Object[] onDragCompleteListener;

	ov(client host, int id, int index, ov owner, int type)
	{
		this.host = host;
		this.id = id;
		this.index = index;
		this.owner = owner;
		this.type = type;
	}

	@Override
	public int getId()
	{
		return id;
	}

	@Override
	public int getType()
	{
		return type;
	}

	@Override
	public int getContentType()
	{
		// This stub always returns 0. The game client returns the widget's own content type, which
		// can be non-zero.
		return 0;
	}

	@Override
	public Widget getParent()
	{
		if (owner != null)
		{
			return owner;
		}
		if (parentId != -1)
		{
			return host.getWidget(parentId);
		}
		return host.mountOf(id >>> 16);
	}

	@Override
	public Widget getChild(int index)
	{
		return children == null || index < 0 || index >= children.length ? null : children[index];
	}

	@Override
	public Widget[] getChildren()
	{
		return children;
	}

	@Override
	public void setChildren(Widget[] children)
	{
		this.children = children == null ? null : Arrays.copyOf(children, children.length, ov[].class);
	}

	@Override
	public Widget[] getDynamicChildren()
	{
		List<Widget> list = new ArrayList<>();
		if (children != null)
		{
			for (ov child : children)
			{
				if (child != null)
				{
					list.add(child);
				}
			}
		}
		return list.toArray(new Widget[0]);
	}

	@Override
	public Widget[] getStaticChildren()
	{
		return index != -1 ? new Widget[0] : host.staticChildren(id);
	}

	@Override
	public Widget[] getNestedChildren()
	{
		return nestedGroup == -1 ? new Widget[0] : host.groupRoots(nestedGroup);
	}

	@Override
	public Widget createChild(int index, int type)
	{
		int slot = index < 0 ? (children == null ? 0 : children.length) : index;
		if (children == null)
		{
			children = new ov[slot + 1];
		}
		else if (children.length <= slot)
		{
			children = Arrays.copyOf(children, slot + 1);
		}
		ov child = new ov(host, id, slot, this, type);
		children[slot] = child;
		return child;
	}

	@Override
	public void deleteAllChildren()
	{
		children = null;
	}

	/** Layout is worked out whenever it is read, so there is nothing to redo here. */
	@Override
	public void revalidate()
	{
	}

	/**
	 * This is empty in this stub. In the game client it works out the scrolled positions of the
	 * widget's children again.
	 */
	@Override
	public void revalidateScroll()
	{
	}

	@Override
	public boolean isHidden()
	{
		if (hidden)
		{
			return true;
		}
		Widget parent = getParent();
		return parent != null && parent != this && parent.isHidden();
	}

	@Override
	public boolean isSelfHidden()
	{
		return hidden;
	}

	@Override
	public Widget setHidden(boolean hidden)
	{
		this.hidden = hidden;
		return this;
	}

	@Override
	public String getText()
	{
		return text;
	}

	@Override
	public Widget setText(String text)
	{
		this.text = text;
		return this;
	}

	@Override
	public Widget setName(String name)
	{
		this.name = name;
		return this;
	}

	@Override
	public void setAction(int index, String action)
	{
		actions = Arrays.copyOf(actions, Math.max(actions.length, index + 1));
		actions[index] = action;
	}

	@Override
	public int getSpriteId()
	{
		return spriteId;
	}

	@Override
	public Widget setSpriteId(int spriteId)
	{
		this.spriteId = spriteId;
		return this;
	}

	@Override
	public int getItemId()
	{
		return itemId;
	}

	@Override
	public Widget setItemId(int itemId)
	{
		this.itemId = itemId;
		return this;
	}

	@Override
	public int getItemQuantity()
	{
		return itemQuantity;
	}

	@Override
	public Widget setItemQuantity(int quantity)
	{
		this.itemQuantity = quantity;
		return this;
	}

	@Override
	public int getItemQuantityMode()
	{
		return itemQuantityMode;
	}

	@Override
	public Widget setItemQuantityMode(int mode)
	{
		this.itemQuantityMode = mode;
		return this;
	}

	@Override
	public int getModelType()
	{
		return modelType;
	}

	@Override
	public Widget setModelType(int modelType)
	{
		this.modelType = modelType;
		return this;
	}

	@Override
	public int getModelId()
	{
		return modelId;
	}

	@Override
	public Widget setModelId(int modelId)
	{
		this.modelId = modelId;
		return this;
	}

	@Override
	public Widget setModelZoom(int modelZoom)
	{
		this.modelZoom = modelZoom;
		return this;
	}

	@Override
	public int getRotationX()
	{
		return rotationX;
	}

	@Override
	public Widget setRotationX(int rotationX)
	{
		this.rotationX = rotationX;
		return this;
	}

	@Override
	public int getRotationY()
	{
		return rotationY;
	}

	@Override
	public Widget setRotationY(int rotationY)
	{
		this.rotationY = rotationY;
		return this;
	}

	/** Position inside the parent: mode 0 counts from the left/top, 1 centres, 2 counts from the right/bottom. */
	int getRelativeX()
	{
		return place(xPositionMode, originalX, getWidth(), parentSize().width);
	}

	@Override
	public int getRelativeY()
	{
		return place(yPositionMode, originalY, getHeight(), parentSize().height);
	}

	private static int place(int mode, int offset, int size, int parentSize)
	{
		// Only modes 0 to 2 are told apart here, and any other mode gives the plain offset.
		// RuneLite's position modes 3 to 5 place the widget by 16384ths of the parent's size.
		switch (mode)
		{
			case 1:
				return (parentSize - size) / 2 + offset;
			case 2:
				return parentSize - size - offset;
			default:
				return offset;
		}
	}

	private Rectangle parentSize()
	{
		Widget parent = getParent();
		if (parent == null || parent == this)
		{
			return new Rectangle(host.getRealDimensions());
		}
		return new Rectangle(parent.getWidth(), parent.getHeight());
	}

	@Override
	public int getOriginalX()
	{
		return originalX;
	}

	@Override
	public Widget setOriginalX(int originalX)
	{
		this.originalX = originalX;
		return this;
	}

	@Override
	public int getOriginalY()
	{
		return originalY;
	}

	@Override
	public Widget setOriginalY(int originalY)
	{
		this.originalY = originalY;
		return this;
	}

	@Override
	public int getOriginalWidth()
	{
		return originalWidth;
	}

	@Override
	public Widget setOriginalWidth(int originalWidth)
	{
		this.originalWidth = originalWidth;
		return this;
	}

	@Override
	public int getOriginalHeight()
	{
		return originalHeight;
	}

	@Override
	public Widget setOriginalHeight(int originalHeight)
	{
		this.originalHeight = originalHeight;
		return this;
	}

	@Override
	public int getXPositionMode()
	{
		return xPositionMode;
	}

	@Override
	public Widget setXPositionMode(int mode)
	{
		this.xPositionMode = mode;
		return this;
	}

	@Override
	public int getYPositionMode()
	{
		return yPositionMode;
	}

	@Override
	public Widget setYPositionMode(int mode)
	{
		this.yPositionMode = mode;
		return this;
	}

	@Override
	public int getXTextAlignment()
	{
		return xTextAlignment;
	}

	@Override
	public Widget setXTextAlignment(int alignment)
	{
		this.xTextAlignment = alignment;
		return this;
	}

	@Override
	public int getWidth()
	{
		// This is always the original width, and the height below is likewise the original height.
		// This stub applies no width or height mode, while in the game client a widget's size can
		// be set relative to its parent.
		return originalWidth;
	}

	@Override
	public int getHeight()
	{
		return originalHeight;
	}

	/** Canvas bounds: the parent's canvas position, less its scroll, plus this widget's relative position. */
	@Override
	public Rectangle getBounds()
	{
		int x = getRelativeX();
		int y = getRelativeY();
		Widget parent = getParent();
		if (parent != null && parent != this)
		{
			Rectangle outer = parent.getBounds();
			x += outer.x;
			y += outer.y - parent.getScrollY();
		}
		return new Rectangle(x, y, getWidth(), getHeight());
	}

	@Override
	public int getScrollY()
	{
		return scrollY;
	}

	@Override
	public Widget setScrollY(int scrollY)
	{
		this.scrollY = scrollY;
		return this;
	}

	@Override
	public int getScrollHeight()
	{
		return scrollHeight;
	}

	@Override
	public Widget setScrollHeight(int scrollHeight)
	{
		this.scrollHeight = scrollHeight;
		return this;
	}

	@Override
	public int getClickMask()
	{
		return clickMask;
	}

	@Override
	public Widget setClickMask(int mask)
	{
		this.clickMask = mask;
		return this;
	}

	@Override
	public boolean getNoClickThrough()
	{
		return noClickThrough;
	}

	@Override
	public void setNoClickThrough(boolean noClickThrough)
	{
		this.noClickThrough = noClickThrough;
	}

	@Override
	public boolean getNoScrollThrough()
	{
		return noScrollThrough;
	}

	@Override
	public void setNoScrollThrough(boolean noScrollThrough)
	{
		this.noScrollThrough = noScrollThrough;
	}

	/**
	 * This is ignored in this stub. In the game client this flag decides whether the widget's
	 * script listeners are run.
	 */
	@Override
	public void setHasListener(boolean hasListener)
	{
	}

	@Override
	public void setDragParent(Widget dragParent)
	{
		this.dragParent = dragParent;
	}

	@Override
	public Object[] getOnKeyListener()
	{
		return onKeyListener;
	}

	@Override
	public void setOnClickListener(Object... args)
	{
		onClickListener = args;
	}

	@Override
	public void setOnScrollWheelListener(Object... args)
	{
		onScrollWheelListener = args;
	}

	@Override
	public void setOnDragListener(Object... args)
	{
		onDragListener = args;
	}

	@Override
	public void setOnDragCompleteListener(Object... args)
	{
		onDragCompleteListener = args;
	}

	@Override
	public String toString()
	{
		Rectangle b = getBounds();
		StringBuilder s = new StringBuilder();
		s.append('[').append(id >>> 16).append(':').append(id & 0xFFFF);
		if (index != -1)
		{
			s.append('#').append(index);
		}
		s.append("] type=").append(type);
		s.append(" hidden=").append(hidden).append(isHidden() && !hidden ? " (by parent)" : "");
		s.append(" text=\"").append(text).append('"');
		s.append(" pos=").append(originalX).append(',').append(originalY);
		s.append(" size=").append(getWidth()).append('x').append(getHeight());
		s.append(" bounds=").append(b.x).append(',').append(b.y).append(' ').append(b.width).append('x').append(b.height);
		s.append(" item=").append(itemId).append(" quantity=").append(itemQuantity);
		s.append(" sprite=").append(spriteId);
		if (modelType != 0 || modelId != -1)
		{
			s.append(" model=").append(modelType).append('/').append(modelId);
		}
		if (type == 6)
		{
			s.append(" rotation=").append(rotationX).append(',').append(rotationY).append(" zoom=").append(modelZoom);
		}
		s.append(" scroll=").append(scrollY).append('/').append(scrollHeight);
		Widget parent = getParent();
		if (parent != null)
		{
			s.append(" parent=").append(parent.getId() >>> 16).append(':').append(parent.getId() & 0xFFFF);
		}
		s.append(" children=").append(getDynamicChildren().length).append(" dynamic/")
			.append(getStaticChildren().length).append(" static/").append(getNestedChildren().length).append(" nested");
		if (actions.length > 0)
		{
			s.append(" actions=").append(Arrays.toString(actions));
		}
		if (container != null)
		{
			s.append(" shows=").append(container.name().toLowerCase());
		}
		return s.toString();
	}
}
