/*
 * Decodes the sales board state that the server stores in a block of varps: a schema marker, a
 * commit counter, a byte length, and the UTF-8 JSON text packed four bytes per int. decode checks
 * the header, unpacks and strictly decodes the bytes, and then parses the JSON. The constructor
 * and the nested types read every field through helpers that throw IllegalArgumentException when a
 * field is missing, has the wrong type, or is out of range. The result is immutable and stamped
 * with acceptedNanos, which fresh uses for a 90-second validity window.
 */
package net.runelite.client.plugins.slayorasales;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.runelite.client.util.Text;

final class LanvitixSalesSnapshot
{
	static final int SCHEMA_VARP = 20260;
	static final int COMMIT_VARP = 20261;
	static final int LENGTH_VARP = 20262;
	/**
	 * FIRST_WORD through LAST_WORD is 24358 - 20263 + 1 = 4096 ints, which is 16384 bytes and
	 * equals MAX_BYTES.
	 */
	static final int FIRST_WORD = 20263;
	static final int LAST_WORD = 24358;
	static final int MAX_BYTES = 16 * 1024;
	static final int SCHEMA = 1397965313;
	/**
	 * 90 seconds in nanoseconds.
	 */
	static final long STALE_NANOS = 90_000_000_000L;

	final int version;
	final int commit;
	final int page;
	final int pages;
	final int ownPage;
	final int ownPages;
	final int total;
	final int ackNonce;
	final long revision;
	final long acceptedNanos;
	final String account;
	final String message;
	final boolean ackOk;
	final List<CatalogItem> catalog;
	final List<Offer> offers;
	final List<Offer> mine;
	final List<BuyerRequest> requests;
	/**
	 * Catalog lookup by item id, used by item() and to check that offers and requests name known
	 * items.
	 */
	private final Map<Integer, CatalogItem> items;

	static final class CatalogItem
	{
		final int id;
		final int min;
		final int max;
		final String name;

		/**
		 * The lower bound for max is min, so a range with max below min is rejected.
		 */
		CatalogItem(JsonObject object)
		{
			id = integer(object, "id", 1, 65534);
			name = text(object, "name", 128);
			min = integer(object, "min", 1, Integer.MAX_VALUE);
			max = integer(object, "max", min, Integer.MAX_VALUE);
		}

		@Override
		public String toString()
		{
			return name;
		}
	}

	static final class Offer
	{
		final String id;
		final String seller;
		final String side;
		final int item;
		final int price;
		final int quantity;
		final long created;
		final long expires;
		final boolean mine;
		final boolean online;

		Offer(JsonObject object, int version)
		{
			id = identifier(object, "id");
			seller = text(object, "seller", 64);
			item = integer(object, "item", 1, 65534);
			price = integer(object, "price", 1, Integer.MAX_VALUE);
			side = side(object, version);
			quantity = quantity(object, version);
			created = number(object, "created", 0, Long.MAX_VALUE);
			// expires is bounded below by created, so an offer never expires before it was made.
			expires = number(object, "expires", created, Long.MAX_VALUE);
			mine = bool(object, "mine");
			online = bool(object, "online");
		}
	}

	static final class BuyerRequest
	{
		final String id;
		final String offer;
		final String buyer;
		final String side;
		final int item;
		final int price;
		final int quantity;
		final long created;

		BuyerRequest(JsonObject object, int version)
		{
			id = identifier(object, "id");
			offer = identifier(object, "offer");
			buyer = text(object, "buyer", 64);
			item = integer(object, "item", 1, 65534);
			price = integer(object, "price", 1, Integer.MAX_VALUE);
			side = side(object, version);
			quantity = quantity(object, version);
			created = number(object, "created", 0, Long.MAX_VALUE);
		}
	}

