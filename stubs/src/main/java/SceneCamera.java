// Stand-in for the host game client: its scene camera, the plain 3D scene drawn from it, and generated player models.
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Path2D;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import lanvitix.client.PlayerOverlayName;
import net.runelite.api.Actor;
import net.runelite.api.GameObject;
import net.runelite.api.JagexColor;
import net.runelite.api.Model;
import net.runelite.api.Perspective;
import net.runelite.api.Player;
import net.runelite.api.PlayerComposition;
import net.runelite.api.Renderable;
import net.runelite.api.TextureProvider;
import net.runelite.api.WorldView;
import net.runelite.api.coords.LocalPoint;
import net.runelite.api.coords.WorldPoint;
import net.runelite.client.callback.RenderCallbackManager;
import net.runelite.client.plugins.firstperson.FirstPersonCamera;
import net.runelite.client.plugins.firstperson.FirstPersonModelAccess;

/**
 * The camera the scene is drawn with: each scene starts from the normal camera, which orbits the
 * local player at the client's camera yaw, and the first-person camera may then set its own
 * position, angles and projection zoom. Angles are in 2048ths of a turn; yaw 0 looks north and
 * grows to the west; a positive pitch looks down. Heights grow downwards, so a higher point has a
 * smaller z.
 */
final class SceneCamera
{
	private static final int ORBIT_PITCH = 128;
	private static final int ORBIT_DISTANCE = 1400;
	private static final double NEAR = 10;
	private static final int GRID_RADIUS = 16;
	private static final int GROUND_RADIUS = (GRID_RADIUS + 1) * 128;
	private static final int METAL = 1;

	/** The default colours (packed HSL) of the textures the generated models use. */
	static final TextureProvider TEXTURES = id -> id == METAL ? JagexColor.packHSL(36, 1, 104) : JagexColor.packHSL(0, 0, 64);

	private final client client;
	boolean locked;
	int mode;
	private int cameraX;
	private int cameraY;
	private int cameraZ;
	private int pitch;
	private int yaw;
	private int zoom;
	private boolean firstPerson;
	private final List<SceneObject> objects = new ArrayList<>();
	private final List<ScenePlayer> players = new ArrayList<>();
	private final List<Face> faces = new ArrayList<>();
	private final List<Label> labels = new ArrayList<>();
	private Rectangle viewport;

	SceneCamera(client client)
	{
		this.client = client;
	}

	/** The first-person camera's position and angles, for the scene being drawn. */
	void set(int x, int y, int z, int pitch, int yaw)
	{
		cameraX = x;
		cameraY = y;
		cameraZ = z;
		this.pitch = pitch & 2047;
		this.yaw = yaw & 2047;
		firstPerson = true;
	}

	void setZoom(int zoom)
	{
		this.zoom = zoom;
	}

	/**
	 * Sets the camera for this scene (the normal one, then the first-person camera's turn), then
	 * draws sky, ground, the walk destination, the objects and players that the draw callbacks let
	 * through, and the players' names.
	 */
	void paint(Graphics2D graphics, Rectangle viewport, LocalPoint destination, RenderCallbackManager callbacks, Font font,
		Runnable others)
	{
		Player local = client.getLocalPlayer();
		LocalPoint at = local.getLocalLocation();
		double a = angle(client.getCameraYaw());
		// The normal camera always orbits at pitch 128 and a fixed distance of 1400. The client's
		// own camera pitch changes as the player tilts the view.
		double b = angle(ORBIT_PITCH);
		firstPerson = false;
		zoom = client.getScale();
		yaw = client.getCameraYaw() & 2047;
		pitch = ORBIT_PITCH;
		cameraX = at.getX() + (int) Math.round(Math.sin(a) * Math.cos(b) * ORBIT_DISTANCE);
		cameraY = at.getY() - (int) Math.round(Math.cos(a) * Math.cos(b) * ORBIT_DISTANCE);
		cameraZ = height(at) - 100 - (int) Math.round(Math.sin(b) * ORBIT_DISTANCE);
		FirstPersonCamera.beforeScene(client);

		this.viewport = viewport;
		faces.clear();
		labels.clear();
		Graphics2D g = (Graphics2D) graphics.create();
		try
		{
			g.clip(viewport);
			g.setColor(new Color(client.getSkyboxColor() & 0xFFFFFF));
			g.fill(viewport);
			paintGround(g, at);
			if (destination != null)
			{
				int x = destination.getX() & ~127;
				int y = destination.getY() & ~127;
				g.setColor(Color.YELLOW);
				line(g, x, y, 0, x + 128, y, 0);
				line(g, x + 128, y, 0, x + 128, y + 128, 0);
				line(g, x + 128, y + 128, 0, x, y + 128, 0);
				line(g, x, y + 128, 0, x, y, 0);
			}
			WorldView view = client.getTopLevelWorldView();
			for (SceneObject object : objects)
			{
				if (callbacks.drawObject(view.getScene(), object))
				{
					add(object.model, object.getLocalLocation(), 0, null);
				}
			}
			for (ScenePlayer player : players)
			{
				if (callbacks.addEntity(player, false))
				{
					add(player.model, player.getLocalLocation(), 0, player.getName());
				}
			}
			if (callbacks.addEntity(local, false))
			{
				add(local.getModel(), at, 0, local.getName());
			}
			others.run();
			faces.sort(Comparator.comparingDouble((Face face) -> face.depth()).reversed());
			for (Face face : faces)
			{
				g.setColor(new Color(face.argb(), true));
				g.fill(face.shape());
			}
			g.setFont(font);
			for (Label label : labels)
			{
				String text = PlayerOverlayName.text(label.name);
				double[] p = screen(label.at);
				g.setColor(Color.WHITE);
				g.drawString(text, (int) p[0] - g.getFontMetrics().stringWidth(text) / 2, (int) p[1]);
			}
		}
		finally
		{
			g.dispose();
		}
	}

