import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

/**
 * Writes every resource file the game reads into the folder given as the only argument. The build
 * runs it before packaging, so the files always match this generator. The art is blank
 * placeholder art: plain filled rectangles, a small bitmap font and short text labels.
 *
 * File wrapper: a 4-byte big-endian length, then an LZMA stream (.lzma header with the real size)
 * of an archive: u16 entry count T, u16 part count 1, u16 first entry 0, T + 1 int32 offsets of
 * the entries, then the entries. Every entry is a marker byte and its payload; an empty entry has
 * no bytes at all and reads as null. All archive numbers are little-endian.
 *
 * Sprite entries: see Sprite.java. Stage archives: see writeStage, whose actor records are
 * u8 count, then count little-endian shorts: type, id, x, y (the feet), then per type:
 *   0 player                 -
 *   10 walking enemy         patrol half-width, health
 *   22 room                  width, height, background mode, kind (4: rain)
 *   23 script trigger        width, height, script id
 *   25 checkpoint            -
 *   28 goal                  script id
 *   30 scroller              index (0..2); it moves with stage 6's auto-scroll
 *   35 coin                  value
 *   48 bar piece             bar (0 life, 1 energy)
 *   63 chain segment         index (0 is the leader)
 *   69 twin boss             health
 *   78 swarm                 - (the stage scan loads the particle sprite for it)
 *   82 unlock item           bits (1 special, 2 weapon, 4 energy pieces, 8 second character,
 *                            16 fourth upgrade, 32 hold to buy)
 */
public class ResourceGenerator {

    // Little-endian byte builder.
    static final class Bytes {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Bytes u8(int v) {
            out.write(v);
            return this;
        }

        Bytes u16(int v) {
            out.write(v);
            out.write(v >> 8);
            return this;
        }

        Bytes u32(int v) {
            u16(v);
            return u16(v >>> 16);
        }

        Bytes raw(byte[] b) {
            out.write(b, 0, b.length);
            return this;
        }

        byte[] get() {
            return out.toByteArray();
        }
    }

    static File dir;

    public static void main(String[] args) throws Exception {
        dir = new File(args[0]);
        dir.mkdirs();
        writeLogo();
        write("/1", new byte[][] {font(), titleBackground(), mapHeader()});
        write("/2", uiSprites());
        writeStages();
        write("/20", texts());
        write("/21", tileSets());
        write("/22", new byte[][] {sineTable()});
        write("/23", new byte[][] {animationTable()});
        write("/24", sounds());
    }

    // ---------------------------------------------------------------- files

    static void write(String name, byte[][] entries) throws IOException {
        Bytes a = new Bytes();
        a.u16(entries.length).u16(1).u16(0);
        int offset = 10 + 4 * entries.length;
        for (int i = 0; i <= entries.length; i++) {
            a.u32(offset);
            if (i < entries.length && entries[i] != null) {
                offset += 1 + entries[i].length;
            }
        }
        for (int i = 0; i < entries.length; i++) {
            if (entries[i] != null) {
                a.u8(0).raw(entries[i]);
            }
        }
        byte[] plain = a.get();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        LZMAOutputStream lzma = new LZMAOutputStream(packed, new LZMA2Options(), plain.length);
        lzma.write(plain);
        lzma.finish();
        DataOutputStream file = new DataOutputStream(new FileOutputStream(new File(dir, name.substring(1))));
        file.writeInt(packed.size());
        packed.writeTo(file);
        file.close();
    }

    static void writeLogo() throws IOException {
        BufferedImage img = new BufferedImage(120, 60, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 60; y++) {
            for (int x = 0; x < 120; x++) {
                img.setRGB(x, y, x < 4 || y < 4 || x > 115 || y > 55 ? 0x203060 : 0x5080c0);
            }
        }
        ImageIO.write(img, "png", new File(dir, "logo.png"));
    }

    // ---------------------------------------------------------------- sprites

    // One sprite: palettes of colours (index 0 transparent), frames and animations.
    static final class Spr {
        int[][] palettes;
        final List<int[]> frames = new ArrayList<>(); // w, h, ox, oy
        final List<byte[]> pixels = new ArrayList<>();
        final List<int[]> anims = new ArrayList<>();

        Spr(int... colours) {
            palettes = new int[][] {withTransparent(colours)};
        }

        static int[] withTransparent(int[] colours) {
            int[] p = new int[colours.length + 1];
            for (int i = 0; i < colours.length; i++) {
                p[i + 1] = 0xff000000 | colours[i];
            }
            return p;
        }

        Spr palette(int... colours) {
            int[][] p = new int[palettes.length + 1][];
            System.arraycopy(palettes, 0, p, 0, palettes.length);
            p[palettes.length] = withTransparent(colours);
            palettes = p;
            return this;
        }

        // Adds a frame filled with colour c (1 is the first colour); returns its index.
        int rect(int w, int h, int ox, int oy, int c) {
            byte[] px = new byte[w * h];
            java.util.Arrays.fill(px, (byte) c);
            return add(w, h, ox, oy, px);
        }

        int add(int w, int h, int ox, int oy, byte[] px) {
            frames.add(new int[] {w, h, ox, oy});
            pixels.add(px);
            return frames.size() - 1;
        }

