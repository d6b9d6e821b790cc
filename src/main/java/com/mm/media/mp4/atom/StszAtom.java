package com.mm.media.mp4.atom;

import org.apache.log4j.Logger;

/**
 * The sample sizes of a track: one size for every sample when sample_size is set, else one entry
 * each.
 */
public class StszAtom extends TableAtom
{

    private static Logger logger = Logger.getLogger(StszAtom.class);

    public StszAtom()
    {
        super("stsz", 12, 1, 4);
    }

    public long getSampleSize(int i)
    {
        // sample_size sits at body offset 4. A value of 0 means the sizes are in the table.
        long sampleSize = getValue(4, 4);
        return sampleSize != 0 ? sampleSize : getEntry(i, 0);
    }

    public void setSampleSizes(long[] sizes)
    {
        setEntries(sizes);
        // Cleared so that readers use the table entries just written.
        setValue(4, 4, 0);
    }

}
