package com.syverel.rbox;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.DateTime;
import anywheresoftware.b4a.keywords.Regex;
import anywheresoftware.b4a.objects.Timer;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4a.objects.streams.File;
import anywheresoftware.b4j.object.JavaObject;

public class rboxapp extends B4AClass.ImplB4AClass implements BA.SubDelegator {

	// ===== States =====
	public int _state_off = 0;

	// ===== Play modes =====
	public int _play_mode_automatically = 0;

	// ===== Server host =====
	public String host = "";

	// ===== Status message =====
	public String statusMessage = "";

	// ===== Storage Key =====
	public String storeTag = "";

	// ===== Current State =====
	public int state = 0;
	public boolean cacheMode = false;

	// ===== Current Cache Size =====
	public int cacheSize = 0;

	// ===== Current Track =====
	public _trackdata currentTrack = null;

	public inidata scheduleIni = null;
	public keyvaluestore settingsStore = null;
	public String cacheDir = "";
	public Timer scheduleTimer = null;
	public List adQueue = null;

	public boolean connected = false;
	public boolean isAdPlaying = false;
	public long countdownMillis = 0L;
	public long clientDateTime = 0L;

	// ===== Get Next Track =====
	public String getNextTrack() throws Exception{
		// => Out
		if(state == _state_off) {
			// While off, the ad lock is never touched.
			return "";
		}
		
		// => In
		if(cacheMode) {
			// In cache mode a call made while the lock is held still goes on when the schedule has
			// entries.
			if(isAdPlaying) {
				// ignore, ad is already running	
				if(!scheduleIni.hasEntries()) return "";
			} else {
				// Lock ad mode
				isAdPlaying = true;
				
				// Without schedule entries it reloads everything and hands over to automatic mode;
				// the lock stays set.
				if(!scheduleIni.hasEntries()) {
					// Emergency procedure if no programming
					loadSchedule();
					loadAds();
					setPlayMode(_play_mode_automatically);
					return "";
				}	
			}
		} else {
			// In online mode the lock blocks a second request until it is released.
			if(isAdPlaying) return "";// Ignore next track
			isAdPlaying = true;
		}	
		
		// => Play ad
		if(adQueue.getSize() > 0) {
			// Get Ad
			_trackdata track = (_trackdata)cloneObject(adQueue.Get(0));	
			traceLog("GetNextTrack", BA.NumberToString(adQueue.getSize()) + " ads in queue");
			// Load schedule volumes
			loadScheduleVolumes();
			loadNextTrack(track);
			return "";
		} 
		
		// => Wait
		countdownMillis = getCountdownMillis();
		// Still waiting: the lock is released so a later call can try again.
		if(countdownMillis > 0) {
			// Unlock ad mode
			isAdPlaying = false;
			return "";
		}
				
		// Online mode with no ad due hands over to automatic play; the lock stays set.
		if(!cacheMode) {
			setPlayMode(_play_mode_automatically);
			return "";
		}
		
		traceLog("GetNextTrack", "Getting a track from a schedule");
		// => Get current event
		int eventIndex = getCurrentEventIndex();
		
		// => Load schedule volumes
		loadScheduleVolumes();

		// => Total tracks
		int trackCount = (int)Double.parseDouble(scheduleIni.getValue("EVENT_" + BA.NumberToString(eventIndex), "NumberOfEntries", 
			BA.NumberToString(0)));
		
		// An event with no entries releases the lock, so the next call retries.
		if(trackCount == 0) {
			traceLog("GetNextTrack", "WARNING! The current event " + BA.NumberToString(eventIndex) + " has no tracks");
			// Unlock ad mode
			isAdPlaying = false;
			return "";
		}  
		
		// Get the current play index
		int scheduleId = (int)Double.parseDouble(scheduleIni.getValue("SCHEDULE", "ID", BA.NumberToString(0)));
		int playIndex = getPlayIndex(scheduleId, eventIndex);
		
		// Correct the play index
		playIndex++;
		// The stored index is the last entry played, so it is advanced and wrapped to
		// 1..trackCount. With 5 entries a stored 5 becomes 1, and a missing index (0) becomes 1.
		if(playIndex > trackCount) playIndex = 1;
		
		// => Build track
		_trackdata track = (_trackdata)cloneObject(buildTrack(scheduleIni, eventIndex, playIndex, true));
		
		// => Get next track
		// Check for file	
		if (!track.FileName.equals("") && File.Exists(track.Dir, track.FileName)) { 
			// => Play new track
			currentTrack = (_trackdata)cloneObject(track);
			loadNextTrack(track);
			return "";
		} else {
			// => Online mode?
			if(!cacheMode) {
				// Try again
				currentTrack = (_trackdata)cloneObject(track);
				loadNextTrack(track);
				return "";
			}
			
			// => Search for suitable track from cache folder
			if(!connected) {
				// Try again
				currentTrack = (_trackdata)cloneObject(track);
				loadNextTrack(track);
				return "";
			} else {
				// With nothing cached there is no fallback; it returns with the lock still set.
				if(cacheSize == 0) {
					if(connected){
						statusMessage = "No internet. Empty cache";
					} else {
						statusMessage = "Please wait...";
					}
					return "";
				} else {
					
					//If files exist in cache
					traceLog("GetNextTrack", "Search for random tracks from the current event...");
					
					List tracks = new List();
					tracks.Initialize();
					
					// => Search for tracks from current event
					for(int ixTrack = 1; ixTrack<=trackCount; ixTrack++) {
						// First fallback: any cached track from the current event.
						_trackdata track1 = (_trackdata)cloneObject(buildTrack(scheduleIni, eventIndex, ixTrack, false));
						
						// Check for file
						if(File.Exists(track1.Dir, track1.FileName)){
							tracks.Add(track1);
						}
					}          
				
					if(tracks.getSize() > 0){
						traceLog("GetNextTrack", "Found " + BA.NumberToString(tracks.getSize()) + " tracks. Choose random");
						_trackdata randomTrack = (_trackdata)tracks.Get(Common.Rnd(0, tracks.getSize() - 1));
						loadNextTrack(randomTrack);
						return "";
					}
					
					// => Search for tracks in schedule
					traceLog("GetNextTrack", "Search for random tracks from the current schedule...");
	
					List listOfTracks = new List();
					listOfTracks.Initialize();
			
					int numberOfEvents = (int)Double.parseDouble(scheduleIni.getValue("SCHEDULE", "NumberOfEvents", 
						BA.NumberToString(0)));
					
					// Second fallback: any cached track from any event, numbered
					// 1..NumberOfEvents.
					for(int ixEvent=1; ixEvent<=numberOfEvents; ixEvent++){
						trackCount = (int)Double.parseDouble(scheduleIni.getValue("EVENT_" + BA.NumberToString(ixEvent), "NumberOfEntries", 
							BA.NumberToString(0)));
						for(int ixTrack = 1; ixTrack<=trackCount; ixTrack++){	
							_trackdata track2 = (_trackdata)cloneObject(buildTrack(scheduleIni, ixEvent, ixTrack, false));
							
							// Check for file	
							if(File.Exists(track2.Dir, track2.FileName)){
								listOfTracks.Add(track2);
							}
						}	
					}   
					
					if(listOfTracks.getSize() > 0){
						traceLog("GetNextTrack", "Found " + BA.NumberToString(listOfTracks.getSize()) + " tracks. Choose random");
						loadNextTrack((_trackdata)listOfTracks.Get(Common.Rnd(0, listOfTracks.getSize() - 1)));
						return "";
					} else {
						traceLog("GetNextTrack", "WARNING! There are no suitable tracks in the cache");
						// Unlock ad mode
						isAdPlaying = false;
						return "";
					}
				}
			}
		}
	}

