/*
 * Exercises the device features AppActivity offers the game: a custom head image, voice recording
 * and push registration. The image path runs through two started screens, pick and then crop.
 * Robolectric's shadow replays each screen's result into the activity, and the test reads the
 * callback text that reaches the game. The recording test feeds a fixed byte pattern through
 * ShadowAudioRecord and checks the WAV file byte by byte.
 */
package org.cocos2dx.PelvovexBuYuDaRen.qihu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.umeng.message.PushAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;


public class DeviceTest extends GameSession {
	/**
	 * The content URI the pick screen returns. The crop request must carry it as its data.
	 */
	private static final Uri PICKED = Uri.parse("content://media/external/images/media/5");

	/** The user picks an image and the crop screen answers with this result. */
	private void pickAndCrop(int cropResult, Intent cropped) {
		// Width 64 and height 48 must reappear as the crop intent's outputX and outputY, and later
		// as the saved image's size.
		activity.create_custom_image(64, 48);
		Intent pick = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(PICKED));
		Intent crop = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(PICKED, crop.getData());
		assertEquals(64, crop.getIntExtra("outputX", 0));
		assertEquals(48, crop.getIntExtra("outputY", 0));
		// The crop result is delivered last, so the callback that follows reflects the crop's
		// answer.
		shadowOf(activity).receiveResult(crop, cropResult, cropped);
	}

	@Test
	public void customImageIsPickedCroppedScaledAndSaved() throws Exception {
		pickAndCrop(Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
		// The regular expression strips the callback's code 0 and brackets, leaving only the saved
		// path.
		String path = lastCall().replaceAll("^nativecreatecustomimagecallback\\[0, (.*)\\]$", "$1");
		assertTrue(lastCall(), path.startsWith(activity.getFilesDir().getAbsolutePath() + "/head-") && path.endsWith(".png"));
		Bitmap saved = BitmapFactory.decodeFile(path);
		assertEquals(64, saved.getWidth());
		// A 200 by 200 crop is scaled to exactly the requested 64 by 48 and saved as a head-*.png
		// file in the app's files directory.
		assertEquals(48, saved.getHeight());

		// a crop screen that answers with a file
		File file = new File(activity.getFilesDir(), "cropped.png");
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// The crop screen may also answer with a filePath extra pointing to a PNG instead of the
		// bitmap in data; that path must succeed too.
		pickAndCrop(Activity.RESULT_OK, new Intent().putExtra("filePath", file.getPath()));
		assertTrue(lastCall(), lastCall().startsWith("nativecreatecustomimagecallback[0, "));
	}

	@Test
	public void customImageReportsEachWayItEnds() {
		activity.create_custom_image(64, 48);
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		// Each failure sends an empty path with its own code: 1 when the pick is cancelled, 2 when
		// the crop is cancelled, and 4 when filePath is empty.
		assertEquals("nativecreatecustomimagecallback[1, ]", lastCall());

		pickAndCrop(Activity.RESULT_CANCELED, null);
		assertEquals("nativecreatecustomimagecallback[2, ]", lastCall());

		pickAndCrop(Activity.RESULT_OK, new Intent().putExtra("filePath", ""));
		assertEquals("nativecreatecustomimagecallback[4, ]", lastCall());
	}

	@Test
	public void voiceIsRecordedIntoSoundWav() throws Exception {
		// Finishing before any start returns an empty string, not a path.
		assertEquals("", activity.finish_audio_record(1));

		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
				// Every read fills the whole requested range with 7 and reports it as fully read.
				// The 5 ms pause lets the 500 ms wait collect several buffers.
				Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 7);
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
				}
				return sizeInBytes;
			}
		});
		activity.start_audio_record();
		Thread.sleep(500);
		String path = activity.finish_audio_record(1);
		assertEquals(new File(activity.getFilesDir(), "sound.wav").getAbsolutePath(), path);
		ByteBuffer sound = ByteBuffer.wrap(Files.readAllBytes(new File(path).toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(sound.array(), 0, 4));
		assertEquals("WAVEfmt ", new String(sound.array(), 8, 8));
		// The header fields are little-endian. Offset 4 holds the file length minus 8, the RIFF
		// chunk size.
		assertEquals(sound.limit() - 8, sound.getInt(4));
		assertEquals(2, sound.getShort(22));
		assertEquals(8000, sound.getInt(24));
		// Offsets 22 and 24 are the WAV header's channel count and sample rate, 2 and 8000 here.
		// Offset 40 holds the data size, which equals the file length minus the 44-byte header.
		assertEquals(sound.limit() - 44, sound.getInt(40));
		assertTrue(sound.limit() > 44);
		byte[] sevens = new byte[sound.limit() - 44];
		Arrays.fill(sevens, (byte) 7);
		// Every byte after the header must be 7, so the file holds only recorded bytes, with no
		// padding and no gap.
		assertArrayEquals(sevens, Arrays.copyOfRange(sound.array(), 44, sound.limit()));
	}

	@Test
	public void pushAliasIsTheUserAndTheTagsAreExactlyTheGivenOnes() {
		PushAgent push = PushAgent.getInstance(activity);
		activity.umeng_init("user-9", "vip,level5");
		idle();
		activity.umeng_init("user-9", "newbie,level1");
		idle();
		assertEquals("user-9", push.alias);
		// The second call must replace the tags rather than add to them. The comma-separated
		// string is split into exactly newbie and level1, with no trace of vip or level5.
		assertEquals(Arrays.asList("newbie", "level1"), push.getTagManager().tags);
	}
}
