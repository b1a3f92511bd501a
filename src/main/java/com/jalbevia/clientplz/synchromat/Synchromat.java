package com.jalbevia.clientplz.synchromat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import com.jalbevia.api.ApiEngineProgressHandler;
import com.jalbevia.api.ApiEngineResult;
import com.jalbevia.api.auth.AuthCredentials;
import com.jalbevia.clientplz.api.JalbeviaApiModule;
import com.jalbevia.clientplz.data.LinkedAccountData;
import com.jalbevia.clientplz.data.PicData;
import com.jalbevia.clientplz.data.SharingServicesData;
import com.jalbevia.clientplz.database.DatabasePlz;
import com.jalbevia.clientplz.prefs.PrefsPlz;
import com.jalbevia.clientplz.service.ServicePlz;
import com.jalbevia.clientplz.stats.ClientProgressStats;
import com.jalbevia.clientplz.util.ServiceLogoCacheUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A central package for all network activity.
 */
public class Synchromat {
	private static final String TAG = "Synchromat";

	/**
	 * Eight hours: 8 * 3600 * 1000 = 28,800,000 ms. The product is computed as int and then
	 * widened, which fits.
	 */
	private static final long GET_FRIEND_INFO_INTERVAL = 8 * 3600 * 1000;
	
	public static final String INTENT_AUTH_CHANGED = "com.jalbevia.clientplz.ClientPlzAuthChanged";

	// two days
	private static final long APP_OPENED_IDLE_THRESHOLD = 2 * 24 * 3600 * 1000;
	// one hour
	private static final long POST_LINK_ACCOUNT_THRESHOLD = 3600 * 1000;

	private Context context;
	private DatabasePlz dbPlz;
	private JalbeviaApiModule apiPlz;
	private ConnectivityManager connMan;
	private AuthCredentials authPlz;
	private final SharedPreferences prefs;
	private SynchromatStatsHook statsHook;
	private SynchromatEventListener eventListener;
	/**
	 * Guards uploadStatsMap and the fields of every ClientProgressStats in it.
	 */
	private ReentrantLock statsLock;
	private HashMap<Long, ClientProgressStats> uploadStatsMap;

	// executors
	private ExecutorService uploadExecutor;
	private ExecutorService cacheExecutor;

	/**
	 * Constructor.
	 */
	public Synchromat(Context context, DatabasePlz dbPlz, JalbeviaApiModule apiPlz,
			ConnectivityManager connMan, SharedPreferences prefs,
			SynchromatStatsHook statsHook, SynchromatEventListener eventListener) {
		this.context = context;
		this.dbPlz = dbPlz;
		this.apiPlz = apiPlz;
		this.connMan = connMan;
		this.authPlz = null;
		this.prefs = prefs;
		this.statsHook = statsHook;
		this.eventListener = eventListener;
		this.statsLock = new ReentrantLock();
		this.uploadStatsMap = new HashMap<Long, ClientProgressStats>();

		// Each executor has a single thread, so its tasks run one at a time in submission order.
		this.uploadExecutor = Executors.newSingleThreadExecutor();
		this.cacheExecutor = Executors.newSingleThreadExecutor();

		// clear any work flags from the database.
		this.dbPlz.updatePicsClearWorkFlags();
	}

	/**
	 * The user ID for the current account.
	 */
	private String userId;

	public String getUserId() {
		return this.userId;
	}

	/**
	 * common reachability check.
	 */
	private boolean connectionIsUp() {
		NetworkInfo netInfo = connMan.getActiveNetworkInfo();
		// No active network gives null, which counts as down.
		return (netInfo != null ? netInfo.isConnected() : false);
	}

	/**
	 * loads up the auth token.
	 */
	public void setAuthPlz(AuthCredentials authPlz) {
		// Broadcasts on every call, even if the credentials are the same or null.
		this.authPlz = authPlz;
		// broadcast the auth change
		Intent authChangedBroadcast = new Intent(INTENT_AUTH_CHANGED);
		context.sendBroadcast(authChangedBroadcast);
	}

	/**
	 * Stores a new C2DM registration ID and syncs it.
	 */
	public void setC2DMRegistrationID(String registrationID) {
		String currentID = PrefsPlz.getC2DMIdentifier(prefs);
		// Acts only on a new non-null ID. Clearing the synced flag lets runUpkeepOnce retry if
		// this attempt is skipped or fails.
		if (null != registrationID && !registrationID.equals(currentID)) {
			Log.d(TAG, "New C2DM registration ID.");
			PrefsPlz.setC2DMIdentifier(prefs, registrationID);
			PrefsPlz.setIsC2DMSynced(prefs, false);
			synchC2DM();
		}
	}

