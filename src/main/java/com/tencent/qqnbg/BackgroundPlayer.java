/*
 * Plays one MP3 at a time through a single MediaPlayer and drives the vibrator, with other code
 * reaching it through the static instance. The constructor needs ActivityMain.instance to exist,
 * since it fetches the vibrator and audio services there and records whether other music is
 * active. playMP3 refuses while that recorded music flag is set (unless m_soundForcedByUser) or
 * while MP3 is disabled. Otherwise it tears down the old player and loads a file that
 * findOptionalResourceFile returns or, failing that, an asset. Pause, resume and seek act only on
 * an existing player. The volume fields persist across players and are clamped to 0..1 before use.
 */
package com.tencent.qqnbg;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

import java.io.File;
import java.io.FileInputStream;

// This plays MP3 and also plays the vibration events.
public class BackgroundPlayer
{
	public static final	int	MP3_SPEAKER_BOTH			= 0;
	public static final	int	MP3_SPEAKER_LEFT			= 1;
	public static final	int	MP3_SPEAKER_RIGHT			= 2;
	
	/**
	 * Set by the constructor, so the last one built wins; isOEMAudioPlaying dereferences it and
	 * throws NullPointerException before any construction.
	 */
	public static BackgroundPlayer instance				= null;

	public Vibrator vibrator							= null;
	public AudioManager m_audioManager					= null;
	public boolean m_soundForcedByUser					= false;			// If set, our MP3 plays even while the OEM's music is playing.
	/**
	 * Refreshed only by the constructor and restart, so playMP3 may act on a stale value.
	 */
	public boolean m_oemAudioPlaying					= false;			// Whether or not the OEM's audio player is playing
	private MediaPlayer m_ourMP3						= null;
	private String m_lastSoundPlayed					= null;
	/**
	 * Set only by pauseMP3 and cleared by resumeMP3 and stopAndDestroyMP3; seekToMP3 reads it to
	 * decide whether to start playback again.
	 */
	private boolean m_mp3IsPaused						= false;
	private boolean m_mp3Enabled						= true;
	/**
	 * Each new player is given these values, so a volume chosen with no player present still
	 * applies to the next MP3.
	 */
	private float m_leftVolume							= 0.5f;
	private float m_rightVolume							= 0.5f;
	
	//==============================================
	// Constructor
	//==============================================
	public BackgroundPlayer()
	{
		instance = this;

		if (vibrator == null)
			vibrator = (Vibrator)ActivityMain.instance.getSystemService(Context.VIBRATOR_SERVICE);

		determineIfAudioPlaying();
	}
	
	//==============================================
	// Apply volume changes to MP3 player
	//==============================================
	private void correctAndSetVolume()
	{
		// Step changes can leave the range: 0.95 plus one 0.1 step is 1.05, which is cut back to 1
		// here.
		if (m_leftVolume < 0)
			m_leftVolume = 0;
		else if (m_leftVolume > 1)
			m_leftVolume = 1;

		if (m_rightVolume < 0)
			m_rightVolume = 0;
		else if (m_rightVolume > 1)
			m_rightVolume = 1;

		if (m_ourMP3 != null)
			m_ourMP3.setVolume(m_leftVolume, m_rightVolume);
	}
    
	//==============================================
	// See if the OEM's audio player is playing.
	//==============================================
	private void determineIfAudioPlaying()
	{
		if (m_audioManager == null)
			m_audioManager = (AudioManager)ActivityMain.instance.getSystemService(Context.AUDIO_SERVICE);
	
		// This reads through instance rather than this, which works during construction only
		// because the constructor assigns instance first.
		m_oemAudioPlaying = instance.m_audioManager.isMusicActive();
	}

	//==============================================
	// Return true if the OEM player is playing
	//==============================================
	public static boolean isOEMAudioPlaying()
	{
		return instance.m_oemAudioPlaying;		
	}

	//==============================================
	// Prevent MP3 from playing
	//==============================================
	public void disableMP3()
	{
	    m_mp3Enabled = false;
		stopAndDestroyMP3();
	}

	//==============================================
	// Let the MP3 play
	//==============================================
	public void enableMP3()
	{
		m_mp3Enabled = true;
		// This only resumes a paused player; it never starts a new MP3.
		resumeMP3();
	}
		
