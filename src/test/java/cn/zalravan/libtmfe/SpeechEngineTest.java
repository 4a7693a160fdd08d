/*
 * Exercises the speech engine through Wrapper's file-level Encode and Decode and through BV32
 * directly. A 440 Hz tone between silences is written as a WAV, encoded, decoded and compared by
 * signal-to-noise ratio and silence peak. The same tone is fed block by block to check where
 * speech detection starts and ends. Other tests cover failing inputs and a voice file whose first
 * byte marks raw PCM. All files live in a JUnit temporary folder, which is deleted after each
 * test.
 */
package cn.zalravan.libtmfe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every test that touches BV32 stays in this class: its native library loads once per JVM. */
@RunWith(RobolectricTestRunner.class)
public class SpeechEngineTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Half a second of silence, then a 440 Hz tone of the given length, then a second of silence. */
	private static short[] toneBetweenSilences(int toneSamples) {
		// At 8000 samples per second the layout is 4000 silent samples (0.5 s), the tone, then
		// 8000 silent samples (1 s); Java zero-fills the silent parts. With 8000 tone samples the
		// tone fills samples 4000 to 11999, that is 500 ms to 1500 ms.
		short[] samples = new short[4000 + toneSamples + 8000];
		for (int i = 0; i < toneSamples; i++)
			samples[4000 + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000));
		return samples;
	}

	/**
	 * asShortBuffer starts at the position left after the header and keeps the little-endian order
	 * set just before it, so the samples follow the header as little-endian 16-bit values.
	 */
	private File write(String name, byte[] header, short[] samples) throws IOException {
		ByteBuffer bytes = ByteBuffer.allocate(header.length + samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
		bytes.put(header).asShortBuffer().put(samples);
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), bytes.array());
		return file;
	}

	/** Checks the 8 kHz 16-bit mono header and returns the samples. */
	private static short[] readWav(File file) throws IOException {
		// Reads the fixed offsets of a 44-byte canonical header: channels at 22, sample rate at
		// 24, bits per sample at 34 and data size at 40. The samples are then taken from byte 44
		// on.
		ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(wav.array(), 0, 4));
		assertEquals(1, wav.getShort(22));
		assertEquals(8000, wav.getInt(24));
		assertEquals(16, wav.getShort(34));
		short[] samples = new short[wav.getInt(40) / 2];
		wav.position(44);
		wav.asShortBuffer().get(samples);
		return samples;
	}

	@Test
	public void encodedWavDecodesBackToTheTone() throws IOException {
		short[] input = toneBetweenSilences(8000);
		// The test expects Encode to succeed even though the header is 44 zero bytes.
		File wav = write("in.wav", new byte[44], input);
		File voice = new File(folder.getRoot(), "voice.bin");
		File decoded = new File(folder.getRoot(), "out.wav");

		assertTrue(Wrapper.Encode(wav.getPath(), voice.getPath()));
		byte[] coded = Files.readAllBytes(voice.toPath());
		// The first byte must differ from 1, the value that marks raw PCM in
		// decodesAPcmVoiceFileToItsSamples. The length must be 4 plus a multiple of 20, that is, a
		// 4-byte header and then 20-byte frames.
		assertNotEquals(1, coded[0]);
		assertEquals(4, coded.length % 20);
		assertTrue(Wrapper.Decode(voice.getPath(), decoded.getPath()));

		short[] output = readWav(decoded);
		// Each 20-byte frame decodes to 80 samples, so the output holds (coded.length - 4) / 20 *
		// 80 = (coded.length - 4) * 4 samples; for example, 1004 bytes give 50 frames and 4000
		// samples.
		assertEquals((coded.length - 4) * 4, output.length);
		double signal = 0, error = 0, silence = 0;
		// Only the tone span, samples 4000 to 11999, is compared. A ratio above 10 means the error
		// energy is under a tenth of the signal energy.
		for (int i = 4000; i < 12000; i++) {
			signal += input[i] * input[i];
			error += (input[i] - output[i]) * (input[i] - output[i]);
		}
		// Starts 1000 samples (125 ms) after the tone ends at sample 12000, so the decoder's tail
		// can die out, and stops short of the 20000-sample end.
		for (int i = 13000; i < 20000; i++)
			silence = Math.max(silence, Math.abs(output[i]));
		assertTrue("signal to noise " + signal / error, signal / error > 10);
		assertTrue("silence peak " + silence, silence < 100);
	}

	/** Feeds the samples in blocks as Wrapper.Encode does; returns the detect flag after each block. */
	private static String detectFlags(BV32 bv32, short[] samples) {
		StringBuilder flags = new StringBuilder();
		byte[] out = new byte[bv32.getBufferSize()];
		for (int at = 0; at < samples.length; at += 1024) {
			// copyOfRange pads the last block with zeros, while the length argument passes only
			// the real samples. For example, 20000 samples give 20 blocks, and the last holds 544
			// real samples.
			short[] block = java.util.Arrays.copyOfRange(samples, at, at + 1024);
			bv32.encode(block, Math.min(1024, samples.length - at), out, out.length);
			// Appends one character per block, so a run gives a string such as 000011112222.
			flags.append(bv32.getDetectFlag());
		}
		return flags.toString();
	}

	@Test
	public void detectsWhereSpeechStartsAndEnds() {
		BV32 bv32 = new BV32();
		bv32.init();
		// The timeout caps the voice time in milliseconds, as the second half shows; 2000 ms
		// leaves the 1000 ms tone uncut.
		bv32.setMicTimeout(2000);
		bv32.start();
		String flags = detectFlags(bv32, toneBetweenSilences(8000));
		assertTrue(flags, flags.matches("0+1+2+"));
		// Times are in milliseconds, with one 16 ms frame of tolerance; the tone starts at sample
		// 4000 = 500 ms and ends at sample 12000 = 1500 ms.
		assertEquals(500, bv32.getStartTime(), 16);
		assertEquals(1500, bv32.getEndTime(), 16);

		// A tone longer than the maximum voice time ends at that time.
		bv32.setMicTimeout(480);
		bv32.start();
		flags = detectFlags(bv32, toneBetweenSilences(16000));
		assertTrue(flags, flags.matches("0+1+2+"));
		assertEquals(500, bv32.getStartTime(), 16);
		// The 2000 ms tone outlasts 500 + 480 = 980 ms. Comparing getEndTime() + 16 with 980
		// within 16 accepts end times from 948 to 980.
		assertEquals(500 + 480, bv32.getEndTime() + 16, 16);
		bv32.stop();
		bv32.release();
	}

	@Test
	public void failsOnMissingOrEmptyFilesAndMissingFolders() throws IOException {
		File missing = new File(folder.getRoot(), "missing");
		assertFalse(Wrapper.Encode(missing.getPath(), new File(folder.getRoot(), "voice.bin").getPath()));
		assertFalse(Wrapper.Decode(missing.getPath(), new File(folder.getRoot(), "out.wav").getPath()));
		assertFalse(Wrapper.Decode(folder.newFile("empty").getPath(), new File(folder.getRoot(), "out.wav").getPath()));
		// Holds a 4-byte header and 80 data bytes, four 20-byte frames. The false result is then
		// expected from the output path inside the missing folder.
		File voice = write("voice.bin", new byte[] {2, 0, 20, 80}, new short[40]);
		assertFalse(Wrapper.Decode(voice.getPath(), new File(missing, "out.wav").getPath()));
	}

	@Test
	public void decodesAPcmVoiceFileToItsSamples() throws IOException {
		short[] samples = {0, 1000, -1000, 32767, -32768, 5};
		// A first byte of 1 marks the data as raw 16-bit PCM, so Decode must give back the samples
		// unchanged, extremes included.
		File voice = write("pcm.bin", new byte[] {1, 0, 0, 0}, samples);
		File wav = new File(folder.getRoot(), "pcm.wav");

		assertTrue(Wrapper.Decode(voice.getPath(), wav.getPath()));
		assertArrayEquals(samples, readWav(wav));
	}
}