        // Replaces frame f by a rectangle.
        void set(int f, int w, int h, int ox, int oy, int c) {
            while (frames.size() <= f) {
                rect(8, 8, -4, -8, 1);
            }
            byte[] px = new byte[w * h];
            java.util.Arrays.fill(px, (byte) c);
            frames.set(f, new int[] {w, h, ox, oy});
            pixels.set(f, px);
        }

        // Draws a rectangle in colour c into frame f.
        void fill(int f, int x, int y, int w, int h, int c) {
            int fw = frames.get(f)[0];
            for (int j = y; j < y + h; j++) {
                for (int i = x; i < x + w; i++) {
                    pixels.get(f)[j * fw + i] = (byte) c;
                }
            }
        }

        // Writes text in colour c into frame f at (x, y), each font pixel scale x scale.
        void text(int f, String s, int x, int y, int scale, int c) {
            for (int k = 0; k < s.length(); k++) {
                int[] g = GLYPHS[s.charAt(k) - 32];
                for (int row = 0; row < 7; row++) {
                    for (int col = 0; col < 5; col++) {
                        if ((g[row] >> (4 - col) & 1) != 0) {
                            fill(f, x + (k * 6 + col) * scale, y + row * scale, scale, scale, c);
                        }
                    }
                }
            }
        }

        // Animation of entries (frame, ticks): each entry shows for 1 tick unless given.
        void anim(int... frameIds) {
            anims.add(frameIds);
        }

        void setAnim(int a, int... frameIds) {
            while (anims.size() <= a) {
                anims.add(new int[] {0});
            }
            anims.set(a, frameIds);
        }

        byte[] bytes() {
            Bytes b = new Bytes();
            b.u8(1).u8(palettes.length).u16(palettes[0].length);
            for (int[] p : palettes) {
                for (int c : p) {
                    b.u32(c);
                }
            }
            b.u16(frames.size());
            for (int i = 0; i < frames.size(); i++) {
                int[] f = frames.get(i);
                b.u16(f[0]).u16(f[1]).u16(f[2]).u16(f[3]).raw(pixels.get(i));
            }
            b.u16(anims.size());
            for (int[] a : anims) {
                b.u16(a.length);
                for (int f : a) {
                    b.u16(f).u8(4).u8(0).u8(0);
                }
            }
            return b.get();
        }
    }

    // 5 x 7 glyphs of the characters 32..95, one 5-bit row each, top row first.
    static final int[][] GLYPHS = {
        {0, 0, 0, 0, 0, 0, 0}, {4, 4, 4, 4, 4, 0, 4}, {10, 10, 0, 0, 0, 0, 0}, {10, 10, 31, 10, 31, 10, 10},
        {4, 15, 20, 14, 5, 30, 4}, {24, 25, 2, 4, 8, 19, 3}, {12, 18, 20, 8, 21, 18, 13}, {4, 4, 0, 0, 0, 0, 0},
        {2, 4, 8, 8, 8, 4, 2}, {8, 4, 2, 2, 2, 4, 8}, {0, 4, 21, 14, 21, 4, 0}, {0, 4, 4, 31, 4, 4, 0},
        {0, 0, 0, 0, 4, 4, 8}, {0, 0, 0, 31, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 4}, {1, 1, 2, 4, 8, 16, 16},
        {14, 17, 19, 21, 25, 17, 14}, {4, 12, 4, 4, 4, 4, 14}, {14, 17, 1, 2, 4, 8, 31}, {31, 2, 4, 2, 1, 17, 14},
        {2, 6, 10, 18, 31, 2, 2}, {31, 16, 30, 1, 1, 17, 14}, {6, 8, 16, 30, 17, 17, 14}, {31, 1, 2, 4, 8, 8, 8},
        {14, 17, 17, 14, 17, 17, 14}, {14, 17, 17, 15, 1, 2, 12}, {0, 4, 0, 0, 0, 4, 0}, {0, 4, 0, 0, 4, 4, 8},
        {2, 4, 8, 16, 8, 4, 2}, {0, 0, 31, 0, 31, 0, 0}, {8, 4, 2, 1, 2, 4, 8}, {14, 17, 1, 2, 4, 0, 4},
        {14, 17, 23, 21, 23, 16, 14}, {14, 17, 17, 31, 17, 17, 17}, {30, 17, 17, 30, 17, 17, 30}, {14, 17, 16, 16, 16, 17, 14},
        {30, 17, 17, 17, 17, 17, 30}, {31, 16, 16, 30, 16, 16, 31}, {31, 16, 16, 30, 16, 16, 16}, {14, 17, 16, 23, 17, 17, 15},
        {17, 17, 17, 31, 17, 17, 17}, {14, 4, 4, 4, 4, 4, 14}, {7, 2, 2, 2, 2, 18, 12}, {17, 18, 20, 24, 20, 18, 17},
        {16, 16, 16, 16, 16, 16, 31}, {17, 27, 21, 21, 17, 17, 17}, {17, 17, 25, 21, 19, 17, 17}, {14, 17, 17, 17, 17, 17, 14},
        {30, 17, 17, 30, 16, 16, 16}, {14, 17, 17, 17, 21, 18, 13}, {30, 17, 17, 30, 20, 18, 17}, {15, 16, 16, 14, 1, 1, 30},
        {31, 4, 4, 4, 4, 4, 4}, {17, 17, 17, 17, 17, 17, 14}, {17, 17, 17, 17, 17, 10, 4}, {17, 17, 17, 21, 21, 21, 10},
        {17, 17, 10, 4, 10, 17, 17}, {17, 17, 17, 10, 4, 4, 4}, {31, 1, 2, 4, 8, 16, 31}, {14, 8, 8, 8, 8, 8, 14},
        {16, 16, 8, 4, 2, 1, 1}, {14, 2, 2, 2, 2, 2, 14}, {4, 10, 17, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 31},
    };

