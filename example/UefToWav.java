/*
 * Converts a UEF tape image to a WAV file through AudioSystem alone, which finds the UEF reader
 * when its jar is on the class path.
 */
import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class UefToWav
{
	public static void main(String[] args) throws Exception
	{
		File tape = new File(args[0]);
		System.out.println(AudioSystem.getAudioFileFormat(tape));
		try (AudioInputStream stream = AudioSystem.getAudioInputStream(tape))
		{
			System.out.println(AudioSystem.write(stream, AudioFileFormat.Type.WAVE, new File(args[1])) + " bytes written to " + args[1]);
		}
	}
}
