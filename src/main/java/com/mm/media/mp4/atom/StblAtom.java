package com.mm.media.mp4.atom;

import org.apache.log4j.Logger;

/** The sample table of a track: its timing, sync samples, sizes and where its chunks lie. */
public class StblAtom extends Atom
{

    private static Logger logger = Logger.getLogger(StblAtom.class);

    public StblAtom()
    {
        super("stbl", true);
    }

    /**
     * Each getter returns the first child of its type, or null when it is missing.
     */
    public SttsAtom getStts()
    {
        return (SttsAtom) getChild("stts");
    }

    /** Null when the track has no composition offsets. */
    public SttsAtom getCtts()
    {
        return (SttsAtom) getChild("ctts");
    }

    /** Null when every sample is a sync sample. */
    public StssAtom getStss()
    {
        return (StssAtom) getChild("stss");
    }

    public TableAtom getStsc()
    {
        return (TableAtom) getChild("stsc");
    }

    public StszAtom getStsz()
    {
        return (StszAtom) getChild("stsz");
    }

    /** The chunk offsets, from stco or co64. */
    public TableAtom getStco()
    {
        Atom stco = getChild("stco");
        // stco wins when both are present. co64 entries are 8 bytes, but both are read through the
        // same TableAtom calls.
        return (TableAtom) (stco != null ? stco : getChild("co64"));
    }

}
