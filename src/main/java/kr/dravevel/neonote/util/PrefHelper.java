/*
 * Keeps the app's settings in one SharedPreferences file and exposes each one as a typed
 * getter/setter pair that shares a fixed key string and a default value. Per-pen values such as
 * firmware version and calibration are keyed by appending a mac string to a fixed prefix, so each
 * pen gets its own entries. String sets are copied before they are changed and written back as a
 * whole, and float arrays are stored as comma-separated strings. Every write goes through the set*
 * helpers at the bottom, which commit at once, and every read goes through the get* helpers.
 * Callers reach the single instance through getInstance.
 */
package kr.dravevel.neonote.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

import kr.dravevel.neonote.NeoNoteApplication;
import kr.dravevel.neonote.hwr.HwrCore;
import kr.dravevel.sdk.util.NLog;

public class PrefHelper implements Constants.Preference{
	/**
	 * The one backing store for every accessor. All keys live in this single file, so two pairs
	 * that used the same key string would overwrite each other.
	 */
	private SharedPreferences mPref;

	private PrefHelper(Context context)
	{
		// The file name is fixed, so every PrefHelper built in this process reads and writes the
		// same file. The multi-process flag is OR-ed with private mode.
		mPref = context.getSharedPreferences("kr.dravevel.neonote.pref", Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);
	}
	private static PrefHelper sInstance = null;
	/**
	 * Lazily creates the instance on the first call and returns that same object afterwards. Only
	 * the first caller's context is used to open the file; the ctx passed on any later call is
	 * ignored.
	 */
	public static PrefHelper getInstance(Context ctx)
	{
		if (sInstance == null) {
			sInstance = new PrefHelper(ctx);
		}
		return sInstance;
	}

	//last article
	public int getLastArticleDate() {
		// Returns 0 until a date has been stored, so 0 means "never set".
		return this.getInt("last_article", 0);
	}
	public void setLastArticleDate(int date) {
		this.setInt("last_article", date);
	}
	//show google drive guide
	public boolean getShowGdGuide() {
		// Reads as true until setShowGdGuide(false) is stored. The other show-guide flags below
		// follow the same true-by-default pattern, each with its own key.
		return this.getBoolean("show_gd_guide", true);
	}
	public void setShowGdGuide(boolean showGdGuide) {
		this.setBoolean("show_gd_guide", showGdGuide);
	}
	//  show google drive guide when app start
	public boolean getShowGdGuideWhenAppStart() {
		return this.getBoolean("show_gd_guide_app_start", true);
	}
	public void setShowGdGuideWhenAppStart(boolean showGdGuideAtInit) {
		this.setBoolean("show_gd_guide_app_start", showGdGuideAtInit);
	}
	//show edit-app guide
	public boolean getShowEditAppGuide() {
		return this.getBoolean("show_edit_app", true);
	}
	public void setShowEditAppGuide(boolean showEditApp) {
		this.setBoolean("show_edit_app", showEditApp);
	}
	//show edit-page guide
	public boolean getShowEditPageGuide() {
		return this.getBoolean("show_edit_guide_page", true);
	}
	public void setShowEditPageGuide(boolean showEditPage) {
		this.setBoolean("show_edit_guide_page", showEditPage);
	}
	//show edit guide
	public boolean getShowEditGuide() {
		return this.getBoolean("show_edit_guide_edit", true);
	}
	public void setShowEditGuide(boolean showEdit) {
		this.setBoolean("show_edit_guide_edit", showEdit);
	}

	/**
	 * Returns an empty string rather than null when no device type was stored.
	 */
	public String getConnectedPenDeviceType() {return this.getString("pen_device_type", ""); }
	public void setConnectedPenDeviceType(String deviceType) { this.setString("pen_device_type", deviceType); }

	public boolean getOCRUser() {return this.getBoolean("pen_ocr_user", true);}
	/**
	 * Takes a boxed Boolean that is unboxed for setBoolean, so passing null throws a
	 * NullPointerException. setShowAlarmChangeAlert behaves the same way.
	 */
	public void setOCRUser(Boolean OCRUser) {this.setBoolean("pen_ocr_user", OCRUser);}

	public boolean getShowAlarmChangeAlert() {return this.getBoolean("show_alarm_change_alert", true);}
	public void setShowAlarmChangeAlert(Boolean show) {this.setBoolean("show_alarm_change_alert", show);}


	//==================================================
	// pen firmware version
	//==================================================
	public void setPenFWVersion(String macAddr, String version) {
		// The mac check runs before the key is built. An empty or null mac would otherwise produce
		// the bare prefix key, shared by every pen.
		if (TextUtils.isEmpty(macAddr)) {
			throw new IllegalArgumentException("setPenFWVersion requires valid mac String");
		}
		// The key is "pen_firmware." followed by the mac string verbatim. Its prefix is distinct
		// from "pen_firmware_protocol.", so the two per-pen values never collide.
		setString("pen_firmware." + macAddr, version);
	}

