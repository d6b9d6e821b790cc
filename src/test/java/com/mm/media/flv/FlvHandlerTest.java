/*
 * Exercises the FLV path through MediaHandler and FlvHandler on fixtures shared with the MP4
 * tests: metadata reading, moveMoovAtom (which here writes a keyframes index), segmenting one file
 * or several renditions together, and offset and timestamp lookups. parse opens the file, checks
 * the header and parses it, leaving the close to the caller. filePositions pulls the keyframe byte
 * offsets straight out of a segment's raw bytes so they can be checked against the tags they point
 * to.
 */
package com.mm.media.flv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mm.media.MediaHandler;
import com.mm.media.MediaHandlerTest;
import com.mm.media.MediaMetaInfo;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FlvHandlerTest
{

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File fixture(String name) throws IOException
    {
        return MediaHandlerTest.fixture(folder, name);
    }

    private static FlvHandler parse(File file) throws IOException
    {
        FlvHandler handler = new FlvHandler(new RandomAccessFile(file, "r"));
        assertTrue(handler.validateHeader());
        handler.parse();
        return handler;
    }

    @Test
    public void getMetaInfoReadsFlv() throws Exception
    {
        MediaMetaInfo info = MediaHandler.getMetaInfo(fixture("high.flv"));
        assertEquals(64, info.width);
        assertEquals(48, info.height);
        assertEquals(10.08, info.duration, 0.001);
        assertEquals(25, info.framerate);
        assertEquals("flv", info.format);
    }

    @Test
    public void moveMoovAtomAddsKeyFramesAndTheGrownTagSize() throws Exception
    {
        File file = fixture("high.flv");
        FlvHandler before = parse(file);
        before.close();
        // The fixture starts without a keyframes index, so the move must add one.
        assertFalse(before.getKeyFramesPresent());

        MediaHandler.moveMoovAtom(file);
        FlvHandler after = parse(file);
        after.close();
        assertTrue(after.getKeyFramesPresent());
        byte[] data = Files.readAllBytes(file.toPath());
        // After the 9-byte FLV header and the 4-byte PreviousTagSize0, byte 13 is the first tag's
        // type; 18 marks script data, where onMetaData lives.
        assertEquals(18, data[13]);
        // The mask drops the type byte and keeps the 24-bit DataSize.
        int dataSize = FlvUtil.getInt(data, 13) & 0x00FFFFFF;
        // A tag has an 11-byte header, so the PreviousTagSize after it sits at 24 + dataSize and
        // must equal dataSize + 11; a 300-byte body gives 311 at byte 324.
        assertEquals(dataSize + 11, FlvUtil.getInt(data, 13 + 11 + dataSize));

        int open = MediaHandlerTest.openFiles();
        MediaHandler.moveMoovAtom(file);
        assertEquals(open, MediaHandlerTest.openFiles());
    }

    @Test
    public void segmentKeyFramesPointAtKeyFrameTags() throws Exception
    {
        File file = fixture("high.flv");
        FlvHandler handler = parse(file);
        List<File> segments = handler.segmentVideo(file.getPath(), 8000);
        handler.close();
        assertTrue(segments.size() > 2);
        for (File segment : segments)
        {
            byte[] data = Files.readAllBytes(segment.toPath());
            // Each listed position must start a video tag (type 9), and the upper nibble of its
            // first data byte, 11 bytes on, must be 1, marking a key frame.
            for (long position : filePositions(data))
            {
                assertEquals(9, data[(int) position]);
                assertEquals(0x10, data[(int) position + 11] & 0xf0);
            }
        }
    }

    @Test
    public void segmentABRVideosLinesUpTheRenditions() throws Exception
    {
        String[] names = { fixture("high.flv").getPath(), fixture("low.flv").getPath() };
        List<List<File>> lists = FlvHandler.SegmentABRVideos(names, 8000);
        assertTrue(lists.get(0).size() > 1);
        // The renditions must be cut into the same number of pieces of equal duration, piece by
        // piece.
        assertEquals(lists.get(0).size(), lists.get(1).size());
        for (int i = 0; i < lists.get(0).size(); i++)
        {
            assertEquals(MediaHandler.getMetaInfo(lists.get(0).get(i)).duration,
                    MediaHandler.getMetaInfo(lists.get(1).get(i)).duration, 0.001);
        }

        // with no shared cut point past a quarter of the size, each rendition stays whole
        int open = MediaHandlerTest.openFiles();
        lists = FlvHandler.SegmentABRVideos(names, 2 * 1024 * 1024);
        // Descriptors opened for each rendition are released even when nothing gets cut.
        assertEquals(open, MediaHandlerTest.openFiles());
        assertEquals(1, lists.get(1).size());
        assertEquals(10.08, MediaHandler.getMetaInfo(lists.get(1).get(0)).duration, 0.001);
    }

    @Test
    public void seekLookupsMissingAKeyFrameGiveTheNextOne() throws Exception
    {
        FlvHandler handler = parse(fixture("high.flv"));
        handler.close();
        // The lookups still answer after close, working from the parsed tables.
        long second = handler.getOffsetForTimeStamp(1000);
        assertEquals(1000, handler.getTimeStampForOffset(second - 1));
        // A byte just before a key frame, or a time between key frames, resolves to the next key
        // frame.
        assertEquals(second, handler.getOffsetForTimeStamp(500));
    }

    // the filepositions array of the onMetaData keyframes object
    private static long[] filePositions(byte[] data) throws IOException
    {
        // ISO-8859-1 maps each byte to one char, so indexOf returns a byte offset.
        String text = new String(data, "ISO-8859-1");
        // One byte past the name is the AMF0 strict-array marker, so offset lands on the array's
        // 32-bit element count.
        int offset = text.indexOf("filepositions") + "filepositions".length() + 1;
        long[] positions = new long[FlvUtil.getInt(data, offset)];
        for (int i = 0; i < positions.length; i++)
            positions[i] = (long) Double.longBitsToDouble(FlvUtil.getLong(data, offset + 5 + 9 * i));
        return positions;
    }

}