	public float getVolumMp3() {
		if (m_ourMP3 != null) {
			// Reports the mean of both channels, e.g. left 0.2 and right 0.6 give 0.4, but 0
			// whenever no player exists, even if volumes are set.
			return  (m_rightVolume+  m_leftVolume)/2;
		} else {
			return 0;
		}
		
	}
	//==============================================
	// Return if MP3 is playing
	//==============================================
	public boolean isMP3Playing()
	{
		if (m_ourMP3 == null)
			return false;
		return m_ourMP3.isPlaying();
	}

	//==============================================
	// Pause playback
	//==============================================
	public void pause()
	{
	    pauseMP3();
	}

	//==============================================
	// Pause an already playing MP3 file
	//==============================================
	public void pauseMP3()
	{
		if (m_ourMP3 != null)
		{
			m_ourMP3.pause();
			m_mp3IsPaused = true;
		}
	}
	
	//==============================================
	// Play MP3 file (stops existing one, if any)
	//==============================================
	public void playMP3(String mp3Name, boolean loopPlayback, AssetManager assetMgr)
	{
		Debug.log("call playMP3");
		if (isOEMAudioPlaying() && m_soundForcedByUser == false)
		{
			Debug.log("Attempted to play an MP3 while OEM music playing.");	
			return;
		}

		if (m_mp3Enabled == false)
			return;

		// The previous player is stopped and released first so only one MediaPlayer is ever held.
		stopAndDestroyMP3();

		File optionalResourceFile = GameUtil.findOptionalResourceFile(mp3Name);
		if (optionalResourceFile == null)
		{
			try
			{
				int	slashPos;

				String temp = mp3Name;
				
				// Only the name after the last slash is looked up: "music/theme.mp3" becomes
				// "theme.mp3". Because the test is slashPos > 0, a name like "/a.mp3" keeps its
				// leading slash.
				slashPos = temp.lastIndexOf('/');
				if (slashPos > 0)
					temp = temp.substring(slashPos + 1);
				
				// openFd fails for compressed assets; that exception lands in the catch below.
				AssetFileDescriptor afd = assetMgr.openFd(temp);

				m_ourMP3 = new MediaPlayer();
				m_ourMP3.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
				m_ourMP3.prepare();
				m_ourMP3.setLooping(loopPlayback);
				m_ourMP3.setVolume(m_leftVolume, m_rightVolume);
				m_ourMP3.start();

				// For assets the stripped name is recorded, while the file branch records the full
				// name passed in.
				m_lastSoundPlayed = temp;
			}
			catch(Exception e)
			{
				Debug.log("MP3 playing failed. Maybe file's corrupt? TODO: Should delete file, have user re-download?\nExists: ");
				// The half-built player is released so a failure leaves no player and isMP3Playing
				// returns false.
				if (m_ourMP3 != null)
					m_ourMP3.release();
				m_ourMP3 = null;
				m_lastSoundPlayed = null;
			}
		}
		else
		{
			try
			{
				FileInputStream fileInputStream = new FileInputStream(optionalResourceFile);

				m_ourMP3 = new MediaPlayer();
				m_ourMP3.setDataSource(fileInputStream.getFD());
				fileInputStream.close();
				m_ourMP3.prepare();
				m_ourMP3.setLooping(loopPlayback);
				m_ourMP3.setVolume(m_leftVolume, m_rightVolume);
				m_ourMP3.start();

				m_lastSoundPlayed = mp3Name;
			}
			catch(Exception e)
			{
				Debug.log("MP3 playing failed. Maybe file's corrupt? TODO: Should delete file, have user re-download?\nExists: " + optionalResourceFile.exists() + " Filename: " + optionalResourceFile.getAbsolutePath(), e);
				if (m_ourMP3 != null)
					m_ourMP3.release();
				m_ourMP3 = null;
				m_lastSoundPlayed = null;
			}
		}
		
	}

	//==============================================
	// Re-enable MP3 and recheck the OEM player state
	//==============================================
	public void restart()
	{
		// The paused MP3 resumes before the OEM music state is re-read; the new reading only
		// affects later playMP3 calls.
		enableMP3();
	    determineIfAudioPlaying();
	}