	public String getPenFWVersion(String macAddr){
		if (TextUtils.isEmpty(macAddr)) {
			throw new IllegalArgumentException("getPenFWVersion requires valid mac String");
		}
		// The one-argument getString returns null when this pen's version has never been stored.
		return getString("pen_firmware." + macAddr);
	}

	public void setFWProtocolVersion(String macAddr, int version){
		if (TextUtils.isEmpty(macAddr)) {
			throw new IllegalArgumentException("setFWProtocolVersion requires valid mac String");
		}
		setInt("pen_firmware_protocol." + macAddr, version);
	}

	public int getFWProtocolVersion(String macAddr){
		if (TextUtils.isEmpty(macAddr)) {
			throw new IllegalArgumentException("getFWProtocolVersion requires valid mac String");
		}
		// The one-argument getInt falls back to -1, so an unknown pen's protocol version reads as
		// -1 rather than 0.
		return getInt("pen_firmware_protocol." + macAddr);
	}

	public void setFWCheckTime(long time){
		setLong("firmware_check_time", time);
	}

	public long getFWCheckTime(){
		// Returns -1 when no check time was ever stored.
		return getLong("firmware_check_time");
	}

	public void setFWJson(String json){
		setString("server_firmware_json", json);
	}

	public String getFWJson(){
		// Unlike most string getters here, this one defaults to an empty string, so callers
		// parsing the JSON receive "" rather than null.
		return getString("server_firmware_json", "");
	}

	public void setDownloadID_FW(long id){
		setLong("id_firmware", id);
	}

	public long getDownloadID_FW(){
		// -1 marks "no download id stored".
		return getLong("id_firmware", -1);
	}

	public void setIsFWUpgrade(boolean upgrade){
		setBoolean("firmware_new_update", upgrade);
	}

	public boolean getIsFWUpgrade(){
		// The one-argument getBoolean defaults to false.
		return getBoolean("firmware_new_update");
	}

	// En email To :
	public void setEmailTo(String to)
	{
		setString("email_to", to);
	}
	public String getEmailTo()
	{
		return getString("email_to", "");
	}

	// En email cc :
	public void setEmailCc(String cc)
	{
		setString("email_cc", cc);
	}
	public String getEmailCc()
	{
		return getString("email_cc", "");
	}

	// In email packagename
	public void setEmailPackageName(String packageName)
	{
		setString("email_app_packagename", packageName);
	}
	public String getEmailPackageName()
	{
		return getString("email_app_packagename", "");
	}

	// FRANKLIN
	public void setFranklinPlannerUser(boolean isFranklin)
	{
		setBoolean("franklin_user", isFranklin);
	}
	public Boolean getFranklinPlannerUser()
	{
		// The primitive result is boxed into Boolean. The same applies to the other
		// Boolean-returning getters.
		return (getBoolean("franklin_user", false));
	}
	public void setFranklinAlarm(boolean isAlarm)
	{
		setBoolean("franklin_alarm", isAlarm);
	}
	public Boolean getFranklinAlarm()
	{
		return (getBoolean("franklin_alarm", true));
	}
	public void setFranklinHour(int hour)
	{
		setInt("franklin_hour", hour);
	}
	public int getFranklinHour()
	{
		// Returns 25 only when no hour was stored; setFranklinHour stores whatever int it
		// receives, with no range check.
		return getInt("franklin_hour", 25);
	}
	public void setFranklinMin(int min)
	{
		setInt("franklin_min", min);
	}
	public int getFranklinMin()
	{
		return getInt("franklin_min", 0);
	}

	public void setResourceDownloadID(HwrCore.ResourceType type, long downloadID) {
		if (type == null) {
			// A null type is ignored silently, and nothing is written.
			return;
		}
		// The key is "download_id_" plus the type's toString(), so each resource type keeps its
		// own id.
		setLong("download_id_" + type.toString(), downloadID);
	}
	public long getResourceDownloadID(HwrCore.ResourceType type) {
		if (type == null) {
			// A null type reads as -1, the same value the lookup returns for a type whose id was
			// never stored.
			return -1;
		}
		return getLong("download_id_" + type.toString(), -1);
	}

    // EVERNOTE
    public void setEvernoteSync(boolean isSync) {setBoolean("evernote_sync", isSync); }
    public Boolean getEvernoteSync() { return(getBoolean("evernote_sync", false)); }
    public void setEvernoteLogIn(boolean isLogin) {setBoolean("evernote_login", isLogin); }
    public Boolean getEvernoteLogIn() { return(getBoolean("evernote_login", false)); }
    public void setEvernoteUserName(String userName) {setString("evernote_username", userName); }
    /**
     * Returns null, not an empty string, when no user name was stored.
     */
    public String getEvernoteUserName() { return(getString("evernote_username")); }
    public void setEvernoteSyncTime(long time) {setLong("evernote_synctime", time); }
    public long getEvernoteSyncTime() { return(getLong("evernote_synctime", 0)); }