	// Get Play Index
	public int getPlayIndex(int scheduleId, int eventIndex) throws Exception {
		Map defaultIndexes = new Map();
		defaultIndexes.Initialize();
		// Stored play indexes form a map keyed by schedule ID, each holding a map keyed by event
		// index.
		Map indexes = (Map)AbsObjectWrapper.ConvertToWrapper(new Map(),
			(java.util.Map)settingsStore.getEncrypted("PlayIndex", defaultIndexes.getObject(), storeTag));
		Map defaultEventIndexes = new Map();
		defaultEventIndexes.Initialize();
		Map eventIndexes = (Map)AbsObjectWrapper.ConvertToWrapper(new Map(),
			(java.util.Map)indexes.GetDefault(scheduleId, defaultEventIndexes.getObject()));
		// Returns 0 when nothing is stored for this schedule or event.
		return (int)BA.ObjectToNumber(eventIndexes.GetDefault(eventIndex, 0));
	}
	
	public String scheduleIn(long delayMillis) throws Exception {
		traceLog("GetScheduleIn", BA.NumberToString(DateTime.GetMinute(delayMillis)) + "m" + " " +
			BA.NumberToString(DateTime.GetSecond(delayMillis)) + "s at " + DateTime.Time(clientDateTime + delayMillis));
		// Disabling, then re-enabling after the new interval, restarts the countdown from the new
		// delay.
		scheduleTimer.setEnabled(false);
		// Clamped so that a zero or negative delay still fires after 1 ms.
		if(delayMillis < 1) delayMillis = 1;
		scheduleTimer.setInterval(delayMillis);
		scheduleTimer.setEnabled(true);
		return "";
	}

