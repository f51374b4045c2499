// Stand-in for ML Kit's TextRecognizer (the ML Kit engines are not served). It reads dark text on
// a light background drawn in a 5x7 pixel font (A-Z, 0-9) at any whole or fractional scale:
// lines are bands of rows holding dark pixels, characters are runs of columns holding dark pixels,
// each character is sampled on the 7-row grid of its line and matched to the nearest glyph; a gap
// wider than two cells is a space. Other scripts and fonts are not read (the result is empty).
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.Closeable;

public class TextRecognizer implements Closeable {

    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    /** Seven rows per glyph, '#' dark; glyphs 3 or 5 columns wide. */
    private static final String[] GLYPHS = {
        ".###.|#...#|#...#|#####|#...#|#...#|#...#", "####.|#...#|#...#|####.|#...#|#...#|####.",
        ".####|#....|#....|#....|#....|#....|.####", "####.|#...#|#...#|#...#|#...#|#...#|####.",
        "#####|#....|#....|####.|#....|#....|#####", "#####|#....|#....|####.|#....|#....|#....",
        ".####|#....|#....|#.###|#...#|#...#|.####", "#...#|#...#|#...#|#####|#...#|#...#|#...#",
        "###|.#.|.#.|.#.|.#.|.#.|###", "..###|...#.|...#.|...#.|...#.|#..#.|.##..",
        "#...#|#..#.|#.#..|##...|#.#..|#..#.|#...#", "#....|#....|#....|#....|#....|#....|#####",
        "#...#|##.##|#.#.#|#.#.#|#...#|#...#|#...#", "#...#|##..#|#.#.#|#..##|#...#|#...#|#...#",
        ".###.|#...#|#...#|#...#|#...#|#...#|.###.", "####.|#...#|#...#|####.|#....|#....|#....",
        ".###.|#...#|#...#|#...#|#.#.#|#..#.|.##.#", "####.|#...#|#...#|####.|#.#..|#..#.|#...#",
        ".####|#....|#....|.###.|....#|....#|####.", "#####|..#..|..#..|..#..|..#..|..#..|..#..",
        "#...#|#...#|#...#|#...#|#...#|#...#|.###.", "#...#|#...#|#...#|#...#|#...#|.#.#.|..#..",
        "#...#|#...#|#...#|#.#.#|#.#.#|##.##|#...#", "#...#|#...#|.#.#.|..#..|.#.#.|#...#|#...#",
        "#...#|#...#|.#.#.|..#..|..#..|..#..|..#..", "#####|....#|...#.|..#..|.#...|#....|#####",
        ".###.|#...#|#..##|#.#.#|##..#|#...#|.###.", ".#.|##.|.#.|.#.|.#.|.#.|###",
        ".###.|#...#|....#|...#.|..#..|.#...|#####", "####.|....#|....#|.###.|....#|....#|####.",
        "...#.|..##.|.#.#.|#..#.|#####|...#.|...#.", "#####|#....|####.|....#|....#|#...#|.###.",
        ".###.|#....|#....|####.|#...#|#...#|.###.", "#####|....#|...#.|..#..|.#...|.#...|.#...",
        ".###.|#...#|#...#|.###.|#...#|#...#|.###.", ".###.|#...#|#...#|.####|....#|....#|.###.",
    };

    public Task<Text> process(InputImage image) {
        try {
            Bitmap bmp = image.getBitmapInternal();
            int w = bmp.getWidth();
            int h = bmp.getHeight();
            int[] px = new int[w * h];
            bmp.getPixels(px, 0, w, 0, 0, w, h);
            boolean[] dark = new boolean[w * h];
            for (int i = 0; i < px.length; i++) {
                int c = px[i];
                int lum = (((c >> 16) & 0xff) * 299 + ((c >> 8) & 0xff) * 587 + (c & 0xff) * 114) / 1000;
                dark[i] = (c >>> 24) > 127 && lum < 128;
            }
            StringBuilder out = new StringBuilder();
            int y = 0;
            while (y < h) {
                if (!rowHasInk(dark, w, y)) {
                    y++;
                    continue;
                }
                int top = y;
                while (y < h && rowHasInk(dark, w, y)) {
                    y++;
                }
                String line = readLine(dark, w, top, y);
                if (!line.isEmpty()) {
                    out.append(out.length() > 0 ? "\n" : "").append(line);
                }
            }
            return Tasks.forResult(new Text(out.toString()));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    @Override
    public void close() {
    }

    private static boolean rowHasInk(boolean[] dark, int w, int y) {
        for (int x = 0; x < w; x++) {
            if (dark[y * w + x]) return true;
        }
        return false;
    }

    private static boolean colHasInk(boolean[] dark, int w, int x, int top, int bottom) {
        for (int y = top; y < bottom; y++) {
            if (dark[y * w + x]) return true;
        }
        return false;
    }

    /** One band of rows [top, bottom): character runs matched to glyphs, wide gaps as spaces. */
    private static String readLine(boolean[] dark, int w, int top, int bottom) {
        double cell = (bottom - top) / 7.0;
        StringBuilder sb = new StringBuilder();
        int lastEnd = -1;
        int x = 0;
        while (x < w) {
            if (!colHasInk(dark, w, x, top, bottom)) {
                x++;
                continue;
            }
            int start = x;
            while (x < w && colHasInk(dark, w, x, top, bottom)) {
                x++;
            }
            if (lastEnd >= 0 && start - lastEnd > 2 * cell) {
                sb.append(' ');
            }
            lastEnd = x;
            int cols = Math.max(1, (int) Math.round((x - start) / cell));
            char best = 0;
            int bestDist = Integer.MAX_VALUE;
            for (int g = 0; g < GLYPHS.length; g++) {
                String[] rows = GLYPHS[g].split("\\|");
                if (rows[0].length() != cols) continue;
                int dist = 0;
                for (int r = 0; r < 7; r++) {
                    for (int c = 0; c < cols; c++) {
                        int sx = start + (int) ((c + 0.5) * (x - start) / cols);
                        int sy = top + (int) ((r + 0.5) * cell);
                        if (dark[sy * w + sx] != (rows[r].charAt(c) == '#')) dist++;
                    }
                }
                if (dist < bestDist) {
                    bestDist = dist;
                    best = CHARS.charAt(g);
                }
            }
            // More than a fifth of the cells off: not one of the font's characters.
            if (best != 0 && bestDist * 5 <= 7 * cols) {
                sb.append(best);
            }
        }
        return sb.toString().trim();
    }
}