    // Adobe ink AutoSave
    public void setAutoSaveAdobe(boolean isAutoSave) { setBoolean("autosave_adobe", isAutoSave); }
    public boolean getAutoSaveAdobe() { return getBoolean("autosave_adobe", false); }

    // OneNote AutoSave
    public void setAutoSaveOneNote(boolean isAutoSave) { setBoolean("autosave_onenote", isAutoSave); }
    public boolean getAutoSaveOneNote() { return getBoolean("autosave_onenote", false); }

    // GoogleDrive AutoSave
    public void setAutoSaveGoogleDrive(boolean isAutoSave) { setBoolean("autosave_googledrive", isAutoSave); }
    public boolean getAutoSaveGoogleDrive() { return getBoolean("autosave_googledrive", false); }

    //  AutoSave LastSave Time
    public void setAutosaveTime(long time) { setLong("autosave_lastsave_time", time); }
    public long getAutosaveTime() { return getLong("autosave_lastsave_time", 0); }

	// Auto Power
	public void setAutoPower(boolean isAuto) { setBoolean("auto_power", isAuto); }
	/**
	 * Defaults to true, while most feature flags in this class default to false.
	 */
	public Boolean getAutoPower() { return(getBoolean("auto_power", true)); }

	public void setAutoPowerOff(int minute) { setInt("auto_power_off", minute); }
	/**
	 * Returns 20 until a value has been stored.
	 */
	public int getAutoPowerOff() { return getInt("auto_power_off", 20); }

	// Sound, pen and force settings
	public void setSound(boolean withSound) { setBoolean("sound", withSound); }
	public Boolean getSound() { return(getBoolean("sound", false)); }

	public void setSavePenTipType(boolean keepType) { setBoolean("save_pentip_type", keepType); }
	public Boolean getSavePenTipType() { return(getBoolean("save_pentip_type", true)); }

	public void setEditPenSize(int size) { setInt("edit_pen_size", size); }
	/**
	 * Pen and highlight sizes default to 1, and their colour indexes default to 0.
	 */
	public int getEditPenSize() { return getInt("edit_pen_size", 1); }

	public void setEditPenColorIndex(int color) { setInt("edit_pen_color_index", color); }
	public int getEditPenColorIndex() { return getInt("edit_pen_color_index", 0); }

	public void setEditHighlightSize(int size) { setInt("edit_highlight_size", size); }
	public int getEditHighlightSize() { return getInt("edit_highlight_size", 1); }

	public void setEditHighlightColorIndex(int color) { setInt("edit_highlight_color_index", color); }
	public int getEditHighlightColorIndex() { return getInt("edit_highlight_color_index", 0); }

	public void setForce(int force) { setInt("force", force); }
	/**
	 * Both force values default to 0 when unset.
	 */
	public int getForce() { return getInt("force", 0); }

	public void setForceFSC(int forceFSC) { setInt("force_fsc", forceFSC); }
	public int getForceFSC() { return getInt("force_fsc", 0); }

	public void setOptimizeDone(boolean isDone) { setBoolean("data_optimize_done", isDone); }
	public Boolean getOptimizeDone() { return getBoolean("data_optimize_done", false); }

	public void clearHwrSupportLang() {
		SharedPreferences.Editor editor = mPref.edit();
		// Writing a null set removes the key, so getHwrSupportLang then falls back to a new empty
		// HashSet.
		editor.putStringSet("hwr_support_language", null);
		editor.commit();
	}

    public Set<String> getHwrSupportLang() {
        // Never returns null, because the default is a fresh empty set. When the key exists, the
        // set comes straight from SharedPreferences.
        Set<String> res = getStringSet("hwr_support_language", new HashSet<String>());
        return res;
    }

	public void addHwrSupportLang(HwrCore.ResourceType type) {
		// copy: the set returned by SharedPreferences must not be modified in place
		Set<String> set = new HashSet<String>(getHwrSupportLang());
		// A null type becomes null here so the emptiness check below covers both a null type and a
		// type whose toString() is empty.
		String value = type == null? null : type.toString();
		if (TextUtils.isEmpty(value)) {
			return;
		}

		// Writes only when the value is new. Adding a language that is already listed leaves the
		// file untouched and skips a commit.
		if (!set.contains(value)) {
			set.add(value);

			setStringSet("hwr_support_language", set);
		}
	}