	/**
	 * Marks the push registration as synced on success.
	 */
	private ApiEngineProgressHandler registerPushHandler = new ApiEngineProgressHandler() {
		@Override
		public void handleResult(ApiEngineResult result) {
			try {
				if (apiPlz.resultIsOk(result)) {
					// Only an ok result marks the ID synced. Failures leave it false for the next
					// upkeep.
					PrefsPlz.setIsC2DMSynced(prefs, true);
					Log.d(TAG, "registerPush success.");
				} else {
					Log.d(TAG, "registerPush failed: " + result.resultObject);
				}
			} catch (Exception e) {
				Log.e(TAG, "registerPushHandler", e);
			}
		}
	};

	public void synchC2DM() {
		// Skips silently without auth or network. The synced flag stays false.
		if (null != authPlz && connectionIsUp()) {
			String registrationID = PrefsPlz.getC2DMIdentifier(prefs);
			if (null != registrationID && registrationID.length() > 0) {
				this.apiPlz.registerForPush(registrationID, "rangefinder",
						"android", false, PrefsPlz.getDeviceUUID(prefs),
						authPlz, registerPushHandler);
			}
		}
	}

	/*
	 * Stores the user ID and the linked accounts from the account info.
	 */
	private ApiEngineProgressHandler getAccountInfoHandler = new ApiEngineProgressHandler() {
		@Override
		public void handleResult(ApiEngineResult result) {
			try {
				if (apiPlz.resultIsOk(result)) {
					Log.d(TAG, "AccountInfo: " + result.resultObject);
					// A result that isn't a JSONObject throws here, and the catch below logs it.
					JSONObject resultJSON = (JSONObject) result.resultObject;
					if (resultJSON.has("value")) {
						JSONObject valueJSON = resultJSON
								.getJSONObject("value");
						// A missing user_id sets userId to null. A missing "value" leaves it
						// unchanged.
						userId = valueJSON.optString("user_id", null);
						JSONArray linkedJSON = valueJSON
								.getJSONArray("linked_accounts");
						ArrayList<LinkedAccountData> linkedAccounts = new ArrayList<LinkedAccountData>();
						for(int i = 0; i < linkedJSON.length(); i++) {
							LinkedAccountData linkedData = new LinkedAccountData(linkedJSON.getJSONObject(i));
							linkedAccounts.add(linkedData);
						}
						dbPlz.insertLinkedAccounts(linkedAccounts, true);
					}
				} else {
					Log.d(TAG, "getAccountInfo failed: " + result.resultObject);
				}
				// The listener hears about every ok or failed attempt, but not when parsing
				// throws.
				if(eventListener != null) {
					eventListener.onLinkedAccountsChanged();
				}
			} catch (Exception e) {
				Log.e(TAG, "getAccountInfoHandler", e);
			}
		}
	};

	/*
	 * Pull down the account info.
	 */
	public void synchAccountInfo() {
		if (connectionIsUp() && authPlz != null) {
			apiPlz.getAccountInfo(authPlz, getAccountInfoHandler);
		}
	}

	/*
	 * Pull down the sharing services and cache their icons.
	 */
	public void synchSharingServices() {
		if (connectionIsUp()) {
			apiPlz.getSharingServices(authPlz, new ApiEngineProgressHandler() {
				@Override
				public void handleResult(ApiEngineResult result) {
					try {
						if (apiPlz.resultIsOk(result)) {
							JSONObject resultJSON = (JSONObject) result.resultObject;
							if (resultJSON.has("value")) {
								JSONArray valueJSON = resultJSON
										.getJSONArray("value");
								ArrayList<SharingServicesData> services = new ArrayList<SharingServicesData>();
								for (int i = 0; i < valueJSON.length(); i++) {
									JSONObject jsonObject = valueJSON
											.getJSONObject(i);
									SharingServicesData service = new SharingServicesData(
											jsonObject);
									services.add(service);
								}
								dbPlz.insertSharingServices(services);
								// kick off the icon acquisition
								cacheServiceIcons(services);
								// Returning skips the failure log, which is reached only when
								// "value" is missing. A non-ok result logs nothing.
								return;
							}
							Log.d(TAG, "synchSharingServices failed: "
									+ result.resultObject);
						}
					} catch (Exception e) {
						Log.e(TAG, "synchSharingServices: handleResult", e);
					}
				}
			});
		}
	}

