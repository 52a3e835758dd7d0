/*
 * Robolectric tests for KtoMic's start, poll, stop and info, driving it through emulated
 * microphone sources. Ramp feeds consecutive sample values, so each poll can be checked against an
 * exact range. Ramp.give raises the limit and then waits until the capture thread has read
 * everything below it, which makes the following poll deterministic. The @After method stops the
 * microphone so no recorder carries over into the next test.
 */
package com.zaldenex.jxsjorigin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;
import android.media.audiofx.AudioEffect;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class KtoMicTest {
	/** A microphone that gives a counting ramp, up to a limit that the test raises. */
	private static class Ramp implements ShadowAudioRecord.AudioRecordSource {
		/**
		 * Written by the test thread and read by the capture thread.
		 */
		volatile int limit;
		// The limit reached, set by the read after the one whose samples were last stored.
		volatile int drained = -1;
		private int next;

		@Override
		public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
			// Samples still owed below the limit; with limit 1500, next 1000 and size 4096, n is
			// 500.
			int n = Math.min(size, limit - next);
			if (n <= 0) {
				drained = next;
				// A short pause keeps repeated empty reads from spinning.
				pause(2);
				return 0;
			}
			// The short cast wraps values above 32767, and ramp() applies the same cast, so
			// comparisons still match.
			for (int i = 0; i < n; i++) data[offset + i] = (short) next++;
			return n;
		}

		void give(int upTo) {
			limit = upTo;
			// Waits at most five seconds, through await.
			await(() -> drained == upTo);
		}
	}

	private static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that sleep cleared.
			Thread.currentThread().interrupt();
		}
	}

	private static void await(BooleanSupplier done) {
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
		while (!done.getAsBoolean()) {
			// Fails the test once the five-second deadline passes.
			assertTrue("timed out", System.nanoTime() < end);
			pause(2);
		}
	}

	private static short[] ramp(int from, int to) {
		short[] o = new short[to - from];
		for (int i = from; i < to; i++) o[i - from] = (short) i;
		return o;
	}

	@After
	public void stopMic() {
		KtoMic.stop();
	}

	@Test
	public void pollReturnsEachRecordedSampleOnceInOrderUntilStopped() {
		Ramp mic = new Ramp();
		ShadowAudioRecord.setSource(mic);
		assertTrue(KtoMic.start(16000));
		assertEquals("vc", KtoMic.info());
		mic.give(1000);
		assertArrayEquals(ramp(0, 1000), KtoMic.poll());
		mic.give(1500);
		assertArrayEquals(ramp(1000, 1500), KtoMic.poll());
		mic.give(2000);
		KtoMic.stop();
		// Stop discards the samples read after the last poll, here 1500 to 1999.
		assertEquals(0, KtoMic.poll().length);
	}

	@Test
	public void pollKeepsTheNewest32000SamplesAcrossTheWrap() {
		Ramp mic = new Ramp();
		ShadowAudioRecord.setSource(mic);
		assertTrue(KtoMic.start(16000));
		mic.give(40000);
		// Forty thousand samples were captured, so only the newest 32000, values 8000 to 39999,
		// remain.
		assertArrayEquals(ramp(8000, 40000), KtoMic.poll());
	}

	@Test
	public void effectsTheDeviceOffersAreTurnedOn() {
		for (UUID type : new UUID[] {AudioEffect.EFFECT_TYPE_AEC, AudioEffect.EFFECT_TYPE_NS, AudioEffect.EFFECT_TYPE_AGC}) {
			// Registers AEC, NS and AGC descriptors, so the device appears to offer each effect.
			ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(type.toString(), UUID.randomUUID().toString(),
					AudioEffect.EFFECT_PRE_PROCESSING, "fx", "test"));
		}
		assertTrue(KtoMic.start(16000));
		assertEquals("vc aec ns agc", KtoMic.info());
	}

	@Test
	public void refusalsAndReadErrorsAreReported() {
		// A zero rate makes the minimum-buffer query fail, and info reports its result.
		assertFalse(KtoMic.start(0));
		assertEquals("minbuf -2", KtoMic.info());
		assertFalse(KtoMic.start(100));
		assertTrue(KtoMic.info(), KtoMic.info().startsWith("err "));
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				// Every read fails with -3.
				return -3;
			}
		});
		assertTrue(KtoMic.start(16000));
		// The failing read happens on the capture thread, so the test waits for info to report it.
		await(() -> KtoMic.info().endsWith("read -3"));
		assertEquals("vc read -3", KtoMic.info());
	}

	@Test
	public void restartDropsTheFirstRecordersSamples() throws InterruptedException {
		CountDownLatch blocked = new CountDownLatch(1), release = new CountDownLatch(1);
		// The first microphone blocks in a read past stop()'s join, then gives sevens.
		ShadowAudioRecord.AudioRecordSource sevens = new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				blocked.countDown();
				try {
					release.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					return 0;
				}
				Arrays.fill(data, offset, offset + size, (short) 7);
				return size;
			}
		};
		Ramp second = new Ramp();
		ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
			private AudioRecord first;

			@Override
			public ShadowAudioRecord.AudioRecordSource get(AudioRecord r) {
				if (first == null) first = r;
				// The first recorder created gets the sevens source, and any later one gets the
				// second Ramp.
				return r == first ? sevens : second;
			}
		});
		assertTrue(KtoMic.start(16000));
		// Waits until the first capture thread is blocked inside a read.
		assertTrue(blocked.await(5, TimeUnit.SECONDS));
		assertTrue(KtoMic.start(16000));
		// Releasing it lets the old read return sevens, which must not reach poll.
		release.countDown();
		second.give(500);
		assertArrayEquals(ramp(0, 500), KtoMic.poll());
	}
}