	public void removeHwrSupportLang(HwrCore.ResourceType type) {
		if (type == null) {
			return;
		}
		Set<String> set = new HashSet<String>(getHwrSupportLang());
		String value = type.toString();
		// Removing a value that is not in the set is a no-op, with no write.
		if (set.contains(value)) {
			set.remove(value);

			setStringSet("hwr_support_language", set);
		}
	}

	public String getHwrUsingLang() {
		// Reads mPref directly with en_US's toString() as the default, so after
		// setHwrUsingLang(null) removes the key, this returns the en_US value.
		return mPref.getString("hwr_using_language", HwrCore.ResourceType.en_US.toString());
	}

	public void setHwrUsingLang(HwrCore.ResourceType type) {
		// A null type stores null, which removes the key and restores the en_US default on the
		// next read.
		setString("hwr_using_language", type == null? null : type.toString());
	}

	// No HighLight Dialog
	public boolean getShowNoHighLightDialg(){
		// The dialog flags in this block read as true until a setter stores false. The
		// sample-notebook flag reads as false until it is set.
		return this.getBoolean("show_vo_no_highlight", true);
	}
	public void setShowNoHighLightDialog(boolean isShow) {
		this.setBoolean("show_vo_no_highlight", isShow);
	}

	// Edit - Stop Voice Dialog
	public boolean getShowEditStopVoiceDialg(){
		return this.getBoolean("show_edit_stop_voice", true);
	}
	public void setShowEditStopVoiceDialog(boolean isShow) {
		this.setBoolean("show_edit_stop_voice", isShow);
	}

	// Delete Offline Data Dialog
	public boolean getShowOfflineDataDeleteDialog(){
		return this.getBoolean("show_offline_data_clear", true);
	}
	public void setShowOfflineDataDeleteDialog(boolean isShow) {
		this.setBoolean("show_offline_data_clear", isShow);
	}

	public boolean isPreparedSampleNotebook(){
		return this.getBoolean("sample_notebook_prepared", false);
	}
	public void setSampleNotebookPrepareState(boolean isPrepared) {
		this.setBoolean("sample_notebook_prepared", isPrepared);
	}
	public boolean getShowMnoteAcceptDialog(){
		return this.getBoolean("show_mnote_accept_dialog", true);
	}
	public void setShowMnoteAcceptDialog(boolean isShow) {
		this.setBoolean("show_mnote_accept_dialog", isShow);
	}
	public boolean getShowMnoteGDPRAcceptDialog(){
		return this.getBoolean("show_mnote_GDPR_accept_dialog", true);
	}

	public void setShowMnoteGDPRAcceptDialog(boolean isShow) {
		this.setBoolean("show_mnote_GDPR_accept_dialog", isShow);
	}

	public boolean getShowNeoNoteGDPRAcceptDialog(){
		return this.getBoolean("show_neonote_GDPR_accept_dialog", true);
	}

	public void setShowNeoNoteGDPRAcceptDialog(boolean isShow) {
		this.setBoolean("show_neonote_GDPR_accept_dialog", isShow);
	}

	public boolean getShowNeoNotePermissionAcceptDialog(){
		return this.getBoolean("show_neonote_permission_accept_dialog", true);
	}

	public void setShowNeoNotePermissionAcceptDialog(boolean isShow) {
		this.setBoolean("show_neonote_permission_accept_dialog", isShow);
	}

	public void setLatitude(float latitude){this.setFloat("latitude", latitude);}
	public void setLongitude(float longitude){this.setFloat("longitude", longitude);}
	public void setLocality(String neoLocality){this.setString("locallity", neoLocality);}
	public void setFullAddress(String neoAddress){this.setString("full_address", neoAddress);}
	public void setWeatherTemperature(float neoTemperature){this.setFloat("weather_degree", neoTemperature);}
	public void setWeatherIcon(String neoTemperatureIcon){this.setString("weather_icon", neoTemperatureIcon);}
	public void setWeatherCode(int neoTemperatureCode){
		this.setInt("weather_code", neoTemperatureCode);
	}

	// ****************************************************************************

	public float getLatitude(){return this.getFloat("latitude");}
	/**
	 * Latitude, longitude and temperature use the one-argument getFloat, so they read as 0.0f when
	 * unset.
	 */
	public float getLongitude(){return this.getFloat("longitude");}
	/**
	 * The setter and this getter must keep the identical key string "locallity". Changing either
	 * one alone would make stored values unreadable.
	 */
	public String getLocality(){return this.getString("locallity");}
	public String getFullAddress(){return this.getString("full_address");}
	public float getWeatherTemerature(){return this.getFloat("weather_degree");}
	/**
	 * The icon and code getters fall back to fixed defaults, "01" and 800, when no weather data
	 * has been stored.
	 */
	public String getWeatherIcon(){return this.getString("weather_icon","01");}
	public int getWeatherCode(){return this.getInt("weather_code",800);}

