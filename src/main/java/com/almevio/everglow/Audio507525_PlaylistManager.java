/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the branch by intent action in onHandleIntent. Each step stores a PlaylistStatus both
 * in the status field and in private shared preferences, so static checks such as
 * isLoadingOrExpanding can read progress from any context. Results go out as local broadcasts that
 * carry filename, playlist id or status extras. The static currentPlaylist links the steps: a
 * successful load or expand stores it, and a save writes it out. A cancel intent is handled in
 * onStartCommand on the main thread, where it flags the service and cancels the active loader or
 * builder.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio507525_PlaylistManager extends IntentService {

 // used as a source when saving
    private static Playlist  currentPlaylist;
    
    /**
     * Set from onStartCommand on the main thread and read on the worker thread, hence volatile.
     * Nothing in this class resets it, so once set, every later load or expand handled by the same
     * instance ends as cancelled.
     */
    private volatile  boolean  cancelled;
    
    /**
     * The builder and loader of the request in progress are kept in fields so that onStartCommand
     * and onDestroy, running on the main thread, can cancel them.
     */
    private volatile  Playlist.PlaylistBuilder  playlistExpander;
    private volatile  Playlist.PlaylistLoader  playlistLoader;
    
    /**
     * Holds the last value passed to setStatus. broadcastError and the not-loaded broadcast read
     * it as their status extra, so it must be set before they run.
     */
    private volatile PlaylistStatus  status = PlaylistStatus.UNKNOWN;
    
    private LocalBroadcastManager  localBroadcastManager;
    
    /**
     * Builds an explicit LOAD intent for this service. A max age of 0 turns off the age check in
     * loadPlaylist, so a saved file is accepted however old it is; an intent without this extra
     * gets the one-day default in onHandleIntent.
     */
    static Intent  createLoadIntent(Context context, String filename)  {

		Intent  loadIntent = new Intent(ACTION_LOAD, null, context, Audio507525_PlaylistManager.class);
		
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		
    	return loadIntent;
    }	// createLoadIntent
    
    /**
     * Returns null when the file is missing, stale or unreadable, or when the loader reports
     * cancelled or failed. Only FRESH is set on success. A failed loader sets ERROR_LOADING; a
     * cancelled one leaves the status at whatever the caller set, normally LOADING.
     */
    private Playlist  loadPlaylist(String filename, long maxAgeMilliseconds) {
    	
        // Each load replaces the loader field, so a cancel from onStartCommand reaches this
        // loader.
        playlistLoader = new Playlist.PlaylistLoader();
    	if (playlistLoader == null)  {
    		return  null;
    	}

        Playlist  playlist = null;
    	PlaylistStatus  newStatus = null;
    	
    	try {
    		// The clock is read before load runs, so the time spent loading does not count toward
    		// the file's age.
    		long  currentMillisecs = System.currentTimeMillis();

			playlistLoader.load(this, filename);
	    	if (! playlistLoader.isCancelled()) {
	    		if (!playlistLoader.hasFailed())  {
		    		// Age check example: with maxAge 86400000 (one day) and a file saved 90000000
		    		// ms ago, expiry is 90000000, which is past the limit, so the result is STALE.
		    		// A timestamp in the future gives a negative expiry, which is also STALE
		    		// unless maxAge is 0 or less.
		    		long  expiryMilliSecs = currentMillisecs - playlistLoader.timestamp;
		            if (maxAgeMilliseconds <= 0 || ((expiryMilliSecs >= 0 && (expiryMilliSecs <= maxAgeMilliseconds)))) {
		            	playlist = playlistLoader.createPlaylist(this);
		            	// FRESH is set and AudioService is told before onHandleIntent sends the
		            	// loaded broadcast.
		            	setStatus(PlaylistStatus.FRESH);
		            	AudioService.onPlaylistLoaded(playlist);
		            }
		            else  {
		            	newStatus = PlaylistStatus.STALE;
		            }
	    		}
	    		else  {
	    			newStatus = PlaylistStatus.ERROR_LOADING;
	    		}
	    	}
        }
        catch (FileNotFoundException e) {
        	newStatus = PlaylistStatus.NOT_FOUND;
		}
        catch (IOException e) {
			e.printStackTrace();
			newStatus = PlaylistStatus.ERROR_LOADING;
		}
		
        if (newStatus  != null)  {
        	setStatus(newStatus);
        }
        
        return  playlist;

    }	// loadPlaylist

	/**
	 * Reads the status that setStatus persisted, so it works from any context, even when the
	 * service is not running. Returns UNKNOWN when nothing is stored yet. The stored text is an
	 * enum name written by setStatus, and valueOf maps it back.
	 */
	static PlaylistStatus  getStatus(ContextWrapper context)  {
		
        SharedPreferences  playlistManagerSettings = 
        		context.getSharedPreferences(PREFS_NAME , Context.MODE_PRIVATE);           

        PlaylistStatus  curStatus = PlaylistStatus.UNKNOWN;
        
        if ((playlistManagerSettings != null) && playlistManagerSettings.contains(PLAYLIST_STATUS))  {
	       	String  sValue = playlistManagerSettings.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name ());
    		curStatus = PlaylistStatus.valueOf(sValue);
        }  // if ( playlistManagerSettings != null)
		
    	return  curStatus;
	}
	
    /**
     * Receivers build the action strings from this prefix to match the broadcasts this service
     * sends.
     */
    public static String  getActionPrefix()  {  	return  ACTION_PREFIX;  }
	
    /**
     * currentPlaylist is static, so a playlist set here is the one a later SAVE request writes.
     */
    static void  setCurrentPlaylist(Playlist pl)  {	currentPlaylist = pl;  }

    /**
     * Writes pl through a loader that wraps it. On success it sets SAVED and broadcasts the
     * filename. A null playlist, or a null or empty filename, skips the write and is reported as
     * ERROR_SAVING through broadcastError.
     */
    private void  savePlaylist(final Playlist pl, final String filename) {
    	
    	boolean  saved = false;
    	
    	if ((pl != null) && (filename != null) && ! "".equals(filename))  {
	        setStatus(PlaylistStatus.SAVING);
	        
	        // Stored in the field while status is SAVING, so onDestroy leaves this loader running.
	        playlistLoader = new Playlist.PlaylistLoader(pl);
	    	if (playlistLoader == null)  {
	    		return;
	    	}
	    	
		    try {
		        playlistLoader.save(this, filename);
		        saved = true;
	        } 
		    catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	
    	if (saved)  {
	        setStatus(PlaylistStatus.SAVED);
	        
   	        Intent  broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(broadcastIntent);
    	}
    	else  {    
	        setStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(filename, null);
    	}
    	
    }	// savePlaylist

    /**
     * Updates the field, then persists the enum name with commit. commit writes synchronously, so
     * a getStatus call right after this returns already sees the new value.
     */
    private void  setStatus(PlaylistStatus newStatus) {
   
    	this.status = newStatus;

    	SharedPreferences  playlistManagerSettings =  getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    	if (playlistManagerSettings != null) {

            SharedPreferences.Editor  playlistManagerEditor = 
         	        	playlistManagerSettings.edit();
    		
    		if (playlistManagerEditor != null)  {
    			
                playlistManagerEditor.putString(PLAYLIST_STATUS, newStatus.name());
                playlistManagerEditor.commit();
    		}
    		
    	}
    	
    }	// setStatus
    
    /**
     * Sends the error broadcast with the current status as its reason, so callers set the failure
     * status first. The filename and playlist id extras are added only when not null.
     */
    private  void  broadcastError(String filename, String playlistId)  {
    	
        Intent  broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)  {
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
 	   		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    	
    }	// broadcastError

    static Playlist  getCurrentPlaylist()  {	return  currentPlaylist;  }
    	
    /**
     * Like the checks below, these read the persisted status, not the field, so they work from
     * outside the service.
     */
    static boolean  isExpanding(ContextWrapper contextWrapper)  {

    	return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    	
    }	// isExpanding

    /**
     * EXPANDING counts as busy for both loading and saving, since an expand request can also save
     * its result.
     */
    static boolean  isLoadingOrExpanding(ContextWrapper contextWrapper)  {

    	boolean  bResult = false;
    	
    	PlaylistStatus  pbStatus = getStatus(contextWrapper);

    	if ((pbStatus == PlaylistStatus.LOADING) 
    	 || (pbStatus == PlaylistStatus.EXPANDING))  {
    		
    		bResult = true;
    	}

    	return  bResult;
    	
    }	// isLoadingOrExpanding

    static boolean  isSavingOrExpanding(ContextWrapper contextWrapper)  {

    	boolean  bResult = false;
    	
    	PlaylistStatus  pbStatus = getStatus(contextWrapper);

    	if ((pbStatus == PlaylistStatus.SAVING) 
    	 || (pbStatus == PlaylistStatus.EXPANDING))  {
    		
    		bResult = true;
    	}

    	return  bResult;
    	
    }	// isSavingOrExpanding
    
    
    @Override
	public void onCreate()  {
		
		super.onCreate();
		
        // Every broadcast sent from the worker thread goes through this instance. onCreate runs
        // before any onHandleIntent call, so it is always set by then.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
	}	// onCreate

    @Override
	public void onDestroy()  {
		// The loader is cancelled only when no save is in progress, so a save already under way is
		// left to finish. A running or pending builder is always cancelled.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null))  {
    		if ((playlistLoader.isRunning()) || (playlistLoader.isPending()))  {
    			playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
    		}
		}
		if (playlistExpander != null )  {
    		if (playlistExpander.isRunning() || playlistExpander.isPending())  {
    			playlistExpander.cancel();
    		}
		}
		super.onDestroy ();
	}	// onDestroy
    
    /**
     * IntentService needs this name for its worker thread.
     */
    public Audio507525_PlaylistManager() {	super("Audio507525_PlaylistManager");  }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService hands intents to this method one at a time, in the order they arrive, on
        // its worker thread.
        if (intent != null) {
            final String  action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
   	      
            	// LOADING is persisted first, so isLoadingOrExpanding reports busy while the file
            	// is read.
            	setStatus(PlaylistStatus.LOADING);
            	
                final String  filename =  intent.getStringExtra(EXTRA_FILENAME);
                final long  maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                
                Playlist  localPlaylist = null;
                
                if ((filename != null) && !"".equals(filename))  {
                	localPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
                }
                else  {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
            	// Checked after loadPlaylist returns, so a cancel that arrived during the load
            	// wins even when a playlist was read. A builder left cancelled by an earlier
            	// expand request also counts here.
            	if (cancelled 
                        || ((playlistLoader != null) && playlistLoader.isCancelled())
                        || ((playlistExpander != null) && playlistExpander.isCancelled())
                   )  {
            	            		
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
    	            return;
				}
                
                // The status extra tells receivers why the load failed: STALE, NOT_FOUND or
                // ERROR_LOADING.
                if (localPlaylist == null) {
         	        Intent  broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
                
                // The playlist becomes current before the broadcast, so receivers can fetch it
                // through getCurrentPlaylist.
                if (localPlaylist != null)  {
         	        Intent  broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(localPlaylist);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, localPlaylist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
                
            } 
            else if (ACTION_EXPAND.equals(action)) {
                
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// Expanding works from the current playlist. Without one, ERROR_EXPANDING is
            	// broadcast with a null playlist id.
            	Playlist  playlistBeforeExpanding = getCurrentPlaylist();
            	String playlistId = null;
            	boolean  bSavePlaylist = false;
            	
            	if (playlistBeforeExpanding == null)  {
            		
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError (null, playlistId);
            		
            		return;
            	}
            	else  {
            		playlistId = playlistBeforeExpanding.id;
            	}
            		
                // Each extra is a resource id of a string array and defaults to 0 when absent.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                // A null filename also passes this test, so the flag is read, and savePlaylist
                // then reports ERROR_SAVING.
                if (! "".equals (filename))  {
                	bSavePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                
                Playlist  localPlaylist = null;
                
                if (cancelled)  {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError (null, playlistId);
            		return;
                }
                else  if (playlistBeforeExpanding != null)  {
                	
            		final Resources  resources = getResources ();
                	
                	if (resources != null)  {

                    	// The new builder keeps the id and name and copies the metadata fields.
                    	// addTracks takes the four arrays in the order files, titles,
                    	// descriptions, track types.
                    	playlistExpander = new Playlist.PlaylistBuilder(playlistBeforeExpanding.id, playlistBeforeExpanding.name);
                		
                		if (playlistExpander != null)  {
                			String[]  files = resources.getStringArray (filesResId);
                	    	
                	    	String[]  titles = resources.getStringArray (titlesResId);
                	    	
                	    	String[]  descriptions = resources.getStringArray (descriptionsResId);
                	    	
                	    	String[]  trackTypes = resources.getStringArray (trackTypesResId);
                	    	
                	    	playlistExpander.description = playlistBeforeExpanding.description;
                	    	playlistExpander.category = playlistBeforeExpanding.category;
                	    	playlistExpander.author = playlistBeforeExpanding.author;
                	    	playlistExpander.version = playlistBeforeExpanding.version;
                	    	localPlaylist = playlistExpander
                	    			.addTracks(files, titles, descriptions, trackTypes)
                	    			.build();
                		}
                	}

            	}	// else if
                
            	// A cancel delivered while the builder ran is reported as CANCELLED_EXPANDING even
            	// if build returned a playlist.
            	if ((playlistExpander != null) && playlistExpander.isCancelled())  {
      				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError (null, playlistId);

    	            return;
				}
                
                if (localPlaylist != null)  {

                	// The order is EXPANDED, the AudioService hook, the broadcast, then an
                	// optional save. A save then overwrites the persisted status with SAVING and
                	// then SAVED or ERROR_SAVING, so after a save the stored status is the save's,
                	// not EXPANDED.
                	setStatus(PlaylistStatus.EXPANDED);
            		AudioService.onPlaylistExpanded(localPlaylist);
            		
            		if (localPlaylist != null)  {
	         	        Intent  broadcastIntent = new Intent();
	                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    setCurrentPlaylist(localPlaylist);
	                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, localPlaylist.id);
	                    localBroadcastManager.sendBroadcast(broadcastIntent);
            		}

            		if (bSavePlaylist)  {
            			savePlaylist(localPlaylist, filename);
            		}
                }
            	else  {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError (null, playlistId);
            	}
   
            } 
            else if (ACTION_SAVE.equals(action)) {
                
            	// Writes whatever playlist the last load, expand or setCurrentPlaylist call left
            	// in currentPlaylist.
            	setStatus(PlaylistStatus.SAVING);
            	
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);
               
            }
            else if (ACTION_CANCEL.equals(action))  {
            	
            	// cancelling is handled in onStartCommand
            	
            }
            
            return;
            
        }	// if intent !=null ...
        
    }	// onHandleIntent

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId)  {
    	// onStartCommand runs on the main thread before the intent is queued, so a cancel acts on
    	// the request being handled now and does not wait behind it. The cancel intent still goes
    	// to super, is queued, and later reaches the empty branch.
    	if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))  {
    		this.cancelled = true;
    		
    		if (playlistLoader != null)  {
    			playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
    		}
    		if (playlistExpander != null)  {
    			playlistExpander.cancel();
    		}
    		// stopSelf with no start id stops the service even with requests still queued.
    		// onDestroy then runs its own cancel checks.
    		stopSelf();
    	}
        return super.onStartCommand(intent, flags, startId);
    }	// onStartCommand
    
    /**
     * The preference key under which setStatus stores the status name, inside the PREFS_NAME file.
     */
    private static final String  PLAYLIST_STATUS = "STATUS";

    private final static   String  PREFS_NAME = "com.almevio.everglow.Audio507525.PlaylistManager" ;

    private final static   String  ACTION_PREFIX = "com.almevio.everglow.Audio507525.PlaylistManager." ;
    
    /**
     * Action and broadcast strings all start with ACTION_PREFIX. The extra keys use a separate
     * namespace.
     */
    private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
 
    private final static String EXTRA_FILENAME = "com.almevio.everglow.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_STATUS = "com.almevio.everglow.PlaylistManager.extra.STATUS";
    private final static String EXTRA_PLAYLIST_ID = "com.almevio.everglow.PlaylistManager.extra.PLAYLIST_ID";
    private final static String EXTRA_FILES_RES_ID = "com.almevio.everglow.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = "com.almevio.everglow.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID  = "com.almevio.everglow.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = "com.almevio.everglow.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_MAX_AGE_MILLISECS = "com.almevio.everglow.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.almevio.everglow.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Load, expand and save each send a success broadcast. Failures send NOT_LOADED for loads that
     * return no playlist, or ERROR with the status extra.
     */
    private final static String BROADCAST_PLAYLIST_LOADED = 
    		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = 
        	ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_PLAYLIST_EXPANDED = 
    		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private final static String BROADCAST_PLAYLIST_SAVED =
    		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private final static String BROADCAST_ERROR = 
    		ACTION_PREFIX + "broadcast.ERROR";

}	// Audio507525_PlaylistManager
