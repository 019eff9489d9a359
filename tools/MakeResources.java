// MakeResources: writes the resources that the game reads, from the text data in src/main/data:
// the placeholder art (flat single-colour PNGs and their sprite tables, an indexed sheet with its
// palette patches), the font sheet rendered from a JDK font, the string table and help text, the
// levels, the animations, the sine table and silent sounds, packed into /RP<page> files, and the
// splash image /cmcc.png.
// Run by the build (Java 17 single-file source launcher, JDK classes only):
//   java -Djava.awt.headless=true tools/MakeResources.java src/main/data target/classes
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class MakeResources {

    // page -> (record -> data); a record's flag byte is kept beside it (sound format: 1 = wav)
    static final Map<Integer, TreeMap<Integer, byte[]>> pages = new TreeMap<>();
    static final Map<Integer, TreeMap<Integer, Integer>> flags = new TreeMap<>();
    // sheets whose PNG is placed after every numbered record of their page
    static final List<String[]> pendingSheets = new ArrayList<>();
    static final List<String[]> overrides = new ArrayList<>();
    static final List<String[]> colours = new ArrayList<>();
    static final StringBuilder usedChars = new StringBuilder();

    public static void main(String[] args) throws Exception {
        Path in = Path.of(args[0]);
        Path out = Path.of(args[1]);
        Files.createDirectories(out);
        outDir = out;
        // Must come before art: a font line in art.txt renders every character collected here from
        // the texts.
        strings(in, "strings.txt");
        art(in.resolve("art.txt"));
        anims(in.resolve("anims.txt"));
        levels(in.resolve("levels.txt"));
        // Runs after anims and levels, so each sheet's PNG takes a record number after every
        // numbered record of its page.
        placeSheets();
        for (Map.Entry<Integer, TreeMap<Integer, byte[]>> page : pages.entrySet()) {
            // One file per page, named RP followed by the page number with no extension; empty
            // pages are never written.
            Files.write(out.resolve("RP" + page.getKey()), pack(page.getKey(), page.getValue()));
        }
        System.out.println("MakeResources: " + pages.size() + " pages written to " + out);
    }

    static void put(int id, byte[] data, int flag) {
        // Ids are split into page = id >> 10 and record = id & 1023; for example 20490 is page 20,
        // record 10, and 20480 is page 20, record 0.
        pages.computeIfAbsent(id >> 10, k -> new TreeMap<>()).put(id & 1023, data);
        flags.computeIfAbsent(id >> 10, k -> new TreeMap<>()).put(id & 1023, flag);
    }

    /**
     * Drops everything after '#', leading and trailing space and blank lines, then splits on runs
     * of whitespace.
     */
    static List<String[]> lines(Path file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            int hash = line.indexOf('#');
            if (hash >= 0) {
                line = line.substring(0, hash);
            }
            line = line.trim();
            if (!line.isEmpty()) {
                rows.add(line.split("\\s+"));
            }
        }
        return rows;
    }

    static int num(String s) {
        // Integer.decode takes 0x hex and a minus sign, and reads a number with a leading 0 as
        // octal ("010" is 8).
        return Integer.decode(s);
    }

    // RP page: u8 (bit 0: u32 sizes), u16 count, sizes, one flag byte per record, s32 length, data.
    static byte[] pack(int page, TreeMap<Integer, byte[]> records) throws IOException {
        // Records are numbered from 0 to the highest one used; any missing number is written with
        // size 0 and no data.
        int count = records.lastKey() + 1;
        boolean wide = false;
        int total = 0;
        for (byte[] r : records.values()) {
            // A single record over 65535 bytes switches every size in the page to four bytes.
            wide |= r.length > 0xFFFF;
            total += r.length;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeByte(wide ? 1 : 0);
        d.writeShort(count);
        for (int i = 0; i < count; i++) {
            int size = records.containsKey(i) ? records.get(i).length : 0;
            if (wide) {
                d.writeInt(size);
            } else {
                d.writeShort(size);
            }
        }
        for (int i = 0; i < count; i++) {
            // put always fills flags and pages together, so flags has an entry for every page
            // written.
            d.writeByte(flags.get(page).getOrDefault(i, 0));
        }
        d.writeInt(total);
        for (int i = 0; i < count; i++) {
            if (records.containsKey(i)) {
                d.write(records.get(i));
            }
        }
        return bytes.toByteArray();
    }

    // ---- strings: "id text" lines ($0/$1 are filled by formatString); table 20490, help 20480
    static void strings(Path dir, String name) throws IOException {
        TreeMap<Integer, String> table = new TreeMap<>();
        // Read without lines(), so the text keeps its inner spaces and any '#' after the start of
        // the line.
        for (String line : Files.readAllLines(dir.resolve(name), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            int space = line.indexOf(' ');
            int id = num(space < 0 ? line : line.substring(0, space));
            // A line with no space gives an empty text; a repeated id keeps the last text.
            table.put(id, space < 0 ? "" : line.substring(space + 1));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        // The ids run from 0 to the highest one; each gap becomes an empty text.
        int count = table.lastKey() + 1;
        d.writeShort(count);
        for (int i = 0; i < count; i++) {
            byte[] text = table.getOrDefault(i, "").getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the character count.
            d.writeShort(text.length);
            d.write(text);
            usedChars.append(table.getOrDefault(i, ""));
        }
        put(20490, bytes.toByteArray(), 0);
        String help = Files.readString(dir.resolve("help.txt"), StandardCharsets.UTF_8);
        usedChars.append(help);
        put(20480, help.getBytes(StandardCharsets.UTF_8), 0);
    }

    // ---- art
    static void art(Path file) throws Exception {
        for (String[] f : lines(file)) {
            switch (f[0]) {
            case "image": // image ID W H RRGGBB: a flat PNG record (or the splash when ID is cmcc)
                byte[] png = flatPng(num(f[2]), num(f[3]), Integer.parseInt(f[4], 16), null);
                // Compared before any num() call, since num would throw on this name.
                if (f[1].equals("cmcc")) {
                    Files.write(outDir.resolve("cmcc.png"), png);
                } else {
                    put(num(f[1]), png, 0);
                }
                break;
            case "sheet": // sheet ID RRGGBB COUNT W H ANCHOR [palette RRGGBB...]
                pendingSheets.add(f);
                break;
            case "frames": // frames ID FROM TO W H ANCHOR [hitX hitY hitW hitH]
                overrides.add(f);
                break;
            case "colour": // colour ID FROM TO RRGGBB
                colours.add(f);
                break;
            case "patch": // patch ID SHEET RRGGBB...: palette swapped into the indexed sheet's PLTE
                put(num(f[1]), patch(f), 0);
                break;
            case "font": // font ID NAME SIZE RRGGBB OUTLINE
                font(num(f[1]), f[2].replace('_', ' '), num(f[3]), Integer.parseInt(f[4], 16),
                        Integer.parseInt(f[5], 16));
                break;
            case "sine": // sine ID: 360 16.16 values, one per degree
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                DataOutputStream d = new DataOutputStream(b);
                for (int i = 0; i < 360; i++) {
                    // 16.16 fixed point: sin 30° = 0.5 gives 32768, sin 90° gives 65536.
                    d.writeInt((int) Math.round(Math.sin(Math.toRadians(i)) * 65536));
                }
                put(num(f[1]), b.toByteArray(), 0);
                break;
            case "sound": // sound ID MS: silent 8 kHz 8-bit mono WAV, flag 1
                put(num(f[1]), silentWav(num(f[2])), 1);
                break;
            default:
                // An unknown keyword stops the build rather than being skipped.
                throw new IllegalArgumentException("art.txt: " + String.join(" ", f));
            }
        }
    }

    static Path outDir;

    // The patch is swapped into the PLTE data as it stands, and the PNG decoder checks the
    // chunk's CRC: the last four bytes (spare palette entries) are chosen so that the patched
    // chunk keeps the CRC of the sheet's own palette.
    static byte[] patch(String[] f) {
        // The sheet is looked up in the lines read so far, so a patch must follow its sheet in
        // art.txt; when the name appears more than once, the last sheet wins.
        String[] sheet = null;
        for (String[] s : pendingSheets) {
            sheet = s[1].equals(f[2]) ? s : sheet;
        }
        // The sheet's colours start at field 8, after the word "palette".
        byte[] own = rgb(sheet, 8);
        byte[] data = rgb(f, 3);
        // The patch is cut or zero-padded to the sheet's palette length, so the two chunks are the
        // same size.
        data = java.util.Arrays.copyOf(data, own.length);
        int n = data.length - 4;
        // CRC32 is affine over GF(2): flipping a set of bits changes the CRC by the XOR of each
        // bit's column, taken against an all-zero message of the same length. want is the change
        // that is needed.
        long want = plteCrc(own) ^ plteCrc(data);
        long[] cols = new long[32];
        long zero = plteCrc(new byte[data.length]);
        for (int bit = 0; bit < 32; bit++) {
            byte[] e = new byte[data.length];
            e[n + bit / 8] = (byte) (1 << (bit % 8));
            cols[bit] = plteCrc(e) ^ zero;
        }
        // Gaussian elimination over GF(2): find the bits whose columns add up to want
        long[] rows = cols.clone();
        long[] picks = new long[32];
        for (int bit = 0; bit < 32; bit++) {
            picks[bit] = 1L << bit;
        }
        long pick = 0;
        // Works from the top bit down; picks[i] tracks which of the 32 spare bits make up row i.
        for (int b = 31; b >= 0; b--) {
            int pivot = -1;
            for (int i = 0; i < 32; i++) {
                if (rows[i] != 0 && Long.highestOneBit(rows[i]) == 1L << b) {
                    pivot = i;
                }
            }
            if (pivot < 0) {
                continue;
            }
            for (int i = 0; i < 32; i++) {
                if (i != pivot && (rows[i] >> b & 1) != 0) {
                    rows[i] ^= rows[pivot];
                    picks[i] ^= picks[pivot];
                }
            }
            if ((want >> b & 1) != 0) {
                want ^= rows[pivot];
                pick ^= picks[pivot];
            }
        }
        for (int bit = 0; bit < 32; bit++) {
            if ((pick >> bit & 1) != 0) {
                data[n + bit / 8] ^= (byte) (1 << (bit % 8));
            }
        }
        // Checks that the chosen bits really give the sheet's CRC and stops the build when they do
        // not.
        if (plteCrc(data) != plteCrc(own)) {
            throw new IllegalStateException("palette patch " + f[1]);
        }
        return data;
    }

    static byte[] rgb(String[] f, int from) {
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        for (int i = from; i < f.length; i++) {
            int c = Integer.parseInt(f[i], 16);
            // ByteArrayOutputStream.write keeps only the low eight bits, so each hex field gives
            // its R, G and B bytes.
            p.write(c >> 16);
            p.write(c >> 8);
            p.write(c);
        }
        return p.toByteArray();
    }

    static long plteCrc(byte[] data) {
        CRC32 crc = new CRC32();
        // A PNG chunk's CRC covers its type and data but not its length, so the type is included
        // here.
        crc.update("PLTE".getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        return crc.getValue();
    }

    // Each sheet gets its own flat PNG, stored after the page's numbered records.
    static void placeSheets() throws IOException {
        for (String[] f : pendingSheets) {
            int id = num(f[1]);
            int colour = Integer.parseInt(f[2], 16);
            int count = num(f[3]);
            int[][] frames = new int[count][];
            for (int i = 0; i < count; i++) {
                // Every frame starts at the sheet's default size and anchor.
                frames[i] = frame(num(f[4]), num(f[5]), f[6], null);
            }
            for (String[] v : overrides) {
                if (num(v[1]) == id) {
                    // FROM..TO is inclusive; a later frames line overwrites the frames of an
                    // earlier one.
                    for (int i = num(v[2]); i <= num(v[3]); i++) {
                        frames[i] = frame(num(v[4]), num(v[5]), v[6], v.length > 7 ? v : null);
                    }
                }
            }
            // The image is as large as the biggest frame, and never smaller than 1x1.
            int w = 1;
            int h = 1;
            for (int[] fr : frames) {
                w = Math.max(w, fr[4]);
                h = Math.max(h, fr[5]);
            }
            // The palette is used only when the sheet has no colour strips; with strips the sheet
            // is drawn as ARGB.
            byte[] palette = f.length > 7 && f[7].equals("palette") ? rgb(f, 8) : null;
            // frames of another colour are cut from strips of it, right of the sheet's flat area
            List<int[]> strips = new ArrayList<>();
            // Worked example: with w 16 and two recoloured frames 8 wide, the strips start at x 16
            // and 24 and the image is 32 wide.
            int x = w;
            for (String[] c : colours) {
                if (num(c[1]) != id) {
                    continue;
                }
                for (int i = num(c[2]); i <= num(c[3]); i++) {
                    frames[i][2] = x;
                    // A strip is as wide and as high as its frame, starting at the top; frames
                    // that are not recoloured keep regionX 0, the flat area.
                    strips.add(new int[] {x, frames[i][4], frames[i][5], Integer.parseInt(c[4], 16)});
                    x += frames[i][4];
                }
            }
            byte[] png;
            if (x > w) {
                BufferedImage img = new BufferedImage(x, h, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = img.createGraphics();
                g.setColor(new Color(colour));
                g.fillRect(0, 0, w, h);
                for (int[] strip : strips) {
                    g.setColor(new Color(strip[3]));
                    g.fillRect(strip[0], 0, strip[1], strip[2]);
                }
                png = png(img);
            } else {
                png = flatPng(w, h, colour, palette);
            }
            // Worked example: on page 4 with records 0..3 used, the PNG goes to 4 * 1024 + 16 =
            // 4112.
            int pngId = freeRecord(id >> 10);
            put(pngId, png, 0);
            put(id, spriteTable(pngId, frames), 0);
        }
    }

    static int freeRecord(int page) {
        TreeMap<Integer, byte[]> records = pages.computeIfAbsent(page, k -> new TreeMap<>());
        int last = records.isEmpty() ? -1 : records.lastKey();
        // Never below record 16, even on an empty page.
        return (page << 10) + Math.max(last + 1, 16);
    }

    // channels: offsetX, offsetY, regionX, regionY, regionWidth, regionHeight, hitX, hitY,
    // hitWidth, hitHeight; the hit box is relative to the offset, full size unless given.
    static int[] frame(int w, int h, String anchor, String[] hit) {
        int ox = 0;
        int oy = 0;
        // "c" centres the frame, "b" puts its bottom centre on the point, anything else leaves the
        // top-left corner there; 16x20 with "b" gives offset -8, -20.
        if (anchor.equals("c")) {
            ox = -w / 2;
            oy = -h / 2;
        } else if (anchor.equals("b")) {
            ox = -w / 2;
            oy = -h;
        }
        if (hit != null) {
            // The hit box comes from fields 7..10 of the frames line.
            return new int[] {ox, oy, 0, 0, w, h, num(hit[7]), num(hit[8]), num(hit[9]), num(hit[10])};
        }
        return new int[] {ox, oy, 0, 0, w, h, 0, 0, w, h};
    }

    // u16 PNG id, u8, s16 length (counts the flags and count words), u16 flags (0: every channel
    // present, two bytes wide), u16 frame count, then the channels column by column.
    static byte[] spriteTable(int pngId, int[][] frames) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeShort(pngId);
        d.writeByte(0);
        // Ten two-byte channels per frame plus the four bytes of flags and count: three frames
        // give 64.
        d.writeShort(frames.length * 20 + 4);
        d.writeShort(0);
        d.writeShort(frames.length);
        // Written column by column: every frame's offsetX first, then every frame's offsetY, and
        // so on.
        for (int c = 0; c < 10; c++) {
            for (int[] fr : frames) {
                d.writeShort(fr[c]);
            }
        }
        return bytes.toByteArray();
    }

    // ---- font: ASCII 32..126 and every other character of the texts, rendered in one row
    static void font(int id, String name, int size, int colour, int outline) throws IOException {
        java.util.TreeSet<Character> chars = new java.util.TreeSet<>();
        for (char c = 32; c < 127; c++) {
            chars.add(c);
        }
        // Control characters are dropped; the TreeSet sorts and removes repeats, so each delta
        // below is positive.
        for (char c : usedChars.toString().toCharArray()) {
            if (c >= 32) {
                chars.add(c);
            }
        }
        Font font = new Font(name, Font.PLAIN, size);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics fm = probe.createGraphics().getFontMetrics(font);
        int lineHeight = fm.getAscent() + fm.getDescent();
        int baseline = fm.getAscent();
        int total = 0;
        for (char c : chars) {
            // Each cell is two pixels wider than the advance, leaving room for the one-pixel
            // outline on each side.
            total += fm.charWidth(c) + 2;
        }
        BufferedImage atlas = new BufferedImage(total, lineHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = atlas.createGraphics();
        // Antialiasing is off so glyph pixels are only the outline or fill colour.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        int[][] frames = new int[3 + chars.size()][];
        int space = fm.charWidth(' ');
        // entries 0..2: codes 0, 1, 2; hitHeight = line height, baseline, advance of a missing glyph
        frames[0] = new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0, lineHeight};
        frames[1] = new int[] {0, 1, 0, 0, 0, 0, 0, 0, 0, baseline};
        frames[2] = new int[] {0, 1, 0, 0, 0, 0, 0, 0, 0, space};
        int x = 0;
        // Counting starts from code 2, so the first glyph, always the space (32), gets a delta of
        // 30.
        int code = 2;
        int i = 3;
        for (char c : chars) {
            int w = fm.charWidth(c) + 2;
            String s = String.valueOf(c);
            g.setColor(new Color(outline));
            // The outline is drawn nine times at offsets -1..1, then the fill is drawn on top.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    g.drawString(s, x + 1 + dx, baseline + dy);
                }
            }
            g.setColor(new Color(colour));
            g.drawString(s, x + 1, baseline);
            int delta = c - code;
            code = c;
            // delta code in offsetX (high byte) / offsetY (low byte); draw offset in hitX/hitY;
            // advance in hitWidth; entry 3 carries hitHeight 255, the "not yet converted" mark
            frames[i] = new int[] {delta >> 8, delta & 0xFF, x, 0, w, lineHeight, -1, 0, w - 1,
                    i == 3 ? 255 : 0};
            x += w;
            i++;
        }
        g.dispose();
        int pngId = freeRecord(id >> 10);
        put(pngId, png(atlas), 0);
        put(id, spriteTable(pngId, frames), 0);
    }

    // ---- animations: one composite frame (sprite 0), sequences of equal entries
    // anim ID MS ENTRIES : LOOPS...  (-1 endless; n plays n times, then ends on its last entry)
    static void anims(Path file) throws IOException {
        for (String[] f : lines(file)) {
            int id = num(f[1]);
            int ms = num(f[2]);
            int entries = num(f[3]);
            // Field 4 is the ':' separator; every field after it is the loop count of one
            // sequence. "anim 5 100 4 : -1 2" gives two sequences of four entries.
            int seqs = f.length - 5;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(bytes);
            d.writeByte(0);
            d.writeShort(seqs);
            for (int s = 0; s < seqs; s++) {
                d.writeByte(entries); // entries per sequence
            }
            for (int s = 0; s < seqs; s++) {
                // The loop count is written as one signed byte, so -1 is 0xFF.
                d.writeByte(num(f[5 + s])); // loop count (signed)
            }
            int all = seqs * entries;
            for (int e = 0; e < all; e++) {
                d.writeByte(0); // duration index 0, priority 0, no interpolation
            }
            writeN(d, all, 0); // frame index of each entry
            writeN(d, all, 0); // x
            writeN(d, all, 0); // y
            d.writeShort(1); // one composite frame
            d.writeByte(1); // with one part
            d.writeByte(0); // part flips, four per byte
            d.writeByte(0); // part sprite index
            d.writeByte(0); // part x
            d.writeByte(0); // part y
            d.writeByte(0); // no extra values for the frame
            d.writeShort(1); // duration table
            // 255 is the escape byte, so 255 and up are written as 255 followed by a two-byte
            // value.
            if (ms >= 255) {
                d.writeByte(255);
                d.writeShort(ms);
            } else {
                d.writeByte(ms);
            }
            put(id, bytes.toByteArray(), 0);
        }
    }

    static void writeN(DataOutputStream d, int n, int v) throws IOException {
        for (int i = 0; i < n; i++) {
            d.writeByte(v);
        }
    }

    // ---- levels
    @SuppressWarnings("unchecked")
    static void levels(Path file) throws IOException {
        int id = 0;
        List<int[]>[] lists = null;
        String kind = null;
        int[] head = null;
        // A level is written when the next fall or race header arrives, and the last one after the
        // loop ends.
        for (String[] f : lines(file)) {
            if (f[0].equals("fall") || f[0].equals("race")) {
                if (kind != null) {
                    put(id, kind.equals("fall") ? fallLevel(head, lists) : raceLevel(head, lists), 0);
                }
                kind = f[0];
                id = num(f[1]);
                head = new int[f.length - 2];
                for (int i = 2; i < f.length; i++) {
                    head[i - 2] = num(f[i]);
                }
                // Eight lists whatever the kind; fall fills four and race seven.
                lists = new List[8];
                for (int i = 0; i < 8; i++) {
                    lists[i] = new ArrayList<>();
                }
            } else {
                int list = listIndex(kind, f[0]);
                int[] v = new int[f.length - 1];
                for (int i = 1; i < f.length; i++) {
                    v[i - 1] = num(f[i]);
                }
                lists[list].add(v);
            }
        }
        put(id, kind.equals("fall") ? fallLevel(head, lists) : raceLevel(head, lists), 0);
    }

    static final String[] FALL_LISTS = {"enemy", "ledge", "pickup", "guide"};
    static final String[] RACE_LISTS = {"checkpoint", "target", "wall", "door", "key", "obstacle", "marker"};

    static int listIndex(String kind, String name) {
        String[] names = kind.equals("fall") ? FALL_LISTS : RACE_LISTS;
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("levels.txt: " + name);
    }

    // fall CHUNKS; enemy/ledge ROW HALFTILES(-15..15) LEFT(0/1); pickup KIND(0..3) FROMLEFT
    // XQUARTERS(0..15) YQUARTERS; guide FROMLEFT XHALVES(0..31) ROW
    static byte[] fallLevel(int[] head, List<int[]>[] lists) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeShort(head[0]);
        d.writeShort(0);
        d.writeByte(0);
        for (int l = 0; l < 2; l++) {
            d.writeByte(lists[l].size());
            for (int[] v : lists[l]) {
                int row = v[0];
                int off = v[1];
                // Byte 1: bit 7 LEFT, bit 6 set for a positive offset, bits 2..5 the size of the
                // offset, bits 0..1 the top of a ten-bit row. Row 300, offset -3, LEFT 1 gives
                // 0x8D, 0x2C.
                d.writeByte((v[2] != 0 ? 0x80 : 0) | (off > 0 ? 0x40 : 0) | (Math.abs(off) << 2) | (row >> 8));
                d.writeByte(row & 0xFF);
            }
        }
        d.writeByte(lists[2].size());
        for (int[] v : lists[2]) {
            int q = v[3];
            int whole = q >> 2;
            // Kind in bits 6..7, FROMLEFT in bit 4, XQUARTERS in bits 0..3. The y is split into
            // whole cells (q >> 2, ten bits over two bytes) and its quarter; q = 37 gives 0x02,
            // 0x50.
            d.writeByte((v[0] << 6) | (v[1] != 0 ? 0x10 : 0) | (v[2] & 15));
            d.writeByte(whole >> 2);
            d.writeByte(((whole & 3) << 6) | ((q & 3) << 4));
        }
        d.writeByte(lists[3].size());
        for (int[] v : lists[3]) {
            // Bit 7 FROMLEFT, bits 3..6 XHALVES >> 1, bit 2 its low bit, bits 0..1 the top of the
            // row; XHALVES 13 puts 6 << 3 and 1 << 2.
            d.writeByte((v[0] != 0 ? 0x80 : 0) | ((v[1] >> 1) << 3) | ((v[1] & 1) << 2) | (v[2] >> 8));
            d.writeByte(v[2] & 0xFF);
        }
        return bytes.toByteArray();
    }

    // race W H PX PY CX CY; then cells X Y of each list, written as N, N x, N y
    static byte[] raceLevel(int[] head, List<int[]>[] lists) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(head[0]);
        b.write(head[1]);
        b.write(0);
        b.write(0);
        for (int i = 2; i < 6; i++) {
            b.write(head[i]);
        }
        for (List<int[]> list : lists) {
            // Stops at the eighth list, which race never fills; lists 0..6 are written.
            if (list == lists[7]) {
                break;
            }
            b.write(list.size());
            for (int[] v : list) {
                b.write(v[0]);
            }
            for (int[] v : list) {
                b.write(v[1]);
            }
        }
        return b.toByteArray();
    }

    // ---- PNG
    static byte[] flatPng(int w, int h, int rgb, byte[] palette) throws IOException {
        if (palette != null) {
            // One filter byte per row, then a zero index per pixel, so every pixel shows palette
            // entry 0 and the rgb argument is not used.
            byte[] raw = new byte[(w + 1) * h]; // filter 0, index 0 everywhere
            return png(w, h, 8, 3, palette, raw);
        }
        // Truecolour rows: filter byte 0, then R, G, B per pixel.
        byte[] raw = new byte[(w * 3 + 1) * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = y * (w * 3 + 1) + 1 + x * 3;
                raw[p] = (byte) (rgb >> 16);
                raw[p + 1] = (byte) (rgb >> 8);
                raw[p + 2] = (byte) rgb;
            }
        }
        return png(w, h, 8, 2, null, raw);
    }

    static byte[] png(BufferedImage img) throws IOException {
        int w = img.getWidth();
        int h = img.getHeight();
        byte[] raw = new byte[(w * 4 + 1) * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int argb = img.getRGB(x, y);
                int p = y * (w * 4 + 1) + 1 + x * 4;
                raw[p] = (byte) (argb >> 16);
                raw[p + 1] = (byte) (argb >> 8);
                raw[p + 2] = (byte) argb;
                // PNG colour type 6 wants alpha after RGB, but Java's ARGB int holds it in the top
                // byte.
                raw[p + 3] = (byte) (argb >>> 24);
            }
        }
        return png(w, h, 8, 6, null, raw);
    }

    static byte[] png(int w, int h, int depth, int type, byte[] plte, byte[] raw) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream i = new DataOutputStream(ihdr);
        i.writeInt(w);
        i.writeInt(h);
        i.writeByte(depth);
        i.writeByte(type);
        // Compression, filter and interlace methods are all 0.
        i.writeByte(0);
        i.writeByte(0);
        i.writeByte(0);
        chunk(d, "IHDR", ihdr.toByteArray());
        if (plte != null) {
            chunk(d, "PLTE", plte);
        }
        Deflater deflater = new Deflater(9);
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // deflate may need several rounds of 4096 bytes; the loop runs until the whole input is
        // compressed.
        while (!deflater.finished()) {
            z.write(buf, 0, deflater.deflate(buf));
        }
        chunk(d, "IDAT", z.toByteArray());
        chunk(d, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }

    // ---- silent WAV, 8 kHz, 8-bit, mono
    static byte[] silentWav(int ms) throws IOException {
        // 8000 one-byte samples a second is 8 per ms: 500 ms gives 4000 bytes and a RIFF size of
        // 4036.
        int n = 8 * ms;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeBytes("RIFF");
        // WAV fields are little-endian, while DataOutputStream writes big-endian, so every number
        // is byte-swapped.
        d.writeInt(Integer.reverseBytes(36 + n));
        d.writeBytes("WAVEfmt ");
        d.writeInt(Integer.reverseBytes(16));
        d.writeShort(Short.reverseBytes((short) 1));
        d.writeShort(Short.reverseBytes((short) 1));
        d.writeInt(Integer.reverseBytes(8000));
        // The byte rate equals the sample rate here: one channel of one byte.
        d.writeInt(Integer.reverseBytes(8000));
        d.writeShort(Short.reverseBytes((short) 1));
        d.writeShort(Short.reverseBytes((short) 8));
        d.writeBytes("data");
        d.writeInt(Integer.reverseBytes(n));
        for (int i = 0; i < n; i++) {
            // 0x80 is the midpoint of unsigned 8-bit PCM, which is silence.
            d.writeByte(0x80);
        }
        return bytes.toByteArray();
    }
}
