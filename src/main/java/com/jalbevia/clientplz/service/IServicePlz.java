package com.jalbevia.clientplz.service;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.jalbevia.clientplz.data.PicInfoData;
import com.jalbevia.clientplz.data.PlaceData;

import java.util.Map;

/**
 * The ServicePlz binder interface. Clients bind in-process and cast the IBinder to this, so every
 * call runs on the caller's thread.
 */
public interface IServicePlz extends IInterface {

	public static abstract class Stub extends Binder implements IServicePlz {
		private static final String DESCRIPTOR = "com.jalbevia.clientplz.service.IServicePlz";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}

	public void createAccount(String name, String email, String password, String username) throws RemoteException;
	public void createAccountWithAssistedSignupToken(String name, String email, String password, String username, String token) throws RemoteException;
	public long followUser(long friendId) throws RemoteException;
	public long unfollowUser(long friendId) throws RemoteException;
	public long searchFriends() throws RemoteException;
	public void synchAccountInfo() throws RemoteException;
	public long getFacebookAppInfo() throws RemoteException;
	public void authenticateUser(String username, String password) throws RemoteException;
	public void assistAuthentication(String type, String username, String password) throws RemoteException;
	public void assistAuthenticationWithToken(String type, String token) throws RemoteException;
	public void linkAccountForService(String serviceName, String username, String password) throws RemoteException;
	public void linkAccountForServiceWithToken(String serviceName, String accessToken) throws RemoteException;
	public boolean isAuthenticated() throws RemoteException;
	public long addPic(String path) throws RemoteException;
	public void acceptPic(long dbID, PicInfoData picInfo) throws RemoteException;
	public void cancelPic(long dbID) throws RemoteException;
	public long getAutologinURI(String uri) throws RemoteException;
	public String getURIForPathQueryFragment(String pathQueryFragment) throws RemoteException;
	public String getWebAuthSlug() throws RemoteException;
	public long getLocationSearchCount() throws RemoteException;
	public Location getLocation() throws RemoteException;
	public void pingLocationTracker() throws RemoteException;
	public void searchPlaces(Location location, String query, boolean replace) throws RemoteException;
	public void setPlace(PlaceData place) throws RemoteException;
	public PlaceData getPlace() throws RemoteException;
	public boolean arePlaceResultsFresh() throws RemoteException;
	public void onAppOpened() throws RemoteException;
	public void logEvent(String event, Map extraInfo) throws RemoteException;
	public void logFunnel(String funnel, int step, String stepName, Map extraInfo) throws RemoteException;
	public void pingUpkeep() throws RemoteException;
	public void logout() throws RemoteException;
	public boolean hasPendingUploads() throws RemoteException;
	public long getMyPicsFeed(long lastPicId, String sizes) throws RemoteException;
	public String getUserId() throws RemoteException;
}