	//-----------------------------------------
	// google drive
	//-----------------------------------------
	public void setDriveAccountName(String accountName){
		// Null and empty names are both stored as "". After any call to this setter,
		// getDriveAccountName returns a non-null value.
		if(TextUtils.isEmpty(accountName))
			setString("drive_account_name", "");
		else
			this.setString("drive_account_name", accountName);
	}

	public String getDriveAccountName(){
		// Returns null only if setDriveAccountName was never called.
		return this.getString("drive_account_name");
	}

	//-----------------------------------------
	// location
	//-----------------------------------------
	public void setLocationCountryCode(String countryCode){ setString("location_country_code", countryCode);}
	public String getLocationCountryCode(){ return getString("location_country_code");}

	//-----------------------------------------
	// append file
	//-----------------------------------------
	public boolean isExposedArchiveGuide(){ return this.getBoolean("archive_guide_exposed", false);}
	public void setArchiveGuideExposed(boolean isShow){ this.setBoolean("archive_guide_exposed", isShow);}

	//-----------------------------------------
	// show resource info
	//-----------------------------------------
	public void setResourceInfo(String resourceInfo){ setString("notebook_resource_info", resourceInfo);}
	public String getResourceInfo(){ return getString("notebook_resource_info");}

	// Push Message
	public void setPushMsgInfo(String pushMsg){ setString("push_msg", pushMsg);}
	public String getPushMsgInfo(){ return getString("push_msg");}
	public void setPushIsRead(boolean pushIsRead){ setBoolean("push_is_read", pushIsRead);}
	/**
	 * Defaults to true, so a fresh install reads as "already read".
	 */
	public boolean getPushIsRead(){ return getBoolean("push_is_read", true);}
	public void setPushIsUse(boolean pushIsUse){ setBoolean("push_is_use", pushIsUse);}
	/**
	 * Also defaults to true, unlike the surrounding login and auth flags.
	 */
	public Boolean getPushIsUse(){ return getBoolean("push_is_use", true);}

	// MS Graph 권한부여
	public void setAuthMsa(boolean msal) {this.setBoolean("microsoft_login", msal);}
	public boolean getAuthMsa(){ return getBoolean("microsoft_login", false);}
	public void setMsGraphCheck(boolean isCheck) {this.setBoolean("microsoft_graph_check", isCheck);}
	public boolean getMsGraphCheck(){ return getBoolean("microsoft_graph_check", false);}
	public void setMSAccessToken(String accessToken){ setString("microsoft_access_token", accessToken);}
	/**
	 * Returns null when no token was stored.
	 */
	public String getMSAccessToken(){ return getString("microsoft_access_token");}

	//Google Drive AutoBackup
	public void setGoogleDriveIsUse(boolean isUse){ setBoolean("googledrive_is_use", isUse);}
	public Boolean getGoogleDriveIsUse(){ return getBoolean("googledrive_is_use", false);}

	// wifi only
	public void setGoogleDriveWifiOnly(boolean isWifi){this.setBoolean("googledrive_wifi_only", isWifi);}
	public boolean getGoogleDriveWifiOnly(){ return getBoolean("googledrive_wifi_only", false);}
	public void setAutoSaveWifiOnly(boolean isWifi){this.setBoolean("autosave_wifi_only", isWifi);}
	public boolean getAutoSaveWifiOnly(){ return getBoolean("autosave_wifi_only", false);}


	public void setShareBGOption(int nOption){ setInt("share_bg_option", nOption);}
	public int getShareBGOption(){return getInt("share_bg_option", 0);}

	public String getColorPickerHistory(){return getString("colorpicker_history");}
	public void setColorPickerHistory(String history){ setString("colorpicker_history", history);}

	public void setDeniedPermissionLocation(boolean denied){  setBoolean("location_permission_denied", denied);}
	public boolean getDeniedPermissionLocation(){ return getBoolean("location_permission_denied", false);}
	public void setDeniedPermissionExternal(boolean denied){  setBoolean("external_permission_denied", denied);}
	public boolean getDeniedPermissionExternal(){ return getBoolean("external_permission_denied", false);}
	public void setDeniedPermissionPhoneState(boolean denied){  setBoolean("phonestate_permission_denied", denied);}
	public boolean getDeniedPermissionPhoneState(){ return getBoolean("phonestate_permission_denied", false);}

	public void setPermissionLocationTemp(boolean preferTemp){this.setBoolean("location_permission_temp", preferTemp);}
	public boolean getPermissionLocationTemp(){ return getBoolean("location_permission_temp", false);}
	public void setPermissionExternalTemp(boolean preferTemp){this.setBoolean("external_permission_temp", preferTemp);}
	public boolean getPermissionExternalTemp(){ return getBoolean("external_permission_temp", false);}
	public void setPermissionPhoneStateTemp(boolean preferTemp){this.setBoolean("phonestate_permission_temp", preferTemp);}
	public boolean getPermissionPhoneStateTemp(){ return getBoolean("phonestate_permission_temp", false);}

