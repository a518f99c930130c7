/*
 * Builds test files in memory: pictures through ImageIO, a WAVE tone through javax.sound.sampled,
 * and MIDI tunes through javax.sound.midi. Each method returns the encoded file's bytes, ready for
 * Phone.write.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/** Test files made on the spot: pictures and MIDI tunes. */
final class Media {
    /** A picture in four coloured quarters: top left, top right, bottom left, bottom right. */
    static byte[] picture(String format, int imageType, int w, int h, int... quarters) throws Exception {
        BufferedImage image = new BufferedImage(w, h, imageType);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // (y * 2 / h) is 0 for the top half and 1 for the bottom, and x * 2 / w picks the
                // column the same way. For a 20 by 20 picture, x 15 and y 5 give 0 * 2 + 1 = 1,
                // the top right colour.
                image.setRGB(x, y, quarters[(y * 2 / h) * 2 + x * 2 / w]);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    static byte[] png(int w, int h, int color) throws Exception {
        // All four quarters take the one colour, so the picture is solid.
        return picture("png", BufferedImage.TYPE_INT_RGB, w, h, color, color, color, color);
    }

    /** A second of a 400 Hz tone, 8 kHz 8-bit mono. */
    static byte[] wav() throws Exception {
        byte[] pcm = new byte[8000];
        for (int i = 0; i < pcm.length; i++) {
            // One sine period spans 20 samples, so 8000 samples a second give 400 Hz. The peak of
            // 60 stays well inside the signed byte range.
            pcm[i] = (byte) (Math.sin(i * Math.PI / 10) * 60);
        }
        // The format is signed, little-endian, 8 bits and one channel, so each byte of pcm is one
        // frame. That is why the stream's length is pcm.length.
        AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length), AudioFileFormat.Type.WAVE, out);
        return out.toByteArray();
    }

    /** A tune of notes an eighth of a second apart. */
    static byte[] midi(int notes) throws Exception {
        // The sequence has 24 ticks a quarter note, so a 6-tick step is a sixteenth note. At
        // MIDI's default 120 beats a minute, with no tempo event, that step is 0.125 s.
        Sequence sequence = new Sequence(Sequence.PPQ, 24);
        Track track = sequence.createTrack();
        for (int i = 0; i < notes; i++) {
            // Each note rises one semitone from middle C and stops a tick before the next one
            // starts.
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60 + i, 90), i * 6));
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60 + i, 0), i * 6 + 5));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // File type 0 is a single-track MIDI file.
        MidiSystem.write(sequence, 0, out);
        return out.toByteArray();
    }
}
