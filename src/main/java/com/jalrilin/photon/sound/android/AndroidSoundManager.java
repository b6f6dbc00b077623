/*
 * Plays short sounds and music on Android with MediaPlayer, reading asset files through an
 * AssetManager. loadSound reads a sound fully into memory and caches it by id. Each playSound then
 * builds a new player on a cached thread pool, fed from those bytes, while an AtomicInteger caps
 * how many sound players run at once. playMusic streams an asset file descriptor, waits until the
 * player has started or failed, and returns a Track working on a shared MediaPlayerState.
 * Callbacks move to the pool, report to the listener and release the player, and every started
 * player sits in mediaPlayers until released.
 */
package com.jalrilin.photon.sound.android;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaDataSource;
import android.media.MediaPlayer;

import com.jalrilin.photon.sound.SoundManager;
import com.jalrilin.photon.sound.SoundManagerListener;
import com.jalrilin.photon.sound.Track;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class AndroidSoundManager implements SoundManager<AndroidSound, AndroidMusic>
{

	//************************************************************************//
	private SoundManagerListener<AndroidSound, AndroidMusic> listener;
	/**
	 * Loaded sounds keyed by id. Hashtable synchronizes each call, and entries are added only
	 * after a sound's bytes are fully read.
	 */
	private Hashtable<String, AndroidSound> loadedSounds;
	private AssetManager assetManager;
	/**
	 * Players that have been started and not yet released. Every access in this class happens
	 * inside synchronized (mediaPlayers), so dispose can walk the list while callbacks remove
	 * entries.
	 */
	private List<MediaPlayer> mediaPlayers;
	/**
	 * A cached pool creates threads as needed and reuses idle ones. Sound playback, music
	 * start-up, fades and all player callbacks run here.
	 */
	private ExecutorService pool;
	private int soundThreadPoolMaxSize;
	/**
	 * Number of sound playbacks reserved or running. It rises in playSound and falls once per
	 * playback: on completion, on error, or when start-up fails.
	 */
	private AtomicInteger soundThreadPoolCurrentSize;
	//************************************************************************//

	//************************************************************************//
	public AndroidSoundManager( SoundManagerListener<AndroidSound, AndroidMusic> listener, AssetManager assetManager, int soundThreadPoolMaxSize )
	{
		this.listener = listener;
		loadedSounds = new Hashtable<String, AndroidSound>();
		this.assetManager = assetManager;
		mediaPlayers = new ArrayList<MediaPlayer>();
		pool = Executors.newCachedThreadPool();
		this.soundThreadPoolMaxSize = soundThreadPoolMaxSize;
		soundThreadPoolCurrentSize = new AtomicInteger(0);
	}
	//************************************************************************//

	//************************************************************************//
	@Override
	public void playSound( final AndroidSound sound, final float volume, float chance ) throws Exception
	{
		// Loading happens synchronously on the caller's thread, so a read failure propagates
		// before any playback slot is reserved.
		if ( !sound.isLoaded() )
		{ loadSound(sound); }

		// getAndIncrement reserves a slot in one atomic step. With a maximum of 4 and 4 running,
		// it returns 4, which is not below 4, so the sound is skipped and the else branch undoes
		// the increment back to 4.
		if ( soundThreadPoolCurrentSize.getAndIncrement() < soundThreadPoolMaxSize )
		{
			pool.execute(new Runnable() {
				@Override
				public void run()
				{
					// Each playback gets its own new player; players are never reused.
					final MediaPlayer mediaPlayer = new MediaPlayer();
					mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
							.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
							.setUsage(AudioAttributes.USAGE_GAME)
							.setLegacyStreamType(AudioManager.STREAM_MUSIC)
							.build());

					// The array reference is read once, when this task runs, and the data source
					// below serves every read from it.
					final byte[] soundData = sound.getData();

					// The completion work is handed back to the pool, so the listener call and
					// release run on a pool thread rather than on the thread that delivers the
					// callback.
					mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
					{
						@Override
						public void onCompletion(final MediaPlayer mp)
						{
							pool.execute(new Runnable()
							{
								@Override
								public void run()
								{
									// The slot is freed before the listener runs, so the listener
									// can start another sound without hitting the cap.
									soundThreadPoolCurrentSize.decrementAndGet();
									listener.onSoundFinished(sound);
									disposeMediaPlayer(mp);
								}
							});
						}

					});
					mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
					{
						@Override
						public boolean onError(final MediaPlayer mp, final int what, final int extra)
						{
							pool.execute(new Runnable()
							{
								@Override
								public void run()
								{
									soundThreadPoolCurrentSize.decrementAndGet();
									listener.onSoundError(sound, new MediaPlayerException( what, extra ));
									disposeMediaPlayer(mp);
								}
							});
							// Returning true marks the error as handled, so MediaPlayer does not
							// also call the completion listener, and the slot is released only
							// once.
							return true;
						}
					});
					// Serves the player from the in-memory bytes instead of a file.
					mediaPlayer.setDataSource(new MediaDataSource()
					{
						@Override
						public long getSize() throws IOException
						{
							return soundData.length;
						}
						@Override
						public int readAt(long position, byte[] buffer, int offset, int size) throws IOException
						{
							// Returning -1 tells the player it has reached the end of the data.
							if ( position >= soundData.length )
							{ return -1; }

							// The cast cannot overflow, because position is already below an int
							// length.
							int offsetLocal = (int)position;
							int actualAmount = 0;
							// Copies at most size bytes and stops at the end of the array. With
							// 10000 bytes, position 9000 and size 4096, it copies 1000 bytes and
							// returns 1000.
							for ( int i=0 ; i<size && soundData.length > offsetLocal + i ; i++ )
							{
								buffer[offset+i] = soundData[offsetLocal+i];
								actualAmount++;
							}
							return actualAmount;
						}
						// Nothing to release here; the array stays with the AndroidSound.
						@Override
						public void close() throws IOException
						{}
					});
					try
					{
						// prepare blocks, but only this pool thread, not the thread that called
						// playSound.
						mediaPlayer.prepare();
						mediaPlayer.setVolume(volume, volume);
						// The player is registered before start so dispose can reach it while it
						// plays.
						synchronized (mediaPlayers)
						{ mediaPlayers.add(mediaPlayer); }
						mediaPlayer.start();
					}
					catch (Exception e)
					{
						// A failure in prepare, setVolume or start frees the slot, reports the
						// error and releases the player.
						soundThreadPoolCurrentSize.decrementAndGet();
						listener.onSoundError(sound, e);
						disposeMediaPlayer(mediaPlayer);
					}
				}
			});
		}
		else
		{ soundThreadPoolCurrentSize.decrementAndGet(); }
	}
	//************************************************************************//

	//************************************************************************//
	@Override
	public synchronized void loadSound( AndroidSound sound ) throws Exception
	{
		// Synchronized together with unloadSound, and the isLoaded check sits inside the lock, so
		// concurrent or repeated calls read the asset only once.
		if ( !sound.isLoaded() )
		{
			// try-with-resources closes both streams even if a read throws. In that case setLoaded
			// is never reached and the sound stays unloaded and out of loadedSounds.
			try (InputStream inputStream = assetManager.open(sound.getFilePath()))
			{
				try(ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream())
				{
					int readLength = -1;
					byte[] buffer = new byte[4096];
					do
					{
						// Reads in 4096-byte chunks until -1. A 10000-byte asset is read as 4096,
						// 4096 and 1808 bytes, and then -1 ends the loop.
						readLength = inputStream.read(buffer, 0, 4096);
						if ( readLength == -1 )
						{ break; }

						byteArrayOutputStream.write(buffer, 0, readLength);
					}
					while ( true );
					sound.setLoaded(byteArrayOutputStream.toByteArray());
				}
			}
			// The sound is cached only after its bytes are complete.
			loadedSounds.put(sound.getId(), sound);
		}
	}
	//************************************************************************//

	//************************************************************************//
	@Override
	public synchronized void unloadSound( AndroidSound sound ) throws Exception
	{
		// Unloading a sound that is not loaded does nothing.
		if ( sound.isLoaded() )
		{
			sound.setUnloaded();
			loadedSounds.remove(sound.getId());
		}
	}
	//************************************************************************//

	//************************************************************************//
	@Override
	public void unloadAllSounds() throws Exception
	{
		// Each pass unloads whichever key the enumeration yields first. unloadSound removes that
		// key, so the loop ends when the table is empty.
		while ( !loadedSounds.isEmpty() )
		{ unloadSound(loadedSounds.get(loadedSounds.keys().nextElement())); }
	}
	//************************************************************************//

	//************************************************************************//
	@Override
	public AndroidSound getLoadedSound(String id) throws Exception
	{
		// Hashtable.get returns null for an id that was never loaded or has been unloaded.
		return loadedSounds.get(id);
	}
	//************************************************************************//

	//************************************************************************//
	private void startMusicPlayer(final AndroidMusic music, final MediaPlayerState musicPlayerState, final float musicVolume, final MediaPlayerListener musicPlayerListener) throws Exception
	{
		// The latch makes the caller wait until the player has either started or failed; countDown
		// sits in finally, so the wait always ends.
		final CountDownLatch countDownLatch = new CountDownLatch(1);
		pool.execute(new Runnable()
		{
			@Override
			public void run()
			{
				MediaPlayer musicPlayer = new MediaPlayer();
				// The player is stored in the shared state before setup, so Track methods reach
				// it. Their calls on a player that later failed and was released are caught there.
				musicPlayerState.setMusicPlayer(musicPlayer);
				musicPlayer.setAudioAttributes(new AudioAttributes.Builder()
						.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
						.setUsage(AudioAttributes.USAGE_GAME)
						.setLegacyStreamType(AudioManager.STREAM_MUSIC)
						.build());
				try
				{
					musicPlayer.setOnCompletionListener(musicPlayerListener);
					musicPlayer.setOnErrorListener(musicPlayerListener);
					// AssetManager.openFd needs the asset to be stored uncompressed in the
					// package; otherwise it throws, and the catch below reports the error.
					AssetFileDescriptor afd = assetManager.openFd(music.getFilePath());
					try
					{ musicPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()); }
					finally
					{ afd.close(); }
					// Setting the volume after prepare applies the starting level before playback
					// begins.
					musicPlayer.prepare();
					musicPlayer.setVolume(musicVolume, musicVolume);
					synchronized (mediaPlayers)
					{ mediaPlayers.add(musicPlayer); }
					musicPlayer.start();
				}
				catch ( Exception e )
				{
					// A start-up failure is reported to the listener from this worker; playMusic
					// still returns a Track.
					listener.onMusicError(music, e);
					disposeMediaPlayer(musicPlayer);
				}
				finally
				{ countDownLatch.countDown(); }
			}
		});
		// Blocks the caller until the worker finishes. An interrupt makes await throw, and
		// playMusic passes the exception on.
		countDownLatch.await();
	}
	//************************************************************************//

	//************************************************************************//
	@Override
	public Track playMusic( final AndroidMusic music, final float musicVolume ) throws Exception
	{
		//****************************************************************//
		final MediaPlayerState musicPlayerState = new MediaPlayerState(musicVolume);
		//****************************************************************//

		//****************************************************************//
		final MediaPlayerListener musicPlayerListener = new MediaPlayerListener(music, musicPlayerState);
		//****************************************************************//

		//****************************************************************//
		startMusicPlayer(music, musicPlayerState, musicVolume, musicPlayerListener);
		//****************************************************************//

		//****************************************************************//
		return new Track()
		{
			//************************************************************//
			@Override
			public void stop( final long fade, boolean removeTrackInUpdate )
			{
				//********************************************************//
				musicPlayerListener.setNotifyListener(false);
				//********************************************************//

				//********************************************************//
				pool.execute(new Runnable()
				{
					// stop first turns off finish notifications, then fades on a pool thread so
					// the caller does not block for the fade time.
					@Override
					public void run()
					{
						try
						{
							long delta = 0;
							// The step is sized so the volume reaches 0 over fade milliseconds in
							// 10 ms ticks. From 0.8 with fade 500, each tick lowers it by 0.016
							// over 50 ticks. With fade 0 the loop never runs and the player stops
							// at once.
							float fadeStep = musicPlayerState.getCurrentVolumeAdjustment() / fade * 10.0f;
							float volume = musicPlayerState.getCurrentVolumeAdjustment();
							while( delta < fade )
							{
								// Lower the volume by one fade step
								try
								{
									// The clamp keeps rounding from pushing the volume below 0.
									volume = Math.max(0.0f, volume - fadeStep);
									// A failed volume change, for example on a released player, is
									// ignored so the fade keeps its timing.
									musicPlayerState.getMusicPlayer().setVolume(volume, volume);
								}
								catch( Exception e )
								{}

								// Sleep until next fade cycle
								try
								{ Thread.sleep(10); }
								catch ( Exception e ){}

								// Increment Delta
								delta += 10;
							}

							// If the player was already released, stop throws and the outer catch
							// ends the task without further action.
							musicPlayerState.getMusicPlayer().stop();
							disposeMediaPlayer(musicPlayerState.getMusicPlayer());
						}
						catch ( Exception exception )
						{}
					}
				});
				//********************************************************//
			}
			//************************************************************//

			//************************************************************//
			@Override
			public void pause()
			{
				// Any failure, such as a player that was already released or never started, is
				// ignored.
				try
				{ musicPlayerState.getMusicPlayer().pause(); }
				catch( Throwable t )
				{}
			}
			//************************************************************//

			//************************************************************//
			@Override
			public void resume()
			{
				// If start fails, the old player is stopped and released, and a new player plays
				// the music from the beginning. That happens, for example, after stop or
				// completion has released the player. The restart uses the volume first given to
				// playMusic, not a later adjustment, and blocks the caller like playMusic.
				try
				{ musicPlayerState.getMusicPlayer().start(); }
				catch( Throwable t )
				{
					try
					{
						t.printStackTrace(System.out);

						try
						{
							musicPlayerState.getMusicPlayer().stop();
							disposeMediaPlayer(musicPlayerState.getMusicPlayer());
						}
						catch ( Exception e )
						{}

						// Notifications are turned back on, since a previous stop may have
						// disabled them.
						musicPlayerListener.setNotifyListener(true);
						startMusicPlayer(music, musicPlayerState, musicVolume, musicPlayerListener);
					}
					catch( Exception exception )
					{}
				}
			}
			//************************************************************//

			//************************************************************//
			@Override
			public void setMusicVolumeAdjustment(float musicVolume)
			{
				// The value is stored first so a later fade starts from the new level.
				musicPlayerState.setCurrentVolumeAdjustment(musicVolume);
				try
				{ musicPlayerState.getMusicPlayer().setVolume(musicVolume, musicVolume); }
				catch( Throwable t )
				{}
			}
			//************************************************************//

			//************************************************************//
			@Override
			public boolean isFinished()
			{
				// The result is true only after onCompletion has run; an error or stop leaves it
				// false.
				try
				{ return musicPlayerState.isCompleted(); }
				catch( IllegalStateException exception )
				{ return false; }
			}
			//************************************************************//
		};
		//****************************************************************//
	}
	//************************************************************************//

	//************************************************************************//
	public void dispose()
	{
		// stop is guarded because it throws on players that are not in a playable state; release
		// is called on each player regardless, and the list is emptied afterwards.
		synchronized (mediaPlayers)
		{
			for ( MediaPlayer mediaPlayer : mediaPlayers )
			{
				try
				{ mediaPlayer.stop(); }
				catch( Throwable t )
				{}
				mediaPlayer.release();
			}
			mediaPlayers.clear();
		}
	}
	//************************************************************************//

	//************************************************************************//
	private void disposeMediaPlayer(MediaPlayer mediaPlayer)
	{
		// The player is released first and then unregistered. Removing a player that is not in the
		// list changes nothing.
		mediaPlayer.release();
		synchronized (mediaPlayers)
		{ mediaPlayers.remove(mediaPlayer); }
	}
	//************************************************************************//

	//************************************************************************//
	private static String getErrorMessage(final int what, final int extra)
	{
		// Only the listed codes get a name, and other codes leave their part empty.
		// MEDIA_ERROR_UNKNOWN with MEDIA_ERROR_IO gives "MEDIA_ERROR_UNKNOWN - MEDIA_ERROR_IO",
		// while an unlisted extra gives "MEDIA_ERROR_UNKNOWN - ".
		String whatMsg = "";
		String extraMsg = "";
		switch (what)
		{
			case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
				whatMsg = "MEDIA_ERROR_SERVER_DIED";
				break;
			case MediaPlayer.MEDIA_ERROR_UNKNOWN:
				whatMsg = "MEDIA_ERROR_UNKNOWN";
				break;
		}
		switch (extra)
		{
			case MediaPlayer.MEDIA_ERROR_IO:
				extraMsg = "MEDIA_ERROR_IO";
				break;
			case MediaPlayer.MEDIA_ERROR_MALFORMED:
				extraMsg = "MEDIA_ERROR_MALFORMED";
				break;
			case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
				extraMsg = "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK";
				break;
			case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
				extraMsg = "MEDIA_ERROR_TIMED_OUT";
				break;
			case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
				extraMsg = "MEDIA_ERROR_UNSUPPORTED";
				break;
		}
		return whatMsg+" - "+extraMsg;
	}
	//************************************************************************//

	//************************************************************************//
	private class MediaPlayerException extends Exception
	{

		private static final long serialVersionUID = 1L;

		/**
		 * Wraps MediaPlayer's what and extra codes so listeners receive an Exception with readable
		 * names as its message.
		 */
		private MediaPlayerException( int what, int extra )
		{
			super(getErrorMessage(what, extra));
		}

	}
	//************************************************************************//

	//************************************************************************//
	private class MediaPlayerListener implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
	{

		//********************************************************************//
		private AndroidMusic music;
		private MediaPlayerState state;
		/**
		 * Cleared by Track.stop so that music ending after a stop is not reported as finished;
		 * errors are reported whatever its value.
		 */
		private boolean notifyListener;
		//********************************************************************//

		//********************************************************************//
		public MediaPlayerListener(AndroidMusic music, MediaPlayerState state)
		{
			this.music = music;
			notifyListener = true;
			this.state = state;
		}
		//********************************************************************//

		//********************************************************************//
		public void setNotifyListener(boolean notifyListener)
		{
			this.notifyListener = notifyListener;
		}
		//********************************************************************//

		//********************************************************************//
		@Override
		public void onCompletion(final MediaPlayer mp)
		{
			pool.execute(new Runnable()
			{
				@Override
				public void run()
				{
					// completed is set before the listener runs, so isFinished already returns
					// true inside onMusicFinished, even when notification is off.
					state.setCompleted(true);
					if ( notifyListener )
					{ listener.onMusicFinished(music); }
					disposeMediaPlayer(mp);
				}
			});
		}
		//********************************************************************//

		//********************************************************************//
		@Override
		public boolean onError(final MediaPlayer mp, final int what, final int extra)
		{
			pool.execute(new Runnable()
			{
				@Override
				public void run()
				{
					// Errors are always reported, and completed stays false, so isFinished does
					// not become true after an error.
					listener.onMusicError(music, new MediaPlayerException( what, extra ));
					disposeMediaPlayer(mp);
				}
			});
			// Returning true marks the error as handled, so no completion callback follows, and
			// onMusicFinished is not also sent.
			return true;
		}
		//********************************************************************//

	}
	//************************************************************************//

	//************************************************************************//
	private class MediaPlayerState
	{

		//********************************************************************//
		private MediaPlayer musicPlayer;
		/**
		 * Starts at the playMusic volume and is changed by setMusicVolumeAdjustment. stop reads it
		 * as the level the fade begins from.
		 */
		private float currentVolumeAdjustment;
		/**
		 * Defaults to false and is only ever set to true, by onCompletion.
		 */
		private boolean completed;
		//********************************************************************//

		//********************************************************************//
		public MediaPlayerState(float musicVolume)
		{
			// musicPlayer stays null until the start-up worker stores the new player.
			this.currentVolumeAdjustment = musicVolume;
		}
		//********************************************************************//

		//********************************************************************//
		public MediaPlayer getMusicPlayer()
		{
			return musicPlayer;
		}
		//********************************************************************//

		//********************************************************************//
		protected void setMusicPlayer(MediaPlayer musicPlayer)
		{
			this.musicPlayer = musicPlayer;
		}
		//********************************************************************//

		//********************************************************************//
		public float getCurrentVolumeAdjustment()
		{
			return currentVolumeAdjustment;
		}
		//********************************************************************//

		//********************************************************************//
		public void setCurrentVolumeAdjustment(float currentVolumeAdjustment)
		{
			this.currentVolumeAdjustment = currentVolumeAdjustment;
		}
		//********************************************************************//

		//********************************************************************//
		public boolean isCompleted()
		{
			return completed;
		}
		//********************************************************************//

		//********************************************************************//
		public void setCompleted(boolean completed)
		{
			this.completed = completed;
		}
		//********************************************************************//

	}
	//************************************************************************//

}
