import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Images, frames, animations and the bitmap font. An archive entry holds one sprite, all numbers
 * little-endian:
 *
 * <pre>
 * u8 version (1), u8 paletteCount P, u16 colorCount C, P * C u32 ARGB (alpha 0 is transparent)
 * u16 frameCount F, F * { u16 w, u16 h, s16 ox, s16 oy, w * h u8 colour index }
 * u16 animCount A, A * { u16 n, n * { u16 frame, u8 ticks, s8 dx, s8 dy } }
 * </pre>
 *
 * A frame is drawn with its top-left corner at (ox, oy) from the anchor. Images are built per
 * palette when a frame is first drawn in it. As a font, frame c - 32 draws character c.
 */
final class Sprite {
    static Sprite[] cache;
    static boolean loaded;

    Image[][] frameImages = new Image[16][];
    int palette;
    int lineGap;
    boolean alphaEnabled;
    int alpha;
    int rate = 1;
    // Animation clock of this sprite: the animation played, its entry and the ticks spent on it.
    int animId = -1;
    int animEntry;
    int animTick;
    boolean visible = true;
    String text;

    private int[][] colors;
    private int[] frameW, frameH, frameOX, frameOY;
    private byte[][] pixels;
    private short[][] animFrames;
    private byte[][] animTicks, animDX, animDY;

    Sprite() {
        load(null, 0);
    }

    // A sprite of its own with the frames and animations of src, for an actor to animate.
    Sprite(Sprite src) {
        colors = src.colors;
        frameW = src.frameW;
        frameH = src.frameH;
        frameOX = src.frameOX;
        frameOY = src.frameOY;
        pixels = src.pixels;
        animFrames = src.animFrames;
        animTicks = src.animTicks;
        animDX = src.animDX;
        animDY = src.animDY;
        frameImages = src.frameImages;
    }

