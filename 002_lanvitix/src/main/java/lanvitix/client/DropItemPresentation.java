/*
 * Wraps the item name in drop announcements in a red col tag and leaves the surrounding markup in
 * place. A View builds a tag-free copy of the text whose characters map back to source offsets.
 * Regexes find spans in that plain copy, and the spans become Edit records that apply splices into
 * the original text from the end backward. Two shapes are handled: an announcement that starts
 * with <img=370> and has one acquisition verb followed by "from", and a vote-boss line. Any text
 * that does not fit a shape is returned unchanged.
 */
package lanvitix.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Formats boss drop item names in red within drop notification text. */
public final class DropItemPresentation
{
	private static final String RED = "<col=ff0000>";
	/**
	 * Matches a single verb phrase, such as "has just received a drop:", "obtained" or "managed to
	 * steal", plus the whitespace after it. The text is rejected if a second match exists.
	 */
	private static final Pattern ACQUISITION = Pattern.compile("\\b(?:(?:has\\s+)?(?:just\\s+)?received(?:\\s+(?:a\\s+)?drop:)?|(?:has\\s+)?obtained|managed\\s+to\\s+steal)\\s+", Pattern.CASE_INSENSITIVE);
	private static final Pattern FROM = Pattern.compile("\\s+from\\s+", Pattern.CASE_INSENSITIVE);
	private static final Pattern VOTE = Pattern.compile("^\\s*(\\[VOTE BOSS RARE DROP\\])\\s+");
	private static final Pattern BATTLEPASS = Pattern.compile("\\breceived\\s+a\\s+(Battlepass)!", Pattern.CASE_INSENSITIVE);
	private static final Pattern PROBABILITY = Pattern.compile("\\s*\\[1/(?:1,000|1000)\\]");
	/**
	 * Lists the only suffixes allowed after "Battlepass!": an optional [1/1000] or [1/1,000], then
	 * an optional (#n) count without leading zeros, then whitespace.
	 */
	private static final Pattern VOTE_SUFFIX = Pattern.compile("(?:\\s*\\[1/(?:1,000|1000)\\])?(?:\\s*\\(#(?:0|[1-9][0-9]*)\\))?\\s*");
	/**
	 * Color openers and closers inside a wrapped span are replaced with RED, so nested colors
	 * cannot break the red run.
	 */
	private static final Pattern ITEM_COLORS = Pattern.compile("</col>|<col=[+-]?[0-9a-fA-F]+>");

	private DropItemPresentation()
	{
	}

	public static String text(String source)
	{
		// Strings longer than this cap are passed through unchanged.
		if (source == null || source.length() > 4096
			|| (!source.contains("<img=370>") && !source.contains("VOTE BOSS RARE DROP")))
		{
			return source;
		}

		View view = new View(source);

		Matcher vote = VOTE.matcher(view.plain);
		if (vote.find())
		{
			return vote(source, view, vote);
		}

		int start = 0;
		while (start < view.plain.length() && Character.isWhitespace(view.plain.charAt(start)))
		{
			start++;
		}
		// The icon must appear in the source before the first non-whitespace visible character, so
		// the message has to begin with it.
		if (start == view.plain.length() || !source.substring(0, view.start[start]).contains("<img=370>"))
		{
			return source;
		}

		Matcher verb = ACQUISITION.matcher(view.plain);
		if (!verb.find())
		{
			return source;
		}
		int minimumVerbEnd = verb.end();
		// There must be visible text before the verb, and the verb may occur only once. The second
		// find moves the matcher forward, which is why it is reset below.
		if (view.plain.substring(0, verb.start()).trim().isEmpty() || verb.find())
		{
			return source;
		}

		Matcher from = FROM.matcher(view.plain);
		int fromStart = -1;
		int fromEnd = -1;
		int offset = minimumVerbEnd;
		// Each pass keeps the latest " from " after the verb, so the item name can contain "from".
		// For example, in "X received Staff from Hell from Boss" the item is "Staff from Hell".
		while (from.find(offset))
		{
			fromStart = from.start();
			fromEnd = from.end();
			offset = fromEnd;
		}

		verb.reset();
		verb.find();
		int itemStart = verb.end();
		// When fromEnd equals the plain length, nothing follows "from", and the text is left
		// alone.
		if (fromStart < 0 || fromEnd >= view.plain.length())
		{
			return source;
		}
		// Trims whitespace from both ends of the item so the red tag sits right on the name; if
		// nothing is left, the text is returned unchanged.
		while (itemStart < fromStart && Character.isWhitespace(view.plain.charAt(itemStart)))
		{
			itemStart++;
		}
		while (fromStart > itemStart && Character.isWhitespace(view.plain.charAt(fromStart - 1)))
		{
			fromStart--;
		}
		if (itemStart >= fromStart)
		{
			return source;
		}

		// Plain indices map back through start and end, so the wrap runs from the source offset of
		// the first item character to just past the last one, including any tags in between.
		int wrapStart = view.start[itemStart];
		int wrapEnd = view.end[fromStart - 1];
		return apply(source, List.of(new Edit(wrapStart, wrapEnd, red(source, wrapStart, wrapEnd, false))));
	}