	public void setOcrAllowListJson(String jsonString) {
		this.setString("ocr_allow_list_json", jsonString);
	}

	public String getOcrAllowListJson() {
		// Passes an explicit null default, so a missing list reads as null, not "".
		return this.getString("ocr_allow_list_json", null);
	}

	// Copy Default Notebook Background
	public void setNoteBackgroundCopy701(boolean copy) { setBoolean("note_background_copy_701", copy); }
	/**
	 * Each background-copy flag has its own key and defaults to false until its setter stores
	 * true.
	 */
	public boolean getNoteBackgroundCopy701() { return getBoolean("note_background_copy_701", false); }
	public void setNoteBackgroundCopy702(boolean copy) { setBoolean("note_background_copy_702", copy); }
	public boolean getNoteBackgroundCopy702() { return getBoolean("note_background_copy_702", false); }
	public void setNoteBackgroundCopy703(boolean copy) { setBoolean("note_background_copy_703", copy); }
	public boolean getNoteBackgroundCopy703() { return getBoolean("note_background_copy_703", false); }
	public void setNoteBackgroundCopy704(boolean copy) { setBoolean("note_background_copy_704", copy); }
	public boolean getNoteBackgroundCopy704() { return getBoolean("note_background_copy_704", false); }
	public void setNoteBackgroundCopy705(boolean copy) { setBoolean("note_background_copy_705", copy); }
	public boolean getNoteBackgroundCopy705() { return getBoolean("note_background_copy_705", false); }
	public void setNoteBackgroundCopy706(boolean copy) { setBoolean("note_background_copy_706", copy); }
	public boolean getNoteBackgroundCopy706() { return getBoolean("note_background_copy_706", false); }
	public void setNoteBackgroundCopy707(boolean copy) { setBoolean("note_background_copy_707", copy); }
	public boolean getNoteBackgroundCopy707() { return getBoolean("note_background_copy_707", false); }
	public void setNoteBackgroundCopy708(boolean copy) { setBoolean("note_background_copy_708", copy); }
	public boolean getNoteBackgroundCopy708() { return getBoolean("note_background_copy_708", false); }

	public void setNoteBackgroundCopy710(boolean copy) { setBoolean("note_background_copy_710", copy); }
	public boolean getNoteBackgroundCopy710() { return getBoolean("note_background_copy_710", false); }
	public void setNoteBackgroundCopy711(boolean copy) { setBoolean("note_background_copy_711", copy); }
	public boolean getNoteBackgroundCopy711() { return getBoolean("note_background_copy_711", false); }
	/**
	 * The stored key carries a "_3" suffix that the method name does not show. Renaming the key
	 * would make existing installs read false again.
	 */
	public void setNoteBackgroundCopy712(boolean copy) { setBoolean("note_background_copy_712_3", copy); }
	public boolean getNoteBackgroundCopy712() { return getBoolean("note_background_copy_712_3", false); }

	public void setNoteBackgroundCopy714(boolean copy) { setBoolean("note_background_copy_714", copy); }
	public boolean getNoteBackgroundCopy714() { return getBoolean("note_background_copy_714", false); }
	public void setNoteBackgroundCopy715(boolean copy) { setBoolean("note_background_copy_715", copy); }
	public boolean getNoteBackgroundCopy715() { return getBoolean("note_background_copy_715", false); }
	public void setNoteBackgroundCopy716(boolean copy) { setBoolean("note_background_copy_716", copy); }
	public boolean getNoteBackgroundCopy716() { return getBoolean("note_background_copy_716", false); }

	//shareAdobe Option
	public void setShareAdobeOption(String mimeType){ setString("share_adobe_option", mimeType);}
	/**
	 * Defaults to the SVG MIME type when no option was stored.
	 */
	public String getShareAdobeOption(){ return getString("share_adobe_option", "image/svg+xml");}

	//google 자격인증 init여부
	public void setGoogleAuthInit(boolean init){ setBoolean("google_auth_init", init); }
	public boolean getGoogleAuthInit() { return getBoolean("google_auth_init", false); }

	//interop - google account
	public void setAuthGoogle(boolean auth) { setBoolean("auth_google", auth); }
	public boolean getAuthGoogle(){ return getBoolean("auth_google", false); }
	public void setUseGoogleCalendar(boolean use){ setBoolean("auth_google_calendar", use); }
	public boolean getUseGoogleCalendar(){ return getBoolean("auth_google_calendar", false);}

