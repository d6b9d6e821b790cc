package com.mm.media.mp4.atom;

import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Runs of samples that share a value: the decode time deltas of stts, or the composition offsets
 * of ctts.
 */
public class SttsAtom extends TableAtom
{

    private static Logger logger = Logger.getLogger(SttsAtom.class);

    public SttsAtom(String type)
    {
        // Each entry is a sample count and a value, 4 bytes each.
        super(type, 8, 2, 4);
    }

    /** The decode time of 1-based sample n in the track's timescale; sample 1 is at 0. */
    public long sampleToTime(long n)
    {
        long time = 0;
        long before = n - 1;
        // For example, with entries (3,512) and (2,1024), sample 5 is at 3*512 + 1*1024 = 2560.
        for (int i = 0; i < getNumEntries() && before > 0; i++)
        {
            long count = Math.min(getEntry(i, 0), before);
            time += count * getEntry(i, 1);
            before -= count;
        }
        return time;
    }

    /** The value of each of the count samples, one after the other. */
    public long[] getSampleValues(int count)
    {
        long[] values = new long[count];
        int sample = 0;
        for (int i = 0; i < getNumEntries(); i++)
        {
            // Samples past the table's runs stay 0, and runs past count are ignored.
            for (long j = 0; j < getEntry(i, 0) && sample < count; j++)
                values[sample++] = getEntry(i, 1);
        }
        return values;
    }

    /** Replaces the entries by runs of the values of samples from up to to. */
    public void setSampleValues(long[] values, int from, int to)
    {
        long[] entries = new long[2 * (to - from)];
        int length = 0;
        for (int i = from; i < to; i++)
        {
            // Equal neighbours share one run. For example, 512, 512, 1024 give (2,512) and
            // (1,1024).
            if (length > 0 && entries[length - 1] == values[i])
                entries[length - 2]++;
            else
            {
                entries[length++] = 1;
                entries[length++] = values[i];
            }
        }
        setEntries(Arrays.copyOf(entries, length));
    }

}