	/**
	 * Requires visible text between the label and "received a Battlepass!", exactly one such
	 * phrase, and an allowed suffix. It then builds up to three edits: the label, the item word,
	 * and the probability suffix.
	 */
	private static String vote(String source, View view, Matcher vote)
	{
		Matcher rareDrop = BATTLEPASS.matcher(view.plain);
		if (!rareDrop.find(vote.end()))
		{
			return source;
		}
		int itemStart = rareDrop.start(1);
		int itemEnd = rareDrop.end(1);
		int suffixStart = rareDrop.end();
		if (view.plain.substring(vote.end(), rareDrop.start()).trim().isEmpty() || rareDrop.find())
		{
			return source;
		}
		// Accept only supported probability/distinct quantity variants.
		// Reject any other suffix so unknown payloads remain untouched.
		if (!VOTE_SUFFIX.matcher(view.plain.substring(suffixStart)).matches())
		{
			return source;
		}

		// red() is called with excludeWrappers, so it keeps only the text between the brackets.
		// Because the edit covers the brackets too, they are dropped from the output.
		int labelStart = view.start[vote.start(1)];
		int labelEnd = view.end[vote.end(1) - 1];
		List<Edit> edits = new ArrayList<>();
		edits.add(new Edit(labelStart, labelEnd, red(source, labelStart, labelEnd, true)));

		int itemWrapStart = view.start[itemStart];
		int itemWrapEnd = view.end[itemEnd - 1];
		edits.add(new Edit(itemWrapStart, itemWrapEnd, red(source, itemWrapStart, itemWrapEnd, false)));

		Matcher probability = PROBABILITY.matcher(view.plain);
		if (probability.find(suffixStart))
		{
			int suffixBegin = view.start[probability.start()];
			int suffixFinish = view.end[probability.end() - 1];
			// The matched probability text, including its leading whitespace, is replaced by only
			// the color tag that was in effect at its end.
			edits.add(new Edit(suffixBegin, suffixFinish, restore(source, suffixFinish)));
		}

		return apply(source, edits);
	}

	/**
	 * Returns RED, then the span, then a tag that restores the color active at the span's end, so
	 * text after the span keeps its former color. RED is repeated after each "<br>" because
	 * restore treats br as a color reset.
	 */
	private static String red(String source, int begin, int end, boolean excludeWrappers)
	{
		String inner = source.substring(begin + (excludeWrappers ? 1 : 0), end - (excludeWrappers ? 1 : 0));
		inner = ITEM_COLORS.matcher(inner).replaceAll(RED);
		inner = inner.replace("<br>", "<br>" + RED);
		return RED + inner + restore(source, end);
	}

