/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-app listeners through LocalBroadcastManager. Callers start it
 * with intents such as the one from createLoadIntent, and onHandleIntent dispatches them by
 * action. Cancel intents are caught earlier, in onStartCommand on the main thread, and abort the
 * running loader or builder through the shared volatile fields. Each step records a PlaylistStatus
 * both in a field and in SharedPreferences, so other components can poll it through getStatus and
 * the is... helpers. The static currentPlaylist carries the result of a load into a later expand
 * or save.
 */
package com.almevio.everglow;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio507387_PlaylistManager extends IntentService
{
  /**
   * Serves as the prefix of every action and broadcast name, and also as the name of the
   * SharedPreferences file that holds the status.
   */
  private static String PACKAGE = "com.almevio.everglow.Audio507387.PlaylistManager";

  private static final String ACTION_CANCEL = PACKAGE + ".action.CANCEL";
  private static final String ACTION_EXPAND = PACKAGE + ".action.EXPAND";
  private static final String ACTION_LOAD = PACKAGE + ".action.LOAD";
  private static final String ACTION_SAVE = PACKAGE + ".action.SAVE";

  private static final String BROADCAST_ERROR = PACKAGE + ".broadcast.ERROR";
  private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE + ".broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE + ".broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE + ".broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE + ".broadcast.PLAYLIST_SAVED";

  // The extras use a prefix without "Audio507387".
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.almevio.everglow.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_FILENAME = "com.almevio.everglow.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_FILES_RES_ID = "com.almevio.everglow.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.almevio.everglow.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_PLAYLIST_ID = "com.almevio.everglow.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.almevio.everglow.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS = "com.almevio.everglow.PlaylistManager.extra.STATUS";
  private static final String EXTRA_TITLES_RES_ID = "com.almevio.everglow.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.almevio.everglow.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  /**
   * Static, so it outlives each service instance. Loading and expanding replace it, and expanding
   * and saving read it, so an expand or save needs an earlier successful load.
   */
  private static Playlist currentPlaylist = null; // The playlist last loaded or expanded.

  /**
   * Volatile because onDestroy and onStartCommand read these on the main thread while
   * onHandleIntent changes them on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled;

  private LocalBroadcastManager broadcaster;
  /**
   * Kept as fields rather than locals so that a cancel or onDestroy can reach the work in
   * progress; savePlaylist also reuses loader for writing.
   */
  private volatile Playlist.PlaylistBuilder expander;
  private volatile Playlist.PlaylistLoader loader;

  public Audio507387_PlaylistManager()
  {
    super(Audio507387_PlaylistManager.class.getSimpleName());
  }

  public static String getPackagePrefix()
  {
    // Returns PACKAGE with a trailing dot, so a suffix can be appended directly.
    return PACKAGE + ".";
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist currentPlaylist)
  {
    Audio507387_PlaylistManager.currentPlaylist = currentPlaylist;
  }

  /**
   * Creates an intent to do the load operation on a background thread.
   *
   * @param context  The calling context.
   * @param filename The playlist pathname.
   *
   * @return An intent to perform the operation.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio507387_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without this
    // extra gets the 86400000 ms (24 hour) default in onHandleIntent.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  static PlaylistStatus getStatus(ContextWrapper context)
  {
    // Reads the value that setStatus commits, so it works from any component with a context and
    // returns UNKNOWN when nothing is stored. A stored name that is not a PlaylistStatus constant
    // makes valueOf throw IllegalArgumentException.
    PlaylistStatus ret = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs = context.getSharedPreferences(PACKAGE, Context.MODE_PRIVATE);
    if (prefs != null)
    {
      if (prefs.contains("STATUS"))
      {
        ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }

    return ret;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries the current status name so that a receiver can tell which failure led to the error,
    // for example NOT_FOUND, ERROR_SAVING or CANCELLED_LOADING.
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
    {
      broadcast.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null)
    {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(broadcast);
  }

  /**
   * Returns null on cancel, failure, stale file, missing file or I/O error. A cancel leaves the
   * status at LOADING for the caller to resolve; a failure sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAge)
  {
    Playlist ret = null;

    // Load the playlist from the file.
    loader = new Playlist.PlaylistLoader();
    if (loader != null)
    {
      try
      {
        // The time is taken before loading, so the age compares the file timestamp with the moment
        // the request started.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (loader.isCancelled() || loader.hasFailed())
        {
          // Loading was cancelled or failed.
          if (loader.hasFailed())
          {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return ret;
        }
        // Example: with maxAge 86400000 and a timestamp 90000000 ms before now, fileAge is
        // 90000000, which is above maxAge, so the result is STALE. A timestamp in the future gives
        // a negative age and is also STALE.
        long fileAge = now - loader.timestamp;
        if(maxAge > 0 && (fileAge < 0 || fileAge > maxAge))
        {
          // The playlist is too old.
          setStatus(PlaylistStatus.STALE);
          return ret;
        }
        // A Playlist is built and handed to AudioService only after the cancel, failure and age
        // checks have all passed.
        ret = loader.createPlaylist(this);

        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(ret);
      }
      catch(FileNotFoundException e)
      {
        // A missing file is reported as NOT_FOUND, kept apart from ERROR_LOADING, which covers
        // other I/O errors.
        ret = null;
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch(IOException e)
      {
        e.printStackTrace();
        ret = null;
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return ret;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A save reuses the loader field, so it is left alone while saving and the write can finish.
    // Otherwise a running or pending load is marked cancelled.
    if ((status != PlaylistStatus.SAVING) &&
        (loader != null) && (loader.isRunning() || loader.isPending()))
    {
      loader.state = Playlist.PlaylistLoader.State.CANCELLED; // Abort loading.
    }

    if ((expander != null) && (expander.isRunning() || expander.isPending()))
    {
      expander.cancel(); // Abort expanding.
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      String filename = "";

      if (ACTION_LOAD.equals(action))
      {
        // Status is set before the filename is checked, so an empty request still passes through
        // LOADING on its way to ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);
        filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if (filename == null || "".equals(filename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // The cancel check comes before the null check, so a request cancelled after the file
          // was read is still reported as CANCELLED_LOADING rather than as loaded.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
          {
            // ACTION_CANCEL was received, or the loading or expanding was aborted.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null)
          {
            // We loaded the playlist successfully.
            if (playlist != null)
            {
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // Stored before broadcasting, so a receiver reacting to PLAYLIST_LOADED already sees
              // the new playlist through getCurrentPlaylist.
              currentPlaylist = playlist;
              broadcast.putExtra(EXTRA_FILENAME, filename);
              broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcaster.sendBroadcast(broadcast);
            }
          }
          else
          {
            // We did not load the playlist successfully.
            // Send a broadcast intent to notify listeners that we did not load the playlist successfully.
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Here status is whatever loadPlaylist left, which is NOT_FOUND, STALE or
            // ERROR_LOADING, because cancelled loads take the branch above.
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcast);
          }
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);

        // Taken once, so the expand works on a single snapshot even if currentPlaylist is replaced
        // while it runs.
        Playlist basePlaylist = currentPlaylist;
        Playlist expandedPlaylist = null;
        if (basePlaylist != null)
        {
          String playlistId = basePlaylist.id;

          // Each id defaults to 0, which is not a valid resource id, so callers must supply all
          // four arrays for getStringArray to succeed.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          filename = intent.getStringExtra(EXTRA_FILENAME);

          // Saving needs both a filename and the SAVE_AFTER_EXPANDING flag. A null filename passes
          // this empty check, but savePlaylist then rejects it and reports ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(filename);
          saveAfterExpanding = saveAfterExpanding && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          // Build the expanded playlist.
          if(cancelled)
          {
            // ACTION_CANCEL was received. The expanding was aborted.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, basePlaylist.id);
            return;
          }
          else if (basePlaylist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // Create a playlist builder.
              expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
              if (expander != null)
              {
                // Load the resources.
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);

                // Copy the loaded metadata.
                expander.description = basePlaylist.description;
                expander.author = basePlaylist.author;
                expander.copyright = basePlaylist.copyright;
                expander.version = basePlaylist.version;

                // Build the expanded playlist.
                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // The builder's own cancel flag is checked first, so a cancel during the build reports
          // CANCELLED_EXPANDING even when a playlist was produced.
          if((expander != null) && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);

            if (expandedPlaylist != null)
            {
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // Replaced before broadcasting, as after a load, so receivers and a following save
              // see the expanded playlist.
              currentPlaylist = expandedPlaylist;
              broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcaster.sendBroadcast(broadcast);
            }
            if(saveAfterExpanding)
            {
              // The save runs on this same worker thread, so within one request status goes from
              // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
              savePlaylist(expandedPlaylist, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          // No base playlist was loaded.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever currentPlaylist holds. With no loaded playlist, or with no filename,
        // savePlaylist reports ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // Do nothing. We handle ACTION_CANCEL in onStartCommand().
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Handle the ACTION_CANCEL intent immediately.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
    {
      cancelled = true;
      if (loader != null)
      {
        // Abort the loader.
        loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      }
      if (expander != null)
      {
        // Abort the expander.
        expander.cancel();
      }
      // stopSelf ends the service, and onDestroy then repeats the abort for any work still running
      // or pending. The cancel intent is still passed on and queued, where onHandleIntent ignores
      // it.
      stopSelf();
    }

    return super.onStartCommand(intent, flags, startId);
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && !"".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);
      // Here the loader wraps an existing playlist for writing rather than reading a file.
      loader = new Playlist.PlaylistLoader(playlist);
      if(loader == null)
      {
        return;
      }
      try
      {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);

        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
        return;
      }
      catch(IOException e)
      {
        e.printStackTrace();
      }
    }
    // Reached when the playlist or filename is null or empty, or when the write threw IOException.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void setStatus(PlaylistStatus s)
  {
    status = s;

    // commit writes synchronously, so the status is stored before the next step or broadcast and
    // getStatus callers read the latest value.
    SharedPreferences prefs = getSharedPreferences(PACKAGE, Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", s.name());
        editor.commit();
      }
    }
  }
}
