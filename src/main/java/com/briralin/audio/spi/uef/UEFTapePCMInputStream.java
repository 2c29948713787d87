/*
 * Renders a UEF tape image as 8-bit unsigned mono PCM at 44.1 kHz, one sample per read. The
 * constructor checks the magic text and stores the version. hasNext parses chunk headers into
 * per-chunk state, nextBit turns that state into one bit value and its length in frames, and read
 * synthesises sine samples until that length is used up. A PushbackInputStream lets some chunk
 * types be rewritten into synthetic chunks that the same loop parses next.
 */
package com.briralin.audio.spi.uef;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.UnsupportedAudioFileException;

class UEFTapePCMInputStream extends InputStream
{
	protected static final AudioFormat AUDIOFORMAT = new AudioFormat(44100.0f, 8, 1, false, true);
	// chunk sequence: tone, 8N1 data block with a single dummy byte, tone
	private static final byte[] HTN_DUMMY = new byte[] { 0x10, 0x01, 0x02, 0, 0, 0, 0, 0, 0, 0x01, 0x01, 0, 0, 0, (byte) 0xAA, 0x10, 0x01, 0x02, 0, 0, 0, 0, 0 };
	// format header for an 8N1 data block
	private static final byte[] IMP_DUMMY = new byte[] { 0x08, 0x4E, 0x01 };

	/**
	 * Amplitude indexed by bit value: 0 and 1 are tones, and 2 is silence, which gives a flat
	 * sample of 128.
	 */
	private static final int[] VOLUME = { 120, 90, 0 };

	protected PushbackInputStream in;

	private int version;

	private int chunkType;
	private int chunkSize;

	private int byteValue;

	private int bitValue;
	private int parityValue;

	private int bitCount;

	private int bit;

	private int start;
	private int data;
	private int parity;
	private int stop;

	private int bitsPerByte;
	private char parityType;

	private boolean stopWave;

	private boolean security;
	private char securityStart;
	private char securityEnd;

	/**
	 * read fetches a new bit when frame reaches endFrame; both start at zero, so the first read
	 * forces a fetch.
	 */
	private int frame;
	private int endFrame;

	private double baudRate;
	private int baudFrames;
	private int phase;

	private boolean hasNext() throws IOException
	{
		bit = bitCount = 0;

		start = 0;
		data = 8;
		parity = stop = 0;

		bitsPerByte = 0;
		parityType = 'N';
		stopWave = false;

		security = false;
		securityStart = securityEnd = 'W';

		while (true)
		{
			// At end of stream read returns -1, which makes the combined value negative and ends
			// the tape.
			chunkType = in.read() | (in.read() << 8);
			chunkSize = in.read() | (in.read() << 8) | (in.read() << 16) | (in.read() << 24);
			if ((chunkType | chunkSize) < 0)
			{
				return false;
			}

			switch (chunkType)
			{
			case 0x0100: // 8N1 data block, format header is pushed in front
				in.unread(IMP_DUMMY);
				// Growing the size keeps the later chunkSize - 3 counting only data bytes.
				chunkSize += IMP_DUMMY.length;
				// falls through
			case 0x0104: // data block with its own format header
				start = 1;
				data = in.read();
				parityType = (char) in.read();
				stop = (byte) in.read();
				// For a stored -1, --stop gives -2, which is even, so stopWave is set, and -2 / -2
				// leaves one stop bit.
				if (stop < 0)
				{
					stopWave = (--stop % 2) == 0;
					stop /= -2;
				}

				if ((parityType == 'O') || (parityType == 'E'))
				{
					parity = 1;
				}

				// For 8N1 this is 1 + 8 + 0 + 1 = 10, so a 3-byte block yields 30 bits.
				bitsPerByte = start + data + parity + stop;
				bitCount = bitsPerByte * (chunkSize - 3);
				return true;
			case 0x0102: // raw bit data block
				bitsPerByte = data;
				bitCount = bitsPerByte * chunkSize;
				// From version 9 the first byte is subtracted from the count, trimming bits from
				// the tail.
				if (version >= 9)
				{
					bitCount -= in.read();
				}
				return true;
			case 0x0112: // integer gap (silence)
				bitsPerByte = -1;
				// falls through
			case 0x0110: // carrier tone
				bitCount = in.read() | (in.read() << 8);
				if (version < 9)
				{
					// Older versions give milliseconds; the compound assignment truncates, so 500
					// ms at 1200 baud becomes 1200 counts.
					bitCount *= (2.0 * baudRate / 1000.0);
				}
				return true;
			case 0x0111: // carrier tone with dummy byte
				// Cloned so the shared template stays intact; the two tone lengths fill the count
				// fields of the first and last tone chunks.
				byte[] htnDummy = HTN_DUMMY.clone();
				htnDummy[6] = (byte) in.read();
				htnDummy[7] = (byte) in.read();
				htnDummy[21] = (byte) in.read();
				htnDummy[22] = (byte) in.read();
				in.unread(htnDummy);
				break;
			case 0x0113: // change of baud rate, zero is ignored
				float baud = Float.intBitsToFloat(in.read() | (in.read() << 8) | (in.read() << 16) | (in.read() << 24));
				if (baud != 0.0f)
				{
					baudRate = baud;
					baudFrames = (int) (AUDIOFORMAT.getSampleRate() / baudRate);
				}
				break;
			case 0x0114: // security cycles
				bitsPerByte = data;
				bitCount = in.read() | (in.read() << 8) | (in.read() << 16);
				securityStart = (char) in.read();
				securityEnd = (char) in.read();
				security = true;
				return true;
			case 0x0115: // phase shift
				// A zero-size chunk flips the phase by 180 degrees; otherwise a 16-bit angle in
				// degrees is read.
				phase = (chunkSize == 0) ? (phase + 180) : (in.read() | (in.read() << 8));
				phase %= 360;
				break;
			case 0x0116: // floating point gap (silence)
				bitsPerByte = -1;
				float delay = Float.intBitsToFloat(in.read() | (in.read() << 8) | (in.read() << 16) | (in.read() << 24));
				// Two counts per baud per second: 0.5 s at 1200 baud gives 1200 silent half-bit
				// counts.
				bitCount = (int) (2.0d * baudRate * delay);
				System.out.println(bitCount);
				return true;
			default:
				// skip can stop at the end of a buffer, so it is repeated; when it skips nothing, a
				// read of -1 shows the end of the stream.
				while (chunkSize > 0)
				{
					long skipped = in.skip(chunkSize);
					if ((skipped == 0) && (in.read() < 0))
					{
						break;
					}
					chunkSize -= Math.max(skipped, 1);
				}
			}
		}
	}