	//interop - outlook account
	public void setUseOutlookCalendar(boolean use){ setBoolean("auth_ms_outlook", use); }
	public boolean getUseOutlookCalendar(){ return getBoolean("auth_ms_outlook", false);}

	// show pen manager guide
	public boolean getShowPenManagerGuide() { return this.getBoolean("show_penmanager_guide", true); }
	public void setShowPenManagerGuide(boolean show) { this.setBoolean("show_penmanager_guide", show); }

	// connected device name. check is changed device type
	public void setConnectedDeviceName(String name){ setString("connected_device_name", name); }
	/**
	 * Defaults to an empty string, so comparing it with a newly connected name needs no null
	 * check.
	 */
	public String getConnectedDeviceName(){ return getString("connected_device_name", "");}

	// save calibration screen control point
	public void setCalibrateControlPoint(String macAddr, int x1, int y1, int x2, int y2, int x3, int y3){
		// The six coordinates are joined in argument order. For example, (1,2,3,4,5,6) is stored
		// as "1,2,3,4,5,6". The getter returns this raw string without parsing it.
		String controlPoint = x1+","+y1+","+x2+","+y2+","+x3+","+y3;
		setString("calibrate_cp_" + macAddr, controlPoint);
	}
	public String getCalibrateControlPoint(String macAddr){
		// Falls back to NeoNoteApplication.DEFAULT_CONTROL_POINT for a pen with no stored points.
		return getString("calibrate_cp_" + macAddr, NeoNoteApplication.DEFAULT_CONTROL_POINT);
	}

	// save calibration screen calibrate factor
	public void setCalibrateFactor(String macAddr, float[] factor){
		// factor must be non-null. Values are joined with commas and no trailing comma, so {1.5f,
		// 2.0f} becomes "1.5,2.0". An empty array stores "".
		String factorString = "";
		for(int i=0;i<factor.length;i++){
			if(i == (factor.length-1)) {
				factorString = factorString + factor[i];
			} else {
				factorString = factorString + factor[i] + ",";
			}
		}
		setString("calibrate_factor_" + macAddr, factorString);
	}
	public float[] getCalibrateFactor(String macAddr){
		// Falls back to NeoNoteApplication.DEFAULT_FACTOR for a pen that has no stored factor.
		String factorString = getString("calibrate_factor_" + macAddr, NeoNoteApplication.DEFAULT_FACTOR);
		// A stored "" splits into one empty token. Parsing that token throws
		// NumberFormatException, so an empty stored array reads back as all zeros.
		String[] factorStringList = factorString.split(",");

		// The result always has 256 slots. For example, "1.5,2.0" fills factor[0]=1.5 and
		// factor[1]=2.0, and the other 254 slots stay 0.
		float[] factor = new float[256];
		try {
			for (int i = 0; i < factorStringList.length; i++) {
				factor[i] = Float.parseFloat(factorStringList[i]);
			}
		} catch(NumberFormatException e){
			NLog.d("[PrefHelper/getCalibrateFactor] factor string = " + factorString);
			e.printStackTrace();
			// Any unparsable token discards the values already parsed and returns a fresh all-zero
			// array.
			factor = new float[256];
		}
		return factor;
	}

	// is default set calibration factor
	public void setDefaultSetCalibrateFactor(String macAddr, boolean isDefault){
		setBoolean("calibrate_is_default_" + macAddr, isDefault);
	}
	public boolean isDefaultSetCalibrateFactor(String macAddr){
		// Reads as true until a non-default factor is recorded for this pen.
		return getBoolean("calibrate_is_default_" + macAddr, true);
	}
	public boolean getShowCalibrationDialg(){
		return this.getBoolean("show_calibration_dialg", true);
	}
	public void setShowCalibrationDialg(boolean isShow) {
		this.setBoolean("show_calibration_dialg", isShow);
	}

	// is default set fsc
	public void setCalibrationDefaultFSC(String macAddr, boolean isDefault){
		setBoolean("set_default_calibrate_fsc_" + macAddr, isDefault);
	}
	public boolean isCalibrationDefaultFSC(String macAddr){
		// The per-pen default-FSC flag uses its own prefix and defaults to false.
		return getBoolean("set_default_calibrate_fsc_" + macAddr, false);
	}

	// IInk 최초 진입 체크
	public void setIInkFirstCheck(boolean isCheck) {this.setBoolean("i_ink_first_check", isCheck);}
	public boolean isIInkFirstCheck() {return getBoolean("i_ink_first_check", false);}

	//ms iaccount
	public void setMsAccountIdentifier(String iaccountIdentifier){
		this.setString("ms_iaccount", iaccountIdentifier);
	}

	public String getMsAccountIdentifier(){
		// Both identity getters below default to null when nothing was stored.
		return this.getString("ms_iaccount", null);
	}
	public String getMsAccountUsername(){
		return this.getString("ms_account_user_name", null);
	}
	public void setMsAccountUsername(String username){
		this.setString("ms_account_user_name", username);
	}

