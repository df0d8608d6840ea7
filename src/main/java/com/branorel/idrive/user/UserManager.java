/*
 * Builds the signed-in user's state from two server JSON objects: the registration reply gives id,
 * session and phone, and the user object gives profile fields, flags and optional passenger and
 * driver sub-profiles. Several settings live in LocalStorage rather than in fields, each seeded
 * with a default on its first read. The constructor itself reads the retain-last-role setting, so
 * LocalStorage must be usable before a UserManager is created. A UserLocation is made with the
 * default locale for later position updates.
 */
package com.branorel.idrive.user;

import android.content.Context;
import android.graphics.Bitmap;

import com.branorel.idrive.Definitions;
import com.branorel.idrive.singletones.LocalStorage;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserManager {
	
	private final Integer userId;
	private String sessionId;
	private String name;
	private String surname;
	private String phoneNumber;
	private String birthday;
	private Integer creditBalance;
	private boolean isOnlyFavoriteToShow;
	private Definitions.Gender gender;
	private Definitions.UserRole currentRole;

	private PassengerProfile passengerProfile;
	private DriverProfile driverProfile;
	
	private UserLocation userLocation;

	// CONSTRUCTOR
	public UserManager(final Context ctx, final JSONObject userData,
			final JSONObject regData) throws JSONException {
		// These three keys are required; a missing one throws JSONException and no manager is
		// built.
		userId = regData.getInt("userid");
		sessionId = regData.getString("jsessionid");
		phoneNumber = regData.getString("phone");

		// only an explicit 2 enables the favorites-only filter
		if (userData.has("favorite")) {
			isOnlyFavoriteToShow = !userData.getString("favorite").equals(" ")
					&& userData.getInt("favorite") == 2;
		}
		// Without a profile object name, surname, birthday, balance, gender and currentRole all
		// stay null, so currentRole is not set to NONE in that case.
		if (userData.has("profile")) {
			JSONObject profile = userData.getJSONObject("profile");
			if (profile.has("name")) {
				this.name = profile.getString("name");
			}
			if (profile.has("soname")) {
				this.surname = profile.getString("soname");
			}
			if (profile.has("birthday")) {
				this.birthday = profile.getString("birthday");
			}
			if (profile.has("balance")) {
				// A blank balance counts as 0; other values parse as integers, so "balance":"150"
				// gives 150.
				this.creditBalance = profile.getString("balance").equals(" ") ? 0
						: profile.getInt("balance");
			}
			if (profile.has("sex")) {
				// A blank sex value defaults to MALE; numbers go to getGenderByValue.
				gender = profile.getString("sex").equals(" ") ? Definitions.Gender.MALE
						: Definitions.Gender.getGenderByValue(profile.getInt("sex"));
			}
			// The stored role is restored only when the user chose to retain it and lastrole is
			// not JSON null; otherwise, or when it is blank, the session starts in NONE.
			if (isRetainLastRole() && !profile.isNull("lastrole")) {
				currentRole = profile.getString("lastrole").equals(" ") ? Definitions.UserRole.NONE
						: Definitions.UserRole.getRoleByValue(profile.getInt("lastrole"));
			} else {
				currentRole = Definitions.UserRole.NONE;
			}
		}


		if (userData.has("request")) {
			JSONObject request = userData.getJSONObject("request");
			// The passenger profile reads the nested request object, while the driver profile gets
			// the whole user object because it reads the top-level free flag besides the car;
			// either stays null when its key is absent.
			passengerProfile = new PassengerProfile(request);
		}

		if (userData.has("car")) {
			driverProfile = new DriverProfile(userData);
		}

		userLocation = new UserLocation(ctx, Locale.getDefault());
	}

	// GETTERS AND SETTERS
	public boolean isNeedToRequestPassword() {
		LocalStorage storage = LocalStorage.getInstance();
		// Defaults to false, written to storage on first read so later reads find the key.
		if (!storage.isExistPreference(Definitions.PREFERENCES_KEY_NEED_TO_REQUEST_PASS)) {
			storage.putUserSettingsValue(Definitions.PREFERENCES_KEY_NEED_TO_REQUEST_PASS, false);
		}
		return storage
				.getBoolValueFromUserSetting(Definitions.PREFERENCES_KEY_NEED_TO_REQUEST_PASS);
	}

	public void setIsNeedToRequestPassword(boolean isNeed) {
		LocalStorage.getInstance().putUserSettingsValue(
				Definitions.PREFERENCES_KEY_NEED_TO_REQUEST_PASS, isNeed);
	}

	public boolean isRetainLastRole() {
		LocalStorage storage = LocalStorage.getInstance();
		// Also defaults to false, so when this setting has never been stored the constructor
		// restores no role.
		if (!storage.isExistPreference(Definitions.PREFERENCES_KEY_RETAIN_LAST_ROLE)) {
			storage.putUserSettingsValue(Definitions.PREFERENCES_KEY_RETAIN_LAST_ROLE, false);
		}
		return LocalStorage.getInstance().getBoolValueFromUserSetting(Definitions.PREFERENCES_KEY_RETAIN_LAST_ROLE);
	}

	public void setIsRetainLastRole(boolean isRetain) {
		LocalStorage.getInstance().putUserSettingsValue(Definitions.PREFERENCES_KEY_RETAIN_LAST_ROLE,
				isRetain);
	}
	
	public Integer getMapUpdateInterval() {
		LocalStorage storage = LocalStorage.getInstance();
		// Seeded with 10 on the first read, like the other stored settings.
		if (!storage.isExistPreference(Definitions.PREFERENCES_KEY_MAP_UPDATE_INTERVAL)) {
			storage.putUserSettingsValue(Definitions.PREFERENCES_KEY_MAP_UPDATE_INTERVAL, 10);
		}
		return storage.getIntValueFromUserSetting(Definitions.PREFERENCES_KEY_MAP_UPDATE_INTERVAL);
	}
	
	public void setMapUpdateInterval(Integer mapUpdateInterval) {
		LocalStorage.getInstance().putUserSettingsValue(
				Definitions.PREFERENCES_KEY_MAP_UPDATE_INTERVAL, mapUpdateInterval);
	}


	public Bitmap getUserPhoto() {
		// The photo is found by a name built from the user id, so id 42 reads
		// "user_photo_42.jpeg".
		String photoFileName = "user_photo_" + userId.toString() + ".jpeg";
		return LocalStorage.getInstance().getPhotoFromStorage(photoFileName);
	}

	public Integer getUserId() {
		return userId;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSurname() {
		return surname;
	}

	public void setSurname(String surname) {
		this.surname = surname;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birdthday) {
		this.birthday = birdthday;
	}

	public Integer getCreditBalance() {
		return creditBalance;
	}

	public void setCreditBalance(Integer creditBalance) {
		this.creditBalance = creditBalance;
	}

	public boolean isOnlyFavoriteToShow() {
		return isOnlyFavoriteToShow;
	}

	public void setOnlyFavoriteToShow(boolean isOnlyFavoriteToShow) {
		this.isOnlyFavoriteToShow = isOnlyFavoriteToShow;
	}

	public Definitions.Gender getGender() {
		return gender;
	}

	public void setGender(Definitions.Gender gender) {
		this.gender = gender;
	}

	public Definitions.UserRole getCurrentRole() {
		return currentRole;
	}

	public void setCurrentRole(Definitions.UserRole currentRole) {
		this.currentRole = currentRole;
	}

	public PassengerProfile getPassengerProfile() {
		return passengerProfile;
	}

	public DriverProfile getDriverProfile() {
		return driverProfile;
	}

	public UserLocation getUserLocation() {
		return userLocation;
	}

	// OBJECT METHODS
	@Override
	public String toString() {
		return "UserManager [userId=" + userId + ", sessionId=" + sessionId
				+ ", name=" + name + ", surname=" + surname + ", phoneNumber="
				+ phoneNumber + ", birthday=" + birthday + ", creditBalance="
				+ creditBalance + ", isOnlyFavoriteToShow="
				+ isOnlyFavoriteToShow + ", gender=" + gender
				+ ", currentRole=" + currentRole + ", passengerProfile="
				+ passengerProfile + ", driverProfile=" + driverProfile
				+ ", userLocation=" + userLocation + "]";
	}

}
