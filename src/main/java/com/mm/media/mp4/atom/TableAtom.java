package com.mm.media.mp4.atom;

import org.apache.log4j.Logger;

/**
 * A sample table atom: version and flags and any other header fields, a 32-bit entry count, then
 * the entries, each of columns fields of fieldSize bytes.
 */
public class TableAtom extends Atom
{

    private static Logger logger = Logger.getLogger(TableAtom.class);

    private int headerSize;
    private int columns;
    private int fieldSize;

    public TableAtom(String type, int headerSize, int columns, int fieldSize)
    {
        super(type);
        this.headerSize = headerSize;
        this.columns = columns;
        this.fieldSize = fieldSize;
    }

    public long getNumEntries()
    {
        // The count is always the last 4 header bytes. For example, stsz has a 12-byte header of
        // version and flags, sample_size, then count.
        return getValue(headerSize - 4, 4);
    }

    public long getEntry(int entry, int column)
    {
        // For example, stsc entry 2, column 1 lies at 8 + (2*3 + 1)*4 = 36.
        return getValue(headerSize + (entry * columns + column) * fieldSize, fieldSize);
    }

    /** Replaces the entries, given one after the other, keeping the header fields. */
    public void setEntries(long[] values)
    {
        // The old header is copied over, so version, flags and other fields such as stsz's
        // sample_size are kept.
        byte[] header = data;
        data = new byte[headerSize + values.length * fieldSize];
        System.arraycopy(header, 0, data, 0, headerSize);
        // The count is values per column. For example, 6 values for stsc make 2 entries, so
        // values.length should be a multiple of columns.
        setValue(headerSize - 4, 4, values.length / columns);
        for (int i = 0; i < values.length; i++)
            setValue(headerSize + i * fieldSize, fieldSize, values[i]);
    }

}
