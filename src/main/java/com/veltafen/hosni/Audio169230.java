/*
 * Shows a playlist of audio tracks with transport controls. Playback runs through a bound audio
 * service, and download state through a bound cache service. The playlist is either built from
 * resource arrays or, when expandable, loaded, expanded and saved by a separate playlist manager
 * service that reports back by broadcast. Each playlist received that way replaces the playlist
 * field and is pushed to the audio service. onStart binds both services and registers three
 * receivers, and onStop undoes all of it. Service broadcasts drive the seek bar, time labels,
 * buttons and title only while the service plays this screen's playlist. Context menu groups lead
 * to ringtone setting behind two permission steps, sharing, track info dialogs filled by
 * background tasks, and cache actions.
 */
package com.veltafen.hosni;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Audio playlist screen. It binds to AudioService for playback. It reflects the service's
 * broadcasts only while the service is playing this screen's playlist. Shuffle and repeat modes
 * are kept in the "com.veltafen.hosni.AudioActivity" preferences, so they survive playlist reloads.
 */
public class Audio169230 extends AndromoActivity implements View.OnClickListener,
		TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackContextMenuListener {
	/**
	 * URI of the last live stream whose info lookup gave no stream data; isNewHtml compares
	 * against it so that stream is not queried again. It is saved and restored under the
	 * "LastBad7Html" key and cleared when a lookup returns real data. Volatile so a write from one
	 * thread is seen by another.
	 */
	volatile String lastBadHtml;
	/**
	 * Last text passed to setTrackTitle. It is saved in the instance state so the title survives
	 * recreation, and it is compared with the no_track string to decide whether a stopped player
	 * blanks the title.
	 */
	private String statusText;
	/**
	 * Content view of the track info dialog (id 2); onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	TrackInfoTask trackInfoTask;
	/**
	 * Texts shown by the track info dialog. showTrackInfo fills them, onCreate restores them, and
	 * onPrepareDialog hides each section whose text is null or empty; showTrackInfo always sets
	 * artist, album and year to empty.
	 */
	String trackInfoShoutcast;
	String trackInfoYear;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoTitle;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the dialog's description, captured in onSaveInstanceState and reapplied
	 * after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched while the progress dialog (id 3) is up. Task listeners
	 * compare it by identity, so results that arrive for a cancelled or replaced request are
	 * dropped; it is parcelled into the saved state so the fetch restarts after recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * True from showTrackInfo until the dialog's OK button or cancel; saved so a recreated screen
	 * knows the dialog is up and does not start a playlist load with a one-day age limit.
	 */
	boolean showingTrackInfo;
	/**
	 * Playlist shown by the list. It may be swapped for the service's own instance on connect, or
	 * for the playlist manager's current playlist on a broadcast.
	 */
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Whether the playlist comes from the playlist manager (load, expand, save) rather than
	 * straight from resources; onStop and onRestart act only when it is true.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or refreshPlaylistView starts track 0 and then clears
	 * the flag; onCreate resets it to false.
	 */
	private boolean pendingRefresh;
	private Playlist.PlaylistFile playlistLoader;
	/**
	 * Refresh action captured in onCreateOptionsMenu, or null when the menu has no refresh item;
	 * the progress spinner is attached to it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Whether the options menu keeps its refresh item; true for expandable playlists and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Records that refresh progress was requested before the menu item existed, so
	 * onCreateOptionsMenu can show it once the item is there.
	 */
	private boolean startProgressWhenReady;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private CacheRefreshTask cacheStatusTask;
	private int toolbarColor;
	/**
	 * Index of this class among the names in activity_000_classes, or -1 until onCreate finds it;
	 * the share text uses it to look up the screen title.
	 */
	int activityIndex = -1;
	/**
	 * Ringtone request carried through the permission dialogs: 1 ringtone, 2 notification sound, 3
	 * alarm sound, with the chosen track index. -1 in either field means no request is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Play mode read from the podcast preferences in onStart.
	 */
	private PlayMode playerType = PlayMode.STREAM;
	private Toast toast = null;
	/**
	 * Tint for enabled controls and for shuffle or repeat when on; inactiveTint is the dimmed form
	 * for shuffle or repeat when off. applyColorTheme recomputes both from the toolbar theme or
	 * swatch.
	 */
	private int activeTint = 0xdfffffff;
	private int inactiveTint = 0xdfffffff;
	/**
	 * serviceBound is set by the connection callback. serviceBindRequested stops onStart and
	 * playTrack from binding a second time while a bind is outstanding. onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareMenuVisible = true;
	private boolean indicatorVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Display rotation read in onCreate, -1 when no display was returned.
	 */
	private int displayRotationValue = -1;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause, so it marks a
	 * configuration change in progress.
	 */
	private boolean retainingInstance;

	private static boolean defaultEnabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Connection to the audio service. Connecting reconciles the playlists, updates the seek bar
	 * and applies the stored shuffle and repeat icons.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is a LocalBinder holding a reference to the running service, so methods
			// are called on the instance directly rather than through intents.
			audioService = (AudioService)((LocalBinder)service).serviceReference.get();
			serviceBound = true;

			// refreshSeekBar needs audioService, so the field must be assigned before this call.
			refreshSeekBar();

			// If we're paused, start the blinker for the seek bar display.
			if (audioService.getState() == AudioService.State.Paused) {
				startBlinker();
			}

			// Make sure the internal playlist is consistent with the one in the
			// audio service.
			if (playlist != null && audioService != null) {
				// The service's playlist, if it has one with items, is adopted only when it is the
				// same playlist as ours. The list and the service then share one object, so the
				// service's track moves show up in the rows. If it is a different playlist, the
				// service keeps it and this screen's broadcasts stay ignored.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.resumePosition = 0;
						audioService.setResumeEnabled(false);
						TrackListAdapter adapter = (TrackListAdapter)playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service has no playlist or an empty one, so it is given ours without
					// starting playback.
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setResumeEnabled(false);
				}

				// A deferred request to start the first track, honoured once the service is
				// available.
				if (pendingRefresh) {
					playTrack(0);

					pendingRefresh = false;
				}
			}

			// Icons follow the modes stored in preferences, not whatever modes the service
			// playlist carries.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared here; the audioService reference is cleared in onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection to the cache service. Connecting points the service at this screen's cache file
	 * and starts one reconciliation pass.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService)((LocalBinder)service).serviceReference.get();
			cacheServiceBound = true;

			// Tell the audio cache service to load or switch its cache file.
			String cacheFileName = "Audio169230_cache.dat";

			if (cacheFileName.length() > 0) {
				// No file is loaded yet, so this screen's cache file is loaded directly. A
				// different file is recorded as pending while the service is asked to save the one
				// it has. When the same file is already loaded, any pending name is cleared.
				if (cacheService.loadedFileName == null ||	cacheService.loadedFileName.length() == 0) {
					cacheService.loadCache(cacheFileName);
				} else if (!cacheFileName.equals(cacheService.loadedFileName)) {
					cacheService.pendingLoadFileName = cacheFileName;
					cacheService.saveCache(cacheService.loadedFileName);
				} else {
					cacheService.pendingLoadFileName = "";
				}
			}

			// Reconciles the cache entries with the files and the player once the cache is reachable.
			cacheStatusTask = new CacheRefreshTask();
			// doInBackground reads the playlist and both services through this field, so it must
			// be set before execute.
			cacheStatusTask.activity = Audio169230.this;
			cacheStatusTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// Clears the playlist file loader reference along with the bound flag.
			playlistLoader = null;
		}
	};

	/**
	 * Broadcast receiver for the SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Registered in onStart for the two SetRingtoneService actions and unregistered in onStop.
		 */
		@Override
        public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.veltafen.hosni.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.veltafen.hosni.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives the playlist manager's results. LOADED and EXPANDED replace the playlist and resync
	 * the service, NOT_LOADED falls back to expanding from resources, and expansion errors or
	 * cancels stop the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean isPlayingCurrentPlaylist;

			String action = intent.getAction();
			if ("com.example.player.Audio169230.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, because afterwards it would
				// compare the new playlist. A service with no playlist counts as playing ours.
				isPlayingCurrentPlaylist = (audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist)));

				// The loaded playlist takes the shuffle and repeat modes kept in preferences, so
				// modes saved inside the playlist file do not override the user's current choice.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist externalPlaylist = Audio169230_PlaylistManager.getCurrentPlaylist();
				if (externalPlaylist != null) {
					playlist = externalPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The service is synced before the list is redrawn, so its current index is
					// carried into the new playlist first.
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A loaded playlist is saved straight back; after an expansion the manager was
					// already asked to save by the expand intent.
					savePlaylist();

					// If the service was playing this screen's list, or had none, it is handed the
					// new instance so both share one object again.
					if (isPlayingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					refreshSeekBar();

					// If we're paused, start the blinker for the seek bar display.
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == AudioService.State.Paused) {
							startBlinker();
						}
					}
				}
			} else if ("com.example.player.Audio169230.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing saved could be loaded, so the playlist is rebuilt from the resource
				// arrays through an expansion.
				expandPlaylist();
			} else if ("com.example.player.Audio169230.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				isPlayingCurrentPlaylist = (audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist externalPlaylist = Audio169230_PlaylistManager.getCurrentPlaylist();
				if (externalPlaylist != null) {
					playlist = externalPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (isPlayingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				// Stops the spinner started by expandPlaylist, whether or not a playlist came
				// back.
				hideRefreshProgress();
			} else if ("com.example.player.Audio169230.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.example.player.Audio169230.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.example.player.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The status extra must be the name of a PlaylistStatus constant; valueOf
					// throws for any other name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
					case CANCELLED_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Receives the audio service's state, position, now-playing text and error broadcasts, and
	 * mirrors them into the controls and the list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast is dropped unless the service is playing this screen's playlist, so
			// playback started from another playlist never drives this screen's controls.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.veltafen.hosni.broadcast.STATE_CHANGED".equals(action)) {
				String stateValue = intent.getStringExtra("com.veltafen.hosni.extra.STATE");
				int playerTypeValue = intent.getIntExtra("com.veltafen.hosni.extra.PLAYER_TYPE", 0);
				// The STATE extra must name an AudioService.State constant; a missing or unknown
				// name makes valueOf throw.
				switch (AudioService.State.valueOf(stateValue)) {
				case Stopped:
					// onStop clears seekBar, so it is looked up again before being reset to zero.
					if (seekBar == null) {
						seekBar = findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinker();
					// The title is blanked on stop unless it already shows the no-track text.
					if (statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				// Preparing shows the pause button and a zeroed position before any audio plays,
				// with the title taken from the service.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinker();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Playing:
					refreshSeekBar();
					updatePlayPauseButtons(true);
					stopBlinker();
					break;
				// While paused, the elapsed time label blinks instead of advancing.
				case Paused:
					updatePlayPauseButtons(false);
					startBlinker();
					break;
				default:
					break;
				}
				// Rows are redrawn on every state change so their per-track state follows the
				// player.
				RecyclerView.Adapter trackListAdapter = playlistView.getAdapter();
				if (trackListAdapter != null) {
					trackListAdapter.notifyDataSetChanged();
				}
			} else if ("com.veltafen.hosni.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position arrives in milliseconds and is used unchanged as the bar's
					// progress, with the label formatted from the same value.
					int progress = intent.getIntExtra("com.veltafen.hosni.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormat.formatMillis(progress));
				}
			} else if ("com.veltafen.hosni.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.veltafen.hosni.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no-track string. A real text is blanked
				// when the service is stopped, unless the title already shows no-track. For
				// example, stopped with title "Song A", a new text "Song B" becomes "".
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					// If we're stopped, blank it out.
					if (audioService != null &&
							audioService.getState() == AudioService.State.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.veltafen.hosni.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.veltafen.hosni.broadcast.ERROR".equals(action)) {
				// The error message replaces the title; a broadcast without a message changes
				// nothing.
				String message = intent.getStringExtra("com.veltafen.hosni.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Receiver for cache service broadcasts; onReceive takes no action.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Background pass that brings cache entries in line with the files on storage and with the
	 * player. It returns a Boolean telling onPostExecute whether any entry changed, in which case
	 * the list is redrawn. onStop cancels it.
	 */
	final class CacheRefreshTask extends AsyncTask<Object, Object, Object> {
		Audio169230 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object... params) {
			boolean itemDataChanged = false;

			// With no playlist or no cache service the pass changes nothing and returns false.
			if (activity.playlist != null && activity.cacheService != null) {
				// Items whose downloaded files are missing are marked as not downloaded.
				String state = Environment.getExternalStorageState();
				// Storage counts as available when mounted read-write or read-only; existing files
				// can be read either way.
				boolean mediaAvailable = (Environment.MEDIA_MOUNTED.equals(state) ||
					Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
				boolean networkAvailable = ConnectionChecker.isConnected();
				int size;
				AudioItem currentSourceItem;
				if (activity.audioService != null) {
					// The service's current item is trusted only when it plays this playlist;
					// otherwise AudioItem.none() stands in so no row counts as current.
					boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					if (samePlaylist) {
						currentSourceItem = activity.audioService.getCurrentItem();
					} else {
						currentSourceItem = AudioItem.none();
					}
					size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							String uri = playlistItem.uri;
							boolean itemIsCurrent = false;
							if (currentSourceItem != null &&
								playlistItem.uri != null && currentSourceItem.uri != null) {
								// URIs are compared after normalizeUri and without regard to case,
								// so two spellings of one address still match.
								itemIsCurrent = (AudioItem.normalizeUri(playlistItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentSourceItem.uri)));
							}
							if (activity.cacheService.hasItem(uri)) {
								CacheItem item = activity.cacheService.getItem(uri);
								if (item.downloaded) {
									// A downloaded entry whose file cannot be confirmed, because
									// storage is missing, the URI is empty or the file is gone, is
									// marked not downloaded.
									boolean fileExists = (mediaAvailable &&
											activity.cacheService != null &&
											uri != null && uri.length() > 0 &&
											new File(activity.cacheService.getItemPath(uri)).exists());
									if (!fileExists) {
										activity.cacheService.setItemDownloaded(uri, false);
										itemDataChanged = true;
									}
								}
								CacheItem.ItemStatus status = item.status;
								// With a network, queued entries are requested again, but only for
								// downloadable items that are not live streams.
								if (networkAvailable && status == CacheItem.ItemStatus.QUEUED) {
									if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
										activity.cacheService.requestDownload(playlistItem.uri, false, false);
									}
								} else if (status == CacheItem.ItemStatus.PLAYING || status == CacheItem.ItemStatus.STREAMING) {
									if (!samePlaylist || !itemIsCurrent) {
										activity.cacheService.setItemStatus(uri, CacheItem.ItemStatus.STOPPED);
										itemDataChanged = true;
									}
								}
							}
							// The current track's status follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused, and unchanged in any other
							// state.
							if (samePlaylist && itemIsCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(uri, CacheItem.ItemStatus.STREAMING);
										itemDataChanged = true;
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.ItemStatus.PLAYING);
										itemDataChanged = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(uri, CacheItem.ItemStatus.PAUSED);
									itemDataChanged = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the downloaded-file check is run; play
					// statuses are left alone.
					size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							String uri = playlistItem.uri;
							if (activity.cacheService.hasItem(uri)) {
								CacheItem item = activity.cacheService.getItem(uri);
								if (item.downloaded) {
									boolean fileExists = (mediaAvailable &&
											activity.cacheService != null &&
											uri != null && uri.length() > 0 &&
											new File(activity.cacheService.getItemPath(uri)).exists());
									if (!fileExists) {
										activity.cacheService.setItemDownloaded(uri, false);
										itemDataChanged = true;
									}
								}
							}
						}
					}
				}
			}

			// Autoboxed to Boolean; onPostExecute unboxes it.
			return itemDataChanged;
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean itemDataChanged = (Boolean)result;
			// A cancelled pass never redraws, even if it changed entries before it stopped.
			if (!isCancelled() && itemDataChanged) {
				if (activity.playlistView != null) {
					RecyclerView.Adapter trackListAdapter = activity.playlistView.getAdapter();
					if (trackListAdapter != null) {
						trackListAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Updates the bar and elapsed time from the service, then reposts itself one second later only
	 * while the service is playing, so the loop ends by itself after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentMilliseconds = audioService.getCurrentPosition();
					// -1 means the service has no position. The bar still receives -1, which
					// ProgressBar clamps to 0, and the label shows "0:00".
					if (currentMilliseconds != -1) {
						seekBar.setProgress(currentMilliseconds);
						setCurrentTimeText(TimeFormat.formatMillis(currentMilliseconds));
					} else {
						seekBar.setProgress(currentMilliseconds);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Each tick flips the elapsed time label between visible and invisible; indicatorVisible holds
	 * the value to apply on the next tick.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (indicatorVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				indicatorVisible = !indicatorVisible;
			}
		}
	});

	/**
	 * The running flag keeps a second start from posting a second tick chain.
	 */
	private void startBlinker() {
		if (blinker != null) {
			if (!blinker.running) {
				blinker.handler.postDelayed(blinker.tickRunnable, blinker.intervalMillis);
				blinker.running = true;
			}
		}
	}

	/**
	 * Acts only once currentTimeView has been found. It removes pending ticks and leaves the label
	 * visible, so a stop never leaves the time hidden.
	 */
	private void stopBlinker() {
		if (blinker != null && currentTimeView != null) {
			blinker.handler.removeCallbacks(blinker.tickRunnable);
			blinker.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Points the audio service at the new playlist, keeping its current track
	 * where the currently playing track can be found in the new playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// With no service or no new playlist nothing happens. When the service has no playlist yet
		// it is simply given the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareComparison();
				Playlist currentPlaylist = playlist;
				boolean samePlaylist;
				// Callers assign the playlist field before calling, so this compares the service's
				// playlist with the new one: first by identity, then field by field with null-safe
				// equality.
				if (currentPlaylist == servicePlaylist) {
					samePlaylist = true;
				} else if (currentPlaylist != null) {
					samePlaylist = ObjectUtils.equal(servicePlaylist.id, currentPlaylist.id)
							&& ObjectUtils.equal(servicePlaylist.name, currentPlaylist.name)
							&& ObjectUtils.equal(servicePlaylist.ownerClassName, currentPlaylist.ownerClassName)
							&& ObjectUtils.equal(servicePlaylist.folder, currentPlaylist.folder)
							&& ObjectUtils.equal(servicePlaylist.shuffleMode, currentPlaylist.shuffleMode)
							&& ObjectUtils.equal(servicePlaylist.playbackMode, currentPlaylist.playbackMode)
							&& ObjectUtils.equal(servicePlaylist.repeatMode, currentPlaylist.repeatMode)
							&& ObjectUtils.equal(servicePlaylist.position, currentPlaylist.position)
							&& ObjectUtils.equal(servicePlaylist.items, currentPlaylist.items)
							&& ObjectUtils.equal(servicePlaylist.shuffleOrder, currentPlaylist.shuffleOrder);
				} else {
					samePlaylist = false;
				}
				if (!samePlaylist) {
					// A different logical playlist leaves the service alone, so a foreign playlist
					// keeps playing undisturbed.
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's own index is kept only if the item at that index is still the
					// service's current item; otherwise the track is searched for in the new
					// playlist.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						index = -1;
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							int size;
							int i;

							// If the audio service's current item is not the
							// same instance of object in the current playlist
							// then see if we can find a content equivalent one.
							if (newPlaylist.items != null && currentItem != null) {
								size = newPlaylist.items.size();
								for (i = 0; i < size; i++) {
									if (currentItem.equals(newPlaylist.items.get(i))) {
										index = i;
										break;
									}
								}
							}

							// If we could not find a content equivalent one, then
							// try to find just one with a matching URI.
							if (index == -1) {
								String currentUri = currentItem.uri;
								if (newPlaylist.items != null && currentUri != null) {
									size = newPlaylist.items.size();
									for (i = 0; i < size; i++) {
										AudioItem fileItem = newPlaylist.items.get(i);
										if (currentUri.equalsIgnoreCase(fileItem.uri)) {
											index = i;
											break;
										}
									}
								}
							}
						}
					}
					// If no match is found the index stays -1 and the new playlist keeps its own
					// current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the player's state so rows and saved state reflect it.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			// Playback resumes from the start of a track rather than a stored offset.
			audioService.resumePosition = 0;
		}
	}

	/**
	 * Builds the share text for one item: the title, then the album, localized album and year in
	 * parentheses (whichever are non-empty), then the URI for remote items, all wrapped in the
	 * listening_to string. For example, title "Song", no albums, year "1999" gives "Song (1999)".
	 * With no title the URI alone is used, and with neither the text is empty.
	 */
	private String buildListeningText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				text = title;
				String album = item.album;
				String localizedAlbum = item.localizedAlbum;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasLocalizedAlbum = (localizedAlbum != null && localizedAlbum.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasLocalizedAlbum || hasYear) {
					text += " (";
					if (hasAlbum) {
						text += album;
						if (hasLocalizedAlbum) {
							text += ", " + localizedAlbum;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasLocalizedAlbum) {
						text += localizedAlbum;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	@Override
	public final void onTrackClick(int position) {
		// Negative positions, such as the no-position value a recycled row reports, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
	}

	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// Track info is offered only when the position has an item.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry needs telephony; notification and alarm sounds do not.
		if (ringtoneMenuEnabled && hasTelephony()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * A color of -1 takes the text color of the toolbar theme. Without such a theme the previous
	 * activeTint stays. inactiveTint is a dimmed form of activeTint from the same theme and is
	 * used for shuffle and repeat.
	 */
	private void applyColorTheme(int color) {
		if (color == -1) {
			int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				activeTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
			}
		} else {
			activeTint = color;
		}
		inactiveTint = activeTint;
		int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			inactiveTint = ThemeUtils.getDimmedTextColor(ThemeUtils.getThemedContext(this, theme), activeTint);
		}

		ImageView playImageView = findViewById(R.id.play);
		if (playImageView != null) {
			// SRC_IN tints each icon's opaque pixels with the chosen color.
			playImageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImageView = findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView titleTextView = findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(activeTint);
		}
		TextView currentTimeTextView = findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(activeTint);
		}
		ImageView prevImageView = findViewById(R.id.prev);
		if (prevImageView != null) {
			prevImageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImageView = findViewById(R.id.next);
		if (nextImageView != null) {
			nextImageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleImageView = findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null) {
			shuffleImageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImageView = findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			repeatImageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(activeTint);
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Parent reachability is decided by the shared checker for the "material" variant.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		Resources resources = getResources();
		return resources.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textSwatchColor) {
		// A swatch color of -1 means none was found; the controls keep their background, but text
		// and icons are still re-tinted from the text swatch.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout musicControlsContainer = findViewById(R.id.music_controls);
			if (musicControlsContainer != null) {
				musicControlsContainer.setBackgroundColor(toolbarColor);
			}
		}
		applyColorTheme(textSwatchColor);
	}

	/**
	 * Reads the shuffle mode from the shared preferences file, defaulting to SEQUENTIAL when
	 * nothing is stored. The stored name must match a ShuffleMode constant, or valueOf throws.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences settings = getSharedPreferences("com.veltafen.hosni.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Applies a shuffle mode to both the screen's playlist and the service's, which may be
	 * separate objects, then updates the icon, stores the mode, and shows the message if one is
	 * given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service playlist takes a copy of the screen playlist's shuffle order when
				// the sizes match or the service has no items, so both advance in the same order.
				// For example, an order of 10 indices and 10 service items are copied; with 12
				// service items the service shuffles on its own.
				boolean restoredShuffleOrder = false;
				if (playlist != null) {
					Playlist sourcePlaylist = playlist;
					if (sourcePlaylist != null && sourcePlaylist.shuffleOrder != null) {
						if (servicePlaylist.items == null ||
								servicePlaylist.items.size() == 0 ||
								sourcePlaylist.shuffleOrder.size() == servicePlaylist.items.size()) {
							servicePlaylist.shuffleOrder = new ArrayList<Integer>(sourcePlaylist.shuffleOrder);
							restoredShuffleOrder = true;
						}
					}
				}
				if (!restoredShuffleOrder) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences settings = getSharedPreferences("com.veltafen.hosni.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the next getShuffleMode already sees the new
				// value.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * SHUFFLE keeps the current drawable and only switches to the active tint; every other mode
	 * resets the drawable and dims it.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleView = findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Reads the repeat mode from the same preferences file, defaulting to OFF. The stored name
	 * must match a RepeatMode constant, or valueOf throws.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences settings = getSharedPreferences("com.veltafen.hosni.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * The service is told through its setter and the screen playlist through its field; the mode
	 * is then stored so later playlist loads pick it up.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences settings = getSharedPreferences("com.veltafen.hosni.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * ONE_TRACK is the only mode with its own drawable; ALL_TRACKS uses the plain repeat icon with
	 * the active tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatView = findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			switch (repeatMode) {
			case OFF:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
				repeatView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * One Toast is reused, so quick repeated taps replace its text instead of queueing several
	 * messages.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * From API 23 writing system settings needs a grant made on a system screen; earlier versions
	 * have no runtime check, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * One listener serves both buttons; it tells them apart by the which argument. Dismissing the
	 * dialog goes to the cancel listener.
	 */
	private void showPermissionDialog(String explanation,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(explanation).setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * First permission step for the ringtone actions. The request is remembered, then OK opens the
	 * system write-settings screen for this package with request code 50. Cancel or dismiss clears
	 * the pending request.
	 */
	private void requestSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		String request = getString(R.string.write_settings_permission_request);
		showPermissionDialog(request,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					i.setData(Uri.parse("package:com.veltafen.hosni"));
					startActivityForResult(i, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is not used; the permission is checked again directly. On success the
		// chain goes on to the storage permission with the remembered request.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Second permission step. If storage writing is already granted, the ringtone is set at once
	 * by request code and the request is cleared. Otherwise an explanation dialog or the system
	 * request is shown, and the answer comes to onRequestPermissionsResult under the same request
	 * code.
	 */
	private void requestStoragePermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				String request = getString(R.string.file_save_permission_request);
				showPermissionDialog(request,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio169230.this,
									new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
									pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
						requestCode);
			}
		} else {
			switch (requestCode) {
			case 1:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Codes 1 to 3 set the ringtone, notification or alarm sound for the remembered track when
		// the first result is a grant. An empty result array, as with an interrupted request, does
		// nothing. The pending request is cleared for every code, including ones passed on to the
		// superclass.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] ==
					PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] ==
					PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] ==
					PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * True for any non-null URI other than the last one that gave no stream data; a null URI is
	 * never new.
	 */
	private boolean isNewHtml(String uri) {
		return (uri != null && !uri.equals(lastBadHtml));
	}

	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// Cleared at once so the progress dialog's cancel handler and late callbacks see no active
		// request.
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			// The dialog work is posted to the main thread handler, since task callbacks may call
			// this method.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String shoutcast = "";
					// ShoutcastInfo.empty() is compared by identity as the "no data" value, the
					// same as null.
					if (info != null && info != ShoutcastInfo.empty()) {
						String newLine = System.getProperty("line.separator");

						String streamTitle = info.getStreamTitle();
						// A non-empty stream title is placed under the item title after a blank
						// line.
						if (streamTitle.length() > 0) {
							trackInfoTitle = item.title + newLine + newLine + streamTitle;
						} else {
							trackInfoTitle = item.title;
						}

						// Any non-zero server status counts as online.
						String status =
								(info.serverStatus != 0 ?
										getString(R.string.metadata_status_online) :
										getString(R.string.metadata_status_offline));
						shoutcast =
								status + newLine +
										getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
										getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
										getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
										getString(R.string.metadata_bitrate, info.bitrate);

						trackInfoShoutcast = shoutcast;
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// Dialog 2 is the track info dialog; onPrepareDialog copies the fields above
					// into it.
					showDialog(2);

					// A live stream that gave no stream data is recorded, so it is not fetched again.
					if (item.type.isLiveStream() && shoutcast.length() == 0 && isNewHtml(item.uri)) {
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio169230_activity_title);

		// The controls are inflated into the stub's place. If inflation returns nothing the stub
		// is hidden.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// The inflated layout keeps its own root id.
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The layout must contain the recycler view; later code uses playlistView without checking
		// it for null.
		playlistView = findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (activityIndex == -1) {
			// The class's full name is compared with the package name plus each array entry. For
			// example, the entry "Audio169230" under package com.veltafen.hosni matches this
			// class. With no match the index stays -1.
			String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
			String className = getClass().getName();
			String classNamePrefix = getPackageName() + ".";

			int index = -1;
			for (int i = 0, n = classNames.length; i < n; i++) {
				if (className.equals(classNamePrefix + classNames[i])) {
					index = i;
					break;
				}
			}
			activityIndex = index;
		}

		boolean gettingTrackInfo = false;
		// Restores the dialog, title and refresh state saved by onSaveInstanceState; a non-null
		// pending item means an info request must be resumed.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = (pendingTrackItem != null);

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingRefresh = false;
		// While the manager is already loading or expanding, its broadcast will deliver the
		// playlist, so no new request is made; only a fresh start recomputes the expandable flag,
		// and an expansion in progress shows the spinner.
		if (!Audio169230_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				needRefreshAction = true;
				// One day, or 0 while track info is being shown or fetched.
				long maxAge = (!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0);
				loadPlaylist(maxAge);
			} else {
				// Non-expandable playlists are built here from the four resource arrays. They use
				// the same id string as expandPlaylist and the modes stored in preferences.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio169230/playlist_642190_631726_169230";
				builder.buildState = Playlist.PlaylistBuilder.BuildState.FROM_RESOURCES;
				Resources resources = getResources();
				builder.addTracks(
					resources.getStringArray(R.array.Audio169230_track_files),
					resources.getStringArray(R.array.Audio169230_track_titles),
					resources.getStringArray(R.array.Audio169230_track_descriptions),
					resources.getStringArray(R.array.Audio169230_track_types));
				builder.playbackMode = Playlist.PlaybackMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistExpandable;
			}
			if (Audio169230_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adContentLayout = findViewById(R.id.contentAdLayout);
		AdManager.setupContentAd(this, adContentLayout);

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotationValue = display.getRotation();
		}

		// Tints come from the toolbar theme until onToolbarSwatchReady supplies swatch colors.
		applyColorTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once and then reused, so their content is set in
        // onPrepareDialog on every show. Dialog 2 shows track info, dialog 3 is the indeterminate
        // progress while info is fetched.
        switch (id) {
        case 2:
        	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setTitle(R.string.track_info_dialog_title);
    		builder.setView(trackInfoView)
    			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        				@Override
        				public void onClick(DialogInterface dialog, int which) {
        					// Closing the info dialog clears the flag, so it is not saved and
        					// shown again after recreation.
        					showingTrackInfo = false;
        				}
        			});
    		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
    			@Override
    			public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
    			}
    		});
    		return builder.create();
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);

            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress aborts the fetch and forgets the item. removeDialog
					// makes the next showDialog(3) build a fresh dialog and run onPrepareDialog
					// again.
					if (trackInfoTask != null) {
		            	trackInfoTask.cancel(true);
		            	trackInfoTask = null;
		            	pendingTrackItem = null;
						removeDialog(3);
		            }
				}
            });

            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
        switch(id) {
        case 2: {
        	// Skipped unless the dialog is meant to be showing and its view exists.
        	if (!showingTrackInfo || trackInfoView == null) {
        		break;
        	}

        	TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
        	if (titleTextView != null) {
        		// An empty title falls back to the no-title string rather than leaving the field
        		// blank.
        		if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
        			titleTextView.setText(trackInfoTitle);
        		} else {
        			titleTextView.setText(getString(R.string.track_has_no_title));
        		}
        	}

        	View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        	View artistLine = trackInfoView.findViewById(R.id.artist_line);
        	TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
        	// Each section (heading, divider and text) is shown only when its text is non-empty,
        	// and removed from layout otherwise.
        	if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        		if (artistHeading != null) {
            		artistHeading.setVisibility(View.VISIBLE);
        		}
        		if (artistLine != null) {
            		artistLine.setVisibility(View.VISIBLE);
        		}
        		if (artistTextView != null) {
            		artistTextView.setText(trackInfoArtist);
            		artistTextView.setVisibility(View.VISIBLE);
        		}
        	} else {
        		if (artistHeading != null) {
        			artistHeading.setVisibility(View.GONE);
        		}
        		if (artistLine != null) {
        			artistLine.setVisibility(View.GONE);
        		}
        		if (artistTextView != null) {
        			artistTextView.setVisibility(View.GONE);
        		}
        	}
        	View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        	View albumLine = trackInfoView.findViewById(R.id.album_line);
        	TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
        	if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        		if (albumHeading != null) {
        			albumHeading.setVisibility(View.VISIBLE);
        		}
        		if (albumLine != null) {
        			albumLine.setVisibility(View.VISIBLE);
        		}
        		if (albumTextView != null) {
        			albumTextView.setText(trackInfoAlbum);
        			albumTextView.setVisibility(View.VISIBLE);
        		}
        	} else {
        		if (albumHeading != null) {
        			albumHeading.setVisibility(View.GONE);
        		}
        		if (albumLine != null) {
        			albumLine.setVisibility(View.GONE);
        		}
        		if (albumTextView != null) {
        			albumTextView.setVisibility(View.GONE);
        		}
        	}
        	View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        	View yearLine = trackInfoView.findViewById(R.id.year_line);
        	TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
        	if (trackInfoYear != null && trackInfoYear.length() > 0) {
        		if (yearHeading != null) {
        			yearHeading.setVisibility(View.VISIBLE);
        		}
        		if (yearLine != null) {
        			yearLine.setVisibility(View.VISIBLE);
        		}
        		if (yearTextView != null) {
        			yearTextView.setText(trackInfoYear);
        			yearTextView.setVisibility(View.VISIBLE);
        		}
        	} else {
        		if (yearHeading != null) {
        			yearHeading.setVisibility(View.GONE);
        		}
        		if (yearLine != null) {
        			yearLine.setVisibility(View.GONE);
        		}
        		if (yearTextView != null) {
        			yearTextView.setVisibility(View.GONE);
        		}
        	}
        	View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        	View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        	TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
        	if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        		if (shoutcastHeading != null) {
        			shoutcastHeading.setVisibility(View.VISIBLE);
        		}
        		if (shoutcastLine != null) {
        			shoutcastLine.setVisibility(View.VISIBLE);
        		}
        		if (shoutcastTextView != null) {
        			shoutcastTextView.setText(trackInfoShoutcast);
        			shoutcastTextView.setVisibility(View.VISIBLE);
        		}
        	} else {
        		if (shoutcastHeading != null) {
        			shoutcastHeading.setVisibility(View.GONE);
        		}
        		if (shoutcastLine != null) {
        			shoutcastLine.setVisibility(View.GONE);
        		}
        		if (shoutcastTextView != null) {
        			shoutcastTextView.setVisibility(View.GONE);
        		}
        	}
           	View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        	View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        	TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
        	if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        		if (descriptionHeading != null) {
        			descriptionHeading.setVisibility(View.VISIBLE);
        		}
        		if (descriptionLine != null) {
        			descriptionLine.setVisibility(View.VISIBLE);
        		}
        		if (descriptionTextView != null) {
        			descriptionTextView.setText(trackInfoDescription);
        			descriptionTextView.setVisibility(View.VISIBLE);
        			final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
        			if (scrollView != null) {
        				// Scrolling is posted so it runs after the dialog has laid out the
        				// description; done at once it would scroll a view with no height.
        				scrollView.post(new Runnable() {
        					@Override
        					public void run() {
        						scrollView.scrollTo(0, trackInfoScrollY);
        					}
        				});
        			}
        		}
        	} else {
        		if (descriptionHeading != null) {
        			descriptionHeading.setVisibility(View.GONE);
        		}
        		if (descriptionLine != null) {
        			descriptionLine.setVisibility(View.GONE);
        		}
        		if (descriptionTextView != null) {
        			descriptionTextView.setVisibility(View.GONE);
        		}
        	}
        } break;
        case 3: {
        	// With no pending item, for example a restored progress dialog whose request already
        	// ended, the dialog is removed on a later turn of the main loop.
        	if (pendingTrackItem == null) {
        		if (handler != null) {
                	handler.post(new Runnable() {
        				@Override
						public void run() {
                			removeDialog(3);
                		}
                	});
        		}
				break;
        	}

        	final AudioItem item = pendingTrackItem;
        	// Live streams get stream server data unless this URI already gave none, in which case
        	// the dialog is shown at once without it.
        	if (item.type.isLiveStream()) {
	        	if (isNewHtml(item.uri)) {
					ShoutcastInfoTask task = new ShoutcastInfoTask(new TrackInfoTask.Listener() {
						@Override
						public void trackInfoReceived(String uri, ShoutcastInfo info) {
							if (item != null && item == pendingTrackItem) {
								// The empty value is passed on as null; real data also clears
								// lastBadHtml so the stream may be queried again later.
								showTrackInfo(item, ((info != null && info == ShoutcastInfo.empty()) ? null : info));
								if (info != null && info != ShoutcastInfo.empty()) {
									lastBadHtml = null;
								}
							}
						}
					});
					trackInfoTask = task;
					task.execute(item.uri);
				} else {
					showTrackInfo(item, ShoutcastInfo.empty());
				}
			} else {
				TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
					@Override
					public void trackInfoReceived(String uri, ShoutcastInfo info) {
						// Results are shown only if this item is still the pending request.
						if (item == pendingTrackItem) {
							showTrackInfo(item, info);
						}
					}
				};
				if (item.isAsset()) {
					AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
					trackInfoTask = task;
					try {
						// Asset paths are relative to the playlist folder when it is set. For
						// example, folder "music" and uri "a.mp3" open "music/a.mp3".
						String playlistPath = playlist.folder;
						String path = item.uri;
						if (playlistPath != null && !"".equals(playlistPath)) {
							path = playlistPath + "/" + path;
						}
						AssetFileDescriptor afd = getAssets().openFd(path);
						task.execute(afd);
					} catch (IOException e) {
						// If the asset cannot be opened, the request is dropped and the dialog
						// shows the item's own fields without metadata.
						e.printStackTrace();

						trackInfoTask = null;
		            	pendingTrackItem = null;

						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(item, null);
								}
							});
						}
					}
				} else {
					RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
					trackInfoTask = task;
					task.execute(item.uri);
				}
			}
        } break;
        }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// A running info task is cancelled and the service reference dropped so callbacks after
		// destruction find nothing to act on.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is forced into the toolbar as an icon. Refresh stays only for expandable
		// playlists, and a spinner requested earlier is applied now that its item exists.
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem subItem;
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu subMenu = shuffleModeItem.getSubMenu();
			if (subMenu != null) {
				// Checks the submenu entries that match the stored modes each time the menu opens.
				subItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu subMenu = repeatModeItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int resId;
				switch (repeatMode) {
				case OFF:
					resId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					resId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					resId = R.id.repeat_mode_all;
					break;
				default:
					resId = R.id.repeat_mode_off;
					break;
				}
				subItem = subMenu.findItem(resId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumedEvent = false;

		switch (item.getItemId()) {
		case R.id.refresh:
			// Refresh saves the scroll position and rebuilds the playlist from resources through
			// the manager.
			savePlaylistState();
			expandPlaylist();
			consumedEvent = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				// Playback is controlled by sending the service's own action strings as intents,
				// not by direct calls.
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			consumedEvent = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				consumedEvent = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				consumedEvent = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				consumedEvent = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			consumedEvent = true;
			break;
		case R.id.share:
			String listeningTo = "";
			boolean added = false;
			// A prepared player supplies the now-playing text, plus the URI for a remote item.
			// Otherwise the playlist's current item is described. If both give nothing, the screen
			// title is shared.
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 &&
					!title.equals(getString(R.string.no_track))) {
					listeningTo = getString(R.string.listening_to, title);
					added = true;
				}
				AudioItem playingItem = audioService.getCurrentItem();
				if (playingItem != null && playingItem.isRemote()) {
					if (added && listeningTo.length() > 0) {
						listeningTo += " ";
					}
					listeningTo += playingItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				listeningTo = buildListeningText(playlist.getCurrentItem());
			}
			if (listeningTo.length() == 0) {
				listeningTo = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
			startActivity(intent);
			consumedEvent = true;
			break;
		}

		return consumedEvent || super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Play hands this screen's playlist to the service and starts at its current
				// index, or 0 without a playlist.
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.veltafen.hosni.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.veltafen.hosni.extra.PLAYER_TYPE", 0);
				startService(intent);
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When the service plays this playlist it moves tracks itself. Otherwise only the
			// screen's selection moves and the list is redrawn, without starting playback.
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.moveToPrevious();
				RecyclerView.Adapter trackListAdapter = playlistView.getAdapter();
				if (trackListAdapter != null) {
					trackListAdapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter trackListAdapter = playlistView.getAdapter();
				if (trackListAdapter != null) {
					trackListAdapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast naming
			// the new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean consumed = true;
		// The item id is the track position set when the menu was built, and the group id picks
		// the action; -1 is left to the superclass.
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
			case 1:
				if (ringtoneMenuEnabled) {
					// Ringtone, notification and alarm actions first need write-settings access,
					// then storage permission, before setRingtone runs.
					if (!canWriteSettings()) {
						requestSettingsPermission(1, position);
						break;
					}
					requestStoragePermission(1, position);
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (!canWriteSettings()) {
						requestSettingsPermission(2, position);
						break;
					}
					requestStoragePermission(2, position);
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (!canWriteSettings()) {
						requestSettingsPermission(3, position);
						break;
					}
					requestStoragePermission(3, position);
				}
				break;
			case 4:
				if (shareMenuEnabled) {
					Intent intent = null;
					if (playlist != null) {
						// Shares the chosen track's description, falling back to the screen title
						// when it is empty.
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							String listeningTo = buildListeningText(selectedItem);
							if (listeningTo.length() == 0) {
								listeningTo = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						// Stores the item and shows the progress dialog; onPrepareDialog starts
						// the fetch.
						pendingTrackItem = selectedItem;
						showDialog(3);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					// Downloads go straight to the bound cache service, or through an intent when
					// it is not bound. Group 11 asks for autoplay and group 12 does not; live
					// streams and items that cannot be downloaded are skipped.
					AudioItem playlistItem = playlist.getItem(position);
					if (playlistItem != null &&
						playlistItem.isDownloadable() &&	!playlistItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.requestDownload(playlistItem.uri, false, true);
						} else {
							Intent intent =
								new Intent("com.example.app.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.example.app.extra.FROM_URI", playlistItem.uri);
							intent.putExtra("com.example.app.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(position);
					if (playlistItem != null &&
						playlistItem.isDownloadable() &&	!playlistItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.requestDownload(playlistItem.uri, false, false);
						} else {
							Intent intent =
								new Intent("com.example.app.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.example.app.extra.FROM_URI", playlistItem.uri);
							intent.putExtra("com.example.app.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem playlistItem = playlist.getItem(position);
					if (playlistItem != null) {
						String uri = playlistItem.uri;
						if (cacheService.cache != null && uri != null && uri.length() > 0) {
							// Only an entry that is downloading is cancelled, by an intent to the
							// file downloader.
							CacheItem.ItemStatus status = cacheService.cache.getItemStatus(uri);
							if (status == CacheItem.ItemStatus.QUEUED) {
							} else if (status == CacheItem.ItemStatus.DOWNLOADING) {
								Intent intent =
									new Intent("com.example.app.FileDownloader.action.CANCEL", null,
											cacheService.getApplicationContext(), FileDownloader.class);
								intent.putExtra("com.example.app.extra.FROM_URI", uri);
								cacheService.startService(intent);
							}
						}
					}
				}
				break;
			case 14: // Play
				playTrack(position);
				break;
			case 15:
				playTrack(position);
				break;
			case 16: // Pause
				if (audioService != null && playlist != null) {
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					// Pause and stop act only when this row is the service's current track in this
					// playlist.
					boolean isCurrentTrack = (samePlaylist && playlist.isCurrentIndex(position));
					if (isCurrentTrack) {
						audioService.resumePosition = 0;
						audioService.setResumeEnabled(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case 17: // Stop
				if (audioService != null && playlist != null) {
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					boolean isCurrentTrack = (samePlaylist && playlist.isCurrentIndex(position));
					if (isCurrentTrack) {
						audioService.resumePosition = 0;
						audioService.setResumeEnabled(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					boolean changedProgress = false;
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					boolean isCurrentTrack = (samePlaylist && playlist.isCurrentIndex(position));
					// Rewind: the current track seeks to 0. For any track the cached progress is
					// also reset when the cache service is bound, and then the rows are redrawn.
					if (isCurrentTrack) {
						audioService.resumePosition = 0;
						audioService.setResumeEnabled(false);

						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getTrackUri(position), 0);
						}
						changedProgress = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getTrackUri(position), 0);
						changedProgress = true;
					}
					if (changedProgress) {
						RecyclerView.Adapter trackListAdapter = playlistView.getAdapter();
						if (trackListAdapter != null) {
							trackListAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						// Deletes the cached copy, directly or by intent when the cache service is
						// not bound.
						if (cacheService != null) {
							cacheService.deleteItem(selectedItem.uri);
						} else {
							Intent intent =
									new Intent("com.example.app.AudioCache.action.DELETE", null,
											getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.example.app.extra.FROM_URI", selectedItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				consumed = super.onContextItemSelected(item);
				break;
			}
		} else {
			consumed = super.onContextItemSelected(item);
		}
		return consumed;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The pending item is saved so the fetch restarts in the recreated screen.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll is read from the live dialog view only while it is showing; otherwise the
		// last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is in progress until the next onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return to an expandable playlist the manager's status is read again. After an
		// expansion the playlist is expanded again, and after a save it is reloaded with a one-day
		// age limit.
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Audio169230_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The list position and player state are stored on every pause so refreshPlaylistView can
		// restore them.
		savePlaylistState();

		retainingInstance = false;
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayMode(this);

		// Binding with BIND_AUTO_CREATE creates the service if needed; the request flag stops a
		// second bind before the connection arrives.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.veltafen.hosni.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.veltafen.hosni.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Receivers are registered once per start and unregistered in onStop; the null checks
		// prevent registering twice.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.veltafen.hosni.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.veltafen.hosni.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.veltafen.hosni.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.veltafen.hosni.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.veltafen.hosni.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null) {
	            registerReceiver(audioServiceReceiver, intentFilter);
	        }
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.veltafen.hosni.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.veltafen.hosni.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	setRingtoneReceiver = new SetRingtoneReceiver();
	        if (setRingtoneReceiver != null) {
	        	registerReceiver(setRingtoneReceiver, intentFilter);
	        }
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.example.player.Audio169230.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.example.player.Audio169230.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.example.player.Audio169230.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.example.player.Audio169230.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.example.player.Audio169230.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	playlistManagerReceiver = new PlaylistManagerReceiver();
	        if (playlistManagerReceiver != null) {
	        	registerReceiver(playlistManagerReceiver, intentFilter);
	        }
		}
		refreshSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable) {
			if (!Audio169230_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}
		// Each unbind and unregister runs only when the matching flag or field says it was done,
		// and the state is reset so onStart repeats everything.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped so the next use looks them up again.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	/**
	 * Asks the manager to load the saved playlist file, passing the maximum age in milliseconds;
	 * the result arrives as a LOADED or NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long stalePlaylistMilliseconds) {
		Intent intent =
			new Intent("com.example.player.Audio169230.PlaylistManager.action.LOAD", null,
					this, Audio169230_PlaylistManager.class);
		intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", "Audio169230_playlist.json");
		intent.putExtra("com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS", stalePlaylistMilliseconds);
		startService(intent);
	}

	private void expandPlaylist() {
		Intent intent =
			new Intent("com.example.player.Audio169230.PlaylistManager.action.EXPAND", null,
					getApplicationContext(), Audio169230_PlaylistManager.class);

		// Give the PlaylistManager a playlist with the current shuffle
		// and repeat modes.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// A playlist carrying only the id and the stored modes is set as the manager's current
		// playlist before the intent carrying the resource array ids is sent.
		builder.id = "Audio169230/playlist_642190_631726_169230";
		builder.playbackMode = Playlist.PlaybackMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio169230_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.example.player.PlaylistManager.extra.FILES_RES_ID", R.array.Audio169230_track_files);
		intent.putExtra("com.example.player.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio169230_track_titles);
		intent.putExtra("com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio169230_track_descriptions);
		intent.putExtra("com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio169230_track_types);
		intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", "Audio169230_playlist.json");
		intent.putExtra("com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner stays until an EXPANDED or ERROR broadcast.
		showRefreshProgress();
	}

	private void savePlaylist() {
		Intent intent =
			new Intent("com.example.player.Audio169230.PlaylistManager.action.SAVE", null,
					this, Audio169230_PlaylistManager.class);
		intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", "Audio169230_playlist.json");
		// The manager's current playlist is set to this screen's playlist before the save intent
		// is sent.
		Audio169230_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void refreshSeekBar() {
		// Looked up on every call because onStop clears the field.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is enabled only while the service plays this playlist; its range is the
			// duration in milliseconds, so progress and position share one unit.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// The title is taken from the service only when no title view is cached, as
					// after playTrack or onStop.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentMilliseconds = audioService.getCurrentPosition();
					if (currentMilliseconds != -1) {
						seekBar.setProgress(currentMilliseconds);
						setCurrentTimeText(TimeFormat.formatMillis(currentMilliseconds));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int totalMilliseconds = audioService.getDuration();
					if (totalMilliseconds != -1) {
						setTotalTimeText(TimeFormat.formatMillis(totalMilliseconds));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Starts the one-second progress loop while playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is set on each call. Only user drags seek, and only while the
				// service still plays this playlist; the label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromuser) {
						if (fromuser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.formatMillis(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause is shown only when playing this screen's playlist; in every other case Play is
		// shown.
		boolean showPause = (playing && isPlayingCurrentPlaylist());
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTrackTitle(String text) {
		// The text is stored before the view is found, so it survives even when the view is
		// missing and is saved in onSaveInstanceState.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private void hideRefreshProgress() {
		// Removing the action view puts the plain refresh icon back.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	private void showRefreshProgress() {
		// Without a menu item yet, the request is deferred through startProgressWhenReady.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(
				refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void playTrack(int index) {
		if (playlist != null) {
			// The selection moves even when no service is bound and nothing is played.
			playlist.setCurrentIndex(index);
		}
		TrackListAdapter adapter = (TrackListAdapter)playlistView.getAdapter();
		// The item is looked up through the adapter's playlist; playback starts only if it exists
		// and the service is available.
		AudioItem selectedItem = (adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null);
		if (selectedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setResumeEnabled(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.veltafen.hosni.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the cached title view makes refreshSeekBar take the title from the service.
			trackTitleView = null;
			// If not bound, the play intent is also used to bind, and the connection callback
			// refreshes the bar.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshSeekBar();
			}
		}
	}

	private void refreshPlaylistView() {
		if (playlistView != null) {
			if (playlistView.getAdapter() == null) {
				// The adapter is created on the first call and reused after that, so rows keep
				// their listeners.
				playlistView.setAdapter(new TrackListAdapter(this, this, this, playlist));
			} else {
				TrackListAdapter adapter = (TrackListAdapter)playlistView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				// Scrolls to the first visible row stored by savePlaylistState, 0 by default.
				int firstVisibleItem = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(firstVisibleItem);
				}
			}

			if (pendingRefresh && playlist != null && audioService != null) {
				boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// The deferred start plays track 0 when the service is stopped, or when it is
				// paused on another playlist.
				if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
					playTrack(0);
				}
				pendingRefresh = false;
			}
		}
	}

	private void savePlaylistState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, as with an empty list, and is stored as 0.
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == -1) {
				firstVisibleItem = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = (preferences != null ? preferences.edit() : null);
			if (editor != null) {
				editor.putInt("listIndex", firstVisibleItem);
				if (playlist != null) {
					// Player state and current index are stored with the list position in this
					// screen's own preferences.
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Returns true if the audio service is playing this activity's playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()));
	}

	private boolean hasTelephony() {
		boolean hasTelephony = false;
		// A device whose phone type is PHONE_TYPE_NONE, such as a Wi-Fi-only tablet, reports no
		// telephony.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			hasTelephony = true;
		}
		return hasTelephony;
	}

	/**
	 * Hands the chosen track, the playlist folder and the ringtone type to SetRingtoneService. It
	 * refuses, with a toast, when external storage is not mounted read-write, when the index has
	 * no item, when the item is a live stream, or when a ringtone is asked for on a device without
	 * telephony.
	 */
	private void setRingtone(int index, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		boolean mediaAvailable = (Environment.MEDIA_MOUNTED.equals(state));
		if (mediaAvailable) {
			if (playlist != null) {
				AudioItem selectedItem = null;
				if (playlist.isValidIndex(index)) {
					selectedItem = playlist.getItem(index);
				}
				if (selectedItem != null) {
					if (!selectedItem.type.isLiveStream()) {
						if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.veltafen.hosni.SetRingtoneService.AUDIO_ITEM", selectedItem);
							intent.putExtra("com.veltafen.hosni.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.veltafen.hosni.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							String message = getString(R.string.unable_to_set_ringtone_on_wifi);
							Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						}
					} else {
						String message =
							getString(
								R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String message =
				getString(
					R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
	 * for any other value; setRingtone is called only with these three types.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String typeName = null;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeName;
	}
}