	/**
	 * Iterates over the provided list of services.
	 * 
	 * Downloads the icon data if necessary, then saves the bytes to disk.
	 * 
	 * Sends an intent relaying the fact.
	 */
	private void cacheServiceIcons(List<SharingServicesData> services) {
		for (SharingServicesData data : services) {
			final String url = data.getIconURL();
			final String serviceType = data.getServiceType();
			try {
				// The cache check runs on this thread. Only services with no cached logo are
				// downloaded, on cacheExecutor.
				if (null == ServiceLogoCacheUtil.getLogo(context, serviceType)) {
					// need to cache.
					Runnable runnable = new Runnable() {
						@Override
						public void run() {
							try {
								URL contentUrl = new URL(url);
								InputStream is = (InputStream) contentUrl
										.getContent();
								// The whole icon is buffered in memory before it is saved.
								byte[] buffer = new byte[8192];
								ByteArrayOutputStream output = new ByteArrayOutputStream();
								int bytesRead;
								// Chomp up in 8k chunks.
								try {
									while ((bytesRead = is.read(buffer)) != -1)
										output.write(buffer, 0, bytesRead);
								} finally {
									is.close();
								}
								// save these suckers to disk.
								ServiceLogoCacheUtil.saveLogo(context,
										output.toByteArray(), serviceType);
								
								// send the update nudge.
								Intent logoUpdated = new Intent(ServicePlz.INTENT_SERVICE_LOGO_UPDATED);
								logoUpdated.putExtra(ServicePlz.EXTRA_SERVICE_TYPE, serviceType);
								// Sent only after a successful save. Any failure is logged and no
								// broadcast is sent.
								context.sendBroadcast(logoUpdated);
							} catch (Exception e) {
								Log.e(TAG, "cacheServiceIcons Runnable", e);
							}
						}
					};
					cacheExecutor.execute(runnable);
				}
			} catch (IOException e) {
				Log.e(TAG, "cacheServiceIcons", e);
			}
		}
	}

	/**
	 * called by the service when alarm fires.
	 * 
	 * @return the number of (unfinished) tasks we kicked off
	 */
	public synchronized int runUpkeepOnce() {
		// synchronized, so two upkeep runs never interleave. Returns 0 when signed out or offline,
		// but the stats update below is still sent.
		int picCount = 0;
		if(null != this.authPlz && connectionIsUp()) {
			// Get a list of pics with a desired flag not yet done or in progress
			ArrayList<PicData> pics = dbPlz.getPicsNeedingWork();
			picCount = pics.size();
			Log.d(TAG, "upkeep: " + picCount);

			// do some state machine magic on them.
			for(PicData pic : pics) {
				nudgePic(pic);
			}
			
			// If registration was changed, try to sync that
			if (!PrefsPlz.getIsC2DMSynced(prefs)) {
				synchC2DM();
			}
		} else {
			Log.d(TAG, "upkeep: no connection");
		}
		sendUploadStatsUpdate();
		return picCount;
	}
	
	/**
	 * New entries start at 0 of 1 byte, so the progress ratio never divides by zero before real
	 * totals arrive.
	 */
	private ClientProgressStats getUploadStatsForDBID(long dbID, boolean createIfNeeded) {
		boolean sendUpdate = false;
		statsLock.lock();
		ClientProgressStats stats;
		try {
			stats = uploadStatsMap.get(dbID);
			if(stats == null && createIfNeeded) {
				stats = new ClientProgressStats(0, 1);
				uploadStatsMap.put(dbID, stats);
				sendUpdate = true;
			}
		} finally {
			statsLock.unlock();
		}
		// this goes outside the lock so we don't double lock.
		if(sendUpdate) {
			// The hook is called after unlocking, so it never runs while statsLock is held.
			sendUploadStatsUpdate();
		}
		return stats;
	}
	
	private void updateProgressStats(ClientProgressStats stats, long bytesWritten, long bytesExpected) {
		statsLock.lock();
		try {
			stats.bytesWritten = bytesWritten;
			stats.bytesExpected = bytesExpected;
		} catch(Exception e) {
			Log.e(TAG, "updateProgressStats", e);
		} finally {
			statsLock.unlock();
		}
		sendUploadStatsUpdate();
	}
	
