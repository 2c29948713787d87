/*
 * Exposes UEF tape images as sampled audio through the Java Sound file-reader service interface.
 * Every entry point funnels into getUEFStream, which detects gzip compression from the first two
 * bytes and builds a UEFTapePCMInputStream, whose constructor validates the header. Format queries
 * only probe and return one fixed format, while stream requests return a decoder that reads from
 * the given stream.
 */
package com.briralin.audio.spi.uef;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.sound.sampled.spi.AudioFileReader;

public class UEFTapeFileReader extends AudioFileReader
{

	private static class UEFTapeFileFormatType extends AudioFileFormat.Type
	{
		private static final AudioFileFormat.Type UEF = new UEFTapeFileFormatType("UEF", "uef");

		public UEFTapeFileFormatType(String name, String extension)
		{
			super(name, extension);
		}
	}

	/**
	 * Shared by every call; the frame length is NOT_SPECIFIED because the length of the rendered
	 * tape is not computed in advance.
	 */
	private static final AudioFileFormat UEF_AUDIO_FILE_FORMAT = new AudioFileFormat(UEFTapeFileFormatType.UEF, UEFTapePCMInputStream.AUDIOFORMAT, AudioSystem.NOT_SPECIFIED);

	private static UEFTapePCMInputStream getUEFStream(InputStream stream, boolean forDecoding) throws UnsupportedAudioFileException, IOException
	{
		InputStream uefStream;

		// Mark and reset are needed to peek at the magic bytes and rewind; the File and URL
		// overloads wrap their streams in a BufferedInputStream for this.
		if (!stream.markSupported())
		{
			throw new IOException("Unbuffered InputStream");
		}
		stream.mark(1024);
		uefStream = stream;
		try
		{
			// Combined little-endian to match GZIP_MAGIC, so a gzip stream starting 0x1f 0x8b
			// reads as 0x8b1f.
			int magic = stream.read() | (stream.read() << 8);
			stream.reset();
			if (magic == GZIPInputStream.GZIP_MAGIC)
			{
				uefStream = new BufferedInputStream(new GZIPInputStream(stream));
			}
			return new UEFTapePCMInputStream(uefStream);
		}
		catch (UnsupportedAudioFileException | IOException e)
		{
			// Rewound so that AudioSystem can hand the stream to the next reader.
			stream.reset();
			throw e;
		}
		finally
		{
			// A probe rewinds the stream whether or not construction succeeded, so it is left at
			// its start; for decoding, a successful call leaves it past the header for the returned
			// decoder.
			if (!forDecoding)
			{
				stream.reset();
			}
		}
	}

	@Override
	public AudioFileFormat getAudioFileFormat(InputStream stream) throws UnsupportedAudioFileException, IOException
	{
		// The decoder is built only so its constructor checks the header, then discarded.
		getUEFStream(stream, false);
		return UEF_AUDIO_FILE_FORMAT;
	}

	@Override
	public AudioFileFormat getAudioFileFormat(File file) throws UnsupportedAudioFileException, IOException
	{
		InputStream stream = new BufferedInputStream(new FileInputStream(file));
		try
		{
			return getAudioFileFormat(stream);
		}
		finally
		{
			// Closed on every path because the returned format holds no reference to the stream.
			stream.close();
		}
	}

	@Override
	public AudioFileFormat getAudioFileFormat(URL url) throws UnsupportedAudioFileException, IOException
	{
		InputStream stream = new BufferedInputStream(url.openStream());
		try
		{
			return getAudioFileFormat(stream);
		}
		finally
		{
			stream.close();
		}
	}

	@Override
	public AudioInputStream getAudioInputStream(InputStream stream) throws UnsupportedAudioFileException, IOException
	{
		return new AudioInputStream(getUEFStream(stream, true), UEF_AUDIO_FILE_FORMAT.getFormat(), AudioSystem.NOT_SPECIFIED);
	}

	@Override
	public AudioInputStream getAudioInputStream(File file) throws UnsupportedAudioFileException, IOException
	{
		InputStream stream = new BufferedInputStream(new FileInputStream(file));
		try
		{
			return getAudioInputStream(stream);
		}
		catch (UnsupportedAudioFileException | IOException e)
		{
			// Closed only on failure; on success the returned AudioInputStream still reads from
			// it.
			stream.close();
			throw e;
		}
	}

	@Override
	public AudioInputStream getAudioInputStream(URL url) throws UnsupportedAudioFileException, IOException
	{
		InputStream stream = new BufferedInputStream(url.openStream());
		try
		{
			return getAudioInputStream(stream);
		}
		catch (UnsupportedAudioFileException | IOException e)
		{
			stream.close();
			throw e;
		}
	}

}
