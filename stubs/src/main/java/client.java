// Stand-in for the host game client: keeps the game state the plugins read and takes the player's part from the console.
import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.runelite.api.Animation;
import net.runelite.api.ChatMessageType;
import net.runelite.api.Client;
import net.runelite.api.CollisionData;
import net.runelite.api.GameState;
import net.runelite.api.InventoryID;
import net.runelite.api.Item;
import net.runelite.api.ItemComposition;
import net.runelite.api.ItemContainer;
import net.runelite.api.MenuAction;
import net.runelite.api.MenuEntry;
import net.runelite.api.MessageNode;
import net.runelite.api.Model;
import net.runelite.api.ModelData;
import net.runelite.api.ObjectComposition;
import net.runelite.api.Player;
import net.runelite.api.Point;
import net.runelite.api.RuneLiteObject;
import net.runelite.api.Scene;
import net.runelite.api.ScriptEvent;
import net.runelite.api.ScriptID;
import net.runelite.api.SpritePixels;
import net.runelite.api.TextureProvider;
import net.runelite.api.Tile;
import net.runelite.api.WorldView;
import net.runelite.api.coords.LocalPoint;
import net.runelite.api.coords.WorldPoint;
import net.runelite.api.events.BeforeRender;
import net.runelite.api.events.ChatMessage;
import net.runelite.api.events.ClientTick;
import net.runelite.api.events.FocusChanged;
import net.runelite.api.events.GameStateChanged;
import net.runelite.api.events.GameTick;
import net.runelite.api.events.MenuEntryAdded;
import net.runelite.api.events.MenuOptionClicked;
import net.runelite.api.events.PostObjectComposition;
import net.runelite.api.events.ScriptCallbackEvent;
import net.runelite.api.events.VarbitChanged;
import net.runelite.api.widgets.JavaScriptCallback;
import net.runelite.api.widgets.Widget;
import net.runelite.api.widgets.WidgetInfo;
import net.runelite.api.widgets.WidgetType;
import net.runelite.client.GameHost;
import net.runelite.client.callback.Hooks;
import net.runelite.client.callback.RenderCallbackManager;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.plugins.firstperson.FirstPersonCameraAccess;
import net.runelite.client.plugins.firstperson.FirstPersonMovementAccess;
import net.runelite.client.plugins.firstperson.FirstPersonPlayerModelAccess;
import net.runelite.client.plugins.firstperson.FirstPersonProjectionAccess;
import net.runelite.client.util.Text;
import pl.lanlemex.runelite.injector.inject.hwid.HWID;

public class client implements Client, GameHost, FirstPersonCameraAccess, FirstPersonMovementAccess, FirstPersonProjectionAccess
{
	private static final int VARP_COUNT = 32768;
	private static final int INVENTORY_SIZE = 28;
	private static final int SCENE_SIZE = 104;
	private static final int CHAT_HISTORY = 200;
	private static final Dimension FIXED_SIZE = new Dimension(765, 503);
	private static final WorldPoint START = new WorldPoint(3222, 3218, 0);

