/*
 * Integration tests for the first-person camera plugin, sharing one TestProgram across all tests.
 * @BeforeAll starts it, enables the plugin and logs in. Each test then restores the view setting
 * and canvas focus, because tests toggle both. Tests drive keys, mouse, config and camera commands
 * and read the "camera" dump or rendered pixels. Some call plugin classes directly on the client
 * thread through onClientThread. Tests that change other settings put them back themselves, since
 * later tests inherit the state.
 */
package net.runelite.client.plugins.firstperson;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Canvas;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.runelite.api.Client;
import net.runelite.client.TestProgram;
import net.runelite.client.callback.ClientThread;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FirstPersonPluginTest
{
	/**
	 * Pulls yaw and pitch as integers out of the "camera" dump for the drag test.
	 */
	private static final Pattern ANGLES = Pattern.compile("yaw (\\d+) pitch (\\d+)");

	@TempDir
	static Path home;

	private static TestProgram program;

	@BeforeAll
	static void start() throws Exception
	{
		program = TestProgram.start(home);
		// Enabled before login, so the plugin is already running when the player enters the game.
		program.execute("enable Lanvitix First Person");
		program.execute("login Zezima");
	}

	@AfterAll
	static void stop() throws Exception
	{
		program.close();
	}

	@BeforeEach
	void firstPersonReady()
	{
		// Reset before every test because ctrlShiftFTogglesTheNormalCamera flips this setting and
		// cameraValuesAreClamped disables the plugin.
		program.execute("config set slayorafirstperson firstPersonView true");
		program.execute("focus on");
	}

	/**
	 * Queues the task on the client thread, sleeps 20 ms through the program so the client can run
	 * it, then join() blocks until the task's value is set, however long that takes.
	 */
	private static <T> T onClientThread(Supplier<T> task)
	{
		CompletableFuture<T> result = new CompletableFuture<>();
		program.get(ClientThread.class).invokeLater(() -> result.complete(task.get()));
		program.execute("sleep 20");
		return result.join();
	}

	@Test
	void frameShowsTheTitleAndTheArmsButNotThePlayer() throws Exception
	{
		BufferedImage frame = program.render();
		// The overlay's accent bar is gold in first person, and its text names the mode and the controls.
		assertEquals(0xDBB86F, frame.getRGB(17, 30) & 0xFFFFFF);
		// The camera sits in the player's head: drawn, the head would fill the view; the sky shows instead.
		int sky = program.get(Client.class).getSkyboxColor() & 0xFFFFFF;
		// Pixel 260,100 must be exactly the skybox colour, meaning nothing of the player was drawn
		// there.
		assertEquals(sky, frame.getRGB(260, 100) & 0xFFFFFF);
		// The view model's blue sleeve at the lower left of the viewport.
		int sleeve = frame.getRGB(100, 320);
		// Blue must exceed red by more than 60 at that point to count as the sleeve.
		assertTrue((sleeve & 0xFF) > (sleeve >> 16 & 0xFF) + 60, Integer.toHexString(sleeve));
	}

	@Test
	void ctrlShiftFTogglesTheNormalCamera()
	{
		program.execute("key press ctrl+shift+f");
		program.execute("key release ctrl+shift+f");
		// The 60 ms sleep lets the client process the key before the setting and the camera dump
		// are read.
		program.execute("sleep 60");
		assertEquals("slayorafirstperson.firstPersonView = false\n", program.execute("config get slayorafirstperson firstPersonView"));
		assertTrue(program.execute("camera").startsWith("Camera normal at "));
		program.execute("key press ctrl+shift+f");
		program.execute("key release ctrl+shift+f");
		program.execute("sleep 60");
		// No config reset is needed afterwards, because firstPersonReady sets the view back to
		// true before the next test.
		assertTrue(program.execute("camera").startsWith("Camera first person at "));
	}

	@Test
	void middleDragTurnsAndTiltsTheCamera()
	{
		program.execute("config set slayorafirstperson eyeViewControls false");
		Matcher before = ANGLES.matcher(program.execute("camera"));
		program.execute("mouse press 260 170 middle");
		program.execute("mouse drag 300 200 middle");
		program.execute("mouse release 300 200 middle");
		program.execute("sleep 60");
		Matcher after = ANGLES.matcher(program.execute("camera"));
		program.execute("config set slayorafirstperson eyeViewControls true");
		assertTrue(before.find() && after.find());
		// 40 pixels right and 30 down at sensitivity 2.
		assertEquals((Integer.parseInt(before.group(1)) - 80) & 2047, Integer.parseInt(after.group(1)));
		assertEquals(Math.min(480, Integer.parseInt(before.group(2)) + 60), Integer.parseInt(after.group(2)));
	}

	@Test
	void forwardWalksThePlayer()
	{
		Client client = program.get(Client.class);
		// The second line of the camera dump is compared before and after the tick.
		String before = program.execute("camera").split("\n")[1];
		assertTrue(onClientThread(() ->
		{
			// Run on the client thread with the camera's current yaw and the values 1 and 0; the
			// result reports whether a walk destination was set.
			new FirstPersonMovement().update(client, FirstPersonCamera.getYaw(), 1, 0);
			return client.getLocalDestinationLocation() != null;
		}));
		// One tick lets the player start moving, so the second dump line changes.
		program.execute("tick");
		assertNotEquals(before, program.execute("camera").split("\n")[1]);
	}

	@Test
	void wheelChangesTheViewScaleAndItsSetting()
	{
		program.execute("config set slayorafirstperson viewScale 50");
		program.execute("mouse wheel 260 170 2");
		program.execute("sleep 60");
		// Two wheel notches take the setting from 50 to 40, 5 per notch, and the camera's zoom
		// follows.
		assertEquals("slayorafirstperson.viewScale = 40\n", program.execute("config get slayorafirstperson viewScale"));
		assertTrue(program.execute("camera").contains(" zoom 204"));
	}

	@Test
	void lockedCameraOrOtherCameraModeShowsTheStatus() throws Exception
	{
		for (String state : new String[]{"lock on", "mode 1"})
		{
			program.execute("camera " + state);
			program.execute("sleep 60");
			assertTrue(program.execute("camera").startsWith("Camera normal at "));
			// The grey accent bar of the normal camera, whose text reads that first person resumes later.
			assertEquals(0xAEB8C2, program.render().getRGB(17, 30) & 0xFFFFFF, state);
			// Each state is undone before the next pass so the mode check starts from the normal
			// state.
			program.execute(state.equals("lock on") ? "camera lock off" : "camera mode 0");
		}
	}

	@Test
	void controlsNeedFocusAndAFreeViewportCentre()
	{
		Client client = program.get(Client.class);
		Canvas canvas = client.getCanvas();
		// The centre event is on the client canvas at 260,171; the corner event is at 20,20; the
		// same centre point on a new Canvas stands for input from another component.
		MouseEvent centre = new MouseEvent(canvas, MouseEvent.MOUSE_MOVED, 0, 0, 260, 171, 0, false);
		MouseEvent corner = new MouseEvent(canvas, MouseEvent.MOUSE_MOVED, 0, 0, 20, 20, 0, false);
		MouseEvent elsewhere = new MouseEvent(new Canvas(), MouseEvent.MOUSE_MOVED, 0, 0, 260, 171, 0, false);
		Supplier<FirstPersonControlContext> capturing = () -> FirstPersonControlContext.read(client, true, true);

		FirstPersonControlContext ready = onClientThread(capturing);
		// With both flags true at the centre, the player can move and capture, but an event from
		// another component cannot look.
		assertTrue(ready.canMove() && ready.canCapture(centre) && !ready.canLook(elsewhere));
		FirstPersonControlContext looking = onClientThread(() -> FirstPersonControlContext.read(client, true, false));
		assertTrue(looking.canLook(centre) && !looking.canMove() && !looking.canCapture(centre));
		assertFalse(onClientThread(() -> FirstPersonControlContext.read(client, false, true)).canLook(centre));

		program.execute("varc 5 1");
		FirstPersonControlContext typing = onClientThread(capturing);
		// The context is captured while varc 5 is 1, so resetting the varc right away does not
		// change what is asserted.
		program.execute("varc 5 0");
		assertTrue(typing.canLook(centre) && !typing.canMove());

		// The widget covers 200..300 by 100..200, which contains the centre but not the corner,
		// and is hidden again right after the context is read.
		program.execute("widget 300 0 pos 200 100 size 100 100 scrollheight 200");
		FirstPersonControlContext covered = onClientThread(capturing);
		program.execute("widget 300 0 hidden true");
		assertTrue(!covered.canLook(centre) && covered.canLook(corner) && !covered.canMove());

		program.execute("focus off");
		// The next test's firstPersonReady turns focus back on.
		assertFalse(onClientThread(capturing).canLook(centre));
	}

	@Test
	void cameraValuesAreClamped()
	{
		// Stopped, the plugin no longer pushes its settings into the camera each frame.
		program.execute("disable Lanvitix First Person");
		try
		{
			FirstPersonCamera.setPitch(1000);
			assertEquals(FirstPersonCamera.MAX_PITCH, FirstPersonCamera.getPitch());
			FirstPersonCamera.setPitch(-1000);
			assertEquals(FirstPersonCamera.MIN_PITCH, FirstPersonCamera.getPitch());
			FirstPersonCamera.setYaw(-1);
			// Yaw wraps modulo 2048: -1 reads as 2047 and 2048 as 0.
			assertEquals(2047, FirstPersonCamera.getYaw());
			FirstPersonCamera.setYaw(2048);
			assertEquals(0, FirstPersonCamera.getYaw());
			FirstPersonCamera.setViewScale(0);
			// View scale is held within 10..100.
			assertEquals(10, FirstPersonCamera.getViewScale());
			FirstPersonCamera.setViewScale(500);
			assertEquals(100, FirstPersonCamera.getViewScale());
			FirstPersonCamera.setEyeHeight(0);
			int standing = FirstPersonCamera.getEyeOffset();
			FirstPersonCamera.setEyeHeight(100);
			// Heights of 100 and -100 move the eye offset by 64 either way from the offset at
			// height 0.
			assertEquals(standing + 64, FirstPersonCamera.getEyeOffset());
			FirstPersonCamera.setEyeHeight(-100);
			assertEquals(standing - 64, FirstPersonCamera.getEyeOffset());
			FirstPersonCamera.setCameraDistance(640);
			FirstPersonCamera.zoomCamera(2);
			// From 640, a zoom of 2 gives 736.
			assertEquals(736, FirstPersonCamera.getCameraDistance());
			FirstPersonCamera.zoomCamera(Integer.MAX_VALUE);
			// An extreme step pins the distance at the bound rather than overflowing past it.
			assertEquals(FirstPersonCamera.MAX_CAMERA_DISTANCE, FirstPersonCamera.getCameraDistance());
			FirstPersonCamera.zoomCamera(Integer.MIN_VALUE);
			assertEquals(FirstPersonCamera.MIN_CAMERA_DISTANCE, FirstPersonCamera.getCameraDistance());
		}
		finally
		{
			// Puts back the defaults the other shared-program tests expect, even if an assert
			// above failed.
			FirstPersonCamera.setPitch(0);
			FirstPersonCamera.setYaw(0);
			FirstPersonCamera.setViewScale(50);
			FirstPersonCamera.setEyeHeight(0);
			FirstPersonCamera.setCameraDistance(FirstPersonCamera.DEFAULT_CAMERA_DISTANCE);
			program.execute("enable Lanvitix First Person");
		}
	}
}
