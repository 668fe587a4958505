/*
 * Tests the mapper's rejection of bad hiscore responses. Each case builds a small JSON response
 * and checks the exact message of the IOException that map throws. The cases cover the response
 * envelope, the player list, the names and the numeric fields.
 */
package net.runelite.client.hiscore;

import com.google.gson.JsonParser;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class LanvitixHiscoreMapperTest
{
	private static String fails(String name, String json)
	{
		return assertThrows(IOException.class, () -> LanvitixHiscoreMapper.map(name, JsonParser.parseString(json)))
			.getMessage();
	}

	private static String player(String fields)
	{
		// Builds a successful response with one player called Foo Bar, empty bosses and the given
		// extra fields.
		return "{\"ok\":true,\"players\":[{\"username\":\"Foo Bar\",\"bosses\":{}," + fields + "}]}";
	}

	@Test
	void rejectsBadResponses()
	{
		assertEquals("A Lanvitix username is required", fails("  ", "{\"ok\":true,\"players\":[]}"));
		assertEquals("Invalid Lanvitix response", fails("a", "[]"));
		assertEquals("Lanvitix hiscores response was not successful", fails("a", "{\"ok\":false,\"players\":[]}"));
		// ok must be the boolean true; the string "true" is refused.
		assertEquals("Lanvitix hiscores response was not successful", fails("a", "{\"ok\":\"true\",\"players\":[]}"));
		assertEquals("Lanvitix player list is missing or invalid", fails("a", "{\"ok\":true,\"players\":{}}"));
		assertEquals("Lanvitix player search may be truncated",
			fails("a", "{\"ok\":true,\"players\":[" + "{},".repeat(9_999) + "{}]}"));
		assertEquals("Lanvitix player name is missing or invalid",
			fails("a", "{\"ok\":true,\"players\":[{\"username\":\"a\"},{\"username\":\" _ \"}]}"));
		assertEquals("Lanvitix returned ambiguous player names",
			fails("foo bar", "{\"ok\":true,\"players\":[{\"username\":\"Foo_Bar\"},{\"username\":\"foo  BAR\"}]}"));
	}

	@Test
	void rejectsBadPlayerFields()
	{
		assertEquals("Invalid Lanvitix skills", fails("Foo Bar", "{\"ok\":true,\"players\":[{\"username\":\"Foo Bar\"}]}"));
		assertEquals("Invalid Lanvitix attack", fails("Foo Bar", player("\"skills\":{\"attack\":99}")));
		assertEquals("Invalid Lanvitix numeric field: totalXp", fails("Foo Bar", player("\"skills\":{},\"totalXp\":\"12\"")));
		assertEquals("Invalid Lanvitix numeric field: totalXp", fails("Foo Bar", player("\"skills\":{},\"totalXp\":-1")));
		// A numeric field must be a whole number of zero or more; a string, a negative or a
		// fraction gives the same error.
		assertEquals("Invalid Lanvitix numeric field: totalXp", fails("Foo Bar", player("\"skills\":{},\"totalXp\":12.5")));
		assertEquals("Lanvitix totalLevel exceeds its supported range",
			fails("Foo Bar", player("\"skills\":{},\"totalLevel\":2147483648")));
	}
}