	/** A ground plane around the player, with the tile grid near it. */
	private void paintGround(Graphics2D g, LocalPoint at)
	{
		int x0 = at.getX() - GROUND_RADIUS;
		int y0 = at.getY() - GROUND_RADIUS;
		int x1 = at.getX() + GROUND_RADIUS;
		int y1 = at.getY() + GROUND_RADIUS;
		// In this stub the ground, the grid lines and the destination square all lie flat at
		// height 0, while models stand on the tile height. The client's terrain follows the
		// heights of its tiles.
		Path2D ground = polygon(clip(new double[][]{view(x0, y0, 0), view(x1, y0, 0), view(x1, y1, 0), view(x0, y1, 0)}));
		if (ground != null)
		{
			g.setColor(new Color(0x4A7A2E));
			g.fill(ground);
		}
		g.setColor(new Color(0x3C6425));
		int tileX = at.getSceneX();
		int tileY = at.getSceneY();
		int low = -GRID_RADIUS * 128;
		int high = (GRID_RADIUS + 1) * 128;
		for (int i = -GRID_RADIUS; i <= GRID_RADIUS + 1; i++)
		{
			int x = (tileX + i) * 128;
			int y = (tileY + i) * 128;
			line(g, x, tileY * 128 + low, 0, x, tileY * 128 + high, 0);
			line(g, tileX * 128 + low, y, 0, tileX * 128 + high, y, 0);
		}
	}

	/** Adds a model's faces to the scene being drawn, turned to the orientation and standing on the ground at the point. */
	void add(Model model, LocalPoint at, int orientation, String name)
	{
		if (model == null || at == null)
		{
			return;
		}
		int ground = height(at);
		double sin = Math.sin(angle(orientation));
		double cos = Math.cos(angle(orientation));
		float[] vx = model.getVerticesX();
		float[] vy = model.getVerticesY();
		float[] vz = model.getVerticesZ();
		double[][] points = new double[model.getVerticesCount()][];
		for (int v = 0; v < points.length; v++)
		{
			// A model's front is its -z side and its left the +x side; orientation 0 faces north.
			points[v] = view(at.getX() - vx[v] * cos + vz[v] * sin, at.getY() - vx[v] * sin - vz[v] * cos, ground + vy[v]);
		}
		int[] a = model.getFaceIndices1();
		int[] b = model.getFaceIndices2();
		int[] c = model.getFaceIndices3();
		int[] colors = model.getFaceColors1();
		short[] textures = model.getFaceTextures();
		byte[] transparencies = model.getFaceTransparencies();
		for (int f = 0; f < model.getFaceCount(); f++)
		{
			double[][] corners = clip(new double[][]{points[a[f]], points[b[f]], points[c[f]]});
			Path2D shape = polygon(corners);
			if (shape == null)
			{
				continue;
			}
			// Each face gets one flat colour. A textured face takes its texture's default colour
			// from TEXTURES, and any other face takes its first colour. The client instead draws
			// texture images and blends the three face colours across the face.
			int hsl = textures != null && textures[f] != -1 ? TEXTURES.getDefaultColor(textures[f])
				: colors != null ? colors[f] : JagexColor.packHSL(0, 0, 64);
			// Flat shading: faces turned up or towards the south-west are lit best.
			float[] n = GeneratedModels.normal(vx, vy, vz, a[f], b[f], c[f]);
			double nx = n[0];
			double ny = n[1];
			double nz = n[2];
			double light = Math.abs(0.4 * nx - 0.8 * ny + 0.45 * nz) / Math.max(1e-9, Math.sqrt(nx * nx + ny * ny + nz * nz));
			double depth = 0;
			for (double[] corner : corners)
			{
				depth += corner[2] / corners.length;
			}
			int alpha = transparencies == null ? 255 : 255 - (transparencies[f] & 0xFF);
			faces.add(new Face(shape, depth, alpha << 24 | shade(GeneratedModels.rgb(hsl), 0.55 + 0.45 * Math.min(1, light))));
		}
		double[] head = view(at.getX(), at.getY(), ground - model.getModelHeight() - 24);
		if (name != null && head[2] >= NEAR)
		{
			labels.add(new Label(name, head));
		}
	}