	private final EventBus eventBus;
	private final Hooks callbacks = new Hooks();
	private final RenderCallbackManager renderCallbacks = new RenderCallbackManager(this);
	private final SceneCamera scene = new SceneCamera(this);
	private final GameCanvas canvas = new GameCanvas();
	private final rl font = new rl(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
	private PrintStream commandOut;
	private volatile Thread loopThread;
	private Dimension frameSize;

	private GameState gameState = GameState.LOGIN_SCREEN;
	private String username;
	private LocalPlayer localPlayer;
	private final View view = new View();
	private WorldPoint walkTarget;

	private final Map<Integer, ov> widgets = new TreeMap<>();
	private final Map<InventoryID, Container> containers = new EnumMap<>(InventoryID.class);
	private final Map<Integer, ItemDef> itemDefinitions = new HashMap<>();
	private final Map<Integer, ObjectDef> objectDefinitions = new HashMap<>();
	private final int[] varps = new int[VARP_COUNT];
	private final Map<Integer, Integer> varcs = new HashMap<>();
	private final int[] intStack = new int[1000];
	private int intStackSize;
	private final Object[] objectStack = new Object[1000];
	private int objectStackSize;
	private final Map<Integer, SpritePixels> spriteOverrides = new HashMap<>();
	private int skyboxColor;
	private final SceneObjects objects = new SceneObjects();
	private int cameraYaw;
	private boolean pitchRelaxed;

	private final List<Entry> menu = new ArrayList<>();
	private final List<ChatLine> chat = new ArrayList<>();
	private int nextChatId;
	private final List<String> scriptCalls = new ArrayList<>();
	private final Queue<AWTEvent> input = new ConcurrentLinkedQueue<>();
	private volatile Point mouse = new Point(-1, -1);
	private volatile boolean consoleFocus;
	private ov dragged;
	private int dragOffsetY;

	public client(EventBus eventBus)
	{
		this.eventBus = eventBus;
		bf.fg = this;
	}

	/**
	 * Where the game prints what the player would see (script commands, menu actions, login): while a console command
	 * runs, with that command's output, else standard output.
	 */
	private PrintStream out()
	{
		return commandOut != null ? commandOut : System.out;
	}

	// ---- the client loop

	@Override
	public void clientTick()
	{
		loopThread = Thread.currentThread();
		for (AWTEvent event; (event = input.poll()) != null; )
		{
			handleInput(event);
		}
		eventBus.post(new ClientTick());
		eventBus.post(new BeforeRender());
	}

	@Override
	public void gameTick()
	{
		loopThread = Thread.currentThread();
		if (localPlayer != null && walkTarget != null)
		{
			WorldPoint at = localPlayer.world;
			WorldPoint next = new WorldPoint(at.getX() + Integer.signum(walkTarget.getX() - at.getX()),
				at.getY() + Integer.signum(walkTarget.getY() - at.getY()), at.getPlane());
			WorldPoint target = walkTarget;
			moveTo(next);
			walkTarget = next.equals(target) ? null : target;
		}
		eventBus.post(new GameTick());
	}

	private void setGameState(GameState state)
	{
		gameState = state;
		GameStateChanged event = new GameStateChanged();
		event.setGameState(state);
		eventBus.post(event);
	}

	private void login(String name)
	{
		if (gameState != GameState.LOGIN_SCREEN)
		{
			logout();
		}
		username = name;
		setGameState(GameState.LOGGING_IN);
		String identity = HWID.hwid();
		out().println("Device identity sent with the login: " + (identity.isEmpty() ? "(unavailable)" : identity));
		// Display names use non-breaking spaces where the account name has spaces.
		localPlayer = new LocalPlayer(name.replace(' ', '\u00A0'), START);
		rebase(START);
		Container inventory = new Container(INVENTORY_SIZE);
		containers.put(InventoryID.INVENTORY, inventory);
		openChatbox();
		setGameState(GameState.LOADING);
		setGameState(GameState.LOGGED_IN);
		out().println("Logged in as " + name + " at " + START);
	}

	/** Logging out closes every interface and drops the session's containers, varps, varcs and menu. */
	private void logout()
	{
		setGameState(GameState.LOGIN_SCREEN);
		localPlayer = null;
		walkTarget = null;
		dragged = null;
		widgets.clear();
		containers.clear();
		menu.clear();
		Arrays.fill(varps, 0);
		varcs.clear();
	}

	/** The chatbox the game opens at login: its input takes keys, and its message layers show the chat. */
	private void openChatbox()
	{
		ov box = widget(WidgetInfo.CHATBOX_PARENT.getId());
		box.setOriginalWidth(519).setOriginalHeight(165).setYPositionMode(2);
		box.onKeyListener = new Object[]{"chat input"};
		for (WidgetInfo layer : new WidgetInfo[]{WidgetInfo.CHATBOX_MESSAGES, WidgetInfo.CHATBOX_TRANSPARENT_LINES})
		{
			ov lines = widget(layer.getId());
			lines.parentId = box.id;
			lines.setOriginalX(7).setOriginalY(7).setOriginalWidth(505).setOriginalHeight(130);
		}
	}

	private void moveTo(WorldPoint point)
	{
		localPlayer.world = point;
		int sceneX = point.getX() - view.baseX;
		int sceneY = point.getY() - view.baseY;
		view.plane = point.getPlane();
		// Near the edge of the loaded scene the game loads a new one around the player.
		if (sceneX < 16 || sceneY < 16 || sceneX >= SCENE_SIZE - 16 || sceneY >= SCENE_SIZE - 16)
		{
			rebase(point);
			if (gameState == GameState.LOGGED_IN)
			{
				setGameState(GameState.LOADING);
				setGameState(GameState.LOGGED_IN);
			}
		}
	}

	private void rebase(WorldPoint point)
	{
		view.baseX = ((point.getX() >> 3) - 6) << 3;
		view.baseY = ((point.getY() >> 3) - 6) << 3;
		view.plane = point.getPlane();
		// The new scene loads without the roofs typed into the old one.
		Arrays.stream(view.settings).flatMap(Arrays::stream).forEach(row -> Arrays.fill(row, (byte) 0));
	}

	// ---- Client: session and player

	@Override
	public Hooks getCallbacks()
	{
		return callbacks;
	}

	@Override
	public GameState getGameState()
	{
		return gameState;
	}

	@Override
	public String getUsername()
	{
		return username;
	}

	@Override
	public Player getLocalPlayer()
	{
		return localPlayer;
	}

	@Override
	public WorldView getTopLevelWorldView()
	{
		return view;
	}

	@Override
	public LocalPoint getLocalDestinationLocation()
	{
		return walkTarget == null ? null : SceneCamera.local(view, walkTarget);
	}

	@Override
	public boolean isClientThread()
	{
		// Only the thread that last ran clientTick or gameTick counts here, so before the first
		// tick every thread gets false, unlike the real client, which always recognises its own
		// thread.
		return Thread.currentThread() == loopThread;
	}

	@Override
	public boolean isMenuOpen()
	{
		// Always false in this stub, unlike RuneLite's client, which reports whether the
		// right-click menu is open; the console's menu list is never treated as an open menu.
		return false;
	}

	// ---- Client: widgets

	@Override
	public Widget getDraggedWidget()
	{
		return dragged;
	}

	@Override
	public Widget getWidget(int componentId)
	{
		return widgets.get(componentId);
	}

	@Override
	public Widget getWidget(int groupId, int childId)
	{
		return widgets.get(groupId << 16 | childId);
	}

	@Override
	public Widget getWidget(WidgetInfo info)
	{
		return widgets.get(info.getId());
	}

	/** Components with no parent whose interface is not mounted in another widget. */
	@Override
	public Widget[] getWidgetRoots()
	{
		return widgetsWhere(widget -> widget.parentId == -1 && mountOf(widget.id >>> 16) == null);
	}

	/** The components that match, in id order. */
	private Widget[] widgetsWhere(Predicate<ov> wanted)
	{
		return widgets.values().stream().filter(wanted).toArray(Widget[]::new);
	}

	private ov widget(int id)
	{
		return widgets.computeIfAbsent(id, key -> new ov(this, key, -1, null, 0));
	}

	Widget[] staticChildren(int parentId)
	{
		return widgetsWhere(widget -> widget.parentId == parentId);
	}

	Widget[] groupRoots(int group)
	{
		return widgetsWhere(widget -> widget.id >>> 16 == group && widget.parentId == -1);
	}

	/** The layer an interface group is mounted in, or null. */
	ov mountOf(int group)
	{
		for (ov widget : widgets.values())
		{
			if (widget.nestedGroup == group)
			{
				return widget;
			}
		}
		return null;
	}

	// ---- Client: canvas, viewport and camera

	@Override
	public Canvas getCanvas()
	{
		return canvas;
	}

	@Override
	public boolean isStretchedEnabled()
	{
		// Always false in this stub, unlike RuneLite's client, which follows the stretched-mode
		// setting; so getStretchedDimensions below only mirrors the real size.
		return false;
	}

	@Override
	public Dimension getRealDimensions()
	{
		if (canvas.getWidth() > 0 && canvas.getHeight() > 0)
		{
			return canvas.getSize();
		}
		return frameSize != null ? new Dimension(frameSize) : new Dimension(FIXED_SIZE);
	}

	@Override
	public Dimension getStretchedDimensions()
	{
		return getRealDimensions();
	}

	@Override
	public int getViewportXOffset()
	{
		return 4;
	}

	@Override
	public int getViewportYOffset()
	{
		return 4;
	}

	/** The fixed layout: the side panel takes 253 pixels and the chatbox 169, so 765x503 gives 512x334. */
	@Override
	public int getViewportWidth()
	{
		return Math.max(0, getRealDimensions().width - 253);
	}

	@Override
	public int getViewportHeight()
	{
		return Math.max(0, getRealDimensions().height - 169);
	}

	@Override
	public Point getMouseCanvasPosition()
	{
		return mouse;
	}

	@Override
	public int get3dZoom()
	{
		// Fixed at 512 in this stub, unlike the real client, where the 3D zoom follows the camera
		// zoom; lanvitixSetProjectionZoom changes the scene camera's zoom but never this value.
		return 512;
	}

	@Override
	public int getRasterizer3D_clipNegativeMidX()
	{
		return -getViewportWidth() / 2;
	}

	@Override
	public int getRasterizer3D_clipMidX2()
	{
		return getViewportWidth() / 2;
	}

	@Override
	public int getRasterizer3D_clipNegativeMidY()
	{
		return -getViewportHeight() / 2;
	}

	@Override
	public int getRasterizer3D_clipMidY2()
	{
		return getViewportHeight() / 2;
	}

	@Override
	public int getScale()
	{
		// Fixed at 512 in this stub, like get3dZoom above, whatever the camera's zoom.
		return 512;
	}

	@Override
	public int getCameraMode()
	{
		return scene.mode;
	}

	@Override
	public int getCameraYaw()
	{
		return cameraYaw;
	}

	/** The camera turns to its target at once. */
	@Override
	public void setCameraYawTarget(int yaw)
	{
		cameraYaw = yaw & 2047;
	}

	@Override
	public void setCameraPitchRelaxerEnabled(boolean enabled)
	{
		pitchRelaxed = enabled;
	}

	@Override
	public void lanvitixSetCamera(int sceneX, int sceneY, int sceneZ, int pitch, int yaw)
	{
		scene.set(sceneX, sceneY, sceneZ, pitch, yaw);
	}

	@Override
	public boolean lanvitixCameraLocked()
	{
		return scene.locked;
	}

	@Override
	public boolean lanvitixPitchRelaxed()
	{
		return pitchRelaxed;
	}

	@Override
	public void lanvitixSetProjectionZoom(int zoom)
	{
		scene.setZoom(zoom);
	}

	/** The player walks to the scene tile on the next game ticks. */
	@Override
	public boolean lanvitixQueueWalk(int sceneX, int sceneY)
	{
		if (localPlayer == null || sceneX < 0 || sceneY < 0 || sceneX >= SCENE_SIZE || sceneY >= SCENE_SIZE)
		{
			return false;
		}
		walkTarget = new WorldPoint(view.baseX + sceneX, view.baseY + sceneY, view.plane);
		return true;
	}

	// ---- Client: scripts, vars, chat and menu

	@Override
	public int[] getIntStack()
	{
		return intStack;
	}

	@Override
	public int getIntStackSize()
	{
		return intStackSize;
	}

	@Override
	public void setIntStackSize(int size)
	{
		intStackSize = size;
	}

	@Override
	public Object[] getObjectStack()
	{
		return objectStack;
	}

	@Override
	public int getObjectStackSize()
	{
		return objectStackSize;
	}

	@Override
	public int[] getVarps()
	{
		return varps;
	}

	@Override
	public int getVarcIntValue(int varc)
	{
		return varcs.getOrDefault(varc, 0);
	}

	private void setVarp(int id, int value)
	{
		varps[id] = value;
		VarbitChanged event = new VarbitChanged();
		event.setVarpId(id);
		eventBus.post(event);
	}

	/** Prints the call; script 49 runs its argument as a typed command, so it prints as that command line. */
	@Override
	public void runScript(Object... args)
	{
		// No clientscript is executed in this stub, unlike the real client; args[0] must be an
		// Integer, or the cast throws ClassCastException before anything is recorded.
		int id = (Integer) args[0];
		Object[] rest = Arrays.copyOfRange(args, 1, args.length);
		String line = id == 49 && rest.length > 0 ? "::" + rest[0] : "script " + id + " " + Arrays.toString(rest);
		scriptCalls.add(line);
		out().println(line);
		// The scrollbar script takes the scrolled container's new scroll position.
		if (id == ScriptID.UPDATE_SCROLLBAR && rest.length >= 3 && widgets.get(rest[1]) != null)
		{
			widgets.get(rest[1]).setScrollY((Integer) rest[2]);
		}
	}

	/**
	 * Runs the chat filter over the chat history: for each line, int stack [1, type, line id] and
	 * object stack [message]; a line whose flag slot comes back 0 is hidden.
	 */
	@Override
	public void refreshChat()
	{
		for (ChatLine line : new ArrayList<>(chat))
		{
			intStack[0] = 1;
			intStack[1] = line.type.getType();
			intStack[2] = line.id;
			intStackSize = 3;
			objectStack[0] = line.value;
			objectStackSize = 1;
			ScriptCallbackEvent event = new ScriptCallbackEvent();
			event.setEventName("chatFilterCheck");
			eventBus.post(event);
			line.visible = intStack[0] != 0;
		}
		intStackSize = 0;
		objectStackSize = 0;
	}

	private void addChat(ChatMessageType type, String message)
	{
		ChatLine line = new ChatLine(nextChatId++, type, message);
		chat.add(line);
		if (chat.size() > CHAT_HISTORY)
		{
			chat.remove(0);
		}
		ChatMessage event = new ChatMessage();
		event.setMessageNode(line);
		event.setType(type);
		event.setMessage(message);
		eventBus.post(event);
		// The chatbox is rebuilt for the new line, which runs the filter again.
		refreshChat();
	}

	@Override
	public MenuEntry createMenuEntry(int index)
	{
		// The index is ignored and the entry is always appended to the end of the list, unlike
		// RuneLite's createMenuEntry, where the index picks the position and a negative index
		// counts from the end.
		Entry entry = new Entry();
		menu.add(entry);
		return entry;
	}

	@Override
	public void menuAction(int param0, int param1, MenuAction action, int id, int itemId, String option, String target)
	{
		Entry entry = new Entry();
		entry.setOption(option).setTarget(target).setType(action).setIdentifier(id).setParam0(param0)
			.setParam1(param1).setItemId(itemId);
		act(entry);
	}

	/** Posts MenuOptionClicked; unless consumed, runs the entry's callback and the game's own effect. */
	private void act(Entry entry)
	{
		// Only param1, id and the menu action are copied into the event; its param0, option,
		// target and item id stay unset in this stub, so a subscriber reading them gets the
		// event's defaults.
		MenuOptionClicked event = new MenuOptionClicked();
		event.setParam1(entry.param1);
		event.setId(entry.identifier);
		event.setMenuAction(entry.type);
		eventBus.post(event);
		if (event.isConsumed())
		{
			out().println("Menu option consumed: " + entry);
			return;
		}
		out().println("Menu option: " + entry);
		if (entry.onClick != null)
		{
			entry.onClick.accept(entry);
		}
		// Depositing is the only game-side effect this stub carries out; any other option is
		// printed and its callback run, but the game does nothing more with it, unlike the real
		// client, which performs the action.
		deposit(entry);
	}

	/** "Deposit inventory" moves every item to the bank; "Deposit-All" moves all of the entry's item. */
	private void deposit(Entry entry)
	{
		String option = entry.option == null ? "" : Text.removeTags(entry.option).trim();
		Container inventory = containers.get(InventoryID.INVENTORY);
		if (inventory == null)
		{
			return;
		}
		if (option.equalsIgnoreCase("Deposit inventory"))
		{
			for (Item item : inventory.items.clone())
			{
				if (item.getId() >= 0)
				{
					depositItem(item.getId());
				}
			}
		}
		else if (option.equalsIgnoreCase("Deposit-All") && entry.itemId >= 0)
		{
			depositItem(entry.itemId);
		}
	}

	private void depositItem(int itemId)
	{
		Container inventory = containers.get(InventoryID.INVENTORY);
		Container bank = containers.computeIfAbsent(InventoryID.BANK, key -> new Container(0));
		int moved = 0;
		for (int slot = 0; slot < inventory.items.length; slot++)
		{
			if (inventory.items[slot].getId() == itemId)
			{
				moved += inventory.items[slot].getQuantity();
				inventory.items[slot] = new Item(-1, 0);
			}
		}
		if (moved == 0)
		{
			return;
		}
		// Notes go into the bank as the item they stand for.
		ItemDef definition = itemDefinitions.get(itemId);
		int banked = definition != null && definition.note != -1 && definition.linkedNoteId >= 0 ? definition.linkedNoteId : itemId;
		bank.add(banked, moved);
		out().println("Deposited " + moved + " x " + itemId + " into the bank");
		containerChanged(InventoryID.INVENTORY);
		containerChanged(InventoryID.BANK);
	}

	// ---- Client: items, objects, sprites, sky

	@Override
	public ItemContainer getItemContainer(InventoryID inventory)
	{
		return containers.get(inventory);
	}

	@Override
	public ItemComposition getItemDefinition(int itemId)
	{
		return itemDefinitions.computeIfAbsent(itemId, ItemDef::new);
	}

	@Override
	public ObjectComposition getObjectDefinition(int objectId)
	{
		return objectDefinitions.computeIfAbsent(objectId, ObjectDef::new);
	}

	@Override
	public SpritePixels createSpritePixels(int[] pixels, int width, int height)
	{
		return new wy(pixels, width, height);
	}

	@Override
	public Map<Integer, SpritePixels> getSpriteOverrides()
	{
		return spriteOverrides;
	}

	@Override
	public int getSkyboxColor()
	{
		return skyboxColor;
	}

	@Override
	public void setSkyboxColor(int rgb)
	{
		skyboxColor = rgb;
	}

	/** The default colours of the generated models' textures. */
	@Override
	public TextureProvider getTextureProvider()
	{
		return SceneCamera.TEXTURES;
	}

	@Override
	public RuneLiteObject createRuneLiteObject()
	{
		return objects.create();
	}

	@Override
	public Animation loadAnimation(int id)
	{
		return SceneModels.animation(id);
	}

	@Override
	public ModelData loadModelData(int id)
	{
		return SceneModels.load(id);
	}

	/** Widgets that show a container get one child per slot, laid out in rows of 36x32 icons. */
	private void containerChanged(InventoryID id)
	{
		for (ov widget : widgets.values())
		{
			if (widget.container == id)
			{
				showContainer(widget);
			}
		}
	}

	private void showContainer(ov widget)
	{
		Container container = containers.get(widget.container);
		Item[] items = container == null ? new Item[0] : container.items;
		int columns = widget.getWidth() >= 42 ? widget.getWidth() / 42 : widget.container == InventoryID.INVENTORY ? 4 : 8;
		widget.children = widget.children == null ? null : Arrays.copyOf(widget.children, Math.min(widget.children.length, items.length));
		for (int slot = 0; slot < items.length; slot++)
		{
			ov child = (ov) widget.getChild(slot);
			if (child == null)
			{
				child = (ov) widget.createChild(slot, WidgetType.GRAPHIC);
			}
			child.setOriginalX(slot % columns * 42).setOriginalY(slot / columns * 36).setOriginalWidth(36).setOriginalHeight(32);
			child.setItemId(items[slot].getId()).setItemQuantity(items[slot].getQuantity());
		}
	}

	// ---- input on the canvas, handled on the client loop after the framework's listeners

	private void handleInput(AWTEvent event)
	{
		if (event instanceof FocusEvent)
		{
			FocusChanged changed = new FocusChanged();
			changed.setFocused(event.getID() == FocusEvent.FOCUS_GAINED);
			eventBus.post(changed);
			return;
		}
		if (event instanceof MouseWheelEvent)
		{
			MouseWheelEvent wheel = (MouseWheelEvent) event;
			fire(widgetAt(wheel.getX(), wheel.getY(), w -> w.onScrollWheelListener != null), "wheel", wheel.getWheelRotation());
			return;
		}
		MouseEvent mouseEvent = (MouseEvent) event;
		int x = mouseEvent.getX();
		int y = mouseEvent.getY();
		switch (event.getID())
		{
			case MouseEvent.MOUSE_PRESSED:
				ov target = widgetAt(x, y, w -> w.onClickListener != null || w.onDragListener != null);
				if (target != null && target.onDragListener != null)
				{
					dragged = target;
					dragOffsetY = y - target.getBounds().y;
				}
				if (target != null && target.onClickListener != null)
				{
					fire(target, "click", y - target.getBounds().y);
				}
				break;
			case MouseEvent.MOUSE_DRAGGED:
				if (dragged != null)
				{
					fire(dragged, "drag", dragY(y));
				}
				break;
			case MouseEvent.MOUSE_RELEASED:
				if (dragged != null)
				{
					ov released = dragged;
					int releasedY = dragY(y);
					dragged = null;
					fire(released, "release", releasedY);
				}
				break;
			default:
				break;
		}
	}

	/** A drag reports the dragged widget's top edge inside its drag parent. */
	private int dragY(int mouseY)
	{
		Widget parent = dragged.dragParent != null ? dragged.dragParent : dragged.getParent();
		return mouseY - dragOffsetY - (parent == null ? 0 : parent.getBounds().y);
	}

	/** The last widget drawn at the point that matches, or null. */
	private ov widgetAt(int x, int y, Predicate<ov> wanted)
	{
		ov[] found = new ov[1];
		for (Widget root : getWidgetRoots())
		{
			visit((ov) root, null, w ->
			{
				if (wanted.test(w) && w.getBounds().contains(x, y))
				{
					found[0] = w;
				}
			});
		}
		return found[0];
	}

	private void visit(ov widget, List<ov> seen, Consumer<ov> action)
	{
		List<ov> path = seen == null ? new ArrayList<>() : seen;
		if (widget == null || widget.hidden || path.contains(widget))
		{
			return;
		}
		path.add(widget);
		action.accept(widget);
		for (Widget[] group : new Widget[][]{widget.getStaticChildren(), widget.getDynamicChildren(), widget.getNestedChildren()})
		{
			for (Widget child : group)
			{
				visit((ov) child, path, action);
			}
		}
	}

	/** Runs a widget's click, wheel, drag or release listener with the given mouse y. */
	private boolean fire(ov widget, String kind, int mouseY)
	{
		if (widget == null)
		{
			return false;
		}
		Object[] listener = kind.equals("click") ? widget.onClickListener : kind.equals("wheel") ? widget.onScrollWheelListener
			: kind.equals("drag") ? widget.onDragListener : widget.onDragCompleteListener;
		if (listener == null || listener.length == 0 || !(listener[0] instanceof JavaScriptCallback))
		{
			return false;
		}
		((JavaScriptCallback) listener[0]).run(new Event(mouseY));
		return true;
	}

	// ---- painting

	@Override
	public void paint(Graphics2D graphics, int width, int height)
	{
		frameSize = new Dimension(width, height);
		Graphics2D g = (Graphics2D) graphics.create();
		rl.target = g;
		try
		{
			g.setColor(Color.BLACK);
			g.fillRect(0, 0, width, height);
			if (gameState != GameState.LOGGED_IN || localPlayer == null)
			{
				rl.nv(font, gameState == GameState.LOGIN_SCREEN ? "Login screen" : gameState.name(), 0, 0, width, height,
					0xC0C0C0, 1, 1, 0, 1, 0);
				return;
			}
			paintScene(g);
			for (Widget root : getWidgetRoots())
			{
				paintWidget(g, (ov) root, new ArrayList<>());
			}
			paintChat(g);
		}
		finally
		{
			rl.target = null;
			g.dispose();
		}
	}

	/**
	 * The scene from the camera (the first-person camera sets it before the scene is drawn): sky in the skybox colour,
	 * ground, the walk destination, the objects and players the draw callbacks let through, and the RuneLite objects.
	 */
	private void paintScene(Graphics2D graphics)
	{
		scene.paint(graphics, new Rectangle(getViewportXOffset(), getViewportYOffset(), getViewportWidth(), getViewportHeight()),
			getLocalDestinationLocation(), renderCallbacks, font.font,
			() -> objects.addTo(scene, view.plane));
	}

	private void paintWidget(Graphics2D g, ov widget, List<ov> path)
	{
		if (widget == null || widget.hidden || path.contains(widget))
		{
			return;
		}
		path.add(widget);
		Rectangle b = widget.getBounds();
		switch (widget.type)
		{
			case 4:
				LanvitixDesktopTopPaint.draw(font, widget.text, b.x, b.y, b.width, b.height, widget.textColor,
					widget.xTextAlignment, 1, 0, 1, 0, widget);
				break;
			case WidgetType.GRAPHIC:
				paintGraphic(g, widget, b);
				break;
			case 6:
				paintModel(g, widget, b);
				break;
			default:
				break;
		}
		Shape clip = g.getClip();
		if (b.width > 0 && b.height > 0)
		{
			g.clipRect(b.x, b.y, b.width, b.height);
		}
		for (Widget[] group : new Widget[][]{widget.getStaticChildren(), widget.getDynamicChildren(), widget.getNestedChildren()})
		{
			for (Widget child : group)
			{
				paintWidget(g, (ov) child, path);
			}
		}
		g.setClip(clip);
		path.remove(path.size() - 1);
	}

	/** Items as flat icons with their id and stack size; sprites as flat boxes, or the override's pixels. */
	private void paintGraphic(Graphics2D g, ov widget, Rectangle b)
	{
		g.setFont(font.font.deriveFont(10f));
		if (widget.itemId >= 0)
		{
			g.setColor(new Color(0x5A5040));
			g.fillRect(b.x, b.y, b.width, b.height);
			g.setColor(new Color(0x2A2418));
			g.drawRect(b.x, b.y, b.width - 1, b.height - 1);
			g.setColor(Color.WHITE);
			g.drawString(String.valueOf(widget.itemId), b.x + 2, b.y + b.height - 3);
			if (widget.itemQuantityMode == 1 && widget.itemQuantity > 1)
			{
				g.setColor(Color.YELLOW);
				g.drawString(String.valueOf(widget.itemQuantity), b.x + 1, b.y + 10);
			}
			return;
		}
		if (widget.spriteId < 0)
		{
			return;
		}
		SpritePixels override = spriteOverrides.get(widget.spriteId);
		if (override instanceof wy)
		{
			g.drawImage(((wy) override).toImage(), b.x, b.y, b.width, b.height, null);
			return;
		}
		g.setColor(new Color(0x6E6A60));
		g.fillRect(b.x, b.y, b.width, b.height);
		g.setColor(new Color(0xD0D0D0));
		g.drawString(String.valueOf(widget.spriteId), b.x + 2, b.y + Math.min(b.height, 12));
	}

	/** Model widgets as outlined boxes; a loc model widget asks the loc widget models for its model first. */
	private void paintModel(Graphics2D g, ov widget, Rectangle b)
	{
		String label = widget.itemId >= 0 ? "item " + widget.itemId : "model " + widget.modelId;
		if (LanvitixLocWidgetModels.supports(widget, false))
		{
			jm model = LanvitixLocWidgetModels.render(widget, null, 0);
			label = "loc " + widget.modelId + (model == null ? " (loading)" : "");
			if (model != null)
			{
				GeneratedModels.draw(g, model, b, widget.rotationX, widget.rotationY);
			}
		}
		g.setColor(new Color(0xA0A0A0));
		g.setStroke(new BasicStroke(1));
		g.drawRect(b.x, b.y, b.width - 1, b.height - 1);
		g.setFont(font.font.deriveFont(10f));
		g.drawString(label, b.x + 2, b.y + 12);
	}

	/** The visible chat lines, newest at the bottom, in the chatbox message layer. */
	private void paintChat(Graphics2D g)
	{
		ov messages = widgets.get(WidgetInfo.CHATBOX_MESSAGES.getId());
		if (messages == null || messages.isHidden())
		{
			return;
		}
		Rectangle b = messages.getBounds();
		g.setColor(new Color(0xD8CCB4));
		g.fillRect(b.x, b.y, b.width, b.height);
		int lineHeight = 14;
		int y = b.y + b.height - lineHeight;
		for (int i = chat.size() - 1; i >= 0 && y >= b.y; i--)
		{
			ChatLine line = chat.get(i);
			if (line.visible)
			{
				LanvitixDesktopTopPaint.draw(font, line.value, b.x + 2, y, b.width - 4, lineHeight, 0x000000, 0, 0, 0, 0, 0,
					messages);
				y -= lineHeight;
			}
		}
	}

	// ---- console

	private static final Map<String, String[]> USAGE = new LinkedHashMap<>();

	static
	{
		usage("login", "login <name>", "login Zezima");
		usage("logout", "logout", "logout");
		usage("state", "state <GAME_STATE>", "state LOADING");
		usage("move", "move <x> <y> [plane]", "move 3360 6560 0");
		usage("walk", "walk <x> <y>", "walk 3225 3218");
		usage("chat", "chat [TYPE] <message>", "chat GAMEMESSAGE Awaken Minion KC since your last Awakener's orb: 12/200 kills.");
		usage("chatlog", "chatlog", "chatlog");
		usage("varp", "varp <id> <value> [value...]", "varp 20140 5");
		usage("varptext", "varptext <id> <text>", "varptext 20170 Kill 50 goblins");
		usage("varc", "varc <id> <value>", "varc 5 0");
		usage("widget", "widget <group> <child> [#index] [property value...]", "widget 163 4 type 4 size 200 20 text <col=ff0000>Hi");
		usage("widgets", "widgets [group]", "widgets 162");
		usage("items", "items <inventory|bank> [id[xquantity]|-1 ...]", "items inventory 995x1000 4151 -1 1215");
		usage("item", "item <id> [note <id>] [linked <id>] [name <text>]", "item 996 note 799 linked 995 name Coins");
		usage("object", "object <id> <action>|<action>|...", "object 50748 Bank|Collect|Use|Tab|Examine");
		usage("menu", "menu [add <option> | <target> | <param0> <param1> [id] [type] [itemId] | click <n|option> | clear]",
			"menu add Examine | Coins | 0 983043 10 CC_OP 995");
		usage("focus", "focus on|off", "focus on");
		usage("scripts", "scripts", "scripts");
		usage("script", "script <opcode> [int|G:C ...] [for G:C] [dot G:C]", "script 2214 1276 164:1");
		usage("callback", "callback <event> [int...] [| text...]", "callback chatFilterCheck 1 0 7 | Hello");
		usage("camera", "camera [lock on|off | mode N]", "camera lock on");
		usage("spawn", "spawn object <id> <x> <y> | spawn player <name> <x> <y>", "spawn object 1276 3224 3222");
		usage("objects", "objects", "objects");
		usage("roof", "roof <x> <y> [plane] on|off", "roof 3222 3218 on");
	}

	private static void usage(String name, String syntax, String example)
	{
		USAGE.put(name, new String[]{syntax, example});
	}

	@Override
	public boolean command(String name, String[] args, PrintStream out) throws Exception
	{
		String key = name.toLowerCase(Locale.ROOT);
		if (key.equals("help"))
		{
			out.println("Game commands:");
			for (String[] usage : USAGE.values())
			{
				out.println("  " + usage[0] + "    e.g. " + usage[1]);
			}
			out.println("  widget properties: hidden true|false, type N, pos X Y, size W H, item ID, quantity N, sprite ID,"
				+ " scrollheight H, scrolly Y, color RRGGBB, model TYPE ID, parent G:C|none, children N [type],"
				+ " nest GROUP, inv inventory|bank, text <rest of line>; listeners: click Y, wheel N, drag Y, release Y");
			return true;
		}
		if (!USAGE.containsKey(key))
		{
			return false;
		}
		PrintStream previous = commandOut;
		commandOut = out;
		try
		{
			run(key, args, out);
		}
		catch (IllegalArgumentException | IndexOutOfBoundsException e)
		{
			out.println("Usage: " + USAGE.get(key)[0] + "    e.g. " + USAGE.get(key)[1]
				+ (e.getMessage() == null ? "" : " (" + e.getMessage() + ")"));
		}
		finally
		{
			commandOut = previous;
		}
		return true;
	}

	private void run(String name, String[] args, PrintStream out)
	{
		switch (name)
		{
			case "login":
				login(rest(args, 0));
				break;
			case "logout":
				logout();
				out.println("Logged out");
				break;
			case "state":
				setGameState(GameState.valueOf(args[0].toUpperCase(Locale.ROOT)));
				out.println("Game state " + gameState);
				break;
			case "move":
			case "walk":
				if (localPlayer == null)
				{
					out.println("Not logged in");
					break;
				}
				WorldPoint point = new WorldPoint(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
					args.length > 2 && name.equals("move") ? Integer.parseInt(args[2]) : localPlayer.world.getPlane());
				if (name.equals("walk"))
				{
					walkTarget = point;
					out.println("Walking to " + point);
				}
				else
				{
					walkTarget = null;
					moveTo(point);
					out.println("Player at " + point + ", scene base " + view.baseX + "," + view.baseY);
				}
				break;
			case "chat":
				chatCommand(args);
				break;
			case "chatlog":
				for (ChatLine line : chat)
				{
					out.println("  [" + line.type + "] " + line.value + (line.visible ? "" : "   (hidden)"));
				}
				break;
			case "varp":
				if (args.length < 2)
				{
					throw new IllegalArgumentException("a value is needed");
				}
				for (int i = 1; i < args.length; i++)
				{
					int id = Integer.parseInt(args[0]) + i - 1;
					setVarp(id, Integer.parseInt(args[i]));
					out.println("varp " + id + " = " + varps[id]);
				}
				break;
			case "varptext":
				varpText(Integer.parseInt(args[0]), rest(args, 1), out);
				break;
			case "varc":
				varcs.put(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
				out.println("varc " + args[0] + " = " + args[1]);
				break;
			case "widget":
				widgetCommand(args, out);
				break;
			case "widgets":
				for (ov widget : widgets.values())
				{
					if (args.length == 0 || widget.id >>> 16 == Integer.parseInt(args[0]))
					{
						out.println(widget);
					}
				}
				break;
			case "items":
				itemsCommand(args, out);
				break;
			case "item":
				itemCommand(args, out);
				break;
			case "object":
				objectCommand(args, out);
				break;
			case "menu":
				menuCommand(args, out);
				break;
			case "focus":
				boolean on = bool(args[0]);
				consoleFocus = on;
				FocusChanged changed = new FocusChanged();
				changed.setFocused(on);
				eventBus.post(changed);
				out.println("Canvas focus " + (on ? "on" : "off"));
				break;
			case "scripts":
				scriptCalls.forEach(line -> out.println("  " + line));
				break;
			case "script":
				ClientScriptInstruction.run(this, args, out);
				break;
			case "camera":
			case "spawn":
				scene.command(name, args, out);
				break;
			case "callback":
				callbackCommand(args, out);
				break;
			case "objects":
				objects.print(out, view.baseX, view.baseY);
				break;
			case "roof":
				roofCommand(args, out);
				break;
			default:
				break;
		}
	}

	/** Tile setting 4 marks a roofed tile of the loaded scene. */
	private void roofCommand(String[] args, PrintStream out)
	{
		int plane = args.length > 3 ? Integer.parseInt(args[2]) : view.plane;
		byte[] row = view.settings[plane][Integer.parseInt(args[0]) - view.baseX];
		int y = Integer.parseInt(args[1]) - view.baseY;
		boolean roofed = bool(args[args.length - 1]);
		row[y] = (byte) (roofed ? row[y] | 4 : row[y] & ~4);
		out.println("Tile " + args[0] + "," + args[1] + " plane " + plane + (roofed ? " roofed" : " open"));
	}

	private void chatCommand(String[] args)
	{
		ChatMessageType type = ChatMessageType.GAMEMESSAGE;
		int from = 0;
		for (ChatMessageType candidate : ChatMessageType.values())
		{
			if (candidate.name().equalsIgnoreCase(args[0]) || args[0].equals(String.valueOf(candidate.getType())))
			{
				type = candidate;
				from = 1;
			}
		}
		addChat(type, rest(args, from));
	}

	/** UTF-8 bytes packed four to a varp, little-endian, the last varp set last. */
	private void varpText(int first, String text, PrintStream out)
	{
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		int words = (bytes.length + 3) / 4;
		for (int w = 0; w < words; w++)
		{
			int word = 0;
			for (int b = 0; b < 4 && w * 4 + b < bytes.length; b++)
			{
				word |= (bytes[w * 4 + b] & 0xFF) << (b * 8);
			}
			setVarp(first + w, word);
		}
		out.println("varps " + first + ".." + (first + Math.max(0, words - 1)) + " hold \"" + text + "\" (" + bytes.length + " bytes)");
	}

	private void widgetCommand(String[] args, PrintStream out)
	{
		ov widget = widget(Integer.parseInt(args[0]) << 16 | Integer.parseInt(args[1]));
		int i = 2;
		if (i < args.length && args[i].startsWith("#"))
		{
			int index = Integer.parseInt(args[i++].substring(1));
			ov child = (ov) widget.getChild(index);
			widget = child != null ? child : (ov) widget.createChild(index, WidgetType.GRAPHIC);
		}
		while (i < args.length)
		{
			String property = args[i++].toLowerCase(Locale.ROOT);
			switch (property)
			{
				case "hidden":
					widget.setHidden(bool(args[i++]));
					break;
				case "text":
					widget.setText(rest(args, i));
					i = args.length;
					break;
				case "type":
					widget.type = Integer.parseInt(args[i++]);
					break;
				case "pos":
					widget.setOriginalX(Integer.parseInt(args[i++])).setOriginalY(Integer.parseInt(args[i++]));
					break;
				case "size":
					widget.setOriginalWidth(Integer.parseInt(args[i++])).setOriginalHeight(Integer.parseInt(args[i++]));
					break;
				case "item":
					widget.setItemId(Integer.parseInt(args[i++]));
					break;
				case "quantity":
					widget.setItemQuantity(Integer.parseInt(args[i++]));
					break;
				case "sprite":
					widget.setSpriteId(Integer.parseInt(args[i++]));
					break;
				case "scrollheight":
					widget.setScrollHeight(Integer.parseInt(args[i++]));
					break;
				case "scrolly":
					widget.setScrollY(Integer.parseInt(args[i++]));
					break;
				case "color":
					widget.textColor = Integer.parseInt(args[i++], 16);
					break;
				case "model":
					widget.setModelType(Integer.parseInt(args[i++])).setModelId(Integer.parseInt(args[i++]));
					break;
				case "parent":
					String parent = args[i++];
					if (widget.index != -1)
					{
						throw new IllegalArgumentException("a dynamic child keeps its parent");
					}
					int parentId = parent.equals("none") ? -1 : ClientScriptInstruction.id(parent);
					for (Widget up = getWidget(parentId); up != null; up = up.getParent())
					{
						if (up == widget)
						{
							throw new IllegalArgumentException("a widget cannot sit inside itself");
						}
					}
					widget.parentId = parentId;
					break;
				case "children":
					int count = Integer.parseInt(args[i++]);
					int type = i < args.length && args[i].matches("-?[0-9]+") ? Integer.parseInt(args[i++]) : WidgetType.GRAPHIC;
					widget.deleteAllChildren();
					int columns = Math.max(1, widget.getWidth() / 42);
					for (int c = 0; c < count; c++)
					{
						widget.createChild(c, type).setOriginalX(c % columns * 42).setOriginalY(c / columns * 36)
							.setOriginalWidth(36).setOriginalHeight(32);
					}
					break;
				case "nest":
					int group = Integer.parseInt(args[i++]);
					for (Widget up = widget; up != null; up = up.getParent())
					{
						if (up.getId() >>> 16 == group)
						{
							throw new IllegalArgumentException("an interface cannot hold itself");
						}
					}
					widget.nestedGroup = group;
					break;
				case "inv":
					widget.container = InventoryID.valueOf(args[i++].toUpperCase(Locale.ROOT));
					showContainer(widget);
					break;
				case "click":
				case "wheel":
				case "drag":
				case "release":
					int mouseY = Integer.parseInt(args[i++]);
					out.println(fire(widget, property, mouseY) ? "Ran the " + property + " listener with mouse y " + mouseY
						: "No " + property + " listener");
					break;
				default:
					throw new IllegalArgumentException("unknown property " + property);
			}
		}
		out.println(widget);
	}

	private void itemsCommand(String[] args, PrintStream out)
	{
		InventoryID id = InventoryID.valueOf(args[0].toUpperCase(Locale.ROOT));
		if (args.length > 1)
		{
			Container container = new Container(id == InventoryID.INVENTORY ? INVENTORY_SIZE : 0);
			for (int i = 1; i < args.length; i++)
			{
				String[] parts = args[i].toLowerCase(Locale.ROOT).split("x");
				int itemId = Integer.parseInt(parts[0]);
				Item item = itemId < 0 ? new Item(-1, 0) : new Item(itemId, parts.length > 1 ? Integer.parseInt(parts[1]) : 1);
				container.set(i - 1, item);
			}
			containers.put(id, container);
			containerChanged(id);
		}
		Container container = containers.get(id);
		out.println(id.name().toLowerCase(Locale.ROOT) + ": " + (container == null ? "(none)" : Arrays.toString(container.items)));
	}

	private void itemCommand(String[] args, PrintStream out)
	{
		ItemDef definition = (ItemDef) getItemDefinition(Integer.parseInt(args[0]));
		for (int i = 1; i < args.length; i++)
		{
			switch (args[i].toLowerCase(Locale.ROOT))
			{
				case "note":
					definition.note = Integer.parseInt(args[++i]);
					break;
				case "linked":
					definition.linkedNoteId = Integer.parseInt(args[++i]);
					break;
				case "name":
					definition.name = rest(args, i + 1);
					i = args.length;
					break;
				default:
					throw new IllegalArgumentException("unknown property " + args[i]);
			}
		}
		out.println(definition);
	}

	private void objectCommand(String[] args, PrintStream out)
	{
		ObjectDef definition = (ObjectDef) getObjectDefinition(Integer.parseInt(args[0]));
		String[] given = rest(args, 1).split("\\|", -1);
		String[] actions = new String[Math.max(5, given.length)];
		for (int i = 0; i < given.length; i++)
		{
			actions[i] = given[i].trim().isEmpty() ? null : given[i].trim();
		}
		definition.actions = actions;
		PostObjectComposition event = new PostObjectComposition();
		event.setObjectComposition(definition);
		eventBus.post(event);
		out.println("object " + definition.id + " actions: " + Arrays.toString(definition.actions));
	}

	private void menuCommand(String[] args, PrintStream out)
	{
		String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
		if (sub.equals("add"))
		{
			String[] parts = rest(args, 1).split("\\|", -1);
			String[] numbers = parts[2].trim().split("\\s+");
			Entry entry = new Entry();
			entry.setOption(parts[0].trim()).setTarget(parts[1].trim()).setParam0(Integer.parseInt(numbers[0]))
				.setParam1(Integer.parseInt(numbers[1]))
				.setIdentifier(numbers.length > 2 ? Integer.parseInt(numbers[2]) : 0)
				.setType(numbers.length > 3 ? MenuAction.valueOf(numbers[3].toUpperCase(Locale.ROOT)) : MenuAction.CC_OP)
				.setItemId(numbers.length > 4 ? Integer.parseInt(numbers[4]) : -1);
			menu.add(entry);
			MenuEntryAdded added = new MenuEntryAdded();
			added.setOption(entry.option);
			added.setTarget(entry.target);
			added.setActionParam0(entry.param0);
			added.setActionParam1(entry.param1);
			added.setItemId(entry.itemId);
			eventBus.post(added);
		}
		else if (sub.equals("click"))
		{
			String which = rest(args, 1);
			Entry chosen = null;
			for (int i = menu.size() - 1; i >= 0 && chosen == null; i--)
			{
				if (which.equals(String.valueOf(i)) || which.equalsIgnoreCase(Text.removeTags(menu.get(i).option)))
				{
					chosen = menu.get(i);
				}
			}
			if (chosen == null)
			{
				throw new IllegalArgumentException("no menu entry " + which);
			}
			// Choosing an option closes the menu.
			menu.clear();
			act(chosen);
			return;
		}
		else if (sub.equals("clear"))
		{
			menu.clear();
		}
		else if (!sub.isEmpty())
		{
			throw new IllegalArgumentException("unknown menu command " + sub);
		}
		if (menu.isEmpty())
		{
			out.println("(menu empty)");
		}
		for (int i = 0; i < menu.size(); i++)
		{
			out.println("  " + i + ": " + menu.get(i));
		}
	}

	private void callbackCommand(String[] args, PrintStream out)
	{
		String[] parts = rest(args, 1).split("\\|", 2);
		String[] ints = parts[0].trim().isEmpty() ? new String[0] : parts[0].trim().split("\\s+");
		for (int i = 0; i < ints.length; i++)
		{
			intStack[i] = Integer.parseInt(ints[i]);
		}
		intStackSize = ints.length;
		objectStackSize = 0;
		if (parts.length > 1)
		{
			for (String text : parts[1].split("\\|"))
			{
				objectStack[objectStackSize++] = text.trim();
			}
		}
		ScriptCallbackEvent event = new ScriptCallbackEvent();
		event.setEventName(args[0]);
		eventBus.post(event);
		out.println(args[0] + ": ints " + Arrays.toString(Arrays.copyOf(intStack, intStackSize)) + " objects "
			+ Arrays.toString(Arrays.copyOf(objectStack, objectStackSize)));
	}

	private static String rest(String[] args, int from)
	{
		return String.join(" ", Arrays.copyOfRange(args, Math.min(from, args.length), args.length));
	}

	private static boolean bool(String value)
	{
		switch (value.toLowerCase(Locale.ROOT))
		{
			case "on":
			case "true":
				return true;
			case "off":
			case "false":
				return false;
			default:
				throw new IllegalArgumentException("not on/off: " + value);
		}
	}

	// ---- game-side objects

	/** The game canvas: reports console focus when headless, and hands unconsumed input to the game. */
	private final class GameCanvas extends Canvas
	{
		GameCanvas()
		{
			setFocusable(true);
			enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK
				| AWTEvent.MOUSE_WHEEL_EVENT_MASK | AWTEvent.FOCUS_EVENT_MASK);
		}

		@Override
		public boolean isFocusOwner()
		{
			// With no display, focus follows the console's focus command rather than AWT, so the
			// FocusChanged events in a headless run come only from that command.
			return GraphicsEnvironment.isHeadless() ? consoleFocus : super.isFocusOwner();
		}

		@Override
		protected void processMouseEvent(MouseEvent e)
		{
			mouse = e.getID() == MouseEvent.MOUSE_EXITED ? new Point(-1, -1) : new Point(e.getX(), e.getY());
			super.processMouseEvent(e);
			if (!e.isConsumed())
			{
				input.add(e);
			}
		}

		@Override
		protected void processMouseMotionEvent(MouseEvent e)
		{
			mouse = new Point(e.getX(), e.getY());
			super.processMouseMotionEvent(e);
			if (!e.isConsumed() && e.getID() == MouseEvent.MOUSE_DRAGGED)
			{
				input.add(e);
			}
		}

		@Override
		protected void processMouseWheelEvent(MouseWheelEvent e)
		{
			super.processMouseWheelEvent(e);
			if (!e.isConsumed())
			{
				input.add(e);
			}
		}

		@Override
		protected void processFocusEvent(FocusEvent e)
		{
			super.processFocusEvent(e);
			input.add(e);
		}
	}

	private final class View implements WorldView
	{
		int plane;
		int baseX;
		int baseY;
		private final Tile[][][] tiles = new Tile[4][SCENE_SIZE][SCENE_SIZE];
		private final Scene scene = () -> tiles;
		private final CollisionData[] collision = new CollisionData[4];
		private final int[][][] heights = new int[4][SCENE_SIZE + 1][SCENE_SIZE + 1];
		private final byte[][][] settings = new byte[4][SCENE_SIZE][SCENE_SIZE];

		View()
		{
			for (int level = 0; level < collision.length; level++)
			{
				int[][] flags = new int[SCENE_SIZE][SCENE_SIZE];
				collision[level] = () -> flags;
			}
		}

		@Override
		public int getPlane()
		{
			return plane;
		}

		@Override
		public int getBaseX()
		{
			return baseX;
		}

		@Override
		public int getBaseY()
		{
			return baseY;
		}

		@Override
		public int getSizeX()
		{
			return SCENE_SIZE;
		}

		@Override
		public int getSizeY()
		{
			return SCENE_SIZE;
		}

		@Override
		public boolean isInstance()
		{
			return false;
		}

		@Override
		public Scene getScene()
		{
			return scene;
		}

		@Override
		public CollisionData[] getCollisionMaps()
		{
			return collision;
		}

		@Override
		public int[][][] getTileHeights()
		{
			return heights;
		}

		@Override
		public byte[][][] getTileSettings()
		{
			return settings;
		}
	}

	private final class LocalPlayer extends SceneCamera.ScenePlayer implements FirstPersonPlayerModelAccess
	{
		LocalPlayer(String name, WorldPoint world)
		{
			super(client.this, name, 43, world);
		}

		/** The player stands still, so the animated model is the model itself. */
		@Override
		public Model firstPersonAnimatedModel()
		{
			return model;
		}
	}

	private static final class Container implements ItemContainer
	{
		Item[] items;

		Container(int size)
		{
			items = new Item[size];
			Arrays.fill(items, new Item(-1, 0));
		}

		void set(int slot, Item item)
		{
			if (slot >= items.length)
			{
				int from = items.length;
				items = Arrays.copyOf(items, slot + 1);
				Arrays.fill(items, from, items.length, new Item(-1, 0));
			}
			items[slot] = item;
		}

		/** Onto the item's stack, else into the first empty slot, else at the end. */
		void add(int itemId, int quantity)
		{
			int empty = -1;
			for (int slot = 0; slot < items.length; slot++)
			{
				if (items[slot].getId() == itemId)
				{
					items[slot] = new Item(itemId, (int) Math.min(Integer.MAX_VALUE, (long) items[slot].getQuantity() + quantity));
					return;
				}
				if (empty == -1 && items[slot].getId() < 0)
				{
					empty = slot;
				}
			}
			set(empty == -1 ? items.length : empty, new Item(itemId, quantity));
		}

		@Override
		public Item[] getItems()
		{
			return items.clone();
		}

		@Override
		public int count(int itemId)
		{
			long total = 0;
			for (Item item : items)
			{
				if (item.getId() == itemId)
				{
					total += item.getQuantity();
				}
			}
			return (int) Math.min(Integer.MAX_VALUE, total);
		}
	}

	private static final class ItemDef implements ItemComposition
	{
		final int id;
		String name = "null";
		int note = -1;
		int linkedNoteId = -1;

		ItemDef(int id)
		{
			this.id = id;
		}

		@Override
		public int getNote()
		{
			return note;
		}

		@Override
		public int getLinkedNoteId()
		{
			return linkedNoteId;
		}

		@Override
		public String toString()
		{
			return "item " + id + ": name=" + name + " note=" + note + " linked=" + linkedNoteId;
		}
	}

	private static final class ObjectDef extends ik
	{
		final int id;
		String[] actions = new String[5];

		ObjectDef(int id)
		{
			this.id = id;
		}

		@Override
		public int getId()
		{
			return id;
		}

		@Override
		public String[] getActions()
		{
			return actions;
		}

		/** A plain generated model of this object, whatever its shape type. */
		@Override
		public ModelData ax(int type, int orientation)
		{
			return GeneratedModels.loc(id, orientation);
		}
	}

	private static final class ChatLine implements MessageNode
	{
		final int id;
		final ChatMessageType type;
		String value;
		boolean visible = true;

		ChatLine(int id, ChatMessageType type, String value)
		{
			this.id = id;
			this.type = type;
			this.value = value;
		}

		@Override
		public void setValue(String value)
		{
			this.value = value;
		}
	}

	private static final class Entry implements MenuEntry
	{
		String option;
		String target;
		MenuAction type;
		int identifier;
		int param0;
		int param1;
		int itemId = -1;
		Consumer<MenuEntry> onClick;

		@Override
		public MenuEntry setOption(String option)
		{
			this.option = option;
			return this;
		}

		@Override
		public MenuEntry setTarget(String target)
		{
			this.target = target;
			return this;
		}

		@Override
		public MenuEntry setType(MenuAction type)
		{
			this.type = type;
			return this;
		}

		@Override
		public MenuEntry setIdentifier(int identifier)
		{
			this.identifier = identifier;
			return this;
		}

		@Override
		public MenuEntry setParam0(int param0)
		{
			this.param0 = param0;
			return this;
		}

		@Override
		public MenuEntry setParam1(int param1)
		{
			this.param1 = param1;
			return this;
		}

		@Override
		public MenuEntry setItemId(int itemId)
		{
			this.itemId = itemId;
			return this;
		}

		@Override
		public MenuEntry onClick(Consumer<MenuEntry> callback)
		{
			this.onClick = callback;
			return this;
		}

		@Override
		public String toString()
		{
			return option + (target == null || target.isEmpty() ? "" : " " + target) + " (param0=" + param0 + ", param1="
				+ param1 + ", id=" + identifier + ", " + type + ", item=" + itemId + ")";
		}
	}

	private static final class Event implements ScriptEvent
	{
		private final int mouseY;

		Event(int mouseY)
		{
			this.mouseY = mouseY;
		}

		@Override
		public int getMouseY()
		{
			return mouseY;
		}
	}
}
