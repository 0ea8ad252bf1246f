/*
 * Stand-in for the S Pen SDK, which no registry serves: the options that a canvas replays and saves
 * with. The canvas takes the replay speed, whether the background hides during a replay and
 * whether a save leaves the background out; it has no sound and saves no picture, so the sound,
 * image size and quality options are only kept.
 */
package com.samsung.samm.common;

public class SOptionSCanvas {
	public final PlayOption mPlayOption = new PlayOption();
	public final SaveOption mSaveOption = new SaveOption();

	public static class PlayOption {
		public static final int MAX_SPEED = 4;
		boolean invisibleBGImage, playBGAudio, repeatBGAudio, stopBGAudio, soundEffect;
		float bgAudioVolume = 1f, soundEffectVolume = 1f;
		int animationSpeed = 2;

		public void setInvisibleBGImageAnimationOption(boolean invisible) { invisibleBGImage = invisible; }

		public void setPlayBGAudioOption(boolean play) { playBGAudio = play; }

		public void setRepeatBGAudioOption(boolean repeat) { repeatBGAudio = repeat; }

		public void setStopBGAudioOption(boolean stop) { stopBGAudio = stop; }

		public void setSoundEffectOption(boolean on) { soundEffect = on; }

		/** A volume runs from 0 to 1; any other value is refused. */
		public boolean setBGAudioVolume(float volume) {
			if (volume < 0f || volume > 1f)
				return false;
			bgAudioVolume = volume;
			return true;
		}

		public boolean setSoundEffectVolume(float volume) {
			if (volume < 0f || volume > 1f)
				return false;
			soundEffectVolume = volume;
			return true;
		}

		/** Speeds run from 0, the slowest, to MAX_SPEED; any other value is refused. */
		public boolean setAnimationSpeed(int speed) {
			if (speed < 0 || speed > MAX_SPEED)
				return false;
			animationSpeed = speed;
			return true;
		}

		public int getAnimationSpeed() { return animationSpeed; }

		public boolean isInvisibleBGImageAnimation() { return invisibleBGImage; }
	}

	public static class SaveOption {
		int imageSize, contentsQuality;
		boolean onlyForeground;

		public void setSaveImageSize(int size) { imageSize = size; }

		public void setContentsQuality(int quality) { contentsQuality = quality; }

		public void setSaveOnlyForegroundImage(boolean only) { onlyForeground = only; }

		public boolean isSaveOnlyForegroundImage() { return onlyForeground; }
	}
}