	private LanvitixSalesSnapshot(JsonObject root, int commit, long acceptedNanos)
	{
		// version and items must be set before readOffers and the request loop run, because both
		// read them.
		version = integer(root, "v", 1, 2);
		this.commit = commit;
		this.acceptedNanos = acceptedNanos;
		revision = number(root, "rev", 0, Long.MAX_VALUE);
		account = text(root, "account", 64);
		pages = integer(root, "pages", 1, Integer.MAX_VALUE);
		// page is bounded by pages - 1: with pages = 3, only 0, 1 or 2 is accepted.
		page = integer(root, "page", 0, pages - 1);
		ownPages = integer(root, "ownPages", 1, Integer.MAX_VALUE);
		ownPage = integer(root, "ownPage", 0, ownPages - 1);
		total = integer(root, "total", 0, Integer.MAX_VALUE);

		JsonObject ack = object(root.get("ack"));
		ackNonce = integer(ack, "nonce", 0, Integer.MAX_VALUE);
		ackOk = bool(ack, "ok");
		message = text(ack, "message", 512);

		items = new HashMap<>();
		List<CatalogItem> localCatalog = new ArrayList<>();
		// At most 64 catalog entries are accepted, and a repeated id rejects the whole snapshot.
		for (JsonElement element : array(root, "catalog", 64))
		{
			CatalogItem item = new CatalogItem(object(element));
			if (items.put(item.id, item) != null)
			{
				throw new IllegalArgumentException("Duplicate catalog item");
			}
			localCatalog.add(item);
		}
		catalog = Collections.unmodifiableList(localCatalog);
		offers = readOffers(root, "offers", false);
		mine = readOffers(root, "mine", true);

		List<BuyerRequest> localRequests = new ArrayList<>();
		Set<String> ids = new HashSet<>();
		// At most 10 requests are accepted; each needs a unique id and a catalog item.
		for (JsonElement element : array(root, "requests", 10))
		{
			BuyerRequest request = new BuyerRequest(object(element), version);
			if (!ids.add(request.id) || !items.containsKey(request.item))
			{
				throw new IllegalArgumentException("Invalid request");
			}
			localRequests.add(request);
		}
		requests = Collections.unmodifiableList(localRequests);
	}

	/**
	 * Reads up to 6 offers under the key. Any duplicate id, unknown item, or entry in the user's
	 * own list not flagged mine rejects the snapshot.
	 */
	private List<Offer> readOffers(JsonObject root, String key, boolean expectedMine)
	{
		List<Offer> local = new ArrayList<>();
		Set<String> ids = new HashSet<>();
		for (JsonElement element : array(root, key, 6))
		{
			Offer offer = new Offer(object(element), version);
			if (!ids.add(offer.id) || !items.containsKey(offer.item) || expectedMine && !offer.mine)
			{
				throw new IllegalArgumentException("Invalid offer");
			}
			local.add(offer);
		}
		return Collections.unmodifiableList(local);
	}

	CatalogItem item(int id)
	{
		return items.get(id);
	}

	/**
	 * False when the age is negative or at least 90 seconds.
	 */
	boolean fresh(long now)
	{
		long age = now - acceptedNanos;
		return age >= 0 && age < STALE_NANOS;
	}

	/**
	 * Normalises names for comparison: tags are removed, underscores and non-breaking spaces
	 * become spaces, whitespace runs collapse, and the result is lowercased. "<col=ff0000>Foo_Bar
	 * </col>" becomes "foo bar". Null gives an empty string.
	 */
	static String accountKey(String account)
	{
		if (account == null)
		{
			return "";
		}
		return Text.removeTags(account)
				.replace('_', ' ')
				.replace('\u00a0', ' ')
				.trim()
				.replaceAll("\\s+", " ")
				.toLowerCase(Locale.ROOT);
	}