	public _trackdata buildTrack(inidata schedule, int eventIndex, int playIndex, boolean isSavePlayIndex) throws Exception{		
		_trackdata track = new _trackdata();
		track.Initialize();
		
		// Values are parsed as double and then cast, so "12.0" reads as 12; non-numeric text
		// throws.
		track.ScheduleID = (int)Double.parseDouble(schedule.getValue("SCHEDULE", 
			"ID", BA.NumberToString(0)));
		track.EventIndex = eventIndex;
		track.PlayIndex = playIndex;
		track.IsSavePlayIndex = isSavePlayIndex;
		track.PlayListID = (int)Double.parseDouble(schedule.getValue("EVENT_" + BA.NumberToString(eventIndex),
			"PlaylistID" + BA.NumberToString(playIndex), BA.NumberToString(0)));
		track.CatalogID = (int)Double.parseDouble(schedule.getValue("EVENT_" + BA.NumberToString(eventIndex),
			"CatalogID" + BA.NumberToString(playIndex), BA.NumberToString(0)));
		// Length is read in seconds and stored in milliseconds, so "180.5" becomes 180500.
		track.Duration = (long)(Double.parseDouble(schedule.getValue("EVENT_" + BA.NumberToString(eventIndex), 
			"Length" + BA.NumberToString(playIndex), BA.NumberToString(0))) * 1000.0);   
		track.Title = schedule.getValue("EVENT_" + BA.NumberToString(eventIndex),
			"Title" + BA.NumberToString(playIndex), "") + " - Catalog ID: " +
			schedule.getValue("EVENT_" + BA.NumberToString(eventIndex),
			"CatalogID" + BA.NumberToString(playIndex),"");
		String pid = schedule.getValue("EVENT_" + BA.NumberToString(eventIndex),
			"Pid" + BA.NumberToString(playIndex),"");
		String uid = schedule.getValue("EVENT_" + BA.NumberToString(eventIndex),
			"Uid" + BA.NumberToString(playIndex),"");
		track.Url = "https://" + host + "/rsc/module/syverel/play/get/authTrack.cfm/playlistTrack_iid." + pid + "/uuid." + uid;
		track.Gain = Double.parseDouble(schedule.getValue("EVENT_" + BA.NumberToString(eventIndex), 
			"Gain" + BA.NumberToString(playIndex), BA.NumberToString(0)));
		track.Dir = cacheDir;
		// Cached files are named by catalog ID, which is also the cacheMap key; a missing
		// CatalogID gives "0".
		track.FileName = BA.NumberToString(track.CatalogID);
		return track;
	}
	
