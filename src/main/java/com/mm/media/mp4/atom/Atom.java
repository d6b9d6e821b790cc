package com.mm.media.mp4.atom;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * An ISO/IEC 14496-12 box: a 32-bit size and a 4-character type, then the body. A container atom
 * holds its parsed children; any other atom keeps its body bytes, so that it is written back
 * unchanged. The body of an mdat is skipped and only its size kept.
 */
public class Atom
{

    private static Logger logger = Logger.getLogger(Atom.class);

    protected String type;
    // the size of an mdat, whose body is not held
    protected long size;
    /**
     * The body of a leaf atom. data and children are both null only for an mdat.
     */
    protected byte[] data;
    protected List<Atom> children;

    public Atom(String type)
    {
        this.type = type;
    }

    protected Atom(String type, boolean container)
    {
        this.type = type;
        if (container)
            children = new ArrayList<Atom>();
    }

    /**
     * Types not listed become plain atoms, and their bodies are written back byte for byte.
     */
    private static Atom create(String type)
    {
        switch (type)
        {
        case "moov":
            return new MoovAtom();
        case "trak":
            return new TrakAtom();
        case "mdia":
            return new MdiaAtom();
        case "minf":
            return new MinfAtom();
        case "stbl":
            return new StblAtom();
        case "mvhd":
            return new MvhdAtom(type);
        case "mdhd":
            return new MdhdAtom();
        case "tkhd":
            return new TkhdAtom();
        case "hdlr":
            return new HdlrAtom();
        case "stts":
        case "ctts":
            return new SttsAtom(type);
        case "stss":
            return new StssAtom();
        case "stsz":
            return new StszAtom();
        case "stsc":
            // Tables with an 8-byte header of version, flags and count. stsc has 3 four-byte
            // columns, stco has one 4-byte offset, and co64 has one 8-byte offset.
            return new TableAtom(type, 8, 3, 4);
        case "stco":
            return new TableAtom(type, 8, 1, 4);
        case "co64":
            return new TableAtom(type, 8, 1, 8);
        default:
            return new Atom(type);
        }
    }

    /**
     * Reads the next atom, or returns null at the end of the stream. A size of 1 means a 64-bit
     * size follows the type, a size of 0 that the atom runs to the end of the stream.
     */
    public static Atom read(DataInputStream dis) throws IOException
    {
        int first = dis.read();
        if (first < 0)
            return null;
        // Built in a long so that a size of 2^31 or more stays positive.
        long size = ((long) first << 24) | (dis.readUnsignedByte() << 16)
                | dis.readUnsignedShort();
        byte[] typeBytes = new byte[4];
        dis.readFully(typeBytes);
        Atom atom = create(new String(typeBytes, "ISO-8859-1"));
        int headerSize = 8;
        // A 64-bit size counts the longer 16-byte header.
        if (size == 1)
        {
            size = dis.readLong();
            headerSize = 16;
        }
        if (size != 0 && size < headerSize)
            throw new IOException("Invalid size " + size + " of atom " + atom.type);
        long bodySize = size == 0 ? -1 : size - headerSize;
        // mdat's body is never read into memory. Only its length is kept.
        if (atom.type.equals("mdat"))
        {
            // With a size of 0, this counts the bytes actually left in the stream.
            atom.size = headerSize + skip(dis, bodySize);
            return atom;
        }
        byte[] body = readBody(dis, bodySize);
        if (atom.children == null)
        {
            atom.data = body;
            return atom;
        }
        // Children are parsed from the body bytes, so a child can never run past its parent. A
        // child with size 0 runs to the parent's end.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        Atom child;
        while ((child = read(in)) != null)
            atom.children.add(child);
        return atom;
    }

    private static long skip(DataInputStream dis, long length) throws IOException
    {
        if (length < 0)
        {
            long count = 0;
            byte[] buffer = new byte[65536];
            for (int read; (read = dis.read(buffer)) > 0;)
                count += read;
            return count;
        }
        long left = length;
        while (left > 0)
        {
            // skip may skip less than asked. Zero or less is taken as the end of the stream.
            long skipped = dis.skip(left);
            if (skipped <= 0)
                throw new EOFException("mdat ends " + left + " bytes early");
            left -= skipped;
        }
        return length;
    }

    // length -1 reads up to the end of the stream
    private static byte[] readBody(DataInputStream dis, long length) throws IOException
    {
        // Bodies are held in byte arrays, so they must fit in an int.
        if (length > Integer.MAX_VALUE)
            throw new IOException("Atom body of " + length + " bytes is too large");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        long left = length < 0 ? Long.MAX_VALUE : length;
        while (left > 0)
        {
            int read = dis.read(buffer, 0, (int) Math.min(buffer.length, left));
            if (read < 0)
            {
                if (length < 0)
                    break;
                throw new EOFException("Atom body ends " + left + " bytes early");
            }
            out.write(buffer, 0, read);
            left -= read;
        }
        return out.toByteArray();
    }

    public String getType()
    {
        return type;
    }

    /**
     * The atom's size in bytes: as read for an mdat, else its header and body as they are now.
     */
    public long getSize() throws IOException
    {
        // Only an mdat has neither data nor children.
        if (data == null && children == null)
            return size;
        // Recomputed on every call from the body as written now, always with an 8-byte header. An
        // atom read with a 16-byte header reports 8 bytes less.
        return 8 + getBody().length;
    }

    public List<Atom> getChildren()
    {
        return children;
    }

    public Atom getChild(String childType)
    {
        for (Atom child : children)
        {
            if (child.type.equals(childType))
                return child;
        }
        return null;
    }

    protected byte[] getBody() throws IOException
    {
        if (children == null)
            return data;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(out);
        for (Atom child : children)
            child.write(dos);
        return out.toByteArray();
    }

    public void write(DataOutputStream dos) throws IOException
    {
        byte[] body = getBody();
        dos.writeInt(8 + body.length);
        dos.write(type.getBytes("ISO-8859-1"));
        dos.write(body);
    }

    // big-endian unsigned value of length bytes at offset in the body
    protected long getValue(int offset, int length)
    {
        long value = 0;
        for (int i = 0; i < length; i++)
            value = (value << 8) | (data[offset + i] & 0xff);
        return value;
    }

    /**
     * A field of a movie, track or media header at its version 0 offset. Version 1 widens the
     * creation and modification times to 64 bits, which moves the field 8 bytes on, and widens
     * the duration too.
     */
    protected long getHeaderValue(int offset, boolean duration)
    {
        // The body starts with the version byte, then 3 bytes of flags.
        boolean wide = data[0] == 1;
        // For example, mvhd's timescale is at 12 in version 0 and at 20 in version 1. The duration
        // moves from 16 to 24 and widens from 4 to 8 bytes.
        return getValue(wide ? offset + 8 : offset, wide && duration ? 8 : 4);
    }

    protected void setHeaderDuration(int offset, long duration)
    {
        boolean wide = data[0] == 1;
        // Written at the width the version gives.
        setValue(wide ? offset + 8 : offset, wide ? 8 : 4, duration);
    }

    protected void setValue(int offset, int length, long value)
    {
        // Only the low length bytes of value are kept.
        for (int i = length - 1; i >= 0; i--, value >>= 8)
            data[offset + i] = (byte) value;
    }

}