	private void finishProgressStats(ClientProgressStats stats) {
		// enter the lock, handling an exception on acquire? Whatever.
		statsLock.lock();
		try {
			stats.finished = true;
			// areAllUploadsFinished locks again. This works because a ReentrantLock can be
			// re-entered by the thread that holds it.
			if(areAllUploadsFinished()) {
				// sweet! clear out the map.
				uploadStatsMap.clear();
			}
		} catch(Exception e) {
			Log.e(TAG, "finishedProgressStats", e);
		} finally {
			statsLock.unlock();
		}
		sendUploadStatsUpdate();
	}
	
	private void sendUploadStatsUpdate() {
		if(this.statsHook != null) {
			long totalUploads = 0;
			long finishedUploads = 0;
			float currentProgress = 0.0f;
			// enter the lock, handling an exception on acquire? Whatever.
			statsLock.lock();
			try {
				// finishedUploads never exceeds totalUploads, because both come from the same
				// locked snapshot.
				totalUploads = uploadStatsMap.size();
				for(ClientProgressStats stats : uploadStatsMap.values()) {
					if(stats.finished) {
						finishedUploads++;
					} else {
						if(stats.bytesWritten > 0) {
							// Only the last unfinished entry with bytes written counts, in HashMap
							// order. For example, 600 of 1200 bytes gives 0.5. Float division by a
							// zero bytesExpected gives Infinity rather than throwing.
							currentProgress = (float) stats.bytesWritten / stats.bytesExpected;
						}
					}
				}
			} catch(Exception e) {
				Log.e(TAG, "sendUploadStatsUpdate", e);
			} finally {
				statsLock.unlock();
			}

			// send the update through the hook
			statsHook.uploadStatsChanged(totalUploads, finishedUploads, currentProgress);
		}
	}
	
	/** tests if all the pics are done with uploading. */
	private boolean areAllUploadsFinished() {
		// An empty map reports true.
		boolean result = true;
		// enter the lock, handling an exception on acquire? Whatever.
		statsLock.lock();
		try {
			Iterator<ClientProgressStats> iterator = uploadStatsMap.values().iterator();
			while(iterator.hasNext()) {
				ClientProgressStats stats = iterator.next();
				if(!stats.finished) {
					result = false;
					break;
				}
			}
			return result;
		} catch(Exception e) {
			Log.e(TAG, "areAllUploadsFinished()");
			return result;
		} finally {
			statsLock.unlock();
		}
	}

	/**
	 * Given a dbID, nudge that sucker until it matches the desired state.
	 */
	private void nudgePic(long dbID) {
		// Every nudge for this pic runs in one transaction. A missing pic still commits.
		dbPlz.beginTransaction();
		Log.d(TAG, "nudgePic 1");
		try {
			// retrieve all the info we need for deciding action.
			PicData picData = dbPlz.getPicDataForDBID(dbID);
			Log.d(TAG, "nudgePic 0a");
			if (null != picData) {
				nudgePic(picData);
			}
			dbPlz.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(TAG, "nudgePic", e);
		} finally {
			dbPlz.endTransaction();
		}
	}

	private void nudgePic(PicData pic) {
		// desired flags that are neither done nor in progress.
		// 1: create, 2: upload, 4: accept, 8: cancel
		long neededFlags = pic.desiredFlags & ~(pic.flags | pic.workFlags);
		// Create goes alone because the other steps need the server pic ID. Its callback nudges
		// again.
		if ((neededFlags & PicData.FLAG_CREATE) != 0) {
			// *needs* to be create()ed. ignore others.
			createPic(pic.dbID);
		} else {
			if ((neededFlags & PicData.FLAG_UPLOAD) != 0) {
				// needs to be uploaded.
				uploadPic(pic.dbID);
			}
			if ((neededFlags & PicData.FLAG_ACCEPT) != 0) {
				// needs to be published.
				acceptPic(pic.dbID, pic.info);
			}
			if ((neededFlags & PicData.FLAG_CANCEL) != 0) {
				// needs to be removed.
				cancelPic(pic.dbID);
			}
		}
	}

	/**
	 * Adds a pic to the local db.
	 */
	public long addPic(String picPath) {
		// Stays -1 if the insert throws.
		long dbID = -1;
		dbPlz.beginTransaction();
		try {
			dbID = dbPlz.insertPicWithPath(picPath);
			dbPlz.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(TAG, "addPic", e);
		} finally {
			dbPlz.endTransaction();
		}
		return dbID;
	}