    // A 6 x 8 cell of glyph c in colour index col.
    static byte[] glyph(char c, int col) {
        byte[] px = new byte[6 * 8];
        int[] g = GLYPHS[c - 32];
        for (int row = 0; row < 7; row++) {
            for (int x = 0; x < 5; x++) {
                if ((g[row] >> (4 - x) & 1) != 0) {
                    px[row * 6 + x] = (byte) col;
                }
            }
        }
        return px;
    }

    // The font: frame c - 32 is character c; palettes 0..5 are white, yellow, grey, light blue,
    // orange and cream.
    static byte[] font() {
        Spr s = new Spr(0xffffff).palette(0xffe040).palette(0x909090).palette(0x80c0ff).palette(0xff9020).palette(0xfff0d0);
        for (char c = 32; c < 96; c++) {
            s.add(6, 8, 0, 0, glyph(c, 1));
        }
        return s.bytes();
    }

    // Title and main menu background, drawn with its centre at (120, 127).
    static byte[] titleBackground() {
        Spr s = new Spr(0x102040, 0x305890, 0xc0d8ff);
        s.rect(240, 320, -120, -127, 1);
        s.fill(0, 30, 60, 180, 90, 2);
        s.fill(0, 34, 64, 172, 82, 1);
        s.text(0, "ACTION", 48, 84, 4, 3);
        return s.bytes();
    }

    // Stage map header, drawn as an image centred at the top.
    static byte[] mapHeader() {
        Spr s = new Spr(0x203050, 0xffe040);
        s.rect(200, 50, 0, 0, 1);
        s.text(0, "MAP", 65, 11, 4, 2);
        return s.bytes();
    }

    // A sprite of n frames of w x h in its colour, anchored at the bottom centre, and animations of
    // four entries each.
    static Spr plain(int colour, int n, int w, int h, int anims) {
        Spr s = new Spr(colour, 0xffffff);
        for (int i = 0; i < n; i++) {
            s.rect(w, h, -w / 2, -h, 1);
        }
        for (int a = 0; a < anims; a++) {
            int f = a % n;
            s.anim(f, f, f, f);
        }
        return s;
    }

    // The 52 sprites of /2: the interface sprites, the actors and the effects.
    static byte[][] uiSprites() {
        byte[][] e = new byte[52][];
        for (int i = 0; i < 52; i++) {
            e[i] = plain(0x808080, 16, 12, 12, 70).bytes();
        }
        e[0] = player().bytes();
        e[1] = actorSprite(0xd03030, 20, 24).bytes();     // walking enemy
        e[2] = actorSprite(0xffd020, 10, 10).bytes();     // coin
        e[3] = actorSprite(0xff60c0, 14, 14).bytes();     // bar piece
        e[4] = actorSprite(0x30d060, 12, 40).bytes();     // goal
        e[5] = actorSprite(0x30c0d0, 8, 30).bytes();      // checkpoint
        e[7] = actorSprite(0xffffff, 12, 12).bytes();     // unlock item
        e[8] = actorSprite(0x9040d0, 30, 44).bytes();     // twin boss
        e[10] = actorSprite(0xa08060, 8, 8).bytes();      // chain segment
        e[11] = actorSprite(0x806040, 28, 20).bytes();    // scroller
        e[16] = hudButtons().bytes();
        e[17] = plain(0xffff80, 8, 10, 10, 70).palette(0x80ffff, 0xffffff).palette(0xffa0ff, 0xffffff).bytes();
        e[22] = plain(0xf0f0f0, 2, 48, 16, 2).bytes();    // background clouds
        e[23] = plain(0xe0e8f0, 2, 64, 20, 2).bytes();    // foreground clouds
        e[29] = plain(0x6060a0, 1, 20, 20, 1).bytes();
        e[31] = items().bytes();
        e[33] = interfaceSprite().bytes();
        e[36] = plain(0x404040, 1, 40, 20, 1).bytes();
        e[37] = splash().bytes();
        e[42] = portraits().bytes();
        e[44] = plain(0xc0e0ff, 4, 3, 3, 20).bytes();     // particles
        return e;
    }

    // Frames 0..7 a w x h block; animations: 0 idle, 1 walk, 2 jump, 3 attack, 4 hurt, 5 special.
    static Spr actorSprite(int colour, int w, int h) {
        Spr s = new Spr(colour, 0xffffff);
        for (int i = 0; i < 8; i++) {
            s.rect(w, h - (i == 1 ? 2 : 0), -w / 2, -h + (i == 1 ? 2 : 0), 1);
        }
        s.set(3, w + 12, h, -w / 2, -h, 1);
        s.fill(3, w, h / 3, 12, 4, 2);
        s.anim(0);
        s.anim(0, 1);
        s.anim(2);
        s.anim(3, 3);
        s.anim(4);
        s.anim(5);
        for (int a = 6; a < 70; a++) {
            s.anim(a % 8);
        }
        return s;
    }

