/*
 * Reads duration, title, album and purchase-date metadata from MP4 audio files, and writes title,
 * album and purchase-date items into the moov/udta/meta/ilst boxes. Reads go through
 * MediaMetadataRetriever or an mp4parser IsoFile. Every write method follows the same path. It
 * parses the file, finds moov and its byte offset, and adds any missing udta, meta, ilst and free
 * boxes. It then sets the item and lets the free box absorb the change in size. If mdat follows
 * moov, it shifts the chunk offsets. Finally it serializes moov to memory, closes the parse, and
 * either overwrites moov in place or shifts the rest of the file with splitFileAndInsert first.
 */
package com.common.helpers;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.ChunkOffsetBox;
import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.FreeBox;
import com.coremedia.iso.boxes.HandlerBox;
import com.coremedia.iso.boxes.MetaBox;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.UserDataBox;
import com.coremedia.iso.boxes.apple.AppleItemListBox;
import com.googlecode.mp4parser.boxes.apple.AppleAlbumBox;
import com.googlecode.mp4parser.boxes.apple.AppleNameBox;
import com.googlecode.mp4parser.boxes.apple.ApplePurchaseDateBox;
import com.googlecode.mp4parser.util.Path;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class RecordHelper {
    /**
     * Shared by every getDuration call and never released; getDuration is synchronized so one
     * thread cannot swap the data source while another reads from it.
     */
    private static MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();

    /**
     * Returns the duration in milliseconds. A file without a duration key yields null, which
     * parseLong rejects with a NumberFormatException. That, and any other runtime failure of the
     * retriever, becomes an IOException. A file that cannot be opened reaches the caller as the
     * FileNotFoundException from the stream.
     */
    public static synchronized long getDuration(String inputPath) throws
            IOException {
        try (FileInputStream fileInputStream = new FileInputStream(inputPath)) {
            metadataRetriever.setDataSource(fileInputStream.getFD());
            String durationString = metadataRetriever.extractMetadata
                    (MediaMetadataRetriever.METADATA_KEY_DURATION);

            return Long.parseLong(durationString);
        } catch (RuntimeException e) {

            Log.e("MediaMetadataRetriever", e.toString());

            throw new IOException("Sound file is corrupted.");
        }
    }

    public static Calendar getRecordStart(File record) throws IOException {
        return getRecordStart(record.getAbsolutePath());
    }

    /**
     * Treats the last-modified time as the end of the recording and steps back by the duration. A
     * file modified at 12:00:00.000 with a duration of 90000 ms gives 11:58:30.000.
     */
    public static Calendar getRecordStart(String path) throws IOException {
        Calendar cal = GregorianCalendar.getInstance();

        cal.setTimeInMillis(new File(path).lastModified());
        cal.add(Calendar.MILLISECOND, -(int) getDuration(path));

        return cal;
    }

    /**
     * Rounds to the nearest whole minute: 90000 ms is 1.5 and gives "2 minutes", while 29000 ms
     * gives "0 minutes". If getDuration fails, the duration stays 0 and the result is "0 minutes".
     */
    public static String getTextDuration(String path) {
        double timeInMillis = 0;

        try {
            timeInMillis = getDuration(path);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return Math.round(timeInMillis / 1000.0 / 60.0) + " minutes";
    }

    /**
     * Uses its own retriever instead of the shared one and is not synchronized. Any open or read
     * failure is swallowed, so the result is null both on error and when the file has no title
     * tag.
     */
    public static String getTitle(String path) {
        String title = null;
        try (FileInputStream fileInputStream = new FileInputStream(path)) {
            MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();

            metadataRetriever.setDataSource(fileInputStream.getFD());

            title = metadataRetriever.
                    extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            metadataRetriever.release();
        } catch (RuntimeException | IOException e) { }

        return title;
    }

    /**
     * Works the same way as getTitle but reads the album key. It returns null when the tag is
     * missing or the file cannot be read.
     */
    public static String getPhoneNumber(String path) {
        String album = null;
        try (FileInputStream fileInputStream = new FileInputStream(path)) {
            MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();

            metadataRetriever.setDataSource(fileInputStream.getFD());

            // the phone number is kept in the album tag
            album = metadataRetriever.
                    extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            metadataRetriever.release();
        } catch (RuntimeException | IOException e) { }

        return album;
    }

    /**
     * Only IOException is swallowed; the IllegalStateException that writeTitle throws for a file
     * without write permission still reaches the caller.
     */
    public static void setTitle(String filePath, String title) {
        try {
            writeTitle(filePath, title);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the purchase-date item's text, which writeTime fills with epoch milliseconds as a
     * decimal string. It returns null when the item is absent or on any IOException, including a
     * missing file, since FileNotFoundException is an IOException. A file without read permission
     * throws IllegalStateException to the caller.
     */
    public static String readTime(String media) {
        File file = new File(media);

        String time = null;

        try {
            if (!file.exists())
                throw new FileNotFoundException("File " + media + " not exists");

            if (!file.canRead())
                throw new IllegalStateException("No read permissions to file " +
                        media);

            IsoFile isoFile = new IsoFile(media);

            ApplePurchaseDateBox timeBox = (ApplePurchaseDateBox) Path.getPath
                    (isoFile, "/moov[0]/udta[0]/meta[0]/ilst/purd");

            if (timeBox != null)
                time = timeBox.getValue();

            isoFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return time;
    }

    /**
     * Opens a gap of insertSize bytes at insertPosition by moving everything from there to the end
     * of the file further along. It returns a read-write channel positioned after the gap, which
     * the caller must write into and close. For a 1000-byte file with insertPosition 200 and
     * insertSize 50, the 800 tail bytes land at 250 and the file becomes 1050 bytes long.
     */
    private static FileChannel splitFileAndInsert(File mediaFile, long insertPosition, long insertSize)
            throws IOException {
        // copy everything after the insert position to a temp file first
        FileChannel fc = new RandomAccessFile(mediaFile, "r").getChannel();
        File mediaTmp = File.createTempFile("ChangeMetaData", "splitFileAndInsert");

        FileChannel fcTmp = new RandomAccessFile(mediaTmp, "rw").getChannel();
        fc.position(insertPosition);

        // Copies the whole tail, from insertPosition to the end, into the temporary file starting
        // at its byte 0.
        fcTmp.transferFrom(fc, 0, fc.size() - insertPosition);
        fc.close();

        // write it back behind the inserted gap
        fc = new RandomAccessFile(mediaFile, "rw").getChannel();

        // Bytes between insertPosition and this position still hold their old contents until the
        // caller overwrites them.
        fc.position(insertPosition + insertSize);

        long transferred = 0;
        fcTmp.position(0);

        // transferTo may move fewer bytes than asked, so it repeats from where the last call
        // stopped until the reported total equals the temp size.
        while (true) {
            transferred += fcTmp.transferTo(transferred, fcTmp.size() - transferred, fc);
            if (transferred == fcTmp.size())
                break;
            System.out.println(transferred);
        }
        System.out.println(transferred);
        fcTmp.close();
        // The temporary copy is removed, but fc stays open and passes to the caller.
        mediaTmp.delete();

        return fc;
    }


    /**
     * Decides whether chunk offsets must move when moov changes size. If the first moov holds
     * mvex, the answer is false. Otherwise the first top-level box that is moov or mdat decides:
     * moov first means the media data lies after it and shifts. If neither box exists at the top
     * level, it throws.
     */
    private static boolean needsOffsetCorrection(IsoFile isoFile) {
        if (Path.getPath(isoFile, "moov[0]/mvex[0]") != null)
            return false;
        else
            for (Box top : isoFile.getBoxes())
                if ("moov".equals(top.getType()))
                    return true;
                else if ("mdat".equals(top.getType()))
                    return false;

        throw new RuntimeException("I need moov or mdat. Otherwise all this doesn't make sense");
    }

    public static void writeTitle(String media, String newName)
            throws IOException {
        File file = new File(media);

        if (!file.exists())
            throw new FileNotFoundException("File " + media + " not exists");

        if (!file.canWrite())
            throw new IllegalStateException("No write permissions to file " +
                    media);

        // Parses the whole box tree. The file needs at least one moov, otherwise get(0) throws
        // IndexOutOfBoundsException.
        IsoFile isoFile = new IsoFile(media);

        List<MovieBox> originalMovieBoxList = isoFile.getBoxes(MovieBox.class);

        MovieBox originalMovieBox = originalMovieBoxList.get(0);
        FreeBox freeBox = findFreeBox(originalMovieBox);
        // Evaluated on the file's original layout, before any box is added.
        boolean correctOffsets = needsOffsetCorrection(isoFile);

        // Size of moov before editing; all later growth is measured against this value.
        long size = originalMovieBox.getSize();

        long offset = 0;

        // Sums the sizes of the top-level boxes ahead of moov, which gives moov's byte position in
        // the file. For example, a 32-byte ftyp followed by moov gives an offset of 32.
        for (Box box : isoFile.getBoxes()) {
            if ("moov".equals(box.getType()))
                break;

            offset += box.getSize();
        }

        UserDataBox userDataBox =
                (UserDataBox) Path.getPath(originalMovieBox, "udta");

        if (userDataBox == null) {
            userDataBox = new UserDataBox();

            originalMovieBox.addBox(userDataBox);
        }

        MetaBox metaBox =
                (MetaBox) Path.getPath(userDataBox, "meta");

        if (metaBox == null) {
            metaBox = new MetaBox();

            HandlerBox handlerBox = new HandlerBox();

            // A newly created meta box gets a handler box of type mdir ahead of the item list.
            handlerBox.setHandlerType("mdir");

            metaBox.addBox(handlerBox);

            userDataBox.addBox(metaBox);
        }

        AppleItemListBox appleItemListBox = (AppleItemListBox) Path.getPath
                (metaBox, "ilst");

        if (appleItemListBox == null) {
            appleItemListBox = new AppleItemListBox();

            metaBox.addBox(appleItemListBox);
        }

        // When no free box exists anywhere under moov, a 128 KiB one is added under meta. Its size
        // counts toward extra, so this first write shifts the file, but its payload can absorb
        // growth on later edits.
        if (freeBox == null) {
            freeBox = new FreeBox(1024 * 128);
            metaBox.addBox(freeBox);
        }

        AppleNameBox appleNameBox = (AppleNameBox) Path.getPath
                (appleItemListBox, "©nam");

        // Only a new box is added; an existing one is changed where it stands.
        if (appleNameBox == null) {
            appleNameBox = new AppleNameBox();

            appleItemListBox.addBox(appleNameBox);
        }

        appleNameBox.setDataCountry(0);
        appleNameBox.setDataLanguage(0);

        appleNameBox.setValue(newName);

        // Growth of moov in bytes; it is negative when the new value is shorter than the old one.
        long extra = originalMovieBox.getSize() - size;

        // When the free payload exceeds the growth, the free box changes by the opposite amount,
        // so moov returns to its old size and extra recomputes to 0. A payload of 1000 with 40
        // bytes of growth becomes 960. A value 10 bytes shorter makes it 1010. A payload that is
        // too small stays unchanged, and extra keeps the full growth.
        if (freeBox.getData().limit() > extra) {
            freeBox.setData(ByteBuffer.allocate((int) (freeBox.getData().limit()
                    - extra)));
            extra = originalMovieBox.getSize() - size;
        }

        // Chunk positions move only when mdat lies after moov and moov changed size, and then by
        // exactly extra bytes.
        if (correctOffsets && (extra != 0))
            correctChunkOffsets(originalMovieBox, extra);

        // Holds the serialized moov in memory so that isoFile can be closed before the file is
        // rewritten.
        BetterByteArrayOutputStream isoOut =
                new BetterByteArrayOutputStream();

        originalMovieBox.getBox(Channels.newChannel(isoOut));

        isoFile.close();

        FileChannel fileChannel;

        // With growth, everything from moov's start moves along by extra bytes, and the new moov
        // written at offset exactly covers the moved old copy. For a 1000-byte moov at 32 that
        // grows by 200, the old bytes move to 232 and the new 1200-byte moov fills 32 to 1231.
        // Data that was at 1032 now starts at 1232. With no growth, moov is overwritten in place.
        if (extra != 0)
            fileChannel = splitFileAndInsert
                    (file, offset, originalMovieBox.getSize() - size);
        else
            fileChannel = new RandomAccessFile(file, "rw").getChannel();

        fileChannel.position(offset);

        try {
            // Only the first size() bytes of the internal buffer belong to moov; the rest is spare
            // capacity.
            fileChannel.write(ByteBuffer.wrap(isoOut.getBuffer(), 0, isoOut.size()));
        } finally {
            fileChannel.close();
        }
    }

    /**
     * Пишет время начала записи
     *
     * @param newTime Новое время
     * @throws IOException
     * @throws IllegalStateException Попытка записи в файл, для которого нет
     *                               прав на запись
     * @throws FileNotFoundException Файл не найден
     */
    public static void writeTime(File mediaFile, Calendar newTime)
            throws IOException {
        // Follows the same steps as writeTitle but edits the purchase-date item. Its value is
        // newTime as epoch milliseconds in decimal, which is the form readTime returns.
        if (!mediaFile.exists())
            throw new FileNotFoundException("File " + mediaFile.getAbsolutePath() + " not exists");

        if (!mediaFile.canWrite())
            throw new IllegalStateException("No write permissions to file " +
                    mediaFile.getAbsolutePath());

        IsoFile isoFile = new IsoFile(mediaFile.getAbsolutePath());

        List<MovieBox> originalMovieBoxList = isoFile.getBoxes(MovieBox.class);

        MovieBox originalMovieBox = originalMovieBoxList.get(0);
        FreeBox freeBox = findFreeBox(originalMovieBox);
        boolean correctOffsets = needsOffsetCorrection(isoFile);

        long size = originalMovieBox.getSize();

        long offset = 0;

        for (Box box : isoFile.getBoxes()) {
            if ("moov".equals(box.getType()))
                break;

            offset += box.getSize();
        }

        UserDataBox userDataBox =
                (UserDataBox) Path.getPath(originalMovieBox, "udta");

        if (userDataBox == null) {
            userDataBox = new UserDataBox();

            originalMovieBox.addBox(userDataBox);
        }

        MetaBox metaBox =
                (MetaBox) Path.getPath(userDataBox, "meta");

        if (metaBox == null) {
            metaBox = new MetaBox();

            HandlerBox handlerBox = new HandlerBox();

            handlerBox.setHandlerType("mdir");

            metaBox.addBox(handlerBox);

            userDataBox.addBox(metaBox);
        }

        AppleItemListBox appleItemListBox = (AppleItemListBox) Path.getPath
                (metaBox, "ilst");

        if (appleItemListBox == null) {
            appleItemListBox = new AppleItemListBox();

            metaBox.addBox(appleItemListBox);
        }

        if (freeBox == null) {
            freeBox = new FreeBox(1024 * 128);
            metaBox.addBox(freeBox);
        }

        ApplePurchaseDateBox timeBox = (ApplePurchaseDateBox)
                Path.getPath(appleItemListBox, "purd");

        if (timeBox == null) {
            timeBox = new ApplePurchaseDateBox();

            appleItemListBox.addBox(timeBox);
        }

        timeBox.setDataCountry(0);
        timeBox.setDataLanguage(0);

        timeBox.setValue(Long.toString(newTime.getTimeInMillis()));

        long extra = originalMovieBox.getSize() - size;

        if (freeBox.getData().limit() > extra) {
            freeBox.setData(ByteBuffer.allocate((int) (freeBox.getData().limit()
                    - extra)));
            extra = originalMovieBox.getSize() - size;
        }

        if (correctOffsets && (extra != 0))
            correctChunkOffsets(originalMovieBox, extra);

        BetterByteArrayOutputStream isoOut =
                new BetterByteArrayOutputStream();

        originalMovieBox.getBox(Channels.newChannel(isoOut));

        isoFile.close();

        FileChannel fileChannel;

        if (extra != 0)
            fileChannel = splitFileAndInsert
                    (mediaFile, offset, originalMovieBox.getSize() - size);
        else
            fileChannel = new RandomAccessFile(mediaFile, "rw").getChannel();

        fileChannel.position(offset);

        try {
            fileChannel.write(ByteBuffer.wrap
                    (isoOut.getBuffer(), 0, isoOut.size()));
        } finally {
            fileChannel.close();
        }
    }

    /**
     * Exposes ByteArrayOutputStream's protected array so the serialized moov can be wrapped
     * directly instead of being copied out with toByteArray.
     */
    private static class BetterByteArrayOutputStream extends ByteArrayOutputStream {
        byte[] getBuffer() {
            return buf;
        }
    }

    /**
     * Searches depth first in box order and returns the first FreeBox found anywhere under root,
     * including one outside meta. It returns null if there is none. Each visited type is printed
     * to stderr.
     */
    private static FreeBox findFreeBox(Container root) {
        for (Box box : root.getBoxes()) {
            System.err.println(box.getType());

            if (box instanceof FreeBox)
                return (FreeBox) box;
            else if (box instanceof Container) {
                FreeBox ret = findFreeBox((Container) box);

                if (ret != null)
                    return ret;
            }
        }

        return null;
    }

    /**
     * Adds the correction to every entry of the array that getChunkOffsets returns, for the first
     * stco of each track. The st64 boxes are used only when no track has an stco at all.
     */
    private static void correctChunkOffsets(MovieBox movieBox, long correction) {
        List<Box> chunkOffsetBoxes =
                Path.getPaths((Box) movieBox, "trak/mdia[0]/minf[0]/stbl[0]/stco[0]");

        if (chunkOffsetBoxes.isEmpty()) {
            chunkOffsetBoxes =
                    Path.getPaths((Box) movieBox, "trak/mdia[0]/minf[0]/stbl[0]/st64[0]");
        }

        for (Box box : chunkOffsetBoxes) {
            ChunkOffsetBox chunkOffsetBox = (ChunkOffsetBox) box;

            long[] cOffsets = chunkOffsetBox.getChunkOffsets();

            for (int i = 0; i < cOffsets.length; i++) {
                cOffsets[i] += correction;
            }
        }
    }

    /**
     * Follows the same steps as writeTitle but sets both the album item and the purchase-date item
     * before extra is measured. One free-box adjustment and at most one shift of the file
     * therefore cover both values.
     */
    public static void writeMetadata(File mediaFile, String albumTitle, Calendar newTime)
            throws IOException {
        if (!mediaFile.exists())
            throw new FileNotFoundException("File " + mediaFile.getAbsolutePath() + " not exists");

        if (!mediaFile.canWrite())
            throw new IllegalStateException("No write permissions to file " +
                    mediaFile.getAbsolutePath());

        IsoFile isoFile = new IsoFile(mediaFile.getAbsolutePath());

        List<MovieBox> originalMovieBoxList = isoFile.getBoxes(MovieBox.class);

        MovieBox originalMovieBox = originalMovieBoxList.get(0);
        FreeBox freeBox = findFreeBox(originalMovieBox);
        boolean correctOffsets = needsOffsetCorrection(isoFile);

        long size = originalMovieBox.getSize();

        long offset = 0;

        for (Box box : isoFile.getBoxes()) {
            if ("moov".equals(box.getType()))
                break;

            offset += box.getSize();
        }

        UserDataBox userDataBox =
                (UserDataBox) Path.getPath(originalMovieBox, "udta");

        if (userDataBox == null) {
            userDataBox = new UserDataBox();

            originalMovieBox.addBox(userDataBox);
        }

        MetaBox metaBox =
                (MetaBox) Path.getPath(userDataBox, "meta");

        if (metaBox == null) {
            metaBox = new MetaBox();

            HandlerBox handlerBox = new HandlerBox();

            handlerBox.setHandlerType("mdir");

            metaBox.addBox(handlerBox);

            userDataBox.addBox(metaBox);
        }

        AppleItemListBox appleItemListBox = (AppleItemListBox) Path.getPath
                (metaBox, "ilst");

        if (appleItemListBox == null) {
            appleItemListBox = new AppleItemListBox();

            metaBox.addBox(appleItemListBox);
        }

        if (freeBox == null) {
            freeBox = new FreeBox(1024 * 128);
            metaBox.addBox(freeBox);
        }

        AppleAlbumBox appleAlbumBox = (AppleAlbumBox)
                Path.getPath(appleItemListBox, "©alb");

        if (appleAlbumBox == null) {
            appleAlbumBox = new AppleAlbumBox();

            appleItemListBox.addBox(appleAlbumBox);
        }

        appleAlbumBox.setValue(albumTitle);

        ApplePurchaseDateBox timeBox = (ApplePurchaseDateBox)
                Path.getPath(appleItemListBox, "purd");

        if (timeBox == null) {
            timeBox = new ApplePurchaseDateBox();

            appleItemListBox.addBox(timeBox);
        }

        timeBox.setDataCountry(0);
        timeBox.setDataLanguage(0);

        timeBox.setValue(Long.toString(newTime.getTimeInMillis()));

        long extra = originalMovieBox.getSize() - size;

        if (freeBox.getData().limit() > extra) {
            freeBox.setData(ByteBuffer.allocate((int) (freeBox.getData().limit()
                    - extra)));
            extra = originalMovieBox.getSize() - size;
        }

        if (correctOffsets && (extra != 0))
            correctChunkOffsets(originalMovieBox, extra);

        BetterByteArrayOutputStream isoOut =
                new BetterByteArrayOutputStream();

        originalMovieBox.getBox(Channels.newChannel(isoOut));

        isoFile.close();

        FileChannel fileChannel;

        if (extra != 0)
            fileChannel = splitFileAndInsert
                    (mediaFile, offset, originalMovieBox.getSize() - size);
        else
            fileChannel = new RandomAccessFile(mediaFile, "rw").getChannel();

        fileChannel.position(offset);

        try {
            fileChannel.write(ByteBuffer.wrap
                    (isoOut.getBuffer(), 0, isoOut.size()));
        } finally {
            fileChannel.close();
        }
    }
}
