/*
 * Builds a PNG from a screen image and writes it to the first free numbered file. save probes
 * savePath plus 1, 2, 3 and so on with ".png" until a name does not exist, then has encode build
 * the whole file in memory. encode deflates the RGB scanlines at the compression level and wraps
 * them in IHDR, IDAT and IEND chunks through writeChunk. Both static fields must be set before
 * save is called.
 */
package teldetec.microedition.lcdui;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

import com.jcraft.jzlib.CRC32;
import com.jcraft.jzlib.Deflater;
import com.jcraft.jzlib.DeflaterOutputStream;

/**
 * Writes a screenshot as an RGB PNG to savePath + n + ".png", n the first number with no file.
 */
final class ScreenshotConfig {
	static String savePath;
	static int compression;

	static void save(final Image shot) {
		FileConnection fc = null;
		try {
			// Each existing file's connection is closed before the next number is tried, so only
			// the free name's connection stays open. With 1.png and 2.png present, the file
			// written is 3.png.
			for (int n = 1;; n++) {
				fc = (FileConnection) Connector.open(savePath + n + ".png", Connector.READ_WRITE);
				if (!fc.exists())
					break;
				fc.close();
			}
			fc.create();
			final OutputStream out = fc.openOutputStream();
			out.write(encode(shot));
			out.close();
		} catch (final Throwable t) {
		}
		try {
			if (fc != null)
				fc.close();
		} catch (final IOException e) {
		}
	}

	private static byte[] encode(final Image shot) throws IOException {
		final int width = shot.getWidth();
		final int height = shot.getHeight();
		final int[] row = new int[width];
		// Each scanline is filter byte 0 followed by the R, G and B bytes of its pixels.
		final ByteArrayOutputStream raw = new ByteArrayOutputStream();
		// compression is passed straight through as the deflate level, so a higher value gives a
		// smaller IDAT for the same image.
		final DeflaterOutputStream zip = new DeflaterOutputStream(raw, new Deflater(compression));
		for (int y = 0; y < height; y++) {
			// Reads one row of ARGB pixels at a time, so a single buffer of width ints serves
			// every row.
			shot.getRGB(row, 0, width, 0, y, width, 1);
			zip.write(0);
			for (int x = 0; x < width; x++) {
				// write(int) keeps only the low eight bits, so the shifts yield red, then green,
				// then blue, and alpha is dropped. A row 2 pixels wide takes 1 + 2 * 3 = 7 bytes.
				zip.write(row[x] >> 16);
				zip.write(row[x] >> 8);
				zip.write(row[x]);
			}
		}
		// Closing finishes the deflate stream; raw holds all of the compressed data only after
		// this.
		zip.close();

		final ByteArrayOutputStream png = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(png);
		out.write(new byte[] { (byte) 137, 80, 78, 71, 13, 10, 26, 10 });
		// IHDR's data is 13 bytes: width and height as big-endian ints, then the five bytes below.
		final ByteArrayOutputStream header = new ByteArrayOutputStream();
		final DataOutputStream ihdr = new DataOutputStream(header);
		ihdr.writeInt(width);
		ihdr.writeInt(height);
		// 8 bits a sample, colour type 2 (RGB), deflate, no filter method, no interlace
		ihdr.write(new byte[] { 8, 2, 0, 0, 0 });
		writeChunk(out, "IHDR", header.toByteArray());
		writeChunk(out, "IDAT", raw.toByteArray());
		writeChunk(out, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void writeChunk(final DataOutputStream out, final String type, final byte[] data) throws IOException {
		final byte[] typeBytes = type.getBytes();
		final CRC32 crc = new CRC32();
		// The CRC covers the four type bytes and then the data, but not the length. This relies on
		// the type being exactly four characters.
		crc.update(typeBytes, 0, 4);
		crc.update(data, 0, data.length);
		out.writeInt(data.length);
		out.write(typeBytes);
		out.write(data);
		// getValue fits in 32 bits, so the cast keeps every bit that writeInt needs.
		out.writeInt((int) crc.getValue());
	}
}