    static Spr player() {
        Spr s = actorSprite(0x3070ff, 16, 36);
        s.fill(0, 10, 6, 4, 4, 2);
        return s;
    }

    // sprites[31]: animation 1 a life piece, 3 an energy piece, 9 the coin in the shop.
    static Spr items() {
        Spr s = new Spr(0xff6060, 0x60a0ff, 0xffd020);
        int life = s.rect(14, 14, -7, -7, 1);
        int energy = s.rect(14, 14, -7, -7, 2);
        int coin = s.rect(10, 10, -5, -5, 3);
        for (int a = 0; a < 10; a++) {
            s.anim(a == 3 ? energy : a == 9 ? coin : life);
        }
        return s;
    }

    // sprites[16]: the buttons of the bottom bar (attack 98, special 82 or locked 117, weapon 100,
    // 119, 120) and their press animations 35..38.
    static Spr hudButtons() {
        Spr s = new Spr(0x604020, 0xc09040, 0x404040, 0x4080c0);
        for (int i = 0; i < 122; i++) {
            s.rect(8, 8, 0, 0, 1);
        }
        s.set(82, 40, 25, 0, 0, 1);
        s.set(98, 40, 25, 0, 0, 1);
        s.set(119, 40, 25, 0, 0, 1);
        s.set(120, 40, 25, 0, 0, 1);
        s.set(117, 40, 25, 0, 0, 3);
        s.set(100, 40, 25, 0, 0, 4);
        s.set(121, 40, 25, 0, 0, 2);
        for (int a = 0; a < 40; a++) {
            s.anim(a == 13 ? new int[] {121, 0} : a >= 35 ? new int[] {121, 121, 0, 121, 121, 0, 0} : new int[] {0});
        }
        return s;
    }

    // sprites[33]: the interface. Colours: 1 panel, 2 gold, 3 white, 4 highlight, 5 red, 6 yellow.
    static Spr interfaceSprite() {
        Spr s = new Spr(0x283048, 0xf0b040, 0xffffff, 0x405890, 0x802020, 0xffd020);
        for (int i = 0; i < 110; i++) {
            s.rect(8, 8, 0, 0, 2);
        }
        s.set(0, 132, 40, 0, 0, 1);                 // HUD backdrop
        s.set(1, 8, 8, 56, 29, 6);                  // coin icon
        for (int d = 0; d < 10; d++) {              // digits
            s.frames.set(2 + d, new int[] {6, 8, 0, 0});
            s.pixels.set(2 + d, glyph((char) ('0' + d), 3));
        }
        s.set(20, 44, 36, 4, 2, 4);                 // characters
        s.set(21, 44, 36, 4, 2, 5);
        s.frames.set(22, new int[] {6, 8, 0, 0});   // "/" between paid and price
        s.pixels.set(22, glyph('/', 3));
        s.set(23, 8, 8, 0, 0, 2);                   // panel corners
        s.set(24, 6, 4, 0, 0, 2);
        s.set(25, 16, 16, -8, -8, 2);
        s.set(28, 20, 20, -10, -10, 3);
        s.set(35, 14, 10, -7, -5, 2);               // pause and shop soft keys
        s.set(36, 14, 10, -7, -5, 6);
        s.set(37, 240, 2, -120, -89, 2);            // map frame lines
        s.set(38, 240, 2, -120, -89, 2);
        s.set(40, 4, 4, -2, -2, 2);
        s.set(50, 18, 18, -9, -9, 4);
        s.set(65, 64, 20, 0, 0, 5);                 // soft key backs
        s.set(72, 64, 20, 0, 0, 5);
        s.set(66, 120, 30, 0, 0, 4);                // menu cursor
        s.set(69, 100, 30, 0, 0, 4);
        s.set(80, 24, 24, -12, -12, 2);
        s.set(81, 24, 24, -12, -12, 6);
        for (int i = 82; i < 87; i++) {
            s.set(i, 6, 10, -3, -5, i % 2 == 0 ? 2 : 6);
        }
        s.set(87, 10, 10, -5, -10, 5);
        s.set(88, 16, 10, -8, -10, 6);
        s.set(89, 16, 10, -8, -10, 2);
        s.set(90, 6, 6, -3, -3, 2);
        s.set(91, 6, 6, -3, -3, 6);
        s.set(92, 6, 6, -3, -3, 3);
        for (int i = 93; i < 97; i++) {
            s.set(i, 64, 20, 0, 0, i % 2 == 0 ? 6 : 2);
        }
        for (int i = 97; i < 101; i++) {
            s.set(i, 100, 30, 0, 0, i % 2 == 0 ? 6 : 2);
        }
        s.set(101, 8, 12, 0, 0, 2);
        s.set(102, 8, 12, 0, 0, 6);
        for (int i = 103; i < 107; i++) {
            s.set(i, 120, 30, 0, 0, i % 2 == 0 ? 6 : 2);
        }
        s.set(107, 8, 12, 0, 0, 2);
        s.set(108, 8, 12, 0, 0, 6);
        s.setAnim(0, 80, 81, 80);
        s.setAnim(1, 82, 83, 84, 85, 86);
        s.setAnim(2, 87, 87, 87, 87, 87, 87, 87, 87);
        s.setAnim(3, 0);
        s.setAnim(4, 88, 89);
        s.setAnim(5, 0);
        s.setAnim(6, 90, 91, 92);
        s.setAnim(7, 0);
        s.setAnim(8, 93, 94, 95, 96);
        s.setAnim(9, 97, 98, 99, 100);
        s.setAnim(10, 0);
        s.setAnim(11, 0);
        s.setAnim(12, 101, 102);
        s.setAnim(13, 0);
        s.setAnim(14, 103, 104, 105, 106);
        s.setAnim(15, 0);
        s.setAnim(16, 107, 108);
        return s;
    }

