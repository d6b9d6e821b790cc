/*
 * Runs MediaHandler's entry points against MP4 fixtures that are copied into a temporary folder,
 * so their outputs land beside them: main, getMetaInfo, moveMoovAtom, segmentVideo, and the
 * ordering of MediaMetaInfo. Files are checked by parsing them again. transform reports whether
 * moov still needs moving, chunkOffsets reads each track's stco table, and bytesAt samples bytes
 * at an offset, so chunk data can be matched before and after a move. openFiles counts this
 * process's descriptors before and after a repeated call to show that nothing is left open.
 */
package com.mm.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mm.media.mp4.Mp4Segment;
import com.mm.media.mp4.Mp4Transform;
import com.mm.media.mp4.atom.TableAtom;
import com.mm.media.mp4.atom.TrakAtom;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MediaHandlerTest
{

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File fixture(String name) throws IOException
    {
        return fixture(folder, name);
    }

    /** A copy of a test resource in the folder, where the jobs write beside it. */
    public static File fixture(TemporaryFolder folder, String name) throws IOException
    {
        File file = new File(folder.getRoot(), name);
        // Files.copy without REPLACE_EXISTING throws FileAlreadyExistsException, so each name can
        // be fixtured only once per test.
        Files.copy(MediaHandlerTest.class.getResourceAsStream("/" + name), file.toPath());
        return file;
    }

    /** The number of files this process holds open. */
    public static int openFiles()
    {
        File descriptors = new File("/proc/self/fd");
        // On systems without /proc the test is skipped rather than failed; the count is only
        // compared between two calls, never against a fixed number.
        Assume.assumeTrue(descriptors.isDirectory());
        return descriptors.list().length;
    }

    @Test
    public void mainWritesTheChunksOfItsArgument() throws Exception
    {
        File high = fixture("high.mp4");
        MediaHandler.main(new String[] { high.getPath() });
        assertTrue(new File(folder.getRoot(), "high_0.mp4").isFile());
        assertTrue(new File(folder.getRoot(), "high_1.mp4").isFile());
        // A missing high_2.mp4 pins the output to exactly two chunks, numbered from 0 and written
        // next to the input.
        assertFalse(new File(folder.getRoot(), "high_2.mp4").exists());
    }

    @Test
    public void getMetaInfoReadsMp4AndRefusesOtherData() throws Exception
    {
        File high = fixture("high.mp4");
        MediaMetaInfo info = MediaHandler.getMetaInfo(high);
        assertEquals(64, info.width);
        assertEquals(48, info.height);
        assertEquals(10.0, info.duration, 0.05);
        assertEquals(25, info.framerate);
        assertEquals(high.length(), info.size);
        // Expected bitrate is kilobits per second, truncated: the byte count times 8 is divided by
        // 1000 in long arithmetic, then by the duration; a 125000-byte file over 10 s gives 100.
        assertEquals((int) (high.length() * 8 / 1000 / info.duration), info.bitrate);
        assertEquals("mp4", info.format);

        File text = folder.newFile("text.mp4");
        Files.write(text.toPath(), "not a movie, only some words".getBytes());
        // The .mp4 suffix alone is not enough; text content must yield null.
        assertNull(MediaHandler.getMetaInfo(text));
    }

    @Test
    public void moveMoovAtomPutsMoovInFrontKeepingTheSamples() throws Exception
    {
        File source = fixture("high.mp4");
        File moved = new File(folder.newFolder(), "moved.mp4");
        // The move works on a copy so the source keeps its layout for comparison.
        Files.copy(source.toPath(), moved.toPath());
        // The fixture must start out needing the transform, or the checks below would prove
        // nothing.
        assertTrue(transform(source).isTransformRequired());

        MediaHandler.moveMoovAtom(moved);
        assertEquals(source.length(), moved.length());
        assertFalse(transform(moved).isTransformRequired());
        // Offsets change with the move, so each chunk is found through its own file's stco table,
        // assuming both files list tracks and chunks in the same order.
        List<long[]> before = chunkOffsets(source);
        List<long[]> after = chunkOffsets(moved);
        for (int t = 0; t < before.size(); t++)
        {
            for (int c = 0; c < before.get(t).length; c++)
                assertArrayEquals(bytesAt(source, before.get(t)[c]), bytesAt(moved, after.get(t)[c]));
        }

        // A second move on an already moved file must change no byte and leave no descriptor open.
        byte[] once = Files.readAllBytes(moved.toPath());
        int open = openFiles();
        MediaHandler.moveMoovAtom(moved);
        assertEquals(open, openFiles());
        assertArrayEquals(once, Files.readAllBytes(moved.toPath()));
    }

    @Test
    public void segmentVideoCutsVariantsAtSharedKeyFrames() throws Exception
    {
        ArrayList<MediaMetaInfo> list = new ArrayList<MediaMetaInfo>();
        double total = 0;
        for (String name : new String[] { "high.mp4", "low.mp4" })
        {
            MediaMetaInfo info = MediaHandler.getMetaInfo(fixture(name));
            info.fileId = list.size() + 7;
            // Overwritten on each pass, so this holds the last rendition's duration.
            total = info.duration;
            list.add(info);
        }
        // Chunks come back grouped by rendition and then by index: entries 0 and 1 belong to
        // fileId 7, entries 2 and 3 to fileId 8, with indexes starting at 1.
        List<MediaMetaInfo> chunks = MediaHandler.segmentVideo(list, 30);
        assertEquals(4, chunks.size());
        for (int i = 0; i < chunks.size(); i++)
        {
            MediaMetaInfo chunk = chunks.get(i);
            assertEquals(i % 2 + 1, chunk.index);
            assertEquals(i / 2 + 7, chunk.fileId);
            // Same-index chunks of both renditions must last equally long, which is what lets
            // players switch between them.
            assertEquals(chunks.get(i % 2).duration, chunk.duration, 0.001);
            assertFalse(transform(chunk.file).isTransformRequired());
            Mp4Segment segment = new Mp4Segment(chunk.file);
            segment.parseMp4();
            segment.close();
            TrakAtom video = segment.getMoov().getTracks().next();
            // stss numbers samples from 1, so a first entry of 1 means each chunk's first video
            // sample is a key frame; the video track is taken to be the first one.
            assertEquals(1, video.getMdia().getMinf().getStbl().getStss().getSampleEntry(0));
        }
        assertEquals(6.0, chunks.get(0).duration, 0.001);
        assertEquals(total, chunks.get(0).duration + chunks.get(1).duration, 0.001);
    }

    @Test
    public void segmentVideoMeasuresEachCutFromThePreviousCut() throws Exception
    {
        ArrayList<MediaMetaInfo> list = new ArrayList<MediaMetaInfo>();
        list.add(MediaHandler.getMetaInfo(fixture("high.mp4")));
        // A size of 1 lets every cut point qualify; cuts at 6 s and 8 s of a 10 s file give
        // lengths 6, 2 and 2, each measured from the previous cut.
        List<MediaMetaInfo> chunks = MediaHandler.segmentVideo(list, 1);
        assertEquals(3, chunks.size());
        assertEquals(6.0, chunks.get(0).duration, 0.001);
        assertEquals(2.0, chunks.get(1).duration, 0.001);
        assertEquals(2.0, chunks.get(2).duration, 0.001);
    }

    @Test
    public void metaInfoSortsByDescendingBitrate()
    {
        List<MediaMetaInfo> list = new ArrayList<MediaMetaInfo>();
        Random random = new Random(1);
        for (int i = 0; i < 300; i++)
        {
            MediaMetaInfo info = new MediaMetaInfo();
            // Only five distinct values among 300 entries, so ties are plentiful; the fixed seed
            // keeps the run repeatable.
            info.bitrate = 100 * (random.nextInt(5) + 1);
            list.add(info);
        }
        Collections.sort(list);
        for (int i = 1; i < list.size(); i++)
            assertTrue(list.get(i - 1).bitrate >= list.get(i).bitrate);
    }

    private static Mp4Transform transform(File file) throws IOException
    {
        Mp4Transform transform = new Mp4Transform(file);
        // The tests read the parsed atoms after close, so this returns an already closed object.
        transform.parseMp4();
        transform.close();
        return transform;
    }

    private static List<long[]> chunkOffsets(File file) throws IOException
    {
        List<long[]> offsets = new ArrayList<long[]>();
        Iterator<TrakAtom> tracks = transform(file).getMoov().getTracks();
        while (tracks.hasNext())
        {
            TableAtom stco = tracks.next().getMdia().getMinf().getStbl().getStco();
            long[] track = new long[(int) stco.getNumEntries()];
            for (int c = 0; c < track.length; c++)
                track[c] = stco.getEntry(c, 0);
            offsets.add(track);
        }
        return offsets;
    }

    private static byte[] bytesAt(File file, long offset) throws IOException
    {
        // Sixteen bytes serve as a fingerprint of the chunk; readFully throws EOFException if
        // fewer remain.
        byte[] data = new byte[16];
        try (RandomAccessFile raf = new RandomAccessFile(file, "r"))
        {
            raf.seek(offset);
            raf.readFully(data);
        }
        return data;
    }

}