	/**
	 * Creates the pic on the server, and sends the API id back down.
	 */
	private void createPic(final long dbID) {
		Log.d(TAG, "cp 1");
		dbPlz.beginTransaction();
		Log.d(TAG, "cp 2");
		try {
			PicData picData = dbPlz.getPicDataForDBID(dbID);
			// Skips a pic that is already created. Going by the calls in this class, the first
			// mask is cleared and the second is set.
			if ((picData.flags & PicData.FLAG_CREATE) == 0) {
				// when this is done, nudge it really fast to move it to
				// uploading.
				dbPlz.updatePicDesiredFlags(dbID, 0,
						PicData.FLAG_CREATE);
				if (connectionIsUp()) {
					// The work flag is set before the request so upkeep won't resend while it is
					// in flight. The callback clears it whatever the outcome.
					dbPlz.updatePicWorkFlags(dbID, 0,
							PicData.FLAG_CREATE);
					apiPlz.createPic(authPlz, new ApiEngineProgressHandler() {
						@Override
						public void handleResult(ApiEngineResult result) {
							dbPlz.beginTransaction();
							try {
								dbPlz.updatePicWorkFlags(dbID,
										PicData.FLAG_CREATE, 0);
								if (apiPlz.resultIsOk(result)) {
									JSONObject jsonResult = (JSONObject) result.resultObject;
									Log.d(TAG, "create pic result: " + jsonResult.toString());
									JSONObject jsonValue = jsonResult.getJSONObject("value");
									// get the pic ID and move this sucker on!
									if(jsonValue.has("pic_id")) {
										long picID = jsonValue.getLong("pic_id");
										dbPlz.updatePicSetPicID(dbID, picID);
										dbPlz.updatePicFlags(dbID, 0, PicData.FLAG_CREATE);
										// Nudges again right away, so the upload starts without
										// waiting for the next alarm.
										nudgePic(dbID);
									}
								} else {
									Log.d(TAG, "createPicHandler failed.");
								}
								dbPlz.setTransactionSuccessful();
							} catch (Exception e) {
								Log.e(TAG,
										"createPicHandler", e);
							} finally {
								dbPlz.endTransaction();
							}
						}
					});
				}
			}
			dbPlz.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(TAG, "createPic", e);
		} finally {
			dbPlz.endTransaction();
		}
	}

	/**
	 * Launches the pic on its journey, out into the world.
	 */
	public void acceptPic(final long dbID, String info) {
		// transactional setup
		dbPlz.beginTransaction();
		try {
			// ensure it is created
			createPic(dbID);
			// set its desired state to accepted
			dbPlz.updatePicDesiredFlags(dbID, PicData.FLAG_CANCEL,
					PicData.FLAG_ACCEPT);
			dbPlz.updatePicSetInfo(dbID, info);
			// get its ID, to accept it.
			PicData picData = dbPlz.getPicDataForDBID(dbID);
			// The ID is set only after create succeeds. Until then, the desired flags make the
			// create callback's nudge come back here.
			if (picData.id > 0) {
				// send out the accept path.
				if (connectionIsUp()) {
					// set the work flag
					dbPlz.updatePicWorkFlags(dbID, 0, PicData.FLAG_ACCEPT);
					apiPlz.acceptPic(picData.id, info, authPlz, new ApiEngineProgressHandler() {
						@Override
						public void handleResult(ApiEngineResult result) {
							dbPlz.beginTransaction();
							try {
								dbPlz.updatePicWorkFlags(dbID,
										PicData.FLAG_ACCEPT, 0);
								if (apiPlz.resultIsOk(result)) {
									dbPlz.updatePicFlags(dbID, 0,
											PicData.FLAG_ACCEPT);
								}
								dbPlz.setTransactionSuccessful();
							} catch (Exception e) {
								Log.e(TAG, "acceptPicHandler", e);
							} finally {
								dbPlz.endTransaction();
							}
						}
					});
					// kick off the upload too
					uploadPic(dbID);
				}
			}
			dbPlz.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(TAG, "acceptPic", e);
		} finally {
			dbPlz.endTransaction();
		}
		// send the stats updater along, to let the app know it can clear.
		this.sendUploadStatsUpdate();
	}