	private void line(Graphics2D g, double x0, double y0, double z0, double x1, double y1, double z1)
	{
		double[] p = view(x0, y0, z0);
		double[] q = view(x1, y1, z1);
		if (p[2] < NEAR && q[2] < NEAR)
		{
			return;
		}
		if (p[2] < NEAR || q[2] < NEAR)
		{
			double[] in = p[2] < NEAR ? q : p;
			double[] out = p[2] < NEAR ? p : q;
			double ratio = (NEAR - in[2]) / (out[2] - in[2]);
			out = new double[]{in[0] + (out[0] - in[0]) * ratio, in[1] + (out[1] - in[1]) * ratio, NEAR};
			p = in;
			q = out;
		}
		double[] s = screen(p);
		double[] t = screen(q);
		g.draw(new java.awt.geom.Line2D.Double(s[0], s[1], t[0], t[1]));
	}

	/** A scene point as seen from the camera: {right, down, depth}. */
	private double[] view(double x, double y, double z)
	{
		double dx = x - cameraX;
		double dy = y - cameraY;
		double dz = z - cameraZ;
		double a = angle(yaw);
		double b = angle(pitch);
		double right = dx * Math.cos(a) + dy * Math.sin(a);
		double ahead = -dx * Math.sin(a) + dy * Math.cos(a);
		return new double[]{right, dz * Math.cos(b) - ahead * Math.sin(b), ahead * Math.cos(b) + dz * Math.sin(b)};
	}

	private double[] screen(double[] point)
	{
		return new double[]{viewport.getCenterX() + point[0] * zoom / point[2], viewport.getCenterY() + point[1] * zoom / point[2]};
	}

	/** The part of a polygon in front of the near plane. */
	private static double[][] clip(double[][] polygon)
	{
		List<double[]> kept = new ArrayList<>();
		double[] previous = polygon[polygon.length - 1];
		for (double[] point : polygon)
		{
			if (point[2] >= NEAR != previous[2] >= NEAR)
			{
				double ratio = (NEAR - previous[2]) / (point[2] - previous[2]);
				kept.add(new double[]{previous[0] + (point[0] - previous[0]) * ratio, previous[1] + (point[1] - previous[1]) * ratio, NEAR});
			}
			if (point[2] >= NEAR)
			{
				kept.add(point);
			}
			previous = point;
		}
		return kept.toArray(new double[0][]);
	}

	private Path2D polygon(double[][] corners)
	{
		if (corners.length < 3)
		{
			return null;
		}
		Path2D.Double path = new Path2D.Double();
		for (int i = 0; i < corners.length; i++)
		{
			double[] s = screen(corners[i]);
			if (i == 0)
			{
				path.moveTo(s[0], s[1]);
			}
			else
			{
				path.lineTo(s[0], s[1]);
			}
		}
		path.closePath();
		return path;
	}

	private int height(LocalPoint at)
	{
		return Perspective.getTileHeight(client, at, client.getTopLevelWorldView().getPlane());
	}

	private static double angle(int units)
	{
		return (units & 2047) * Math.PI / 1024;
	}