	public boolean getAutoSaveDBMigration(){
		return this.getBoolean("autosave_db_migration", false);
	}

	public void setAutoSaveDBMigration(boolean isMigration){
		this.setBoolean("autosave_db_migration", isMigration);
	}

	public boolean getAutoSaveUsernameCheck(int autoSaveType, String displayName){
		String autoSaveString = "";
		// Type 0 selects "_oneNote" and type 1 selects "_everNote". Any other value leaves the
		// suffix empty, so it uses the bare "autosave_username_check" key.
		if(autoSaveType == 0){
			autoSaveString = "_oneNote";
		} else if(autoSaveType == 1){
			autoSaveString = "_everNote";
		}
		Set<String> userNames = this.getStringSet("autosave_username_check" + autoSaveString, null);
		// A key that was never written means no name has been recorded, so the answer is false
		// rather than an exception.
		if(userNames == null) return false;

		return userNames.contains(displayName);
	}

	public void setAutoSaveUsernameCheck(int autoSaveType, String displayName){
		String autoSaveString = "";
		if(autoSaveType == 0){
			autoSaveString = "_oneNote";
		} else if(autoSaveType == 1){
			autoSaveString = "_everNote";
		}
		// This must build the same key as getAutoSaveUsernameCheck for the same type, or names are
		// written where the check never looks.
		Set<String> userNames = this.getStringSet("autosave_username_check" + autoSaveString, null);
		// copy: the set returned by SharedPreferences must not be modified in place
		if(userNames == null) userNames = new HashSet<>();
		else userNames = new HashSet<>(userNames);
		// Adding a name that is already present leaves the set unchanged, but the set is still
		// written back.
		userNames.add(displayName);

		this.setStringSet("autosave_username_check" + autoSaveString, userNames);
	}
	//---------------------------------------
	// property - internal
	//---------------------------------------

	public void setBoolean(final String key, final boolean val) {
		// commit() writes synchronously before returning, so a read that follows in this process
		// sees the new value. Its boolean result is not checked.
		final SharedPreferences.Editor editor = mPref.edit();
		editor.putBoolean(key, val);
		editor.commit();
	}
	public void setInt(final String key, final int val) {
		final SharedPreferences.Editor editor = mPref.edit();
		editor.putInt(key, val);
		editor.commit();
	}
	public void setLong(final String key, final long val) {
		final SharedPreferences.Editor editor = mPref.edit();
		editor.putLong(key, val);
		editor.commit();
	}
	public void setFloat(final String key, final float val) {
		final SharedPreferences.Editor editor = mPref.edit();
		editor.putFloat(key, val);
		editor.commit();
	}
	public void setString(final String key, final String val) {
		final SharedPreferences.Editor editor = mPref.edit();
		editor.putString(key, val);
		// A null val removes the key, so the next read returns the getter's default.
		editor.commit();
	}
	public void setStringSet(final String key, final Set<String> val) {
		final SharedPreferences.Editor editor = mPref.edit();
		editor.putStringSet(key, val);
		editor.commit();
	}

	/**
	 * SharedPreferences throws ClassCastException when a key holds a different type, so each key
	 * must always be written and read with the same type.
	 */
	public boolean getBoolean(final String key, final boolean defVal) {
		return mPref.getBoolean(key, defVal);
	}
	public boolean getBoolean(final String key) {
		return this.getBoolean(key, false);
	}
	public int getInt(final String key, final int defVal) {
		return mPref.getInt(key, defVal);
	}
	public int getInt(final String key) {
		// Reads mPref directly with -1 as the default, matching the other one-argument numeric
		// getters.
		return mPref.getInt(key, -1);
	}
	public long getLong(final String key, final long defVal) {
		return mPref.getLong(key, defVal);
	}
	public long getLong(final String key) {
		// -1 is the "unset" value for longs.
		return this.getLong(key, -1);
	}
	public float getFloat(final String key, final float defVal) {
		return mPref.getFloat(key, defVal);
	}
	public float getFloat(final String key) {
		// Unset floats read as 0.0f.
		return this.getFloat(key, 0.0f);
	}
	public String getString(final String key, final String defVal) {
		return mPref.getString(key, defVal);
	}
	public String getString(final String key) {
		// Unset strings read as null, so callers of the one-argument form must handle null.
		return this.getString(key, null);
	}
	public Set<String> getStringSet(final String key, final Set<String> defVal) {
		return mPref.getStringSet(key, defVal);
	}
	public Set<String> getStringSet(final String key) {
		// Unset sets read as null here, unlike getHwrSupportLang, which supplies an empty set.
		return this.getStringSet(key, null);
	}
}
