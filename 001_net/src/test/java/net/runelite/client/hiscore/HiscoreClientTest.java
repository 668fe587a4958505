/*
 * Tests the hiscore client against a local hiscore service. The service is started on a free port
 * for each test and its address is passed in through a system property. Covers name normalisation,
 * not-found results, refused names and a service that fails.
 */
package net.runelite.client.hiscore;

import com.google.inject.Guice;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import lanvitix.standin.HiscoreService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class HiscoreClientTest
{
	private HttpServer server;
	private HiscoreClient client;

	@BeforeEach
	void start() throws IOException
	{
		// null starts the service with its default player data.
		serve(null);
		client = Guice.createInjector().getInstance(HiscoreClient.class);
	}

	@AfterEach
	void stop()
	{
		server.stop(0);
		// Clearing the property keeps the address of this test's service out of later tests.
		System.clearProperty("lanvitix.hiscore.url");
	}

	private void serve(Path dataFile) throws IOException
	{
		// Stops the earlier service before starting another, so a test that calls serve again
		// leaves only one running.
		if (server != null)
		{
			server.stop(0);
		}
		// Port 0 lets the system choose a free port; the URL uses the port that was actually
		// bound.
		server = HiscoreService.start(0, dataFile);
		System.setProperty("lanvitix.hiscore.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	@Test
	void findsPlayerByOtherSpellings() throws IOException
	{
		// An underscore instead of a space, padding, doubled spaces and a different case must all
		// find the same player.
		for (String name : new String[]{"Foo_Bar", " foo  bar "})
		{
			HiscoreResult result = client.lookup(name);
			assertEquals("Foo Bar", result.getPlayer());
			Skill overall = result.getSkills().get(HiscoreSkill.OVERALL);
			assertEquals(12, overall.getRank());
			assertEquals(1904, overall.getLevel());
			assertEquals(66, result.getSkills().get(HiscoreSkill.RUNECRAFT).getLevel());
			assertEquals(7, result.getSkills().get(HiscoreSkill.TZTOK_JAD).getLevel());
		}
	}

	@Test
	void unknownNameIsNotFound() throws IOException
	{
		// "foo" finds Foo Bar and Foo Barrow; neither is "foo ba".
		assertNull(client.lookup("Foo Ba"));
	}

	@Test
	void emptyNameIsRefused()
	{
		// A name that is only a space and an underscore counts as empty; a name that only has
		// punctuation counts as invalid.
		assertEquals("A Lanvitix username is required",
			assertThrows(IOException.class, () -> client.lookup(" _ ")).getMessage());
		assertEquals("A valid Lanvitix username is required",
			assertThrows(IOException.class, () -> client.lookup("!?")).getMessage());
	}

	@Test
	void serviceErrorIsReported(@TempDir Path dir) throws IOException
	{
		Path broken = dir.resolve("players.json");
		// A data file with broken JSON makes the service answer HTTP 500, and the client reports
		// that status.
		Files.writeString(broken, "[{");
		serve(broken);
		assertEquals("Lanvitix hiscores request failed: HTTP 500",
			assertThrows(IOException.class, () -> client.lookup("Foo Bar")).getMessage());
	}
}