	/** The centre of a world tile as a point of the world view. */
	static LocalPoint local(WorldView view, WorldPoint point)
	{
		return new LocalPoint((point.getX() - view.getBaseX()) * 128 + 64, (point.getY() - view.getBaseY()) * 128 + 64, view);
	}

	// ---- console

	/** camera [lock on|off | mode N], spawn object ID X Y, spawn player NAME X Y. */
	void command(String name, String[] args, PrintStream out)
	{
		if (name.equals("spawn"))
		{
			WorldPoint point = new WorldPoint(Integer.parseInt(args[2]), Integer.parseInt(args[3]), client.getTopLevelWorldView().getPlane());
			if (args[0].equalsIgnoreCase("object"))
			{
				objects.add(new SceneObject(Integer.parseInt(args[1]), point));
			}
			else if (args[0].equalsIgnoreCase("player"))
			{
				players.add(new ScenePlayer(client, args[1].replace('_', '\u00A0'), 0, point));
			}
			else
			{
				throw new IllegalArgumentException("spawn object or player");
			}
			out.println("Spawned " + args[0].toLowerCase(Locale.ROOT) + " " + args[1] + " at " + point);
			return;
		}
		if (args.length >= 2 && args[0].equalsIgnoreCase("lock"))
		{
			locked = args[1].equalsIgnoreCase("on");
		}
		else if (args.length >= 2 && args[0].equalsIgnoreCase("mode"))
		{
			mode = Integer.parseInt(args[1]);
		}
		else if (args.length > 0)
		{
			throw new IllegalArgumentException("unknown camera setting " + args[0]);
		}
		out.println("Camera " + (firstPerson ? "first person" : "normal") + " at " + cameraX + "," + cameraY + "," + cameraZ
			+ " yaw " + yaw + " pitch " + pitch + " zoom " + zoom + (locked ? " locked" : "") + (mode != 0 ? " mode " + mode : ""));
		Player local = client.getLocalPlayer();
		out.println("Player at " + (local == null ? "(not logged in)" : local.getWorldLocation()));
	}

	// ---- colours

	private static int shade(int rgb, double factor)
	{
		return (int) ((rgb >> 16 & 255) * factor) << 16 | (int) ((rgb >> 8 & 255) * factor) << 8 | (int) ((rgb & 255) * factor);
	}

	// ---- generated models

	/**
	 * A plain player model made of boxes, standing on y = 0 (y points down) and facing -z, its left
	 * side at +x. Vertex labels: 17-19 the left upper arm, forearm and hand, 22-24 the right ones,
	 * 50 and 51 the blade and hilt of the sword held in the right hand; the body is label 0.
	 */
	static BoxModel playerModel(int shirtHue)
	{
		short skin = JagexColor.packHSL(5, 3, 84);
		short shirt = JagexColor.packHSL(shirtHue, 5, 48);
		short trousers = JagexColor.packHSL(7, 2, 30);
		short hilt = JagexColor.packHSL(6, 3, 24);
		return new BoxModel.Builder()
			.box(-22, 0, -8, -4, -90, 8, trousers, 0)
			.box(4, 0, -8, 22, -90, 8, trousers, 0)
			.box(-26, -90, -12, 26, -160, 12, shirt, 0)
			.box(-14, -160, -14, 14, -200, 14, skin, 0)
			.box(26, -154, -2, 36, -112, 10, shirt, 17)
			.box(25, -118, -70, 37, -104, 4, skin, 18)
			.box(24, -122, -86, 38, -100, -70, skin, 19)
			.box(-36, -154, -2, -26, -112, 10, shirt, 22)
			.box(-37, -118, -70, -25, -104, 4, skin, 23)
			.box(-38, -122, -86, -24, -100, -70, skin, 24)
			.textured(METAL).box(-33, -126, -82, -29, -230, -74, JagexColor.packHSL(0, 0, 90), 50)
			.textured(-1).box(-40, -126, -84, -22, -120, -72, hilt, 51)
			.build();
	}

	/** A lit model of boxes with first-person vertex labels and face textures; faces are flat (colours 3 are -1). */
	static final class BoxModel extends GeneratedModels.Lit implements FirstPersonModelAccess
	{
		private final short[] textures;
		private final int[][] labels;

		private BoxModel(float[] x, float[] y, float[] z, int[] a, int[] b, int[] c, int[] colors, short[] textures,
			int[][] labels)
		{
			super(x, y, z, a, b, c, colors, null);
			this.textures = textures;
			this.labels = labels;
		}