	/* 	
	* Check tracks from specific event, remove cached tracks whose file is older than their 'EncodingDateTime'
	* Takes into account the number of files and their duration (in case we need less)
	* Returns the list of tracks for downloading 
	*/ 
	public boolean cleaning = false;
	public Map cacheMap = null;
	public List getTracksFromEvent(inidata scheduleIni, int eventIndex, int playIndex, int tracksRequired, long totalDuration,
		boolean tracksMode) throws Exception{
		// Progress
		cleaning = true;
		long started = DateTime.getNow();
	
		// Tracks from event
		List tracks = new List();
		tracks.Initialize();
		
		// Added
		int added = 0;	
		int cachedCount = 0;
		int eventCount = (int)Double.parseDouble(scheduleIni.getValue("EVENT_" + BA.NumberToString(eventIndex), "NumberOfEntries", BA.NumberToString(0)));
		if (eventCount <= 0) {
			traceLog("GetTracksFromEvent", "Event=" + BA.NumberToString(eventIndex) + ". " + "No entries");
			cleaning = false;
			return tracks;
		}	
		// Calculate cached count
		for (int ixTrack = 1; ixTrack<=eventCount; ixTrack++){
			_trackdata track = buildTrack(scheduleIni, eventIndex, ixTrack, false);
			
			// cachedCount is used only for the log lines below.
			if(cacheMap.ContainsKey(track.FileName)) {
				cachedCount++;
			}
		}
		// Loop through tracks in event		
		int start = playIndex; // current index in playlist
		// Each entry is visited exactly once, starting at playIndex and wrapping. With 4 entries
		// and playIndex 3 the indexes are 3, 4, 1, 2.
		int finish = start + eventCount - 1; // last index to check
		long estimatedSize = 0;
		int existingTracks = 0;
		for (int ixTrack = start; ixTrack<=finish; ixTrack++){
			// Check if tracksRequired filled
			if(tracksRequired != 0 && (added >= tracksRequired)) {
				// Return calculated tracks
				break;
			}
			
			// Check if we already filled playlist with enough tracks
			if(totalDuration != 0 && (estimatedSize >= totalDuration)) {
				// Return calculated tracks
				break;
			}
		
			// Wrap the index around the event's entries
			int index = (ixTrack - 1) % eventCount + 1;
			
			// Take the track
			_trackdata track = (_trackdata)cloneObject(buildTrack(scheduleIni, eventIndex, index, false));
			
			// Check in cache
			if (!isFileAvailable(track.FileName)) {
				// Add to queue						
				tracks.Add(track);
				
				// => Update total size
				estimatedSize = estimatedSize + track.Duration;
				
				// => Update added size
				added++;
				
				// => Next field
				continue;
			} else {
				// Check modified timestamp 
				String encodingDateTime = scheduleIni.getValue("EVENT_" + BA.NumberToString(eventIndex), "EncodingDateTime" + BA.NumberToString(index), "");
				// With no encoding time the cached file is kept, and it counts toward the limits
				// only in tracksMode.
				if (encodingDateTime.equals("")) {
					// Count as existing
					if(tracksMode) {
						existingTracks++;
						estimatedSize = estimatedSize + track.Duration;
						added++;
					}
					
					// => Next field
					continue;	
				}
				// Expects a date and a time separated by a space, both parsed with the current
				// DateTime formats.
				String[] splittedDateTime = Regex.Split(" ", encodingDateTime);
				if(splittedDateTime.length < 2) {
					// Count as existing
					if(tracksMode) {
						existingTracks++;
						estimatedSize = estimatedSize + track.Duration;
						added++;
					}
					
					// => Next field
					continue;	
				}
				long fileEncoded = DateTime.DateTimeParse(splittedDateTime[0], splittedDateTime[1]);
				long fileModified = getFileLastModified(track.FileName);
				// A cached file older than its encoding time is deleted and queued to be fetched
				// again.
				if(fileModified < fileEncoded) {
					traceLog("GetTracksFromEvent", "Track " + BA.NumberToString(track.CatalogID) + " will be replaced");
					
					// If the delete fails it is only logged; the entry still leaves cacheMap and
					// the track is still queued.
					try{ 
						File.Delete(cacheDir, track.FileName);
					} catch(Exception e) {
						ba.setLastException(e);
						traceLog("GetTracksFromEvent", "WARNING! " + Common.LastException(getActivityBA()).getMessage());
					}
					
					removeFromCacheMap(track.FileName);
					
					// Update cache size
					cacheSize = cacheMap.getSize();
					
					// => Update total size
					estimatedSize = estimatedSize + track.Duration;
					
					// => Update added size
					added++;
					
					// Add track
					tracks.Add(track);					
				} else {
					if(tracksMode) {
						existingTracks++;
						estimatedSize = estimatedSize + track.Duration;
						added++;
					} 
				}				 
			}			
		}
		traceLog("GetTracksFromEvent", "Event=" + BA.NumberToString(eventIndex) + ". " + "TotalTracks=" + BA.NumberToString(eventCount));
		traceLog("GetTracksFromEvent", "Event=" + BA.NumberToString(eventIndex) + ". " + "CachedTracks=" + BA.NumberToString(cachedCount));
		traceLog("GetTracksFromEvent", "Event=" + BA.NumberToString(eventIndex) + ". " + "RequiredTracks=" + BA.NumberToString(added));
		traceLog("GetTracksFromEvent", "Event=" + BA.NumberToString(eventIndex) + ". " + "ExistingTracks=" + BA.NumberToString(existingTracks));
		traceLog("GetTracksFromEvent", "Event=" + BA.NumberToString(eventIndex) + ". " + "AddedTracks=" + BA.NumberToString(tracks.getSize()));
		long done = DateTime.getNow();
		traceLog("GetTracksFromEvent", "Done in " + BA.NumberToString(done - started) + " ms");
		cleaning = false;
		return tracks;
	}
	
	/* Check for updates */ 
	public JavaObject javaHelper = null;
	
	public void getUpdate() throws Exception {
		// A resumable sub runs at once up to its first wait, then continues later.
		new ResumableSub_GetUpdate(this).resume(ba, null);
	}

	/* Get UTC date and time */
	
	public Common.ResumableSubWrapper getUTCDateTime() throws Exception{
		ResumableSub_GetUTCDateTime res = new ResumableSub_GetUTCDateTime(this);
		res.resume(ba, null);
		// Returned as a wrapper so the caller can wait for it to complete.
		return (Common.ResumableSubWrapper) AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), res);
	}

	public String computeMd5(String input) throws Exception{
		// Wraps this instance so RunMethod calls getMD5 on it by reflection.
		javaHelper = (JavaObject) AbsObjectWrapper.ConvertToWrapper(new JavaObject(), this);
		return BA.ObjectToString(javaHelper.RunMethod("getMD5", new Object[]{input}));
	}
}