    void load(byte[] data, int off) {
        if (data == null) {
            data = new byte[] {1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            off = 0;
        }
        int[] p = {off + 1};
        int paletteCount = data[p[0]++] & 0xff;
        int colorCount = u16(data, p);
        colors = new int[paletteCount][colorCount];
        for (int i = 0; i < paletteCount; i++) {
            for (int c = 0; c < colorCount; c++) {
                colors[i][c] = u16(data, p) | u16(data, p) << 16;
            }
        }
        int frames = u16(data, p);
        frameW = new int[frames];
        frameH = new int[frames];
        frameOX = new int[frames];
        frameOY = new int[frames];
        pixels = new byte[frames][];
        for (int f = 0; f < frames; f++) {
            frameW[f] = u16(data, p);
            frameH[f] = u16(data, p);
            frameOX[f] = (short) u16(data, p);
            frameOY[f] = (short) u16(data, p);
            pixels[f] = new byte[frameW[f] * frameH[f]];
            System.arraycopy(data, p[0], pixels[f], 0, pixels[f].length);
            p[0] += pixels[f].length;
        }
        int anims = u16(data, p);
        animFrames = new short[anims][];
        animTicks = new byte[anims][];
        animDX = new byte[anims][];
        animDY = new byte[anims][];
        for (int a = 0; a < anims; a++) {
            int n = u16(data, p);
            animFrames[a] = new short[n];
            animTicks[a] = new byte[n];
            animDX[a] = new byte[n];
            animDY[a] = new byte[n];
            for (int e = 0; e < n; e++) {
                animFrames[a][e] = (short) u16(data, p);
                animTicks[a][e] = data[p[0]++];
                animDX[a][e] = data[p[0]++];
                animDY[a][e] = data[p[0]++];
            }
        }
        frameImages = new Image[16][];
    }

    private static int u16(byte[] data, int[] p) {
        int v = (data[p[0]] & 0xff) | (data[p[0] + 1] & 0xff) << 8;
        p[0] += 2;
        return v;
    }

    int animLength(int anim) {
        return anim >= 0 && anim < animFrames.length ? animFrames[anim].length : 0;
    }

    // Ticks entry e of the animation is shown; at least 1.
    int entryTicks(int anim, int e) {
        return Math.max(1, animTicks[anim][e]);
    }

    int frameWidth(int f) {
        return f >= 0 && f < frameW.length ? frameW[f] : 0;
    }

    int frameHeight(int f) {
        return f >= 0 && f < frameH.length ? frameH[f] : 0;
    }

    private int[] argb(int pal, int f) {
        int[] cs = colors[pal < colors.length ? pal : 0];
        byte[] px = pixels[f];
        int[] out = new int[px.length];
        for (int i = 0; i < px.length; i++) {
            int c = px[i] & 0xff;
            out[i] = c < cs.length ? cs[c] : 0;
        }
        return out;
    }

    /**
     * Builds the images of frames first..last (last -1 is the last frame) in palette pal. With
     * copyPal 0 or more, palette pal shares the images of copyPal instead.
     */
    void buildImages(int pal, int first, int last, int copyPal) {
        if (copyPal >= 0) {
            frameImages[pal] = frameImages[copyPal];
            return;
        }
        if (frameImages[pal] == null || frameImages[pal].length != pixels.length) {
            frameImages[pal] = new Image[pixels.length];
        }
        if (last < 0) {
            last = pixels.length - 1;
        }
        for (int f = first; f <= last; f++) {
            if (frameImages[pal][f] == null && frameW[f] > 0 && frameH[f] > 0) {
                frameImages[pal][f] = Image.createRGBImage(argb(pal, f), frameW[f], frameH[f], true);
            }
        }
    }

    // The images are kept, since frames are drawn from them.
    void update() {
    }

    private Image image(int f) {
        if (frameImages[palette] == null || frameImages[palette].length != pixels.length || frameImages[palette][f] == null) {
            buildImages(palette, f, f, -1);
        }
        return frameImages[palette][f];
    }

    /**
     * Draws frame f at the anchor (x + dx, y + dy). Flag bit 0 mirrors it about the anchor
     * horizontally and bit 1 vertically. A frame that does not exist draws nothing.
     */
    void drawFrame(Graphics g, int f, int x, int y, int flags, int dx, int dy) {
        if (f < 0 || f >= pixels.length || frameW[f] == 0 || frameH[f] == 0) {
            return;
        }
        int px = (flags & 1) != 0 ? x + dx - frameOX[f] - frameW[f] : x + dx + frameOX[f];
        int py = (flags & 2) != 0 ? y + dy - frameOY[f] - frameH[f] : y + dy + frameOY[f];
        int transform = (flags & 3) == 3 ? javax.microedition.lcdui.game.Sprite.TRANS_ROT180
                : (flags & 1) != 0 ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR
                : (flags & 2) != 0 ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180
                : javax.microedition.lcdui.game.Sprite.TRANS_NONE;
        if (alphaEnabled) {
            int[] rgb = argb(palette, f);
            for (int i = 0; i < rgb.length; i++) {
                rgb[i] = (rgb[i] >>> 24) * Math.min(alpha, 256) >> 8 << 24 | rgb[i] & 0xffffff;
            }
            g.drawRGB(rgb, 0, frameW[f], px, py, frameW[f], frameH[f], true);
            return;
        }
        g.drawRegion(image(f), 0, 0, frameW[f], frameH[f], transform, px, py, Graphics.TOP | Graphics.LEFT);
    }

    // Draws entry aframe of animation anim, moved by the entry's offset (mirrored with the frame).
    void drawAnimFrame(Graphics g, int anim, int aframe, int x, int y, int flags, int dx, int dy) {
        if (anim < 0 || anim >= animFrames.length || aframe < 0 || aframe >= animFrames[anim].length) {
            return;
        }
        int ex = animDX[anim][aframe];
        int ey = animDY[anim][aframe];
        drawFrame(g, animFrames[anim][aframe], x, y, flags, dx + ((flags & 1) != 0 ? -ex : ex), dy + ((flags & 2) != 0 ? -ey : ey));
    }

    // Restarts the animation clock.
    void reset() {
        animEntry = 0;
        animTick = 0;
    }

    // Plays animation anim from its start, moving on one entry every rate ticks.
    void play(int anim, int rate) {
        animId = anim;
        this.rate = rate;
        reset();
    }

    // One tick of the animation clock.
    void tick() {
        if (animLength(animId) > 0 && ++animTick >= rate * entryTicks(animId, animEntry)) {
            animTick = 0;
            animEntry = (animEntry + 1) % animLength(animId);
        }
    }

    void setText(String s) {
        text = s;
    }

    // Recolours every visible colour of palette pal to rgb, keeping each colour's alpha.
    static void tint(Sprite s, int pal, int rgb) {
        if (pal < s.colors.length) {
            for (int c = 0; c < s.colors[pal].length; c++) {
                if ((s.colors[pal][c] & 0xff000000) != 0) {
                    s.colors[pal][c] = s.colors[pal][c] & 0xff000000 | rgb & 0xffffff;
                }
            }
            s.frameImages[pal] = null;
        }
    }

    // Gives every visible colour of palette pal the alpha a.
    static void shade(Sprite s, int pal, int a) {
        if (pal < s.colors.length) {
            for (int c = 0; c < s.colors[pal].length; c++) {
                if ((s.colors[pal][c] & 0xff000000) != 0) {
                    s.colors[pal][c] = a << 24 | s.colors[pal][c] & 0xffffff;
                }
            }
            s.frameImages[pal] = null;
        }
    }

    /**
     * Appends the frames first..last (last -1 is the last one) of src to this sprite, drawn in
     * this sprite's colours; palette pal is rebuilt, or shares copyPal's images.
     */
    void attach(Sprite src, int pal, int first, int last, int copyPal) {
        if (last < 0) {
            last = src.pixels.length - 1;
        }
        int n = pixels.length;
        int add = last - first + 1;
        frameW = grow(frameW, n + add);
        frameH = grow(frameH, n + add);
        frameOX = grow(frameOX, n + add);
        frameOY = grow(frameOY, n + add);
        byte[][] px = new byte[n + add][];
        System.arraycopy(pixels, 0, px, 0, n);
        for (int i = 0; i < add; i++) {
            frameW[n + i] = src.frameW[first + i];
            frameH[n + i] = src.frameH[first + i];
            frameOX[n + i] = src.frameOX[first + i];
            frameOY[n + i] = src.frameOY[first + i];
            px[n + i] = src.pixels[first + i];
        }
        pixels = px;
        frameImages = new Image[16][];
        buildImages(pal, 0, -1, copyPal);
    }

    private static int[] grow(int[] a, int n) {
        int[] b = new int[n];
        System.arraycopy(a, 0, b, 0, a.length);
        return b;
    }

    // Font: the frame of a character; lower case is drawn as upper case, unknown ones as space.
    private int glyph(char c) {
        if (c >= 'a' && c <= 'z') {
            c = (char) (c - 32);
        }
        return c >= 32 && c - 32 < pixels.length ? c - 32 : 0;
    }

    int lineHeight() {
        int h = 0;
        for (int f = 0; f < frameH.length; f++) {
            h = Math.max(h, frameH[f]);
        }
        return h + lineGap;
    }

    // Width of the text in pixels; '}' is a marker and takes no room.
    int stringWidth(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) != '}') {
                w += frameW[glyph(s.charAt(i))];
            }
        }
        return w;
    }

    // Draws one line at (x, y) from its top-left corner.
    private void drawLine(Graphics g, String s, int x, int y) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) != '}') {
                int f = glyph(s.charAt(i));
                drawFrame(g, f, x, y, 0, 0, 0);
                x += frameW[f];
            }
        }
    }

    // Breaks text into lines no wider than width, at spaces and at '\n'.
    String[] wrap(String s, int width) {
        java.util.Vector lines = new java.util.Vector();
        int start = 0;
        while (start <= s.length()) {
            int nl = s.indexOf('\n', start);
            String para = s.substring(start, nl < 0 ? s.length() : nl);
            String line = "";
            int i = 0;
            while (i < para.length()) {
                int sp = para.indexOf(' ', i);
                String word = para.substring(i, sp < 0 ? para.length() : sp);
                String next = line.length() == 0 ? word : line + " " + word;
                if (stringWidth(next) <= width || line.length() == 0) {
                    line = next;
                } else {
                    lines.addElement(line);
                    line = word;
                }
                i = sp < 0 ? para.length() : sp + 1;
            }
            lines.addElement(line);
            if (nl < 0) {
                break;
            }
            start = nl + 1;
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    // Left edge of a line of width w for the horizontal part of a MIDP anchor.
    private static int alignX(int x, int w, int anchor) {
        return (anchor & Graphics.RIGHT) != 0 ? x - w : (anchor & Graphics.HCENTER) != 0 ? x - w / 2 : x;
    }

    // Top of a block of height h for the vertical part of a MIDP anchor.
    private static int alignY(int y, int h, int anchor) {
        return (anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0 ? y - h : (anchor & Graphics.VCENTER) != 0 ? y - h / 2 : y;
    }

    private int drawLines(Graphics g, String[] lines, int x, int y, int anchor, int first, int count) {
        int last = count < 0 ? lines.length : Math.min(lines.length, first + count);
        int lh = lineHeight();
        int top = alignY(y, (last - first) * lh - lineGap, anchor);
        for (int i = Math.max(first, 0); i < last; i++) {
            drawLine(g, lines[i], alignX(x, stringWidth(lines[i]), anchor), top + (i - first) * lh);
        }
        return top + (lines.length - first) * lh;
    }

    // Draws one line of text ('\n' starts another) with a MIDP anchor.
    void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawLines(g, wrap(s, Integer.MAX_VALUE), x, y, anchor, 0, -1);
    }

    /**
     * Wraps the text at width and draws its lines first..first + count - 1 (count -1 draws to the
     * end). Returns the y just below the whole block.
     */
    int drawWrappedString(Graphics g, String s, int x, int y, int anchor, int width, int first, int count) {
        return drawLines(g, wrap(s, width), x, y, anchor, first, count);
    }

    // Counts the lines of the wrapped text; the dialog boxes page through GameCanvas.unreadLines.
    int countLines(String s, int width) {
        GameCanvas.unreadLines = wrap(s, width).length;
        return GameCanvas.unreadLines;
    }
}