    // sprites[37]: frames 5 and 6 the two halves of the stage-clear banner, animation 2 the
    // game-over picture.
    static Spr splash() {
        Spr s = new Spr(0x203060, 0xffe040, 0x801010, 0xffffff);
        for (int i = 0; i < 8; i++) {
            s.rect(8, 8, -4, -4, 1);
        }
        s.set(5, 200, 50, -100, -50, 1);
        s.text(5, "STAGE", 27, 11, 5, 2);
        s.set(6, 200, 50, -100, 0, 1);
        s.text(6, "CLEAR", 27, 11, 5, 2);
        s.set(7, 200, 40, -100, -20, 3);
        s.text(7, "GAME OVER", 10, 6, 3, 4);
        s.anim(0);
        s.anim(0);
        s.anim(7);
        return s;
    }

    // sprites[42]: the speakers' portraits, 45 x 45.
    static Spr portraits() {
        Spr s = new Spr(0x3070ff, 0xd03030, 0x30d060);
        for (int i = 0; i < 3; i++) {
            s.rect(45, 45, 0, 0, i + 1);
        }
        return s;
    }

    // ---------------------------------------------------------------- tiles

    // A tile sprite: frame 0 is the 100 x 40 sheet of tiles 0..9, frames 1..9 the tiles 1..9 alone.
    // Tiles: 1 earth, 2 grass over earth, 3 stone, 4 plank, 5 hill, 6 sky, 7 bush, 8 water, 9 stars.
    static byte[] tileSet(int earth, int grass, int sky) {
        int[] shades = {0x000000, earth, grass, 0x808080, 0xa07040, mix(grass, sky), sky, mix(grass, 0), 0x3060c0, 0xffffc0};
        Spr s = new Spr(shades[1], shades[2], shades[3], shades[4], shades[5], shades[6], shades[7], shades[8], shades[9], darker(earth));
        s.palette(darker(shades[1]), darker(shades[2]), darker(shades[3]), darker(shades[4]), darker(shades[5]),
                darker(shades[6]), darker(shades[7]), darker(shades[8]), shades[9], darker(darker(earth)));
        int sheet = s.rect(100, 40, 0, 0, 6);
        for (int t = 1; t < 10; t++) {
            s.rect(20, 20, 0, 0, t);
            paintTile(s, t, t);
            int x = t % 5 * 20;
            int y = t / 5 * 20;
            for (int j = 0; j < 20; j++) {
                for (int i = 0; i < 20; i++) {
                    s.pixels.get(sheet)[(y + j) * 100 + x + i] = s.pixels.get(t)[j * 20 + i];
                }
            }
        }
        return s.bytes();
    }

    static void paintTile(Spr s, int f, int t) {
        if (t == 2) {
            s.fill(f, 0, 6, 20, 14, 1);
        } else if (t == 3) {
            s.fill(f, 0, 19, 20, 1, 10);
            s.fill(f, 19, 0, 1, 20, 10);
        } else if (t == 4) {
            s.fill(f, 0, 8, 20, 12, 0);
        } else if (t == 7) {
            s.fill(f, 0, 0, 20, 8, 0);
        } else if (t == 9) {
            s.fill(f, 0, 0, 20, 20, 6);
            s.fill(f, 4, 5, 2, 2, 9);
            s.fill(f, 14, 12, 2, 2, 9);
        }
    }

    static int mix(int a, int b) {
        return ((a >> 16 & 255) + (b >> 16 & 255)) / 2 << 16 | ((a >> 8 & 255) + (b >> 8 & 255)) / 2 << 8 | ((a & 255) + (b & 255)) / 2;
    }

    static int darker(int c) {
        return (c >> 16 & 255) * 2 / 3 << 16 | (c >> 8 & 255) * 2 / 3 << 8 | (c & 255) * 2 / 3;
    }

    // /21: the tile sets that tileSetIds names, 1..12, 15, 16, 19 and 20.
    static byte[][] tileSets() {
        byte[][] e = new byte[21][];
        int[][] looks = {
            {0x805030, 0x40a040, 0x80c0ff},   // 1..4: fields
            {0x604848, 0x508050, 0x506080},   // 5..8: rain
            {0x404060, 0x6070a0, 0x102040},   // 9..12: night
            {0x806040, 0x909050, 0xc0a080},   // 15, 16: dusk
            {0x303030, 0x707070, 0x202020},   // 19, 20: cave
        };
        int[] group = {-1, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, -1, -1, 3, 3, -1, -1, 4, 4};
        for (int i = 0; i < 21; i++) {
            if (group[i] >= 0) {
                int[] l = looks[group[i]];
                e[i] = tileSet(l[0], l[1], l[2]);
            }
        }
        return e;
    }

    // ---------------------------------------------------------------- texts

