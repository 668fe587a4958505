/*
 * Decodes a block of game varps into three tasks, each a remaining count and a UTF-8 name, and
 * keeps them together with the time the block was accepted. decode first checks the schema and
 * commit varps. For each task it then reads a count and a name byte length, and unpacks the name
 * from bytes packed four to an int. Any bad length, invalid UTF-8, control character or count
 * without a name makes the whole block return null. A decoded snapshot is only meant to be used
 * while fresh reports it younger than 90 seconds.
 */
package net.runelite.client.plugins.slayoratasks;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * Immutable, validated task snapshot decoded from varps: schema, commit,
 * remaining counts, name byte lengths and packed UTF-8 names.
 */
final class LanvitixTaskSnapshot
{
    static final int SCHEMA_VARP = 20160;
    static final int COMMIT_VARP = 20161;
    static final int SCHEMA = 0x53545401;
    static final int LAST_VARP = 20249;
    /**
     * Ninety seconds in nanoseconds; fresh measures a snapshot's age against it.
     */
    static final long STALE_NANOS = 90_000_000_000L;

    /**
     * Name words start at these varps and hold up to NAME_LIMITS bytes, four per varp: 64 bytes
     * fill 20170–20185, 192 bytes fill 20186–20233, and 64 bytes fill 20234–20249, which is
     * LAST_VARP.
     */
    private static final int[] NAME_STARTS = {20170, 20186, 20234};
    private static final int[] NAME_LIMITS = {64, 192, 64};

    static final class Task
    {
        final String name;
        final int remaining;

        Task(String name, int remaining)
        {
            this.name = name;
            this.remaining = remaining;
        }

        boolean active()
        {
            // A name of only spaces passes this test, but decode already rejects such a name
            // whenever the count is positive.
            return remaining > 0 && !name.isEmpty();
        }
    }

    final int commit;
    final long acceptedNanos;
    private final Task[] tasks;

    private LanvitixTaskSnapshot(int commit, long acceptedNanos, Task[] tasks)
    {
        this.commit = commit;
        this.acceptedNanos = acceptedNanos;
        this.tasks = tasks;
    }

    /**
     * index must be 0 to 2; any other value throws ArrayIndexOutOfBoundsException.
     */
    Task task(int index)
    {
        return tasks[index];
    }

    boolean fresh(long now)
    {
        // A negative age, where now is earlier than acceptance, counts as not fresh, as does an
        // age of 90 seconds or more.
        long age = now - acceptedNanos;
        return age >= 0 && age < STALE_NANOS;
    }

    static LanvitixTaskSnapshot decode(int[] vars, long nanos)
    {
        // The length check lets every index up to LAST_VARP be read below; a commit of zero or
        // less means nothing has been published.
        if (vars == null || vars.length <= LAST_VARP || vars[SCHEMA_VARP] != SCHEMA || vars[COMMIT_VARP] <= 0)
        {
            return null;
        }
        int commit = vars[COMMIT_VARP];
        Task[] result = new Task[3];
        for (int i = 0; i < result.length; ++i)
        {
            // Counts sit in varps 20162–20164 and name byte lengths in 20165–20167, one of each
            // per task.
            int remaining = vars[20162 + i];
            int bytes = vars[20165 + i];
            if (remaining < 0 || bytes < 0 || bytes > NAME_LIMITS[i])
            {
                return null;
            }
            byte[] data = new byte[bytes];
            for (int j = 0; j < bytes; ++j)
            {
                int word = vars[NAME_STARTS[i] + j / 4];
                // Bytes are little-endian within a word: byte j comes from word j/4 shifted right
                // by 8*(j%4), so j = 5 takes bits 8–15 of the second word.
                data[j] = (byte) (word >>> ((j % 4) * 8));
            }
            String name;
            try
            {
                // REPORT makes bad bytes throw instead of being replaced, so a multibyte sequence
                // cut off by the length rejects the block.
                CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT);
                name = decoder.decode(ByteBuffer.wrap(data)).toString();
            }
            catch (CharacterCodingException e)
            {
                return null;
            }
            // Names with control characters are rejected.
            for (int j = 0; j < name.length(); ++j)
            {
                if (Character.isISOControl(name.charAt(j)))
                {
                    return null;
                }
            }
            // A remaining count without a name is invalid.
            if (remaining > 0 && name.trim().isEmpty())
            {
                return null;
            }
            result[i] = new Task(name, remaining);
        }
        // Re-check commit and schema after reading so a mix of two
        // publications is rejected.
        if (vars[COMMIT_VARP] != commit || vars[SCHEMA_VARP] != SCHEMA)
        {
            return null;
        }
        return new LanvitixTaskSnapshot(commit, nanos, result);
    }
}
