/*
 * Reads the app's user preferences from the default SharedPreferences through static getters. Each
 * getter supplies its own default when the key is missing. The class also holds fixed constants
 * for themes, request codes, retweet modes and name formats. Numeric preferences are stored as
 * strings and parsed on every call; only the version is stored as an int and written back.
 */
package nu.welriza.moonstrike;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Setting {

	//初期設定用
	public static final String TITLE = "MoonStrikeSub";		//アプリの名前
	public static final int BLACK = 0;			//テーマ用
	public static final int WHITE = 1;
	public static final String CALLBACKURL = "http://hoge.hoge/";				//コールバックURLこのままでよい
	public static final int NUMBER_OF_LOADING_DATA = 20;			//ロードするツイート量

	public static final int REQUEST_TEXT = 0;	//requestCode設定
	public static final int REQUEST_CONV = 1;
	public static final int REQUEST_OAUTH = 2;
	public static final int REQUEST_PREF = 3;
	public static final int REQUEST_SEARCH = 4;
	public static final int REQUEST_SECRET = 5;
	public static final int REQUEST_PICK = 6;
	public static final int REQUEST_STATUS = 7;
	public static final int REQUEST_SHARE = 8;

	public static final int RESULT_OAUTH_SUCCESS = Activity.RESULT_OK;

	public static final int ALL = 0;	//RTのモードの設定
	public static final int ONLY_RT = 1;
	public static final int NONE = 2;

	public static final int SCREEN_AND_FULL_NAME = 0;	//名前の表記
	public static final int FULL_AND_SCREEN_NAME = 1;
	public static final int SCREEN_NAME = 2;

	public static final long CACHE_LIMIT = 24;		//キャッシュを保存しておく時間

	/**
	 * Loaded when the class is initialised, which happens on the first method call. So
	 * MoonStrikeApplication.getInstance() must already return a usable context by then.
	 */
	private static SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(MoonStrikeApplication.getInstance());	//prefを取り出しておく

	public static boolean broadcastMode(){
		return setting.getBoolean("broadcastMode",false);
	}

	public static boolean copyNotification() {
		return setting.getBoolean("stealNotification", true);
	}

	public static boolean enableCache(){	//キャッシュ機能を利用
		return setting.getBoolean("useCaching", true);
	}

	public static boolean fastScroll() {
		return setting.getBoolean("fastScroll", false);
	}

	public static boolean flipTheBird() {
		return setting.getBoolean("FlipTheBird", false);
	}

	public static int getCenterCommand(){	//中央タッチ
		// The command getters read a string and parse it with Integer.parseInt. A missing key
		// yields the default Command constant, while a stored non-numeric string throws
		// NumberFormatException.
		return Integer.parseInt(setting.getString("center", String.valueOf(Command.MENU)));
	}

	public static int getCenterLongCommand(){	//中央長押し
		return Integer.parseInt(setting.getString("center_long", String.valueOf(Command.NOP)));
	}

	public static String getContextMenuList(){ //コンテキストメニューを取得
		// The empty default goes to ListPreferenceMultiSelect.parseStoredValue in OptionMenu. That
		// caller checks the result for null before using it.
		return setting.getString("menu","");
	}

	public static int getDate(){
		// With no stored value, this parses the string "2" and returns 2.
		return Integer.parseInt(setting.getString("date", "2"));
	}

	public static String getEgoWord(){
		return setting.getString("egoWord","");
	}

	public static float getFontSize(){
		// Parsed as a float, so a missing key gives 12.0f.
		return Float.parseFloat(setting.getString("id_size", "12"));
	}

	public static int getLeftCommand(){	//左タッチ
		return Integer.parseInt(setting.getString("left", String.valueOf(Command.FAVORITE)));
	}

	public static int getLeftLongCommand(){	//左長押し
		return Integer.parseInt(setting.getString("left_long", String.valueOf(Command.RETWEET_DIALOG)));
	}

	public static int getNameFormat(){	//名前の表記法
		// The result is meant to match SCREEN_AND_FULL_NAME, FULL_AND_SCREEN_NAME or SCREEN_NAME;
		// the default "0" gives SCREEN_AND_FULL_NAME.
		return Integer.parseInt(setting.getString("name_type", "0"));
	}

	public static int getRightCommand(){ //右タッチ
		return Integer.parseInt(setting.getString("right", String.valueOf(Command.REPLY)));
	}

	public static int getRightLongCommand(){ //右長押し
		return Integer.parseInt(setting.getString("right_long", String.valueOf(Command.NOP)));
	}

	public static int getTheme(){
		int theme;
		// The skin key is read once per comparison. A missing key counts as "black", and so gives
		// BLACK.
		if(setting.getString("skin", "black").equals("white")){
			theme=Setting.WHITE;
		}else if(setting.getString("skin", "black").equals("black")){
			theme=Setting.BLACK;
		}else{
			// This value matches neither WHITE nor BLACK, so callers that compare against those
			// constants apply neither theme.
			theme=-999;	//未知のスキンはおかしな値
		}
		return theme;
	}

	public static boolean loadHome(){
		return setting.getBoolean("load_home", false);
	}

	public static boolean loadList(){
		return setting.getBoolean("load_list", false);
	}

	public static boolean loadNotification(){
		return setting.getBoolean("load_notification", true);
	}

	public static boolean replyNotification() {
		return setting.getBoolean("replyNotification", true);
	}

	public static boolean retweetNotification() {
		return setting.getBoolean("RTNotification", true);
	}

	public static boolean singleLineMode() {
		return setting.getBoolean("singleLine", false);
	}

	public static boolean sleeps() {
		return setting.getBoolean("sleeping", false);
	}

	public static boolean sounds(){
		return setting.getBoolean("sound", false);
	}

	public static boolean twiccaMode(){
		return setting.getBoolean("twiccaMode", false);
	}

	public static boolean useSnowflakeTime(){
		return setting.getBoolean("snowflakeTime", false);
	}

	public static boolean useGPU(){
		return setting.getBoolean("useGPU",true);
	}

	public static boolean verticalButtonBar() {
		return setting.getBoolean("verticalButtonBar",true);
	}
	
	public static boolean useSSL() {
		return setting.getBoolean("useSSL", true);
	}

	public static int getVersion() {
		// Unlike the other numeric settings, this is stored as an int, and 0 is returned when it
		// has never been set.
		return setting.getInt("version", 0);
	}

	public static void setVersion(int version) {
		SharedPreferences.Editor edit=setting.edit();
		edit.putInt("version", version);
		// commit writes the change synchronously before returning; its boolean result is not
		// checked here.
		edit.commit();
	}

	public static boolean autoIconSize() {
		return setting.getBoolean("autoIconSize", true);
	}
}