	/**
	 * Scans the source up to end and remembers the last valid col tag; </col> and <br> clear it.
	 * For example, "<col=00ff00>Hi <col=ff0000>" scanned to its length yields "<col=ff0000>", and
	 * with no active color the result is "</col>".
	 */
	private static String restore(String source, int end)
	{
		String color = null;
		int tagStart = -1;
		for (int i = 0; i < end; i++)
		{
			char character = source.charAt(i);
			if (character == '<')
			{
				tagStart = i;
			}
			else if (character == '>' && tagStart >= 0)
			{
				String tag = source.substring(tagStart + 1, i);
				if (tag.equals("/col") || tag.equals("br"))
				{
					color = null;
				}
				else if (tag.startsWith("col=") && validHex(tag.substring(4)))
				{
					color = tag.substring(4);
				}
				tagStart = -1;
			}
		}
		return color == null ? "</col>" : "<col=" + color + ">";
	}

	/**
	 * Uses the same signed-hex parse and int range limits as the color check, but accepts any
	 * value that parses.
	 */
	private static boolean validHex(String value)
	{
		if (value.isEmpty())
		{
			return false;
		}
		boolean negative = value.charAt(0) == '-';
		int start = value.charAt(0) == '+' || negative ? 1 : 0;
		if (start == value.length())
		{
			return false;
		}
		long limit = negative ? 2147483648L : 2147483647L;
		long result = 0;
		for (int i = start; i < value.length(); i++)
		{
			char character = value.charAt(i);
			int digit = character >= '0' && character <= '9' ? character - '0'
				: character >= 'a' && character <= 'f' ? character - 'a' + 10
				: character >= 'A' && character <= 'F' ? character - 'A' + 10 : -1;
			if (digit < 0 || result > (limit - digit) / 16)
			{
				return false;
			}
			result = result * 16 + digit;
		}
		return true;
	}

	/**
	 * Applies edits from the highest begin offset down, so offsets that are not yet applied stay
	 * valid. An empty edit, an out-of-range edit, or one that overlaps the next edit makes the
	 * method return the source unchanged.
	 */
	private static String apply(String source, List<Edit> edits)
	{
		List<Edit> ordered = new ArrayList<>(edits);
		ordered.sort(Comparator.comparingInt((Edit edit) -> edit.begin).reversed());
		StringBuilder result = new StringBuilder(source);
		int previous = source.length();
		for (Edit edit : ordered)
		{
			if (edit.begin < 0 || edit.end > previous || edit.begin >= edit.end)
			{
				return source;
			}
			result.replace(edit.begin, edit.end, edit.replacement);
			previous = edit.begin;
		}
		return result.toString();
	}

	/**
	 * plain holds the visible text, with tags dropped and <lt>/<gt> turned into '<'/'>'. start[k]
	 * and end[k] give the source range of plain character k. The arrays are sized to the source
	 * length, which is an upper bound on the plain length.
	 */
	private static final class View
	{
		final String plain;
		final int[] start;
		final int[] end;

		View(String source)
		{
			StringBuilder result = new StringBuilder();
			start = new int[source.length()];
			end = new int[source.length()];
			int tagStart = -1;
			for (int i = 0; i < source.length(); i++)
			{
				char character = source.charAt(i);
				if (character == '<')
				{
					tagStart = i;
					continue;
				}
				else if (character == '>' && tagStart >= 0)
				{
					String tag = source.substring(tagStart + 1, i);
					if (tag.equals("lt") || tag.equals("gt"))
					{
						start[result.length()] = tagStart;
						end[result.length()] = i + 1;
						result.append(tag.equals("lt") ? '<' : '>');
					}
					tagStart = -1;
					continue;
				}
				else if (tagStart < 0)
				{
					start[result.length()] = i;
					end[result.length()] = i + 1;
					result.append(character);
				}
			}
			plain = result.toString();
		}
	}

	private static final class Edit
	{
		final int begin;
		final int end;
		final String replacement;

		Edit(int begin, int end, String replacement)
		{
			this.begin = begin;
			this.end = end;
			this.replacement = replacement;
		}
	}
}
