/**
 * Decodes an uncompressed BMP (8-bit palette, 24- or 32-bit) into ARGB pixels, keeping every
 * 2^scale-th pixel of every 2^scale-th row.
 */
final class FrameDecoder {
    int[] pixels;
    int width;
    int height;

    /**
     * Returns the full picture's width << 16 | height; unless headerOnly, fills pixels, width and
     * height at the given scale.
     */
    int decode(byte[] data, int off, int len, int scale, boolean headerOnly) {
        // 54 bytes is the 14-byte file header plus the 40-byte info header that the fields below
        // come from.
        if (len < 54 || data[off] != 'B' || data[off + 1] != 'M') {
            throw new IllegalArgumentException("not a BMP");
        }
        int fullWidth = readInt(data, off + 18);
        int rows = readInt(data, off + 22);
        // Bits per pixel is a 16-bit little-endian field.
        int bits = data[off + 28] & 0xFF | (data[off + 29] & 0xFF) << 8;
        int compression = readInt(data, off + 30);
        // A negative height stores the rows top down; otherwise the last row comes first.
        boolean topDown = rows < 0;
        int fullHeight = topDown ? -rows : rows;
        if (bits != 8 && bits != 24 && bits != 32 || compression != 0) {
            throw new IllegalArgumentException("unsupported BMP");
        }
        if (headerOnly) {
            return fullWidth << 16 | fullHeight;
        }

        int step = 1 << scale;
        // Rounded up so a partial last step keeps a pixel: width 101 at scale 1 gives 51.
        width = (fullWidth + step - 1) >> scale;
        height = (fullHeight + step - 1) >> scale;
        pixels = new int[width * height];
        // The palette follows the info header, whose size is its own first field at offset 14.
        int palette = off + 14 + readInt(data, off + 14);
        int start = off + readInt(data, off + 10);
        // Rows are padded to 4 bytes. 101 pixels at 24 bits take 303 bytes, stored as 304.
        int stride = (fullWidth * bits + 31) / 32 * 4;
        int bytes = bits >> 3;
        for (int y = 0; y < height; y++) {
            int row = y << scale;
            int p = start + (topDown ? row : fullHeight - 1 - row) * stride;
            for (int x = 0; x < width; x++) {
                int q = p + (x << scale) * bytes;
                if (bits == 8) {
                    q = palette + (data[q] & 0xFF) * 4;
                }
                // Bytes are stored blue, green, red, so q + 2 is red. The result is always opaque,
                // and a 32-bit pixel's fourth byte is not read.
                pixels[y * width + x] = 0xFF000000 | (data[q + 2] & 0xFF) << 16 | (data[q + 1] & 0xFF) << 8
                        | data[q] & 0xFF;
            }
        }
        return fullWidth << 16 | fullHeight;
    }

    private static int readInt(byte[] data, int i) {
        // Little-endian. The top byte keeps its sign, so a top-down height comes out negative.
        return data[i] & 0xFF | (data[i + 1] & 0xFF) << 8 | (data[i + 2] & 0xFF) << 16 | data[i + 3] << 24;
    }
}
