/*
 * Checks Util's image, file and name helpers and the full-screen video activity under Robolectric,
 * with native graphics so that bitmaps really encode and decode. Two helpers build test JPEGs, one
 * by hand with an EXIF block that carries its own thumbnail, so that a thumbnail read from EXIF
 * can be told apart from one made by scaling. Files are written through Util.getFile and checked
 * by decoding them or by comparing bytes. The media-store test registers RecordingTest's provider
 * before it resolves URIs, and the player test fires the VideoView's listeners itself.
 */
package com.quavator.digitaldiary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowVideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

/** Util's image and file helpers, and the full-screen video player. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilTest extends DiaryTest {

	/**
	 * Encodes a flat grey w by h image as a JPEG at quality 90, so the tests get real JPEG bytes
	 * whose width can be checked.
	 */
	private static byte[] jpeg(int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xFF808080);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** A JPEG whose EXIF block carries a thumbnail of its own. */
	private static byte[] jpegWithExifThumb(byte[] main, byte[] thumb) {
		// The thumbnail starts at offset 56: an 8-byte header, IFD0 of 18 bytes ending at 26, and
		// IFD1 of 30 bytes ending at 56.
		ByteBuffer tiff = ByteBuffer.allocate(56 + thumb.length);
		tiff.put(new byte[] { 'M', 'M', 0, 42 }).putInt(8);
		// IFD0: the orientation, then IFD1: where the thumbnail is and how long
		tiff.putShort((short) 1).putShort((short) 0x0112).putShort((short) 3).putInt(1).putInt(1 << 16).putInt(26);
		// A SHORT value fills the first two bytes of its four-byte field, so the 1 << 16 above
		// stores an orientation of 1; IFD1 begins at 26, where IFD0's next pointer leads.
		tiff.putShort((short) 2);
		tiff.putShort((short) 0x0201).putShort((short) 4).putInt(1).putInt(56);
		tiff.putShort((short) 0x0202).putShort((short) 4).putInt(1).putInt(thumb.length);
		// A next-IFD offset of 0 ends the chain.
		tiff.putInt(0).put(thumb);
		// The 10 extra bytes are the 4 of SOI and APP1 markers plus the 6 of the Exif header, less
		// the main image's own 2-byte SOI.
		ByteBuffer out = ByteBuffer.allocate(main.length + 10 + tiff.capacity());
		out.put(new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE1 });
		// The APP1 length counts its own 2 bytes and the 6-byte Exif header, hence 8 plus the TIFF
		// size.
		out.putShort((short) (8 + tiff.capacity())).put(new byte[] { 'E', 'x', 'i', 'f', 0, 0 });
		// Copying from offset 2 drops the main image's SOI, leaving one SOI before APP1.
		out.put(tiff.array()).put(main, 2, main.length - 2);
		return out.array();
	}

	@Test
	public void thumbsComeFromExifOrByHalving() throws Exception {
		File exif = Util.getFile("exif.jpg");
		Files.write(exif.toPath(), jpegWithExifThumb(jpeg(400, 300), jpeg(40, 30)));
		assertEquals(40, Util.imageThumb(exif.getPath()).getWidth());

		// Expected sizes: 1000 by 600 halves three times (500, 250, 125) to 125 by 75, while a
		// 128-wide square stays 128; a missing file gives null.
		Bitmap t = Util.imageThumb(picture("wide.png", 1000, 600, 0xFF0000FF).getPath());
		assertEquals(125, t.getWidth());
		assertEquals(75, t.getHeight());
		assertEquals(128, Util.imageThumb(picture("square.png", 128, 128, 0xFF0000FF).getPath()).getWidth());
		assertNull(Util.imageThumb(Util.getFile("missing.jpg").getPath()));
	}

	@Test
	public void bitmapDataIsPngOnlyForPngNames() {
		Bitmap b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		// A PNG's first byte is 0x89 and a JPEG's is 0xFF; only the all-lower and all-upper
		// endings give PNG here.
		assertEquals((byte) 0x89, Util.bitmapData(b, "a.png")[0]);
		assertEquals((byte) 0x89, Util.bitmapData(b, "a.PNG")[0]);
		assertEquals((byte) 0xFF, Util.bitmapData(b, "a.Png")[0]);
	}

	@Test
	public void aJpegIsSavedOnItsBackgroundWithTheQualityClamped() throws Exception {
		Bitmap clear = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		String path = Util.getFile("bg.jpg").getPath();
		// Junk bytes already sit at the path, so the save must overwrite them.
		Files.write(new File(path).toPath(), new byte[] { 1, 2, 3 });
		// A fully transparent bitmap shows its background: a background with alpha 0 still comes
		// out white, opaque black comes out black.
		assertTrue(Util.saveBitmapJPEGWithBGColor(path, clear, 50, 0x00FF0000));
		assertEquals(0xFFFFFFFF, BitmapFactory.decodeFile(path).getPixel(8, 8));
		assertTrue(Util.saveBitmapJPEGWithBGColor(path, clear, 50, 0xFF000000));
		assertEquals(0xFF000000, BitmapFactory.decodeFile(path).getPixel(8, 8));

		Bitmap noisy = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		// The product is even just when i is, so the colour alternates by column in one-pixel
		// stripes, detail whose encoded size depends on quality.
		for (int i = 0; i < 64 * 64; i++)
			noisy.setPixel(i % 64, i / 64, i * 2654435761L % 2 == 0 ? 0xFF102030 : 0xFFF0E0D0);
		byte[][] sizes = new byte[4][];
		int[] qualities = { 1, 10, 100, 150 };
		for (int i = 0; i < 4; i++) {
			Util.saveBitmapJPEGWithBGColor(path, noisy, qualities[i], 0xFFFFFFFF);
			sizes[i] = Files.readAllBytes(new File(path).toPath());
		}
		// Qualities 1 and 10 give the same bytes, as do 100 and 150, so out-of-range qualities are
		// clamped; 100 still encodes larger than 10.
		assertArrayEquals(sizes[1], sizes[0]);
		assertArrayEquals(sizes[3], sizes[2]);
		assertTrue(sizes[2].length > sizes[1].length);
	}

	@Test
	public void pathsAndNamesAreChecked() throws Exception {
		assertTrue(Util.bIsValidImagePath(picture("ok.png", 2, 2, 0xFF000000).getPath()));
		File text = Util.getFile("notes.txt");
		Files.write(text.toPath(), "just text".getBytes());
		assertFalse(Util.bIsValidImagePath(text.getPath()));
		// Plain text fails as an image, and a null path gives false.
		assertFalse(Util.bIsValidImagePath(null));

		assertTrue(Util.isValidSaveName("Walk by the lake.png"));
		// The empty name passes; each listed character, tab and newline included, fails between
		// two letters.
		assertTrue(Util.isValidSaveName(""));
		for (char c : "\\:/*?\"<>|\t\n".toCharArray())
			assertFalse(String.valueOf(c), Util.isValidSaveName("a" + c + "b"));

		assertArrayEquals("just text".getBytes(), Util.readBytedata(text.getPath()));
		// A missing file reads as null.
		assertNull(Util.readBytedata(Util.getFile("none.txt").getPath()));
	}

	@Test
	public void theRealPathComesFromTheMediaStore() {
		// The provider answers the "media" authority from its static map of paths.
		Robolectric.setupContentProvider(RecordingTest.MediaStoreProvider.class, "media");
		Uri known = Uri.parse("content://media/external/images/media/4");
		RecordingTest.MediaStoreProvider.paths.put(known, "/sdcard/DCIM/p4.jpg");
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		assertEquals("/sdcard/DCIM/p4.jpg", Util.getRealPathFromURI(a, known));
		// An id the map lacks gives the empty string, not null.
		assertEquals("", Util.getRealPathFromURI(a, Uri.parse("content://media/external/images/media/5")));
	}

	@Test
	public void theVideoPlayerPlaysItsPathAndCloses() {
		// Without the "PlayVideo" extra the activity finishes at once.
		PlayVideo none = Robolectric.buildActivity(PlayVideo.class).setup().get();
		assertTrue(none.isFinishing());

		Intent play = new Intent(app, PlayVideo.class).putExtra("PlayVideo", "/sdcard/DCIM/clip.3gp");
		PlayVideo p = Robolectric.buildActivity(PlayVideo.class, play).setup().get();
		ShadowVideoView video = shadowOf((VideoView) p.findViewById(R.id.surface_view));
		assertEquals("/sdcard/DCIM/clip.3gp", video.getVideoPath());
		assertFalse(p.isFinishing());
		// The listeners get a fresh MediaPlayer by hand: being prepared starts playback, and
		// completion finishes the activity.
		MediaPlayer player = new MediaPlayer();
		video.getOnPreparedListener().onPrepared(player);
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		video.getOnCompletionListener().onCompletion(player);
		assertTrue(p.isFinishing());
	}
}