	static LanvitixSalesSnapshot decode(int[] variables, long acceptedNanos)
	{
		if (variables == null || variables.length <= LAST_WORD
			|| variables[SCHEMA_VARP] != SCHEMA || variables[COMMIT_VARP] <= 0)
		{
			throw new IllegalArgumentException("Missing sales protocol");
		}
		int commit = variables[COMMIT_VARP];
		int byteCount = variables[LENGTH_VARP];
		if (byteCount <= 0 || byteCount > MAX_BYTES)
		{
			throw new IllegalArgumentException("Invalid sales data length");
		}

		byte[] raw = new byte[byteCount];
		for (int i = 0; i < raw.length; i++)
		{
			// Byte i sits in word i / 4 at bit shift (i % 4) * 8, so the lowest byte of each word
			// comes first. For example, byte 5 is bits 8 to 15 of the second word.
			int word = variables[FIRST_WORD + i / Integer.BYTES];
			raw[i] = (byte) (word >>> ((i % Integer.BYTES) * Byte.SIZE));
		}
		String json;
		try
		{
			// REPORT makes malformed or unmappable bytes throw instead of being replaced, so
			// corrupt text is rejected.
			json = StandardCharsets.UTF_8.newDecoder()
				.onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT)
				.decode(ByteBuffer.wrap(raw))
				.toString();
		}
		catch (CharacterCodingException ex)
		{
			throw new IllegalArgumentException("Invalid sales text", ex);
		}
		LanvitixSalesSnapshot snapshot = new LanvitixSalesSnapshot(object(new JsonParser().parse(json)), commit, acceptedNanos);
		// The header is checked again after parsing; if the commit or schema no longer match their
		// values at the start, the snapshot is rejected as partly written.
		if (variables[COMMIT_VARP] != commit || variables[SCHEMA_VARP] != SCHEMA)
		{
			throw new IllegalArgumentException("Incomplete sales update");
		}
		return snapshot;
	}

	private static JsonObject object(JsonElement value)
	{
		if (value == null || !value.isJsonObject())
		{
			throw new IllegalArgumentException("Expected object");
		}
		return value.getAsJsonObject();
	}

	private static Iterable<JsonElement> array(JsonObject object, String key, int maxSize)
	{
		JsonElement value = object.get(key);
		// A missing key, a non-array value, or more than maxSize entries all reject the snapshot.
		if (value == null || !value.isJsonArray() || value.getAsJsonArray().size() > maxSize)
		{
			throw new IllegalArgumentException("Invalid list");
		}
		return value.getAsJsonArray();
	}

	private static String text(JsonObject object, String key, int maxLength)
	{
		JsonElement value = object.get(key);
		if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString())
		{
			throw new IllegalArgumentException("Expected text");
		}
		String text = value.getAsString();
		if (text.length() > maxLength)
		{
			throw new IllegalArgumentException("Text too long");
		}
		return text;
	}

	private static String identifier(JsonObject object, String key)
	{
		String value = text(object, key, 64);
		// Allows 1 to 13 lowercase letters or digits, and the first character may not be 0.
		if (!value.matches("[1-9a-z][0-9a-z]{0,12}"))
		{
			throw new IllegalArgumentException("Invalid identifier");
		}
		return value;
	}

	private static boolean bool(JsonObject object, String key)
	{
		JsonElement value = object.get(key);
		if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean())
		{
			throw new IllegalArgumentException("Expected boolean");
		}
		return value.getAsBoolean();
	}

	private static String side(JsonObject object, int version)
	{
		// Version 1 data may omit side, in which case it defaults to "sell"; version 2 data must
		// include it as "sell" or "buy".
		String value = version < 2 && !object.has("side") ? "sell" : text(object, "side", 4);
		if (!"sell".equals(value) && !"buy".equals(value))
		{
			throw new IllegalArgumentException("Invalid listing side");
		}
		return value;
	}

	private static int quantity(JsonObject object, int version)
	{
		// Version 1 data may omit quantity, in which case it defaults to 1.
		return version < 2 && !object.has("quantity") ? 1 : integer(object, "quantity", 1, Integer.MAX_VALUE);
	}

	private static int integer(JsonObject object, String key, int minimum, int maximum)
	{
		// The range check runs inside number first, so the cast to int never truncates.
		return (int) number(object, key, minimum, maximum);
	}

	private static long number(JsonObject object, String key, long minimum, long maximum)
	{
		JsonElement value = object.get(key);
		if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber())
		{
			throw new IllegalArgumentException("Expected number");
		}
		long number;
		try
		{
			// longValueExact throws for fractions such as 1.5 and for values outside the long
			// range, and both cases become IllegalArgumentException.
			number = value.getAsBigDecimal().longValueExact();
		}
		catch (ArithmeticException ex)
		{
			throw new IllegalArgumentException("Invalid integer", ex);
		}
		if (number < minimum || number > maximum)
		{
			throw new IllegalArgumentException("Number out of range");
		}
		return number;
	}
}