	private int nextBit() throws IOException
	{
		int value;

		// hasNext resets bit to 0, and chunks with a zero count are skipped.
		if (bit == bitCount)
		{
			do
			{
				if (!hasNext())
				{
					return -1;
				}
			} while (bitCount == 0);
		}

		// These defaults give a carrier cycle: value 1 over half a bit period, which read renders
		// as one full sine cycle at twice the base frequency.
		value = 1;

		endFrame = baudFrames / 2;
		frame = 0;

		if (bitsPerByte < 0)
		{
			value = 2;
		} else if (bitsPerByte > 0)
		{
			int bitIndex = bit % bitsPerByte;

			endFrame = baudFrames;

			// At the start of each framed byte the next stored byte is fetched and the parity
			// accumulator is cleared.
			if (bitIndex == 0)
			{
				byteValue = in.read();
				parityValue = 0;
			}

			if (bitIndex - start < 0)
			{
				value = 0;
			} else if (bitIndex - start < data)
			{
				// Data bits go out least significant first and are XORed into parityValue for the
				// parity bit.
				value &= (byteValue >> (bitIndex - start));
				parityValue ^= value;
			} else if (bitIndex - start < data + parity)
			{
				if (parityType == 'E')
				{
					value = parityValue;
				} else if (parityType == 'O')
				{
					value = parityValue ^ 1;
				}
			} else if ((bitIndex == (bitsPerByte - 1)) && stopWave)
			{
				endFrame /= 2;
			}

			// Security cycles invert the bit, and a resulting 1 lasts half as long; a 'P' marker
			// starts the first cycle midway or halves the last.
			if (security)
			{
				value ^= 1;

				if (value == 1)
				{
					endFrame /= 2;
				}

				if ((bit == 0) && (securityStart == 'P'))
				{
					frame = endFrame / 2;
				} else if ((bit == (bitCount - 1)) && (securityEnd == 'P'))
				{
					endFrame /= 2;
				}
			}
		}

		bit++;

		return value;
	}

	@Override
	public void close() throws IOException
	{
		super.close();
		in.close();
	}

	@Override
	public synchronized int read() throws IOException
	{
		if (frame == endFrame)
		{
			if ((bitValue = nextBit()) < 0)
			{
				return -1;
			}
		}

		// A 0 bit gives one sine cycle per bit and a 1 bit gives two; subtracting from 128 centres
		// the unsigned sample, so amplitude 120 spans 8 to 248.
		return (128 - (int) (VOLUME[bitValue] * Math.sin((2 * Math.PI) * (1 + bitValue) * (frame++) / baudFrames + Math.toRadians(phase))));
	}

	@Override
	public synchronized int read(byte[] b, int off, int len) throws IOException
	{
		return super.read(b, off, len);
	}

	UEFTapePCMInputStream(InputStream in) throws IOException, UnsupportedAudioFileException
	{
		this.in = new PushbackInputStream(in, 1024);

		byte[] magic = new byte[10];
		int i = 0;
		while (i < magic.length)
		{
			magic[i++] = (byte) this.in.read();
		}
		// trim drops trailing bytes at or below a space; at end of stream each -1 is stored as
		// 0xFF, which fails the check.
		if (!(new String(magic, "us-ascii")).trim().equals("UEF File!"))
		{
			throw new UnsupportedAudioFileException("Not a UEF File!");
		}

		// Read as a 16-bit little-endian value; hasNext compares it with 9 to choose how tone
		// lengths and raw-bit counts are read.
		version = this.in.read() | (this.in.read() << 8);

		baudRate = 1200; // start at 1200, changed by baud rate chunks
		// Truncated: 44100 / 1200 gives 36 samples per bit.
		baudFrames = (int) (AUDIOFORMAT.getSampleRate() / baudRate);
	}

}
