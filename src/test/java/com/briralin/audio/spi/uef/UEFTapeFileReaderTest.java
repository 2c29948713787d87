package com.briralin.audio.spi.uef;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the reader through AudioSystem, which finds it by the service file on the class path. At
 * 1200 baud a bit lasts 36 frames and a tone or gap count 18.
 */
public class UEFTapeFileReaderTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static byte[] tape(int version, byte[]... chunks) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write("UEF File!\0".getBytes("us-ascii"));
		out.write(version);
		out.write(version >> 8);
		for (byte[] chunk : chunks)
		{
			out.write(chunk);
		}
		return out.toByteArray();
	}

	private static byte[] chunk(int type, int... body)
	{
		byte[] chunk = new byte[6 + body.length];
		chunk[0] = (byte) type;
		chunk[1] = (byte) (type >> 8);
		chunk[2] = (byte) body.length;
		chunk[3] = (byte) (body.length >> 8);
		for (int i = 0; i < body.length; i++)
		{
			chunk[6 + i] = (byte) body[i];
		}
		return chunk;
	}

	private static byte[] floatChunk(int type, float value)
	{
		int bits = Float.floatToIntBits(value);
		return chunk(type, bits, bits >> 8, bits >> 16, bits >> 24);
	}

	private static byte[] gzip(byte[] data) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(out))
		{
			gzip.write(data);
		}
		return out.toByteArray();
	}

	private File file(String name, byte[] data) throws IOException
	{
		File file = folder.newFile(name);
		Files.write(file.toPath(), data);
		return file;
	}

	private static byte[] samples(byte[] tape) throws Exception
	{
		try (AudioInputStream stream = AudioSystem.getAudioInputStream(new ByteArrayInputStream(tape)))
		{
			return stream.readAllBytes();
		}
	}

	/** Reads bits of 36 frames each from their quarter-period sample: 8 for a 0, 128 for a 1. */
	private static int[] bits(byte[] samples, int from, int count)
	{
		int[] bits = new int[count];
		for (int i = 0; i < count; i++)
		{
			bits[i] = (samples[from + 36 * i + 9] & 0xFF) == 128 ? 1 : 0;
		}
		return bits;
	}

	// tone of 100 counts (1800 frames), two 8N1 bytes (720), a skipped chunk longer than a read
	// buffer, gap of 50 (900)
	private static byte[] smallTape() throws IOException
	{
		int[] skipped = new int[10000];
		Arrays.fill(skipped, 'a');
		return tape(10, chunk(0x0110, 100, 0), chunk(0x0100, 0x12, 0x34), chunk(0x0120, skipped), chunk(0x0112, 50, 0));
	}

	@Test
	public void identifiesPlainAndGzipTapes() throws Exception
	{
		for (byte[] data : new byte[][] { smallTape(), gzip(smallTape()) })
		{
			File file = file("tape" + data[0] + ".uef", data);
			InputStream stream = new BufferedInputStream(new FileInputStream(file));
			for (AudioFileFormat format : new AudioFileFormat[] { AudioSystem.getAudioFileFormat(file), AudioSystem.getAudioFileFormat(file.toURI().toURL()), AudioSystem.getAudioFileFormat(stream) })
			{
				assertEquals("UEF", format.getType().toString());
				assertTrue(format.getFormat().matches(new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, 44100, 8, 1, 1, 44100, false)));
			}
			// the probe leaves the stream at its start
			assertEquals(data[0], (byte) stream.read());
			stream.close();
		}
	}

	@Test
	public void decodesPlainAndGzipTapesToWav() throws Exception
	{
		for (byte[] data : new byte[][] { smallTape(), gzip(smallTape()) })
		{
			File wav = folder.newFile();
			try (AudioInputStream stream = AudioSystem.getAudioInputStream(file("tape" + data[0] + ".uef", data)))
			{
				AudioSystem.write(stream, AudioFileFormat.Type.WAVE, wav);
			}
			assertEquals(1800 + 720 + 900, AudioSystem.getAudioFileFormat(wav).getFrameLength());
		}
	}

	@Test
	public void refusesNonUefAndUnbufferedInput() throws Exception
	{
		byte[] text = "This is not a tape image, nor any kind of audio.".getBytes("us-ascii");
		assertThrows(UnsupportedAudioFileException.class, () -> AudioSystem.getAudioFileFormat(file("text.uef", text)));
		assertThrows(UnsupportedAudioFileException.class, () -> AudioSystem.getAudioInputStream(new ByteArrayInputStream(text)));
		IOException e = assertThrows(IOException.class, () -> AudioSystem.getAudioInputStream(new FileInputStream(file("unbuffered.uef", smallTape()))));
		assertEquals("Unbuffered InputStream", e.getMessage());
	}

	@Test
	public void leavesOtherFormatsToTheirReaders() throws Exception
	{
		File wav = folder.newFile("other.wav");
		AudioFormat format = new AudioFormat(8000, 8, 1, false, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[100]), format, 100), AudioFileFormat.Type.WAVE, wav);
		AudioFileFormat fileFormat = AudioSystem.getAudioFileFormat(wav);
		assertEquals(AudioFileFormat.Type.WAVE, fileFormat.getType());
		assertEquals(100, fileFormat.getFrameLength());
		try (AudioInputStream stream = AudioSystem.getAudioInputStream(wav))
		{
			assertEquals(100, stream.getFrameLength());
		}
		try (AudioInputStream stream = AudioSystem.getAudioInputStream(new BufferedInputStream(new FileInputStream(wav))))
		{
			assertEquals(100, stream.getFrameLength());
		}
	}

	@Test
	public void framesDataBlocksWithParityAndStopBits() throws Exception
	{
		// 7E2: start, 7 data bits of 0x03, even parity 0, two stop bits: 11 bits
		// 8O with a stored -1 stop: start, 8 data bits of 0x01, odd parity 0, a half-length stop
		byte[] samples = samples(tape(10, chunk(0x0104, 7, 'E', 2, 0x03), chunk(0x0104, 8, 'O', 0xFF, 0x01)));
		assertEquals(11 * 36 + 10 * 36 + 18, samples.length);
		assertArrayEquals(new int[] { 0, 1, 1, 0, 0, 0, 0, 0, 0, 1, 1 }, bits(samples, 0, 11));
		assertArrayEquals(new int[] { 0, 1, 0, 0, 0, 0, 0, 0, 0, 0 }, bits(samples, 11 * 36, 10));
	}

	@Test
	public void readsRawBitsTonesAndBaudChanges() throws Exception
	{
		// from version 9 the raw block's first byte is taken from 8 bits a byte: 24 - 12 = 12 bits;
		// a tone with dummy byte is a tone, an 8N1 byte and a tone; at 600 baud a bit is 73 frames
		// and a count 36, and a zero baud rate is ignored
		byte[] tape = tape(10, chunk(0x0102, 12, 0xFF, 0x0F), chunk(0x0111, 10, 0, 20, 0), floatChunk(0x0113, 600), chunk(0x0110, 10, 0), floatChunk(0x0113, 0), chunk(0x0100, 0xAA));
		assertEquals(12 * 36 + (10 * 18 + 10 * 36 + 20 * 18) + 10 * 36 + 10 * 73, samples(tape).length);
		// before version 9 a tone is in milliseconds, 2.4 counts each at 1200 baud, and the raw
		// block has no count byte
		assertEquals(1200 * 18 + 16 * 36, samples(tape(5, chunk(0x0110, 500 & 0xFF, 500 >> 8), chunk(0x0102, 0, 0))).length);
	}

	@Test
	public void invertsSecurityCycles() throws Exception
	{
		// 0x0F inverted gives four 0 cycles of 36 frames, then four 1 cycles of 18
		assertEquals(4 * 36 + 4 * 18, samples(tape(10, chunk(0x0114, 8, 0, 0, 'W', 'W', 0x0F))).length);
		// 'P' starts the first cycle midway and halves the last
		assertEquals(18 + 3 * 36 + 3 * 18 + 9, samples(tape(10, chunk(0x0114, 8, 0, 0, 'P', 'P', 0x0F))).length);
	}

	@Test
	public void shiftsPhaseAndRendersFloatGaps() throws Exception
	{
		// 90 degrees starts a tone at its peak, a zero-size chunk adds 180; 0.5 s of gap is 1200
		// silent counts
		byte[] samples = samples(tape(10, chunk(0x0115, 90, 0), chunk(0x0110, 1, 0), chunk(0x0115), chunk(0x0110, 1, 0), floatChunk(0x0116, 0.5f)));
		assertEquals(18 + 18 + 1200 * 18, samples.length);
		assertEquals(128 - 90, samples[0] & 0xFF);
		assertEquals(128 + 90, samples[18] & 0xFF);
		assertEquals(128, samples[36] & 0xFF);
		assertEquals(128, samples[samples.length - 1] & 0xFF);
	}
}
