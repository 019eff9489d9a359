/*
 * Runs a game on a MIDP GameCanvas, with its own thread calling the subclass's update and render
 * once per paced frame, and also loads all the assets that game uses. Assets live in paged
 * resource packs: ensurePageLoaded keeps one page in pageData, and images, byte copies, streams,
 * sprite frames, string tables and animations are all read from whichever page is current, so
 * requesting an asset from another page replaces it. Key callbacks on the UI thread only set queue
 * bitmasks, and updateKeyState copies them into the per-frame state the game reads. loadAnimation
 * decodes animation data into parallel jagged arrays whose row index matches loadedIds, and
 * per-slot playback state in animState is advanced by stepAnimation and drawn through
 * drawAnimation. Settings and other saved data go to record stores named by decimal ids.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// Base game canvas: resource loading, string/font rendering, animation
// playback, key input and screen management.
public abstract class GameView extends GameCanvas implements Runnable {

    // Settings persistence record id.
    private static final int STORE_ID_SETTINGS = -9;

    /**
     * An asset id holds a page number above its low 10 bits and a record index in those 10 bits;
     * for example id 2051 is 2 << 10 | 3, which is page 2, record 3.
     */
    private static final int RP_PAGE_BITS = 10;
    private static final int RP_PAGE_MASK = (1 << RP_PAGE_BITS) - 1;

    /**
     * Size of the logical canvas. The splash fills it, and setScreenSize centres a play area of
     * another size inside it.
     */
    private static final int DEFAULT_WIDTH = 240;
    private static final int DEFAULT_HEIGHT = 320;

    // Lifecycle events passed to handleEvent/notifyState.
    private static final int EVENT_START = 0;
    /**
     * handlePauseResume also passes event 5 to handleEvent after sound is restored; the base
     * handleEvent does nothing for that value.
     */
    private static final int EVENT_HIDE = 1;
    private static final int EVENT_SHOW = 2;
    private static final int EVENT_DESTROY = 3;

    /**
     * Counts the frames the splash has been drawn. drawScreen shows the splash while this is below
     * 80, and keyPressed jumps it to 80 to skip the rest. Being static, it is shared by all
     * instances.
     */
    private static int splashFrames = 0;
    public Image logoImage = null;

    /**
     * Movement of the last animation slot handled by setAnimOffset or stepAnimation, measured from
     * that slot's previous position.
     */
    public int deltaX;
    public int deltaY;

    private long lastFrameTime;
    public MIDlet midlet;
    public SoundPlayer soundPlayer;
    /**
     * 48-bit generator state. Zero means not yet seeded, so nextRandom seeds it from the clock.
     */
    private static long randomSeed;

    /**
     * Set on the first load so that later non-saving calls to syncSettings return at once.
     */
    private boolean settingsLoaded;
    public boolean soundOn;
    private boolean vibrationOn;
    private boolean hintsOn;

    /**
     * Page currently held in pageData. -1 means none, and 0 means a page given directly to
     * loadPageData.
     */
    private int loadedPage = -1;
    /**
     * Byte length of each record in the current page. A record's offset is the sum of the lengths
     * before it, as computed by pageOffset.
     */
    private int[] recordSizes;
    private byte[] pageData;
    /**
     * One byte per record, read from the page header. It is exposed as is and not interpreted in
     * this class.
     */
    public byte[] entryFlags;
    /**
     * Scratch array for loadSpritesWith. Entry i is true when bit i of the sprite header flags is
     * clear.
     */
    private boolean[] bitFlags;
    /**
     * Set by seekChunk to the byte distance from the start of a PNG record to the data of the
     * chunk it stopped at. applyPatch adds it to the record offset.
     */
    private int dataOffset;
    /**
     * String table. String i occupies textBytes[textOffsets[i]] up to textOffsets[i + 1], so
     * textOffsets has one entry more than there are strings.
     */
    private byte[] textBytes;
    private short[] textOffsets;
    /**
     * Bitmap font, once passed through setGlyphs. Each glyph's char code is in hitX, in ascending
     * order, and glyphs 0, 1 and 2 carry line height, baseline and the width used for missing
     * chars in their hitHeight.
     */
    private SpriteFrame[] glyphs;
    private char[] charBuffer;
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private int scaleFactor = 1;
    /**
     * Ids of the loaded animations in load order. The position of an id here is the row index used
     * in every frame* array below.
     */
    private short[] loadedIds;
    /**
     * frameData[a][s] describes one sequence: bits 16 and up hold the index of its first entry in
     * frameEntries and frameFlags, bits 10 to 15 a signed 6-bit loop count, and the low 10 bits
     * its entry count.
     */
    private int[][] frameData;
    /**
     * frameFlags[a][e] keeps the duration index into frameAdvances in its low 6 bits and a display
     * priority in bits 6 and 7.
     */
    private byte[][] frameFlags;
    /**
     * frameEntries[a][e] holds the drawn frame index in bits 22 and up, a signed 10-bit X in bits
     * 12 to 21 and a signed 10-bit Y in bits 2 to 11. When its low 2 bits are nonzero, the
     * position is interpolated toward the next entry.
     */
    private int[][] frameEntries;
    /**
     * frameOffsets[a][p] is the running start of part p's run of values in frameDeltas and
     * frameChars.
     */
    private char[][] frameOffsets;
    /**
     * frameStarts[a][p] holds, in its high 16 bits, the start of the part's sprite list in
     * frameSlots. drawFrame draws as many sprites as its low 8 bits give, and loadAnimation ORs a
     * further per-part count in at bit 8.
     */
    private int[][] frameStarts;
    /**
     * frameSlots[a][i] is one sprite placement: sprite index in bits 22 and up, X and Y laid out
     * as in frameEntries, and a 2-bit transform in the low bits.
     */
    private int[][] frameSlots;
    /**
     * frameDeltas packs two signed values, in bits 21 and up and in bits 10 to 20, over a packed
     * int in the low bits. frameChars packs a first value shifted left 6 with a second ORed in.
     */
    private int[][] frameDeltas;
    private char[][] frameChars;
    /**
     * frameAdvances[a][k] is a duration, in the same units as stepAnimation's deltaMs, chosen by
     * the low 6 bits of frameFlags.
     */
    private char[][] frameAdvances;
    /**
     * Source for readPackedInt and readSignedInt, set only while loadAnimation runs.
     */
    private DataInputStream reader;

    /**
     * Eight shorts per slot: animation row, sequence, current entry, loops left, time elapsed in
     * the current entry, current X, current Y, and the entry chosen for display.
     */
    private short[] animState;
    /**
     * Animation row chosen by selectFrame and read by drawFrame, so drawFrame only works right
     * after selectFrame.
     */
    private int currentId;

    // Key code for each input bit index.
    private static final byte[] keyCodes = new byte[32];


    /**
     * Keys held as of the last updateKeyState. Bit i stands for keyCodes[i].
     */
    private volatile int keyState;
    /**
     * Keys pressed since the previous latch. It is copied from pressQueue by updateKeyState.
     */
    private volatile int pressedKeys;
    private volatile int releasedKeys;
    /**
     * Written by the UI thread's key callbacks. pressQueue collects new presses, releaseQueue
     * collects keys that are held, and releaseMask collects pending releases.
     */
    private volatile int pressQueue;
    private volatile int releaseQueue;
    private volatile int releaseMask;

    /**
     * targetFrameMs is the shortest frame period run allows, and maxFrameMs caps the delta after a
     * long gap or a clock jump.
     */
    private int frameTimeMs = 10;
    private int targetFrameMs = 10;
    private int maxFrameMs = 100;
    private boolean timingReset;

    /**
     * Size of the play area and the offset that centres it inside the logical canvas, both set by
     * setScreenSize.
     */
    private int screenWidth;
    private int screenHeight;
    private int offsetX;
    private int offsetY;
    /**
     * needsRepaint is raised by events and size changes. run copies it into needsBorderClear so
     * that drawScreen repaints the borders on that frame only.
     */
    private volatile boolean needsBorderClear;
    private volatile boolean needsRepaint;

    /**
     * While a pause keeps sound muted, soundOn is false and soundBeforePause holds the setting the
     * user had.
     */
    public boolean soundBeforePause;
    public boolean soundMutedByPause;
    private long pauseStartTime;

    private Thread gameThread;
    private volatile boolean started;
    private volatile boolean destroyed;
    private volatile long eventTime;
    /**
     * Pause or resume event waiting for the game thread, or -1 for none. eventTime is when it
     * arrived.
     */
    private volatile int pendingEvent = -1;
    /**
     * Last event delivered by handlePauseResume. It starts as SHOW so that the first pending event
     * delivers HIDE first.
     */
    private int lastEvent = 2;
    /**
     * When set, run sleeps an extra 200 ms every frame.
     */
    public volatile boolean slowMode;

    static {
        // Bit index i of every key mask stands for the key code stored at keyCodes[i]. Index 0 and
        // the other unset entries stay 0, and setKeyBit ignores code 0, so those bits are never
        // set. The digit keys '0' to '9' take bits 16 to 25.
        keyCodes[1] = -1;
        keyCodes[2] = -3;
        keyCodes[3] = '#';
        keyCodes[5] = -4;
        keyCodes[6] = -2;
        keyCodes[8] = -5;
        keyCodes[9] = -10;
        keyCodes[10] = '*';
        for (int i = 0; i < 10; i++) {
            keyCodes[16 + i] = (byte) ('0' + i);
        }
        keyCodes[27] = -6;
        keyCodes[28] = -23;
        keyCodes[29] = -7;
    }

    /**
     * Called by drawScreen on the game thread once per shown frame, after the canvas has been
     * translated and clipped to the play area.
     */
    public abstract void render(Graphics g);

    /**
     * Called once per frame on the game thread, before the sound player runs and before render.
     */
    public abstract void update();

    /**
     * Returns the default when parsing throws, which includes a null or non-numeric string.
     */
    public static int parseIntOrDefault(String str, int defaultValue) {
        try {
            defaultValue = Integer.parseInt(str);
        } catch (Exception e) {
            // Keep default.
        }
        return defaultValue;
    }

    /**
     * Steps a 48-bit linear congruential state and returns its top 32 bits, so the result can be
     * negative. If the state ever becomes 0, the next call seeds it again from the clock.
     */
    public static int nextRandom() {
        if (randomSeed == 0L) {
            randomSeed = System.currentTimeMillis();
        }
        randomSeed = ((randomSeed * 25214903917L) + 11L) & 0xFFFFFFFFFFFFL;
        return (int) (randomSeed >>> 16);
    }

    /**
     * Treats rectangles as half-open, so rectangles that only touch do not intersect. For example,
     * (0,0,10,10) and (10,0,5,5) fail on 10 < 10, and a zero width or height never intersects
     * anything.
     */
    public static boolean rectsIntersect(int leftX, int topY, int width, int height, int otherLeftX, int otherTopY,
                                         int otherWidth, int otherHeight) {
        return leftX < otherLeftX + otherWidth && otherLeftX < leftX + width && topY < otherTopY + otherHeight &&
                otherTopY < topY + height;
    }

    /**
     * Joins records 1 to n of the store named by the decimal id, in order, which matches the way
     * writeStore creates them. A missing store or any error returns null, and an empty store
     * returns a zero-length array.
     */
    public byte[] readStore(int storeId) {
        RecordStore store = null;
        byte[] data;
        try {
            store = RecordStore.openRecordStore(String.valueOf(storeId), false);
            int recordCount = store.getNumRecords();
            int totalSize = 0;
            for (int i = 1; i <= recordCount; i++) {
                totalSize += store.getRecordSize(i);
            }
            data = new byte[totalSize];
            int offset = 0;
            for (int i = 1; i <= recordCount; i++) {
                offset += store.getRecord(i, data, offset);
            }
        } catch (Throwable err) {
            data = null;
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Throwable ignored) {
                // Ignore close errors.
            }
        }
        return data;
    }

    /**
     * Deletes any existing store of that name first, so the new records are numbered from 1. Null
     * data only deletes. Any exception returns false, possibly after the old store is already
     * gone.
     */
    public boolean writeStore(int storeId, byte[] data) {
        String name = String.valueOf(storeId);
        RecordStore store = null;
        boolean success = true;
        try {
            String[] names = RecordStore.listRecordStores();
            if (names != null) {
                for (int i = 0; i < names.length; i++) {
                    if (name.equals(names[i])) {
                        RecordStore.deleteRecordStore(name);
                        break;
                    }
                }
            }
            if (data != null) {
                store = RecordStore.openRecordStore(name, true);
                // Data is split into records of at most this many bytes. For example, 400000 bytes
                // make (400000 + 362495) / 362496 = 2 records, of 362496 and 37504 bytes.
                int maxRecord = 362496;
                int recordCount = (data.length + maxRecord - 1) / maxRecord;
                int offset = 0;
                for (int i = 1; i <= recordCount; i++) {
                    int len = data.length - offset;
                    if (len > maxRecord) {
                        len = maxRecord;
                    }
                    store.addRecord(data, offset, len);
                    offset += len;
                }
            }
        } catch (Throwable err) {
            success = false;
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Throwable ignored) {
                // Ignore close errors.
            }
        }
        return success;
    }

    /**
     * With saveNow set, writes three bytes (sound, vibration, hints) as 1 or 0. Otherwise it loads
     * them, but only on the first call.
     */
    public final synchronized void syncSettings(boolean saveNow) {
        if (!saveNow && settingsLoaded) {
            return;
        }
        if (saveNow) {
            byte[] data = new byte[3];
            // While a pause holds sound muted, soundOn is false, so the value saved is the one
            // from before the pause.
            data[0] = (byte) ((soundMutedByPause ? !soundBeforePause : !soundOn) ? 0 : 1);
            data[1] = (byte) (vibrationOn ? 1 : 0);
            data[2] = (byte) (hintsOn ? 1 : 0);
            writeStore(STORE_ID_SETTINGS, data);
            return;
        }
        // Set before reading, so a failed or defaulted read is not repeated by later calls.
        settingsLoaded = true;
        byte[] data = readStore(STORE_ID_SETTINGS);
        if (data == null || data.length != 3) {
            // A missing or wrong-sized record becomes three -1 bytes. All are nonzero, so every
            // option is on, and the defaults are written back at once.
            data = new byte[]{-1, -1, -1};
            writeStore(STORE_ID_SETTINGS, data);
        }
        // During a pause the loaded sound setting goes into soundBeforePause, so it only takes
        // effect when the pause ends.
        if (soundMutedByPause) {
            soundBeforePause = data[0] != 0;
        } else {
            soundOn = data[0] != 0;
        }
        vibrationOn = data[1] != 0;
        hintsOn = data[2] != 0;
    }

    // Loads sprite frames.
    public final SpriteFrame[] loadSprites(int animId) {
        return loadSpritesWith(animId, null);
    }

    /**
     * Record layout: image asset id, one ignored byte, a short total length (the data is that
     * minus 4), a flags char and a char frame count of which the low 12 bits are used, then
     * column-major frame data. Any exception returns null.
     */
    public final SpriteFrame[] loadSpritesWith(int animId, byte[] modifiers) {
        DataInputStream stream = openStream(animId);
        SpriteFrame[] frames = null;
        try {
            try {
                char imageId = stream.readChar();
                stream.readByte();
                int dataOffset = 0;
                byte[] data = new byte[stream.readShort() - 4];
                char flags = stream.readChar();
                char frameCount = stream.readChar();
                stream.readFully(data);
                if (bitFlags == null) {
                    bitFlags = new boolean[17];
                }
                // Flag bits 0 to 2 switch on three channel groups of 2, 4 and 4 channels; a clear
                // bit means the group is present. Each channel of a present group takes the next
                // flag bit from bit 5 up, where clear means two bytes and set means one byte. For
                // example, flags 0 gives all 10 channels two bytes.
                frameCount = (char) (frameCount & 0xFFF);
                for (int i = 0; i < 16; i++) {
                    bitFlags[i] = ((flags >> i) & 1) == 0;
                }
                int idx = 5;
                int count = 0;
                int[] channelSizes = new int[10];
                for (int i = 0; i < 3; i++) {
                    int channelCount = (i == 0) ? 2 : 4;
                    for (int j = 0; j < channelCount; j++) {
                        channelSizes[count++] = bitFlags[i] ? (bitFlags[idx++] ? 2 : 1) : 0;
                    }
                }
                // A single image, built with the same modifiers, is shared by every frame.
                Image image = createImage(imageId, modifiers);
                short[] values = new short[10];
                SpriteFrame[] loadedFrames = new SpriteFrame[frameCount];
                for (int i = 0; i < frameCount; i++) {
                    SpriteFrame frame = new SpriteFrame(image);
                    int channelIndex = 0;
                    for (int j = 0; j < values.length; j++) {
                        // Each channel is stored as one column holding all frames' values. pos
                        // picks frame i's value in the column, and channelIndex then jumps to the
                        // next column. For example, with 3 frames of 2 bytes at i = 1, pos is
                        // start + 2 and the next column begins at start + 2 + (2 << 1) = start +
                        // 6.
                        int size = channelSizes[j] - 1;
                        int value = 0;
                        if (size >= 0) {
                            int pos = channelIndex + (i << size);
                            if (size == 0) {
                                value = data[pos];
                                // One-byte values are sign-extended only for channels 0, 1, 6 and
                                // 7. Two-byte values are read big-endian and become signed when
                                // stored as a short.
                                if (j > 1 && j != 6 && j != 7) {
                                    value &= 0xFF;
                                }
                            } else {
                                value = (data[pos] & 0xFF) << 8;
                                value |= data[pos + 1] & 0xFF;
                            }
                            channelIndex = pos + ((frameCount - i) << size);
                        }
                        values[j] = (short) value;
                    }
                    frame.setFromArray(values);
                    loadedFrames[i] = frame;
                }
                frames = loadedFrames;
            } catch (Exception ignored) {
                frames = null;
                return frames;
            }
        } finally {
            try {
                stream.close();
            } catch (IOException ignored) {
                // Ignore close errors.
            }
        }
        return frames;
    }

    // Loads an image resource.
    public final Image loadImage(int assetId) {
        return createImage(assetId, null);
    }

    /**
     * Swaps the modifiers into the page's palette data, decodes the image, then swaps them back.
     * pageData ends unchanged, but the modifiers array holds palette bytes during the call.
     */
    public final Image createImage(int assetId, byte[] modifiers) {
        Image image = null;
        ensurePageLoaded(assetId);
        int recordIndex = assetId & RP_PAGE_MASK;
        int offset = pageOffset(recordIndex);
        applyPatch(pageData, offset, modifiers);
        image = Image.createImage(pageData, offset, recordSizes[recordIndex]);
        applyPatch(pageData, offset, modifiers);
        return image;
    }

    // Swaps the patch bytes with the PNG palette data (calling twice restores the original).
    private void applyPatch(byte[] target, int offset, byte[] patch) {
        if (patch != null) {
            // The stream begins at the record, so the chunk walk counts positions from the PNG
            // signature.
            ByteArrayInputStream in = new ByteArrayInputStream(target, offset, target.length - offset);
            DataInputStream dataIn = new DataInputStream(in);
            try {
                seekChunk(dataIn);
                // Patch bytes are swapped one for one, starting at the first data byte of the
                // chunk seekChunk stopped at. Any exception is swallowed.
                for (int i = 0, idx = offset + dataOffset; i < patch.length; i++) {
                    byte tmp = target[idx];
                    target[idx++] = patch[i];
                    patch[i] = tmp;
                }
            } catch (Exception ignored) {
            } finally {
                try {
                    in.close();
                    dataIn.close();
                } catch (IOException ignored) {
                    // Ignore close errors.
                }
            }
        }
    }

    // Walks PNG chunks up to PLTE (returns its size) or IEND (returns -1).
    private int seekChunk(DataInputStream in) throws IOException {
        // dataOffset counts the 8-byte signature, 8 bytes per chunk header and data plus 4-byte
        // CRC per skipped chunk. For example, after a 13-byte first chunk it is 8 + 8 + 13 + 4 =
        // 33, and the next chunk's data starts at 41.
        in.skip(8L);
        dataOffset = 8;
        while (true) {
            int chunkSize = in.readInt();
            int chunkType = in.readInt();
            dataOffset += 8;
            if (0x504C5445 == chunkType) {
                return chunkSize;
            }
            if (0x49454E44 == chunkType) {
                return -1;
            }
            in.skip(chunkSize + 4);
            dataOffset += chunkSize + 4;
        }
    }

    // Gets a resource byte array.
    public final byte[] readBytes(int assetId) {
        ensurePageLoaded(assetId);
        int recordIndex = assetId & RP_PAGE_MASK;
        byte[] out = new byte[recordSizes[recordIndex]];
        System.arraycopy(pageData, pageOffset(recordIndex), out, 0, out.length);
        return out;
    }

    // Gets a resource stream.
    public final DataInputStream openStream(int assetId) {
        ensurePageLoaded(assetId);
        int recordIndex = assetId & RP_PAGE_MASK;
        return new DataInputStream(
                new ByteArrayInputStream(pageData, pageOffset(recordIndex), recordSizes[recordIndex]));
    }

    /**
     * Sums every earlier record length, so the cost grows with the index.
     */
    private int pageOffset(int index) {
        int offset = 0;
        for (int i = index - 1; i >= 0; i--) {
            offset += recordSizes[i];
        }
        return offset;
    }

    // Loads a resource page.
    private void ensurePageLoaded(int assetId) {
        int page;
        if ((page = assetId >> RP_PAGE_BITS) != 0 && page != loadedPage) {
            if (page > 0) {
                DataInputStream stream = new DataInputStream(
                        getClass().getResourceAsStream(new StringBuffer().append("/RP").append(page).toString()));
                try {
                    loadPageData(stream);
                } catch (Exception ignored) {
                } finally {
                    try {
                        stream.close();
                    } catch (IOException ignored) {
                        // Ignore close errors.
                    }
                }
            } else {
                loadPageData(null);
            }
            loadedPage = page;
        }
    }

    /**
     * Page format: a byte whose low bit chooses 2-byte or 4-byte sizes, a char count, big-endian
     * sizes, count flag bytes, then an int length followed by that many data bytes. Null clears
     * everything and returns false.
     */
    public boolean loadPageData(DataInputStream input) {
        recordSizes = null;
        entryFlags = null;
        pageData = null;
        if (input == null) {
            loadedPage = -1;
            return false;
        }
        // When the load comes through ensurePageLoaded, this is then overwritten with the real
        // page number.
        loadedPage = 0;
        boolean success = true;
        try {
            // Evaluates to 2 when the low bit is clear and to 4 when it is set.
            int sizeBytes = 1 + (input.read() & 1);
            sizeBytes <<= 1;
            char count = input.readChar();
            byte[] sizeData = new byte[sizeBytes * count];
            input.readFully(sizeData);
            recordSizes = new int[count];
            int pos = 0;
            for (int i = 0; i < count; i++) {
                for (int j = sizeBytes - 1; j >= 0; j--) {
                    int value = sizeData[pos++] & 0xFF;
                    recordSizes[i] |= value << (j << 3);
                }
            }
            entryFlags = new byte[count];
            input.readFully(entryFlags);
            pageData = new byte[input.readInt()];
            input.readFully(pageData);
        } catch (Exception ignored) {
            success = false;
        }
        return success;
    }

    /**
     * Copies leading ASCII bytes directly, then decodes 1-, 2- and 3-byte sequences without
     * checking continuation bytes. The string can be shorter than length bytes.
     */
    private static String decodeUtf8(byte[] bytes, int start, int length) {
        char[] chars = new char[length];
        int i = 0;
        int j = 0;
        while (i < length) {
            int value = bytes[start + i] & 0xFF;
            if (value > 127) {
                break;
            }
            i++;
            chars[j++] = (char) value;
        }
        while (i < length) {
            int lead = bytes[start + i] & 0xFF;
            int b1;
            int b2;
            switch (lead >> 4) {
                default:
                    break;
                case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
                    i++;
                    chars[j++] = (char) lead;
                    break;
                case 12: case 13:
                    i += 2;
                    b1 = bytes[start + i - 1];
                    chars[j++] = (char) (((lead & 0x1F) << 6) | (b1 & 0x3F));
                    break;
                case 14:
                    i += 3;
                    b1 = bytes[start + i - 2];
                    b2 = bytes[start + i - 1];
                    chars[j++] = (char) (((lead & 0x0F) << 12) | ((b1 & 0x3F) << 6) | ((b2 & 0x3F) << 0));
                    break;
            }
        }
        return new String(chars, 0, j);
    }

    /**
     * Requires loadStrings to have run and index to be below the string count. Returns null if
     * decoding throws.
     */
    public final String readString(int index) {
        short start = textOffsets[index];
        int length = textOffsets[index + 1] - start;
        if (textOffsets[0] != 0) {
            length -= 2;
        }
        String str = null;
        try {
            str = decodeUtf8(textBytes, start, length);
        } catch (Exception ignored) {
        }
        return str;
    }

    // Loads the string table from a resource.
    public final void loadStrings(int assetId) {
        textBytes = null;
        textOffsets = null;
        if (assetId == -1) {
            return;
        }
        DataInputStream stream = openStream(assetId);
        try {
            int i = 0;
            int count = stream.readShort();
            textOffsets = new short[count + 1];
            // The record is 2 bytes of count plus, for each string, 2 bytes of length and its
            // bytes, so subtracting 2 * (count + 1) leaves exactly the string bytes. For example,
            // 3 strings in a 20-byte record leave 12 bytes.
            textBytes = new byte[recordSizes[assetId & RP_PAGE_MASK] - (textOffsets.length << 1)];
            short pos = 0;
            for (i = 0; i < textOffsets.length - 1; i++) {
                textOffsets[i] = pos;
                short length = stream.readShort();
                if (length > 0) {
                    stream.readFully(textBytes, pos, length);
                }
                pos += length;
            }
            textOffsets[i] = pos;
        } catch (Exception ignored) {
        } finally {
            try {
                stream.close();
            } catch (IOException ignored) {
                // Ignore close errors.
            }
        }
    }

    /**
     * Converts a freshly loaded font once. glyphs[3].hitHeight == 255 marks an unconverted set and
     * is reset to 0, so a second call changes nothing. Each glyph's char code is a running sum of
     * deltas stored in hitX; for example, deltas 32, 1, 1 give codes 32, 33, 34, which is the
     * ascending order findGlyph relies on. The set needs at least 4 glyphs.
     */
    public void setGlyphs(SpriteFrame[] glyphs) {
        this.glyphs = glyphs;
        if (this.glyphs != null && glyphs[3].hitHeight == 255) {
            glyphs[3].hitHeight = 0;
            short value = 0;
            for (int i = 0; i < glyphs.length; i++) {
                SpriteFrame frame = glyphs[i];
                value += (frame.offsetX << 8) + (frame.offsetY & 0xFF);
                frame.offsetX = frame.hitX;
                frame.offsetY = frame.hitY;
                frame.hitX = value;
            }
        }
    }

    /**
     * Only grows, so the buffer keeps the largest size requested.
     */
    private void ensureCharBuffer(int size) {
        if (charBuffer == null || charBuffer.length < size) {
            charBuffer = new char[size];
        }
    }

    public int stringWidth(String text) {
        return stringWidthRange(text, 0, text.length());
    }

    public int stringWidthRange(String text, int start, int length) {
        ensureCharBuffer(length);
        for (int i = 0; i < length; i++) {
            charBuffer[i] = text.charAt(start + i);
        }
        // Returns the system small font width of the copied characters.
        return Font.getFont(0, 0, Font.SIZE_SMALL).charsWidth(charBuffer, 0, length);
    }

    /**
     * Uses glyph widths when a bitmap font is set, and glyphs[2].hitHeight for each char without a
     * glyph.
     */
    public int charsWidth(char[] chars, int start, int length) {
        if (glyphs != null) {
            int end = start + length;
            int width = 0;
            for (int i = start; i < end; i++) {
                SpriteFrame glyph = findGlyph(chars[i]);
                width += glyph == null ? glyphs[2].hitHeight : glyph.hitWidth;
            }
            return width;
        }
        return length == 0 ? 0 : font.charsWidth(chars, start, length);
    }

    /**
     * Binary search on the char code in hitX. Returns null for a char the font lacks.
     */
    private SpriteFrame findGlyph(char value) {
        int low = 0;
        int high = glyphs.length - 1;
        while (low <= high) {
            int mid = (low + high) >> 1;
            char mchar = (char) glyphs[mid].hitX;
            if (mchar < value) {
                low = mid + 1;
            } else if (mchar > value) {
                high = mid - 1;
            } else {
                return glyphs[mid];
            }
        }
        return null;
    }

    public int getBaseline() {
        if (glyphs != null) {
            return glyphs[1].hitHeight;
        }
        return font.getBaselinePosition();
    }

    public int getLineHeight() {
        if (glyphs != null) {
            return glyphs[0].hitHeight;
        }
        return font.getHeight();
    }

    /**
     * Ignores both the bitmap font and the font field and draws with the system small font.
     */
    public void drawText(Graphics g, String text, int x, int y, int anchor) {
        g.setFont(Font.getFont(0, 0, Font.SIZE_SMALL));
        g.setColor(0xEE0000); // red
        g.drawString(text, x, y, anchor);
    }

    public void drawTextRange(Graphics g, String text, int start, int length, int x, int y, int anchor) {
        ensureCharBuffer(length);
        for (int i = 0; i < length; i++) {
            charBuffer[i] = text.charAt(start + i);
        }
        drawCharsAligned(g, charBuffer, 0, length, x, y, anchor);
    }

    /**
     * Glyphs and drawChars are drawn from the top-left corner, so the anchor is turned into a
     * shift first. HCENTER is bit 1, so the width is halved, while RIGHT shifts by the full width;
     * for example, centring 40 pixels moves x left by 20.
     */
    public void drawCharsAligned(Graphics g, char[] chars, int start, int length, int x, int y, int anchor) {
        if ((anchor & Graphics.BASELINE) != 0) {
            y -= getBaseline();
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= getLineHeight();
        }
        if ((anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0) {
            x -= charsWidth(chars, start, length) >> (anchor & 1);
        }
        if (glyphs != null) {
            int end = start + length;
            for (int i = start; i < end; i++) {
                SpriteFrame glyph;
                if ((glyph = findGlyph(chars[i])) != null) {
                    glyph.paint(g, x, y, 0);
                    x += glyph.hitWidth;
                } else {
                    x += glyphs[2].hitHeight;
                }
            }
        } else if (length != 0) {
            if (g.getFont() != font) {
                g.setFont(font);
            }
            g.drawChars(chars, start, length, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Returns at once if the id is already loaded. Otherwise it appends one row to every
     * per-animation array, so each array's row index matches the id's position in loadedIds.
     * Fields are read in stream order, so the read steps cannot be reordered. A read error leaves
     * the animation partly filled.
     */
    public void loadAnimation(int animId) {
        if (loadedIds != null) {
            for (int i = 0; i < loadedIds.length; i++) {
                if (animId == (loadedIds[i] & 0x7FFF)) {
                    return;
                }
            }
        }
        loadedIds = appendShort(loadedIds, (short) animId);
        int slot = loadedIds.length - 1;
        try {
            reader = openStream(animId);
            reader.read();
            int frameCount = reader.readChar();
            frameData = appendIntRow(frameData, frameCount);
            int[] data = frameData[slot];
            int totalEntries = readFrameSizes(data);
            for (int i = 0; i < frameCount; i++) {
                // The signed loop count goes into bits 10 to 15, above the 10-bit entry count.
                data[i] |= (0x3F & readSignedInt()) << 10;
            }
            frameFlags = appendByteRow(frameFlags, totalEntries);
            byte[] byteRow = frameFlags[slot];
            frameEntries = appendIntRow(frameEntries, totalEntries);
            int[] intRow = frameEntries[slot];
            int value = 0;
            for (int i = 0; i < totalEntries; i++) {
                // The low byte goes to frameFlags and the rest to frameEntries, whose high bits
                // readFrameFlags then fills.
                value = readPackedInt();
                byteRow[i] = (byte) value;
                intRow[i] = value >> 8;
            }
            readFrameFlags(intRow);
            int partCount = reader.readChar();
            frameOffsets = appendCharRow(frameOffsets, partCount);
            frameStarts = appendIntRow(frameStarts, partCount);
            int slotTotal = readFrameSizes(frameStarts[slot]);
            frameSlots = appendIntRow(frameSlots, slotTotal);
            int[] slotRow = frameSlots[slot];
            int shift = 0;
            // Each packed int gives four 2-bit values, highest bits first. For example, 0b11100100
            // gives 3, 2, 1, 0.
            for (int i = 0; i < slotTotal; i++) {
                if (shift == 0) {
                    value = readPackedInt();
                    shift = 8;
                }
                shift -= 2;
                slotRow[i] = 3 & (value >> shift);
            }
            readFrameFlags(slotRow);
            totalEntries = 0;
            // Adds each part's value count at bit 8 of frameStarts and records in frameOffsets
            // where that part's values begin.
            for (int i = 0; i < partCount; i++) {
                value = readPackedInt();
                frameStarts[slot][i] |= value << 8;
                frameOffsets[slot][i] = (char) (totalEntries);
                totalEntries += value;
            }
            frameDeltas = appendIntRow(frameDeltas, totalEntries);
            frameChars = appendCharRow(frameChars, totalEntries);
            int[] deltaRow = frameDeltas[slot];
            char[] charRow = frameChars[slot];
            int index = 0;
            while (index < totalEntries) {
                // The loops below fill each field for all entries before starting the next field,
                // in the same order as the stream.
                deltaRow[index++] = readSignedInt() << 21;
            }
            index = 0;
            while (index < totalEntries) {
                deltaRow[index++] |= readSignedInt() << 21 >>> 11;
            }
            index = 0;
            while (index < totalEntries) {
                deltaRow[index++] |= readPackedInt();
            }
            index = 0;
            while (index < totalEntries) {
                charRow[index++] = (char) (readPackedInt() << 6);
            }
            index = 0;
            while (index < totalEntries) {
                charRow[index++] |= readPackedInt();
            }
            int partValueCount = reader.readChar();
            frameAdvances = appendCharRow(frameAdvances, partValueCount);
            for (int i = 0; i < partValueCount; i++) {
                frameAdvances[slot][i] = (char) readPackedInt();
            }
        } catch (Exception ignored) {
        }
        reader = null;
    }

    /**
     * Stores each count with the running start above it. For example, counts 3 and 2 become
     * 0x00000003 and 0x00030002, and the method returns 5.
     */
    private int readFrameSizes(int[] values) throws Exception {
        int total = 0;
        int index = 0;
        while (index < values.length) {
            int value = readPackedInt();
            values[index++] = (total << 16) | value;
            total += value;
        }
        return total;
    }

    /**
     * ORs three fields into bits already present: a packed index at bit 22, a signed 10-bit value
     * at bits 12 to 21 and another at bits 2 to 11. Each signed value is cut to the range -512 to
     * 511.
     */
    private void readFrameFlags(int[] values) throws Exception {
        int index = 0;
        while (index < values.length) {
            values[index++] |= readPackedInt() << 22;
        }
        index = 0;
        while (index < values.length) {
            values[index++] |= readSignedInt() << 22 >>> 10;
        }
        index = 0;
        while (index < values.length) {
            values[index++] |= readSignedInt() << 22 >>> 20;
        }
    }

    /**
     * One byte gives 0 to 254, and 255 is an escape for the following unsigned big-endian char.
     */
    private int readPackedInt() throws Exception {
        int value;
        if ((value = reader.read()) == 255) {
            return reader.readChar();
        }
        return value;
    }

    /**
     * One byte gives -127 to 127, and -128 is an escape for the following signed big-endian short.
     */
    private int readSignedInt() throws Exception {
        byte value;
        if ((value = reader.readByte()) == -128) {
            return reader.readShort();
        }
        return value;
    }

    /**
     * Grows by one element, copying every time. Null is treated as empty.
     */
    private static short[] appendShort(short[] ids, short found) {
        if (ids == null) {
            ids = new short[0];
        }
        short[] grown = new short[ids.length + 1];
        System.arraycopy(ids, 0, grown, 0, ids.length);
        grown[ids.length] = found;
        return grown;
    }

    private static int[][] appendIntRow(int[][] rows, int childCount) {
        if (rows == null) {
            rows = new int[0][];
        }
        int[][] newRows = new int[rows.length + 1][];
        System.arraycopy(rows, 0, newRows, 0, rows.length);
        newRows[rows.length] = new int[childCount];
        return newRows;
    }

    private static byte[][] appendByteRow(byte[][] rows, int childCount) {
        if (rows == null) {
            rows = new byte[0][];
        }
        byte[][] newRows = new byte[rows.length + 1][];
        System.arraycopy(rows, 0, newRows, 0, rows.length);
        newRows[rows.length] = new byte[childCount];
        return newRows;
    }

    private static char[][] appendCharRow(char[][] rows, int childCount) {
        if (rows == null) {
            rows = new char[0][];
        }
        char[][] newRows = new char[rows.length + 1][];
        System.arraycopy(rows, 0, newRows, 0, rows.length);
        newRows[rows.length] = new char[childCount];
        return newRows;
    }

    /**
     * Never shrinks and keeps the existing values. Null is treated as empty.
     */
    private static short[] ensureShortCapacity(short[] values, int requiredLength) {
        if (values == null) {
            values = new short[0];
        }
        if (requiredLength > values.length) {
            short[] grown = new short[requiredLength];
            System.arraycopy(values, 0, grown, 0, values.length);
            values = grown;
        }
        return values;
    }

    /**
     * Drops every loaded animation along with the slot state, so slots must be set up again once
     * animations are reloaded.
     */
    public void clearAnimations() {
        loadedIds = null;
        frameData = null;
        frameFlags = null;
        frameEntries = null;
        frameOffsets = null;
        frameStarts = null;
        frameSlots = null;
        frameDeltas = null;
        frameChars = null;
        frameAdvances = null;
        animState = null;
    }

    /**
     * Reserves 8 shorts per slot for the given number of slots.
     */
    public void allocateAnimSlots(int slotCount) {
        int stride = 8;
        animState = ensureShortCapacity(animState, slotCount * stride);
    }

    /**
     * Finds the animation's row by a linear search, so the id must already be loaded or the search
     * runs past the array. The loop count comes from the sequence's bits 10 to 15: 0 means the
     * slot does not advance, a positive value plays that many times, and a negative value repeats
     * without end because stepAnimation never counts it down.
     */
    public void initAnimSlot(int slotId, int animId, int frame) {
        int animIndex = 0;
        for (; animId != (loadedIds[animIndex] & 0x7FFF); animIndex++) {
        }
        int stride = 8;
        int base = slotId * stride;
        animState = ensureShortCapacity(animState, base + stride);
        animState[base + 0] = (short) animIndex;
        animState[base + 1] = (short) frame;
        animState[base + 2] = 0;
        animState[base + 3] = (short) (frameData[animIndex][frame] << 16 >> 26);
        animState[base + 4] = 0;
        animState[base + 5] = 0;
        animState[base + 6] = 0;
        animState[base + 7] = 0;
    }

    /**
     * Jumps the slot to entry rowOffset of its sequence, resets the elapsed time and shows that
     * entry. deltaX and deltaY give the jump from the old position.
     */
    public void setAnimOffset(int slotId, int rowOffset) {
        int stride = 8;
        int base = slotId * stride;
        short animIndex = animState[base + 0];
        int frameIndex = (frameData[animIndex][animState[base + 1]] >>> 16) + rowOffset;
        int entry;
        int newX = (entry = frameEntries[animIndex][frameIndex]) << 10 >> 22;
        int newY = entry << 20 >> 22;
        animState[base + 2] = (short) rowOffset;
        animState[base + 4] = 0;
        deltaX = newX - animState[base + 5];
        deltaY = newY - animState[base + 6];
        animState[base + 5] = (short) newX;
        animState[base + 6] = (short) newY;
        animState[base + 7] = (short) rowOffset;
    }

    /**
     * Adds deltaMs and walks forward through every entry whose duration has run out. Returns
     * false, with zero deltas, once the loop count is 0. For example, with 100 ms entries, 40 ms
     * into entry 0 and deltaMs 250, it passes 290, then 190, and stops in entry 2 with 90 ms
     * elapsed.
     */
    public boolean stepAnimation(int slotId, int deltaMs) {
        int stride = 8;
        int base = slotId * stride;
        int remainingFlag;
        if ((remainingFlag = animState[base + 3]) == 0) {
            deltaX = 0;
            deltaY = 0;
            return false;
        }
        short animIndex = animState[base + 0];
        int frameIndex = animState[base + 2];
        int elapsed = deltaMs + ((animState[base + 4] & 0xFFFF));
        int oldX = animState[base + 5];
        int oldY = animState[base + 6];
        int frameInfo = frameData[animIndex][animState[base + 1]];
        int entryStart = frameInfo >>> 16;
        int localEntryCount = frameInfo & 0x3FF;
        int bestFrameIndex = frameIndex;
        int bestFlags;
        // If the current entry is already the displayed one, the search starts at priority 0, so
        // any entry passed in this step can replace it.
        if (frameIndex != animState[base + 7]) {
            bestFlags = frameFlags[animIndex][entryStart + bestFrameIndex] >> 6 & 0x03;
        } else {
            bestFlags = 0;
        }
        char frameDuration;
        while (elapsed >= (frameDuration = frameAdvances[animIndex][frameFlags[animIndex][entryStart + frameIndex] &
            0x3F])) {
            elapsed -= frameDuration;
            frameIndex++;
            // A positive loop count is decremented on wrap. When it reaches 0, the slot stays on
            // the last entry with a full duration elapsed.
            if (frameIndex == localEntryCount) {
                if (remainingFlag > 0) {
                    if (--remainingFlag == 0) {
                        frameIndex--;
                        elapsed = frameDuration;
                        break;
                    }
                }
                frameIndex = 0;
                int looped;
                // Entry positions are relative to the start of the loop, so subtracting the last
                // entry's position keeps the delta continuous across the wrap.
                oldX -= (looped = frameEntries[animIndex][entryStart + localEntryCount - 1]) << 10 >> 22;
                oldY -= looped << 20 >> 22;
            }
            int flags;
            // Among the entries passed, the one with the highest priority in bits 6 and 7 is the
            // one displayed, and the later entry wins a tie. An entry passed within a single large
            // step can therefore still be shown.
            if ((flags = frameFlags[animIndex][entryStart + frameIndex] >> 6 & 0x03) >= bestFlags) {
                bestFlags = flags;
                bestFrameIndex = frameIndex;
            }
        }
        int curEntry;
        int newX = (curEntry = frameEntries[animIndex][entryStart + frameIndex]) << 10 >> 22;
        int newY = curEntry << 20 >> 22;
        // Blends the position toward the next entry by elapsed / duration in 12-bit fixed point.
        // For example, newX 10, target 30 and 25 of 100 ms give a factor of 25 * 4096 / 100 =
        // 1024, so newX becomes 10 + (20 * 1024 >> 12) = 15. This is skipped when the slot is
        // stopped or ends on this entry.
        if ((curEntry & 3) > 0 && remainingFlag != 0 && (frameIndex + 1 != localEntryCount || remainingFlag != 1)) {
            int nextEntryX;
            int nextEntryY;
            int nextFrameIndex;
            // On the last entry the next one is entry 0 of the following loop, so the target is
            // the last entry's position plus entry 0's position.
            if (frameIndex + 1 == localEntryCount) {
                nextEntryX = (curEntry = frameEntries[animIndex][entryStart + frameIndex]) << 10 >> 22;
                nextEntryY = curEntry << 20 >> 22;
                nextFrameIndex = 0;
            } else {
                nextEntryX = 0;
                nextEntryY = 0;
                nextFrameIndex = frameIndex + 1;
            }
            int nextEntry = frameEntries[animIndex][entryStart + nextFrameIndex];
            nextEntryX += nextEntry << 10 >> 22;
            nextEntryY += nextEntry << 20 >> 22;
            nextEntry = (elapsed << 12) / frameDuration;
            newX += (((nextEntryX - newX) * nextEntry) >> 12);
            newY += (((nextEntryY - newY) * nextEntry) >> 12);
        }
        deltaX = newX - oldX;
        deltaY = newY - oldY;
        animState[base + 2] = (short) frameIndex;
        animState[base + 3] = (short) remainingFlag;
        animState[base + 4] = (short) elapsed;
        animState[base + 5] = (short) newX;
        animState[base + 6] = (short) newY;
        animState[base + 7] = (short) bestFrameIndex;
        return remainingFlag != 0;
    }

    public void startAnimation(int slotId, int animId, int frame) {
        initAnimSlot(slotId, animId, frame);
    }

    /**
     * offset is the slot id. The frame drawn is the slot's displayed entry.
     */
    public void drawAnimation(Graphics g, SpriteFrame[] sprites, int offset, int x, int y, int transform) {
        drawFrame(g, sprites, selectFrame(offset), x, y, transform);
    }

    /**
     * Paints each sprite of the frame's part list, shifted by that sprite's own X and Y. The shift
     * is undone after painting so the shared SpriteFrame keeps its offsets. The caller's transform
     * is XORed with the placement's 2-bit transform.
     */
    private void drawFrame(Graphics g, SpriteFrame[] sprites, int frameIndex, int x, int y, int transform) {
        int frameInfo = frameStarts[currentId][frameIndex];
        int i = frameInfo >>> 16;
        int[] entries = frameSlots[currentId];
        int end = i + (frameInfo & 0xFF);
        while (i < end) {
            int curEntry;
            int newX = (curEntry = entries[i++]) << 10 >> 22;
            int newY = curEntry << 20 >> 22;
            SpriteFrame sprite = sprites[curEntry >>> 22];
            sprite.offsetX += newX;
            sprite.offsetY += newY;
            sprite.paint(g, x, y, (curEntry & 3) ^ transform);
            sprite.offsetX -= newX;
            sprite.offsetY -= newY;
        }
    }

    /**
     * Sets currentId for drawFrame and returns the frame index stored in the top bits of the
     * slot's displayed entry.
     */
    private int selectFrame(int offset) {
        int stride = 8;
        int base = offset * stride;
        currentId = animState[base + 0];
        short frameIndex = animState[base + 1];
        offset = (frameData[currentId][frameIndex] >>> 16) + animState[base + 7];
        return frameEntries[currentId][offset] >>> 22;
    }

    /**
     * The key methods take a bit index into keyCodes, not a key code. Any index outside 0 to 31
     * returns false.
     */
    private static boolean isBitSet(int flags, int index) {
        return ((index & 0x1F) == index) && ((flags & 1 << index) != 0);
    }

    public boolean checkKeyDown(byte keyCode) {
        return isKeyDown(keyCode);
    }

    public boolean checkKeyPressed(byte keyCode) {
        return wasKeyPressed(keyCode);
    }

    public boolean anyKeyPressed() {
        return pressedKeys != 0;
    }

    public boolean isKeyDown(byte keyCode) {
        return isBitSet(keyState, keyCode);
    }

    public boolean wasKeyPressed(byte keyCode) {
        return isBitSet(pressedKeys, keyCode);
    }

    /**
     * After this call nothing reads as held. A key held through it counts as held again only after
     * a new press, and its release is not reported.
     */
    public void clearKeyState() {
        pressQueue = 0;
        releaseQueue = 0;
        releaseMask |= keyState;
        pressedKeys = 0;
        keyState = 0;
        releasedKeys = 0;
    }

    public int getKeyState() {
        return keyState;
    }

    public int getReleasedKeys() {
        return releasedKeys;
    }

    public int getPressedKeys() {
        return pressedKeys;
    }

    /**
     * Latches the queued input for one frame. A release counts only if the key was held, and it
     * clears the held bit. For example, a key pressed and released within one frame reads as
     * pressed, down and released in that frame, then as nothing on the next.
     */
    public void updateKeyState() {
        pressedKeys = pressQueue;
        pressQueue = 0;
        releaseMask &= releaseQueue;
        releaseQueue &= ~releaseMask;
        keyState = pressedKeys | releaseQueue;
        releasedKeys = releaseMask;
        releaseMask = 0;
    }

    /**
     * Every table index holding this code gets its bit. A press marks the key pressed and held and
     * cancels a pending release, and a release only marks it pending.
     */
    private void setKeyBit(int keyCode, boolean pressed) {
        if (keyCode != 0) {
            for (int i = 1; i < keyCodes.length; i++) {
                if (keyCodes[i] == keyCode) {
                    int mask = 1 << i;
                    if (pressed) {
                        pressQueue |= mask;
                        releaseQueue |= mask;
                        releaseMask &= ~mask;
                    } else {
                        releaseMask |= mask;
                    }
                }
            }
        }
    }

    /**
     * While the splash shows, the first key ends it and is not recorded as input.
     */
    public void keyPressed(int key) {
        if (splashFrames < 80) {
            splashFrames = 80;
        } else {
            key = mapKeyCode(key);
            setKeyBit(key, true);
            super.keyPressed(key);
        }
    }

    public void keyReleased(int key) {
        key = mapKeyCode(key);
        setKeyBit(key, false);
        super.keyReleased(key);
    }

    public void keyRepeated(int key) {
        super.keyRepeated(key);
    }

    private static int mapKeyCode(int key) {
        return key;
    }

    public void setMaxFrameMs(int ms) {
        maxFrameMs = ms;
    }

    public void setTargetFrameMs(int ms) {
        targetFrameMs = ms;
    }

    /**
     * Loads the logo once, then fills the logical canvas with white and draws the logo centred.
     */
    public void drawSplash(Graphics g) {
        if (logoImage == null) {
            try {
                logoImage = Image.createImage("/cmcc.png");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, DEFAULT_WIDTH, DEFAULT_HEIGHT);
        g.drawImage(logoImage, DEFAULT_WIDTH / 2, DEFAULT_HEIGHT / 2, Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * A null Graphics only asks for a repaint. Borders outside the play area are painted black
     * only on frames where needsRepaint was set. For example, with a 240x300 area, offsetY is 10
     * and the bottom margin is (20 + 1) >>> 1 = 10.
     */
    private void drawScreen(Graphics g) {
        if (splashFrames < 80) {
            drawSplash(g);
            splashFrames++;
        } else if (g == null) {
            needsRepaint = true;
        } else {
            if ((DEFAULT_WIDTH != screenWidth) || (DEFAULT_HEIGHT != screenHeight)) {
                if (needsBorderClear) {
                    int margin = (DEFAULT_HEIGHT - screenHeight + 1) >>> 1;
                    g.setColor(0xFF000000);
                    if (margin > 0) {
                        if (offsetY > 0) {
                            g.fillRect(0, 0, DEFAULT_WIDTH, offsetY);
                        }
                        g.fillRect(0, DEFAULT_HEIGHT - margin, DEFAULT_WIDTH, margin);
                    }
                    margin = (DEFAULT_WIDTH - screenWidth + 1) >>> 1;
                    if (margin > 0) {
                        if (offsetX > 0) {
                            g.fillRect(0, offsetY, offsetX, screenHeight);
                        }
                        g.fillRect(DEFAULT_WIDTH - margin, offsetY, margin, screenHeight);
                    }
                }
                g.translate(offsetX, offsetY);
            }
            setClipArea(g);
            render(g);
        }
    }

    /**
     * Non-positive sizes fall back to the defaults. The offsets centre the area, and odd negative
     * differences round toward zero; for example, width 200 gives offsetX 20, and width 251 gives
     * -11, then -10, then -5.
     */
    public void setScreenSize(int width, int height) {
        needsRepaint = true;
        if (width <= 0) {
            width = DEFAULT_WIDTH;
        }
        if (height <= 0) {
            height = DEFAULT_HEIGHT;
        }
        screenWidth = width;
        screenHeight = height;
        offsetX = DEFAULT_WIDTH - width;
        offsetY = DEFAULT_HEIGHT - height;
        if (offsetX < 0) {
            offsetX++;
        }
        if (offsetY < 0) {
            offsetY++;
        }
        offsetX >>= 1;
        offsetY >>= 1;
    }

    public void setClipArea(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Destroy runs only once: it releases sound and tells the MIDlet it is destroyed. Start, hide
     * and show force a repaint, reset frame timing and clear key state.
     */
    public void handleEvent(int event) {
        if (event == GameView.EVENT_DESTROY) {
            if (destroyed) {
                return;
            }
            destroyed = true;
            if (soundPlayer != null) {
                soundPlayer.release();
            }
            midlet.notifyDestroyed();
        }
        if (event == GameView.EVENT_START || event == GameView.EVENT_HIDE || event == GameView.EVENT_SHOW) {
            needsRepaint = true;
            timingReset = true;
            clearKeyState();
        }
    }

    public final void hideNotify() {
        notifyState(GameView.EVENT_HIDE);
    }

    /**
     * The game thread is started on the first show only.
     */
    public final void showNotify() {
        notifyState(GameView.EVENT_SHOW);
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * Before run has started, hide and show are ignored. Hide mutes sound once and keeps the old
     * setting. Both hide and show are only queued here and handled on the game thread.
     */
    public void notifyState(int state) {
        if (destroyed) {
            return;
        }
        if (state == GameView.EVENT_DESTROY) {
            handleEvent(state);
        } else if (started) {
            if (state == GameView.EVENT_HIDE) {
                if (!soundMutedByPause) {
                    soundMutedByPause = true;
                    soundBeforePause = soundOn;
                    soundOn = false;
                }
                pendingEvent = state;
                eventTime = System.currentTimeMillis();
            } else if (state == GameView.EVENT_SHOW) {
                pendingEvent = state;
                eventTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * On the game thread, HIDE is delivered once before anything else. A pending SHOW is then
     * held, with 250 ms sleeps, until 750 ms have passed since it arrived while the canvas is
     * shown. That keeps brief show and hide flips from resuming the game.
     */
    private void handlePauseResume() {
        while (pendingEvent != -1) {
            if (lastEvent != GameView.EVENT_HIDE) {
                if (soundPlayer != null) {
                    soundPlayer.stopCurrent(-1);
                }
                handleEvent(EVENT_HIDE);
                lastEvent = EVENT_HIDE;
            }
            if (pendingEvent == EVENT_HIDE) {
                pendingEvent = -1;
            }
            while (pendingEvent == EVENT_SHOW && isShown()) {
                pauseStartTime = System.currentTimeMillis();
                int delta = (int)(System.currentTimeMillis() - eventTime);
                if (delta < 750) {
                    try {
                        Thread.sleep(250);
                        Thread.yield();
                    } catch (Exception ex) {
                    }
                } else if (pendingEvent == EVENT_SHOW) {
                    pendingEvent = -1;
                    if (soundPlayer != null) {
                        soundPlayer.stopCurrent(-1);
                    }
                    handleEvent(EVENT_SHOW);
                    lastEvent = EVENT_SHOW;
                }
            }
        }
        // Sound comes back only once about 2 seconds have passed since the last SHOW wait, without
        // a new hide.
        if (soundMutedByPause && lastEvent == EVENT_SHOW && System.currentTimeMillis() - pauseStartTime > 2000L) {
            soundMutedByPause = false;
            soundOn = soundBeforePause;
            handleEvent(5);
        }
    }

    /**
     * Stops current sound first. If platformRequest returns true, the app is destroyed so the
     * request can proceed. Returns false only when the request throws.
     */
    public boolean openUrl(String url) {
        if (soundPlayer != null) {
            soundPlayer.stopCurrent(-1);
        }
        try {
            if (midlet.platformRequest(url)) {
                notifyState(EVENT_DESTROY);
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * The methods from here to getString call the methods above without any other step.
     */
    public void preloadAnimation(int animId) {
        loadAnimation(animId);
    }

    public void renderAnimation(Graphics g, SpriteFrame[] sprites, int offset, int x, int y, int transform) {
        drawAnimation(g, sprites, offset, x, y, transform);
    }

    public void resetAnimations() {
        clearAnimations();
    }

    public byte[] loadStore(int storeId) {
        return readStore(storeId);
    }

    public boolean saveStore(int storeId, byte[] data) {
        return writeStore(storeId, data);
    }

    public void limitFrameMs(int ms) {
        setMaxFrameMs(ms);
    }

    public void setFrameTarget(int ms) {
        setTargetFrameMs(ms);
    }

    public boolean hasKeyPressed() {
        return anyKeyPressed();
    }

    public SpriteFrame[] getSprites(int animId) {
        return loadSprites(animId);
    }

    public SpriteFrame[] getSpritesWith(int animId, byte[] modifiers) {
        return loadSpritesWith(animId, modifiers);
    }

    public Image getImage(int assetId) {
        return loadImage(assetId);
    }

    public byte[] getBytes(int assetId) {
        return readBytes(assetId);
    }

    public DataInputStream getStream(int assetId) {
        return openStream(assetId);
    }

    public boolean loadPage(DataInputStream input) {
        return loadPageData(input);
    }

    public void prepareStrings(int assetId) {
        loadStrings(assetId);
    }

    public String getString(int index) {
        return readString(index);
    }

    /**
     * Frame pacing: the measured delta is capped at maxFrameMs, a negative delta also becomes
     * maxFrameMs, and a frame shorter than targetFrameMs sleeps the rest, at least 10 ms. For
     * example, with a 50 ms target, 20 ms of work sleeps 30 ms and 45 ms of work sleeps 10 ms.
     */
    public final void run() {
        started = true;
        handleEvent(EVENT_START);
        while (!destroyed) {
            handlePauseResume();
            if (isShown()) {
                long now = System.currentTimeMillis();
                int delta;
                if (timingReset) {
                    timingReset = false;
                    delta = targetFrameMs;
                    frameTimeMs = delta;
                } else {
                    delta = (int) (now - lastFrameTime);
                    if (delta > maxFrameMs || delta < 0) {
                        delta = maxFrameMs;
                    }
                    frameTimeMs = delta;
                    if ((frameTimeMs = delta) < targetFrameMs) {
                        delta = targetFrameMs - frameTimeMs;
                        if (delta < 10) {
                            delta = 10;
                        }
                        frameTimeMs = targetFrameMs;
                        try {
                            Thread.sleep(delta);
                        } catch (Exception ignored) {
                        }
                    }
                }
                // Taken after the sleep, so the next delta is only that frame's own work and no
                // frame follows its predecessor within a millisecond or two.
                lastFrameTime = System.currentTimeMillis();
                if (slowMode) {
                    Thread.yield();
                    try {
                        Thread.sleep(200L);
                    } catch (Exception ignored) {
                    }
                }
                update();
                // update may destroy the view, for example through openUrl, so the loop stops
                // before it touches sound or graphics.
                if (destroyed) {
                    return;
                }
                if (soundPlayer != null) {
                    soundPlayer.run();
                }
                if (destroyed) {
                    return;
                }
                if (isShown()) {
                    // Border repainting is tied to the frame after a repaint request, and the
                    // request is consumed here.
                    needsBorderClear = needsRepaint;
                    needsRepaint = false;
                    drawScreen(getGraphics());
                    flushGraphics();
                }
            } else {
                try {
                    Thread.sleep(100L);
                } catch (Exception ignored) {
                }
                // While hidden, timing is reset so that the first frame after showing uses the
                // target delta instead of the time spent hidden.
                timingReset = true;
            }
            Thread.yield();
        }
    }

    /**
     * super(false) keeps key callbacks delivered. The default size leaves both offsets at 0.
     */
    public GameView(MIDlet midlet) {
        super(false);
        setFullScreenMode(true);
        this.midlet = midlet;
        setScreenSize(-1, -1);
    }
}