    static byte[] strings(String[] lines) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.write(new byte[6]);
        d.writeShort(lines.length);
        for (String s : lines) {
            d.writeUTF(s);
        }
        return b.toByteArray();
    }

    static final String[] STAGES = {
        "GREEN FIELDS", "WINDY HILLS", "RAINY ROAD", "STORM BRIDGE", "TWIN ARENA", "OLD FOREST",
        "RUNNING RIVER", "NIGHT TOWN", "DARK TOWER", "CHAIN HALL", "LAST CAVE"};

    static byte[][] texts() throws IOException {
        String[] ui = new String[119];
        for (int i = 0; i < ui.length; i++) {
            ui[i] = "T" + i;
        }
        String[] fixed = {
            "0", "MAIN MENU", "1", "NEW GAME", "2", "CONTINUE", "3", "SELECT STAGE", "4", "MORE", "5", "EXTRA",
            "6", "SOUND", "7", "HELP", "8", "ABOUT", "9", "EXIT", "12", "RESUME", "13", "RESTART STAGE",
            "14", "ARE YOU SURE?", "15", "YES", "16", "NO", "17", "NEXT", "18", "BACK", "20", "SKIP", "21", "SELECT",
            "22", "ENABLE SOUND?", "23", "ON", "24", "OFF", "26", "LOADING", "27", "GAME OVER. TRY AGAIN?",
            "28", "VERSION X.X.X\n\nA SIDE-SCROLLING ACTION GAME.\n\nWALK, JUMP AND FIGHT THROUGH ELEVEN STAGES.\n\nTHANKS FOR PLAYING!",
            "29", "THE LEFT SOFT KEY",
            "31", "PAGE", "32", "COINS BUY UPGRADES IN THE SHOP: PRESS THE RIGHT SOFT KEY DURING PLAY.",
            "33", "PIECES OF A BAR: FOUR PIECES MAKE THE BAR LONGER.",
            "37", "START A NEW GAME? THE SAVED GAME WILL BE LOST.",
            "41", "PROLOGUE",
            "42", "LONG AGO THE LAND WAS QUIET. THEN THE TWINS CAME AND TOOK THE LAST TOWER. ONE HERO SETS OUT TO WIN IT BACK.",
            "43", "STAGE",
            "57", "PRESS THE RIGHT SOFT KEY TO OPEN THE SHOP.", "60", "# MORE PIECES FOR A LONGER LIFE BAR", "61", "# MORE PIECES FOR A LONGER ENERGY BAR",
            "62", "THE LIFE BAR GROWS!", "63", "THE ENERGY BAR GROWS!", "69", "#SK PAUSES THE GAME.",
            "71", "TIP: #SK PAUSES.", "72", "TIP: COINS BUY UPGRADES.", "73", "TIP: #SK OPENS THE PAUSE MENU.",
            "74", "TIP: JUMP WITH 2 OR UP.", "75", "TIP: ATTACK WITH 5.", "76", "TIP: FLAGS SAVE YOUR PROGRESS.",
            "77", "LIFE IS RUNNING LOW!",
            "80", "POWER", "81", "LIFE", "82", "SPEED", "83", "SPECIAL", "84", "LV",
            "86", "NOT ENOUGH COINS.", "87", "POWER UP! LV #", "88", "LIFE UP! LV #", "89", "SPEED UP! LV #",
            "95", "THIS IS AT ITS TOP LEVEL.", "96", "HERO", "97", "TWIN", "98", "ELDER", "99", "GUARD",
            "106", "PRESS A KEY",
            "107", "MOVE WITH 4 AND 6 OR LEFT AND RIGHT. JUMP WITH 2 OR UP. ATTACK WITH 5 OR FIRE. "
                + "8 OR DOWN CROUCHES. 0 FIRES A SPECIAL ONCE IT IS UNLOCKED, PAID FROM THE ENERGY BAR. "
                + "9 SWITCHES THE WEAPON. #SK PAUSES, THE RIGHT SOFT KEY OPENS THE SHOP. "
                + "COINS BUY UPGRADES. FLAGS SAVE YOUR PROGRESS. REACH THE GOAL AT THE END OF EACH STAGE "
                + "TO CLEAR IT. LOSE ALL LIFE AND THE GAME IS OVER. A LIFE PIECE OR AN ENERGY PIECE "
                + "BRINGS THE BAR CLOSER TO GROWING.",
            "109", "#SK: PAUSE", "110", "TIP: HOLD FIRE IN THE SHOP TO PAY.", "111", "HOLD 5 TO BUY",
            "112", "SPECIAL UP! LV #", "113", "LIFE UP! LV #", "114", "TIP: REACH THE GOAL FLAG.",
            "115", "PRESS", "116", "WEAPON", "117", "SUMMON", "118", "SHOT",
        };
        for (int i = 0; i < fixed.length; i += 2) {
            ui[Integer.parseInt(fixed[i])] = fixed[i + 1];
        }
        for (int i = 0; i < STAGES.length; i++) {
            ui[44 + i] = STAGES[i];
        }
        byte[][] e = new byte[13][];
        e[0] = strings(ui);
        for (int g = 1; g < 13; g++) {
            String[] lines = new String[16];
            for (int i = 0; i < 16; i++) {
                lines[i] = "STAGE " + g + " LINE " + i;
            }
            lines[0] = "WELCOME. WALK RIGHT TO FIND THE GOAL.";
            lines[1] = "PRESS 5 NOW!";
            lines[2] = "WELL DONE.";
            lines[3] = "TOO SLOW!";
            if (g == 12) {
                lines[15] = "THE TOWER IS WON AND THE LAND IS QUIET AGAIN. THE END.";
            }
            e[g] = strings(lines);
        }
        return e;
    }

    // ---------------------------------------------------------------- tables and sounds

    static byte[] sineTable() {
        Bytes b = new Bytes();
        for (int i = 0; i < 256; i++) {
            b.u32((int) Math.round(256 * Math.sin(2 * Math.PI * i / 256)));
        }
        return b.get();
    }

    // For each actor type, the animation of each action (see actorSprite), big-endian.
    static byte[] animationTable() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(96);
        for (int type = 0; type < 96; type++) {
            int[] row = type == 0 || type == 10 || type == 69 ? new int[] {0, 1, 2, 3, 4, 5} : new int[] {0};
            d.writeInt(row.length);
            for (int v : row) {
                d.writeInt(v);
            }
        }
        return b.toByteArray();
    }

    // A one-track MIDI file playing the notes, each a quarter of a second.
    static byte[] midi(int... notes) {
        Bytes t = new Bytes();
        for (int n : notes) {
            t.u8(0).u8(0x90).u8(n).u8(90);
            t.u8(0x30).u8(0x80).u8(n).u8(0);
        }
        t.u8(0).u8(0xff).u8(0x2f).u8(0);
        byte[] track = t.get();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] head = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k'};
        b.write(head, 0, head.length);
        b.write(track.length >> 24);
        b.write(track.length >> 16);
        b.write(track.length >> 8);
        b.write(track.length);
        b.write(track, 0, track.length);
        return b.toByteArray();
    }

    // /24: 18 sounds, all MIDI; the tracks the game plays have a few notes, the others are empty.
    static byte[][] sounds() {
        byte[][] e = new byte[18][];
        e[0] = midi(60, 64, 67, 72, 67, 64);      // title
        e[1] = midi(60, 62, 64, 65, 67, 65, 64, 62);
        e[2] = midi(57, 60, 64, 60, 57, 55);
        e[3] = midi(48, 51, 55, 51, 48, 46);
        e[5] = midi(67, 64, 60, 55);              // game over
        e[6] = midi(60, 64, 67, 72);              // stage clear
        e[7] = midi(72, 71, 69, 67, 65, 64, 62, 60);
        e[9] = midi(72, 76);                      // sound on
        return e;
    }

    // ---------------------------------------------------------------- stages

    static void writeStages() throws IOException {
        // Stage s is in "/" + (3 + s), stage 16 in "/19"; their back layers come from the files of
        // levelFileNames, and map page p (11..15) is in "/" + (3 + p).
        int[] backFile = {3, 3, 5, 5, 5, 3, 3, 10, 10, 10, 3, 14, 15, 14, 17, 18, 19};
        for (int s = 0; s <= 16; s++) {
            int file = 3 + s;
            boolean page = s >= 11 && s <= 15;
            List<byte[]> e = new ArrayList<>();
            if (page) {
                addLayer(e, mapPageFront(), 13, 17);
                addLayer(e, empty(13 * 17), 13, 17);
            } else {
                Stage st = new Stage(s);
                e.add(st.actors());
                e.add(st.scripts());
                e.add(st.collision);
                e.add(size(st.w, st.h));
                e.add(null);
                addLayer(e, st.front(), st.w, st.h);
                addLayer(e, st.top(), st.w, st.h);
            }
            boolean holdsBack = false;
            for (int i = 0; i < backFile.length; i++) {
                holdsBack |= backFile[i] == file && i != 10 && i != 15;
            }
            if (holdsBack) {
                addLayer(e, midLayer(), 13, 17);
                addLayer(e, farLayer(), 13, 17);
            }
            write("/" + file, e.toArray(new byte[0][]));
        }
    }

    static void addLayer(List<byte[]> e, byte[] tiles, int w, int h) {
        e.add(tiles);
        e.add(size(w, h));
        e.add(new byte[(w * h + 3) / 4]);
    }

    static byte[] size(int w, int h) {
        return new Bytes().u16(w).u16(h).get();
    }

    static byte[] empty(int n) {
        byte[] b = new byte[n];
        java.util.Arrays.fill(b, (byte) 255);
        return b;
    }

    static byte[] farLayer() {
        byte[] b = new byte[13 * 17];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) (i / 13 >= 12 ? 5 : i / 13 < 3 ? 9 : 6);
        }
        return b;
    }

    static byte[] midLayer() {
        byte[] b = empty(13 * 17);
        for (int x = 0; x < 13; x++) {
            if (x % 4 != 3) {
                b[13 * 13 + x] = 7;
            }
        }
        return b;
    }

    static byte[] mapPageFront() {
        byte[] b = empty(13 * 17);
        for (int i = 4 * 13; i < 10 * 13; i++) {
            b[i] = (byte) (i / 13 == 4 ? 2 : 1);
        }
        return b;
    }

    // One stage: a 40 x 18 map with ground from row 14, a step, a platform and walls at both ends.
    // Stage 6 scrolls its front layer by itself, so its ground is flat, its pattern repeats every
    // 4 tiles, which divide both the 12-tile wrap of the scroll and the map, and its walls are not
    // drawn.
    static final class Stage {
        final int s, w = 40, h = 18;
        final byte[] collision = new byte[w * h];
        final List<int[]> actors = new ArrayList<>();
        int nextId = 1;

        Stage(int s) {
            this.s = s;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    boolean solid = y >= 14 || x == 0 || x == w - 1 || (x == 10 || x == 11) && y >= 12 && s != 6;
                    collision[y * w + x] = (byte) (solid ? 24 : x >= 22 && x <= 25 && y == 10 && s != 6 ? 25 : 0);
                }
            }
            actor(0, 60, 280);
            actor(22, 0, 0, w * 20, h * 20, s == 10 ? -3 : s == 8 || s == 9 ? -1 : 0, s == 2 || s == 3 ? 4 : 0);
            actor(35, 140, 270, 100);
            actor(35, 160, 270, 100);
            actor(35, 470, 190, 100);
            actor(35, 500, 190, 100);
            actor(10, 340, 280, 40, 20);
            actor(10, 620, 280, 50, 20);
            actor(48, 480, 270, 0);
            actor(25, 400, 280);
            actor(28, 740, 280, 1);
            if (s == 0) {
                actor(82, 300, 270, 1 | 2);
                actor(23, 200, 0, 60, 280, 2);
            }
            if (s == 1) {
                actor(82, 300, 270, 4 | 8 | 16 | 32);
            }
            if (s == 4) {
                actor(69, 560, 280, 60);
                actor(69, 640, 280, 60);
                actor(23, 420, 200, 40, 80, 5);
            }
            if (s >= 6 && s <= 9) {
                actor(78, 100, 100);
            }
            if (s == 6) {
                for (int i = 0; i < 3; i++) {
                    actor(30, 420 + i * 140, 280, i);
                }
            }
            if (s == 9) {
                for (int i = 0; i < 11; i++) {
                    actor(63, 300, 40 + i * 10, i);
                }
            }
        }

        void actor(int type, int... fields) {
            int[] f = new int[fields.length + 2];
            f[0] = type;
            f[1] = nextId++;
            System.arraycopy(fields, 0, f, 2, fields.length);
            actors.add(f);
        }

        byte[] actors() {
            Bytes b = new Bytes();
            for (int[] f : actors) {
                b.u8(f.length);
                for (int v : f) {
                    b.u16(v);
                }
            }
            return b.get();
        }

        byte[] front() {
            byte[] b = empty(w * h);
            for (int i = 0; i < b.length; i++) {
                if (s == 6) {
                    b[i] = (byte) (i / w < 14 ? 255 : i / w > 14 ? 1 : i % w % 4 < 2 ? 3 : 2);
                } else if (collision[i] != 0) {
                    boolean top = i < w || collision[i - w] == 0;
                    b[i] = (byte) (collision[i] == 25 ? 4 : top ? 2 : i % w == 0 || i % w == w - 1 ? 3 : 1);
                }
            }
            return b;
        }

        byte[] top() {
            byte[] b = empty(w * h);
            b[13 * w + 30] = 7;
            b[13 * w + 31] = 7;
            return b;
        }

        // Script 1 ends the stage at its frame 10. Stage 0 also has script 2, a short dialogue with
        // a quick-time prompt, and its answers 3 (pressed in time) and 4 (missed); stage 4 has
        // script 5, the twins' entrance: a beam on the first twin, then its name.
        byte[] scripts() {
            Bytes b = new Bytes();
            b.u8(s == 0 ? 4 : s == 4 ? 2 : 1);
            // 1: end of stage: a track of no actor whose frame 10 clears the stage with op 38 (3,
            // 0); stage 10 fades to white with op 'y' instead, and stage 16 shows the ending text
            // with op 'w'.
            b.u16(1).u8(1).u16(0);
            b.u8(0).u8(0).u16(1);
            b.u16(10).u8(1);
            if (s == 10) {
                b.u8(121);
            } else if (s == 16) {
                b.u8(119);
            } else {
                b.u8(38).u16(3).u16(0);
            }
            if (s == 0) {
                // 2: letterbox, message 0 from the hero, then the prompt of op 'r' with answers 3
                // and 4, and the letterbox removed.
                b.u16(2).u8(1).u16(0);
                b.u8(0).u8(0).u16(4);
                b.u16(0).u8(1).u8(38).u16(1).u16(0);
                b.u16(1).u8(1).u8(111).u8(1).u8(0).u8(0).u8(0).u16(120).u16(200);
                b.u16(2).u8(1).u8(114).u16(3).u16(4);
                b.u16(30).u8(1).u8(38).u16(2).u16(0);
                // 3 and 4: a message each, which holds the script until it is read.
                for (int k = 3; k <= 4; k++) {
                    b.u16(k).u8(1).u16(0);
                    b.u8(0).u8(0).u16(2);
                    b.u16(0).u8(1).u8(111).u8(1).u8(k - 1).u8(0).u8(0).u16(120).u16(200);
                    b.u16(1).u8(0);
                }
            }
            if (s == 4) {
                b.u16(5).u8(1).u16(0);
                b.u8(2).u8(0).u16(12).u16(3);
                b.u16(0).u8(1).u8(117).u8(1).u8(0);
                b.u16(70).u8(1).u8(117).u8(2).u8(0);
                b.u16(110).u8(0);
            }
            return b.get();
        }
    }
}