	/**
	 * Pull down the pic.
	 */
	public void cancelPic(final long dbID) {
		dbPlz.beginTransaction();
		try {
			PicData picData = dbPlz.getPicDataForDBID(dbID);
			// set desired to cancel-only.
			dbPlz.updatePicDesiredFlags(dbID, PicData.FLAG_ACCEPT,
					PicData.FLAG_CANCEL);
			// Without a server ID, only the desired flags change.
			if (picData.id > 0) {
				// do a cancel fire.
				if (connectionIsUp()) {
					// set work flag, for dedupe'ing
					dbPlz.updatePicWorkFlags(dbID, 0, PicData.FLAG_CANCEL);
					apiPlz.cancelPic(picData.id, authPlz, new ApiEngineProgressHandler() {
						@Override
						public void handleResult(ApiEngineResult result) {
							dbPlz.beginTransaction();
							try {
								dbPlz.updatePicWorkFlags(dbID, PicData.FLAG_CANCEL, 0);
								if (apiPlz.resultIsOk(result)) {
									dbPlz.updatePicFlags(dbID, 0, PicData.FLAG_CANCEL);
								}
								dbPlz.setTransactionSuccessful();
							} catch (Exception e) {
								Log.e(TAG, "cancelPicHandler", e);
							} finally {
								dbPlz.endTransaction();
							}
						}
					});
				}
			}
			dbPlz.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(TAG, "acceptPic", e);
		} finally {
			dbPlz.endTransaction();
		}
	}

	/**
	 * Uploads the picture at the specified location, to the server.
	 */
	private void uploadPic(final long dbID) {
		dbPlz.beginTransaction();
		try {
			PicData picData = dbPlz.getPicDataForDBID(dbID);
			// Skips a pic that is already uploaded or uploading.
			if (((picData.flags | picData.workFlags) & PicData.FLAG_UPLOAD) == 0) {
				dbPlz.updatePicDesiredFlags(dbID, 0, PicData.FLAG_UPLOAD);
				if (null != picData && connectionIsUp()) {
					// validate that we can read the file off disk.
					String mountState = Environment.getExternalStorageState();
					// A read-only mount is enough, because the file is only read.
					if (Environment.MEDIA_MOUNTED.equals(mountState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(mountState)) {
						final File picFile = new File(picData.path);
						if (!picFile.exists()) {
							Log.d(TAG, String.format("pic file at %s does not exist, adding error flag.", picData.path));
							// Flag 16 marks the missing file. No work flag or stats entry is
							// created.
							dbPlz.updatePicFlags(dbID, 0, PicData.FLAG_ERROR);
						} else {
							// mark the upload as in progress
							dbPlz.updatePicWorkFlags(dbID, 0, PicData.FLAG_UPLOAD);
							// The entry is created before the request, so the hook counts this
							// upload in the total right away.
							final ClientProgressStats stats = getUploadStatsForDBID(dbID, true);
							apiPlz.setPicFile(picData.id, picData.path, authPlz, uploadExecutor, new ApiEngineProgressHandler() {
								@Override
								public void handleProgress(ProgressDirection direction, long bytesWritten,
										long totalBytesWritten, long totalBytesExpected) {
									switch(direction) {
									case Send:
										// Only send progress is tracked, using running totals
										// rather than per-chunk counts.
										updateProgressStats(stats, totalBytesWritten, totalBytesExpected);
										break;
									default:
										break;
									}
								}
								@Override
								public void handleResult(ApiEngineResult result) {
									dbPlz.beginTransaction();
									try {
										dbPlz.updatePicWorkFlags(dbID, PicData.FLAG_UPLOAD, 0);
										if (apiPlz.resultIsOk(result)) {
											dbPlz.updatePicFlags(dbID, 0, PicData.FLAG_UPLOAD);
										}
										dbPlz.setTransactionSuccessful();
									} catch (Exception e) {
										Log.e(TAG, "setPicHandler", e);
									} finally {
										dbPlz.endTransaction();
									}
									// Runs whether the upload succeeded or failed; only a success deletes the file.
									String picFilePath = picFile.getAbsolutePath();
									// only delete if it's a temporary file.
									if(apiPlz.resultIsOk(result) && (picFilePath.endsWith(".upload") || picFilePath.endsWith(".aviary"))) {
										// temporary image - go ahead and clean up from the cache 
										Log.d(TAG, "Deleting temp file " + picFile);
										// A failed upload keeps the file, so the upkeep's retry can send it.
										picFile.delete();
									}
									// done with it. stat check, etc.
									finishProgressStats(stats);
								}
							});
						}
					}
				}
			}
			dbPlz.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(TAG, "uploadPic", e);
		} finally {
			dbPlz.endTransaction();
		}
		// Reported after the commit, even when nothing was started.
		this.sendUploadStatsUpdate();
	}

	/**
	 * Notified after every account info result that is parsed without an exception, ok or not.
	 */
	public static interface SynchromatEventListener {
		public void onLinkedAccountsChanged();
	}

}