	//==============================================
	// Resume playback
	//==============================================
	public void resume()
	{
		resumeMP3();
	}

	//==============================================
	// Resume a paused MP3 file
	//==============================================
	public void resumeMP3()
	{
		if (m_ourMP3 != null  &&  m_mp3IsPaused)
		{
		    m_ourMP3.start();
		    m_mp3IsPaused = false;
		}
	}

	//==============================================
	// Set the MP3's playing location
	//==============================================
	public void seekToMP3(int milliseconds)
	{
		if (m_ourMP3 != null)
		{
			m_ourMP3.seekTo(milliseconds);
			// Seeking also restarts playback unless the player was paused, so a paused MP3 stays
			// paused at its new position.
			if (m_mp3IsPaused == false)
				m_ourMP3.start();
		}
	}

	//==============================================
	// Same as disableMP3.
	//==============================================
	public void stop()
	{
		// Because this disables MP3, later playMP3 calls return at once until enableMP3 or restart
		// runs.
		disableMP3();
	}
	
	//==============================================
	// Stop an already playing MP3 file (free memory)
	//==============================================
	public void stopAndDestroyMP3()
	{
		if (m_ourMP3 == null)
			return;
		
		// Cleared so a later player is not treated as paused by seekToMP3 or resumeMP3.
		m_mp3IsPaused = false;

		m_ourMP3.stop();

		m_ourMP3.release();
		m_ourMP3 = null;
	}

	public void vibrationEvent(boolean turnON, int msecVibration)
	{
		// msecVibration is used only when turning on; cancel ignores it.
		if (turnON)
			vibrator.vibrate(msecVibration);
		else
			vibrator.cancel();
	}

	public void volumeDownMP3(int whichSpeaker)
	{
		// A speaker value other than 0, 1 or 2 changes neither channel but still reapplies the
		// current volume; both at 0.05 minus 0.1 gives -0.05, clamped to 0.
		if (whichSpeaker == MP3_SPEAKER_BOTH  ||  whichSpeaker == MP3_SPEAKER_LEFT)
			m_leftVolume -= 0.1f;
		if (whichSpeaker == MP3_SPEAKER_BOTH  ||  whichSpeaker == MP3_SPEAKER_RIGHT)
			m_rightVolume -= 0.1f;
		correctAndSetVolume();
	}

	public void volumeMaxMP3(int whichSpeaker)
	{
		if (whichSpeaker == MP3_SPEAKER_BOTH  ||  whichSpeaker == MP3_SPEAKER_LEFT)
			m_leftVolume = 1;
		if (whichSpeaker == MP3_SPEAKER_BOTH  ||  whichSpeaker == MP3_SPEAKER_RIGHT)
			m_rightVolume = 1;
		correctAndSetVolume();
	}

	public void volumeMinMP3(int whichSpeaker)
	{
		if (whichSpeaker == MP3_SPEAKER_BOTH  ||  whichSpeaker == MP3_SPEAKER_LEFT)
			m_leftVolume = 0;
		if (whichSpeaker == MP3_SPEAKER_BOTH  ||  whichSpeaker == MP3_SPEAKER_RIGHT)
			m_rightVolume = 0;
		correctAndSetVolume();
	}

	public void volumeSetMP3(float newVolume)
	{
		// Out-of-range input is clamped, so 1.5 sets both channels to 1.
		m_rightVolume = m_leftVolume = newVolume;
		correctAndSetVolume();
	}

	//==============================================
	// Set both channels from a percentage (0-100)
	//==============================================
	public void volumeSetMP3(int percentage)
	{
		// Integer percentages become fractions: 45 gives 0.45, and 150 gives 1.5, clamped to 1.
		m_leftVolume = m_rightVolume = percentage / 100.0f;
		correctAndSetVolume();
	}

	public void volumeUpMP3(int whichSpeaker)
	{
		if (whichSpeaker == MP3_SPEAKER_BOTH  ||  whichSpeaker == MP3_SPEAKER_LEFT)
			m_leftVolume += 0.1f;
		if (whichSpeaker == MP3_SPEAKER_BOTH  ||  whichSpeaker == MP3_SPEAKER_RIGHT)
			m_rightVolume += 0.1f;
		correctAndSetVolume();
	}
}