		@Override
		public int[][] firstPersonVertexLabels()
		{
			return labels;
		}

		@Override
		public short[] getFaceTextures()
		{
			return textures;
		}

		static final class Builder
		{
			private final List<Float> x = new ArrayList<>();
			private final List<Float> y = new ArrayList<>();
			private final List<Float> z = new ArrayList<>();
			private final List<int[]> faces = new ArrayList<>();
			private final List<List<Integer>> labels = new ArrayList<>();
			private int texture = -1;

			Builder textured(int texture)
			{
				this.texture = texture;
				return this;
			}

			/** A box between two corners, of one colour (packed HSL), its vertices under the label. */
			Builder box(int x0, int y0, int z0, int x1, int y1, int z1, short color, int label)
			{
				int first = x.size();
				while (labels.size() <= label)
				{
					labels.add(new ArrayList<>());
				}
				for (int v = 0; v < 8; v++)
				{
					x.add((float) ((v & 1) == 0 ? x0 : x1));
					y.add((float) ((v & 2) == 0 ? y0 : y1));
					z.add((float) ((v & 4) == 0 ? z0 : z1));
					labels.get(label).add(first + v);
				}
				for (int[] quad : GeneratedModels.BOX_QUADS)
				{
					faces.add(new int[]{first + quad[0], first + quad[1], first + quad[2], color, texture});
					faces.add(new int[]{first + quad[0], first + quad[2], first + quad[3], color, texture});
				}
				return this;
			}

			BoxModel build()
			{
				short[] textures = new short[faces.size()];
				for (int f = 0; f < textures.length; f++)
				{
					textures[f] = (short) faces.get(f)[4];
				}
				int[][] groups = new int[labels.size()][];
				for (int group = 0; group < groups.length; group++)
				{
					groups[group] = labels.get(group).stream().mapToInt(Integer::intValue).toArray();
				}
				return new BoxModel(floats(x), floats(y), floats(z), column(0), column(1), column(2), column(3), textures,
					groups);
			}

			private int[] column(int index)
			{
				return faces.stream().mapToInt(face -> face[index]).toArray();
			}

			private static float[] floats(List<Float> values)
			{
				float[] array = new float[values.size()];
				for (int i = 0; i < array.length; i++)
				{
					array[i] = values.get(i);
				}
				return array;
			}
		}
	}

	/** An object placed in the scene in its own loc model. */
	private final class SceneObject implements GameObject
	{
		final Model model;
		final WorldPoint point;

		SceneObject(int id, WorldPoint point)
		{
			this.model = ((ik) client.getObjectDefinition(id)).ax(10, 0).light();
			this.point = point;
		}

		LocalPoint getLocalLocation()
		{
			return local(client.getTopLevelWorldView(), point);
		}

		@Override
		public Renderable getRenderable()
		{
			return model;
		}
	}

	/** A player standing in the scene in a generated player model: the local player or another one. */
	static class ScenePlayer implements Player, PlayerComposition
	{
		private final client client;
		private final String name;
		final Model model;
		WorldPoint world;
		private int modelHeight;

		ScenePlayer(client client, String name, int shirtHue, WorldPoint world)
		{
			this.client = client;
			this.name = name;
			this.model = playerModel(shirtHue);
			this.world = world;
		}

		@Override
		public PlayerComposition getPlayerComposition()
		{
			return this;
		}

		/**
		 * Gender, NPC transform and interacting actor are fixed here at 0, -1 and none. A client
		 * player reports its own appearance, transform and target.
		 */
		@Override
		public int getGender()
		{
			return 0;
		}

		@Override
		public int getTransformedNpcId()
		{
			return -1;
		}

		@Override
		public String getName()
		{
			return name;
		}

		@Override
		public WorldView getWorldView()
		{
			return client.getTopLevelWorldView();
		}

		@Override
		public LocalPoint getLocalLocation()
		{
			return local(client.getTopLevelWorldView(), world);
		}

		@Override
		public WorldPoint getWorldLocation()
		{
			return world;
		}

		@Override
		public Actor getInteracting()
		{
			return null;
		}

		@Override
		public Model getModel()
		{
			return model;
		}

		@Override
		public int getModelHeight()
		{
			return modelHeight;
		}

		@Override
		public void setModelHeight(int modelHeight)
		{
			this.modelHeight = modelHeight;
		}
	}

	private record Label(String name, double[] at)
	{
	}

	private record Face(Path2D shape, double depth, int argb)
	{
	}
}
