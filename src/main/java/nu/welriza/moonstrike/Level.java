/*
 * Keeps the user's level, experience, the two PP counters and the eps flag in the "lvSystem"
 * preferences. The feature checks compare the level against fixed thresholds, and all except EFB
 * also need a switch in the default preferences. add accumulates experience. On reaching the
 * threshold it raises the level by one, refills both PP counters, clears eps, saves, refreshes the
 * page indicator and shows a notification.
 */
package nu.welriza.moonstrike;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.viewpagerindicator.TitlePageIndicator;

import nu.welriza.moonstrike.sub.R;
import nu.welriza.moonstrike.util.Util;

/**
 * レベルを操作する
 *
 */
public class Level {
	
		private AccountManager mAccountManager;
	
		// 現在のレベル
		public int level;

		/**
		 * Ceilings that the PP counters are refilled to on each level-up and default to when
		 * nothing is saved.
		 */
		public final int PP_MAX_multiple = 15;
		public final int PP_MAX_nightHead = 5;
		
		public int PP_multiple;
		public int PP_nightHead;		
		private int experience;
	
		private SharedPreferences setting;
		
		private Context context;
		
		private TitlePageIndicator mIndicator;
		
		private TwitterNotification twitterNotification;
		
		private boolean eps;
		
		/**
		 * Leaves mIndicator and twitterNotification null, so add's level-up path and showExp need
		 * the three-argument constructor.
		 */
		public Level(Context context) {
			
			this.context = context;
			
			mAccountManager = new AccountManager(context);
			
			setting = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences pref = context.getSharedPreferences("lvSystem", Context.MODE_PRIVATE);
			// レベル情報を読み込み
			level = pref.getInt("level", 1);			
			experience = pref.getInt("experience", 7);
			PP_nightHead = pref.getInt("PP_nightHead", PP_MAX_nightHead);	
			PP_multiple = pref.getInt("PP_multiple", PP_MAX_multiple);
			eps = pref.getBoolean("eps", false);
		}
		
		public Level(Context context,TitlePageIndicator mIndicator, TwitterNotification twitterNotification) {
			
			this.context = context;
			
			mAccountManager = new AccountManager(context);
									
			this.mIndicator = mIndicator;
			
			this.twitterNotification = twitterNotification; 
			
			setting = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences pref = context.getSharedPreferences("lvSystem", Context.MODE_PRIVATE);
			// レベル情報を読み込み
			level = pref.getInt("level", 1);			
			experience = pref.getInt("experience", 7);
			PP_nightHead = pref.getInt("PP_nightHead", PP_MAX_nightHead);	
			PP_multiple = pref.getInt("PP_multiple", PP_MAX_multiple);
			eps = pref.getBoolean("eps", false);
		}
		
		public boolean AirFav() {

			boolean flg = false;

			if (level >= 30 && setting.getBoolean("airFav", false)) {
				flg = true;
			}

			return flg;
		}
		
		/**
		 * Depends on the level alone, with no user switch.
		 */
		public boolean EFB(){
			
			boolean flg = false;
			
			if(level >= 50){
				flg = true;
			}
			
			return flg;			
		}
		
		/**
		 * Invisible
		 */
		public boolean Invisible() {

			boolean flg = false;

			if (level >= 10 && setting.getBoolean("invisible", false)) {
				flg = true;
			}

			return flg;
		}
		
		/**
		 * Experience is cumulative and never reset, so it is compared with the total needed up to
		 * lv.
		 */
		boolean LevelUp(int lv, int exp) {

			boolean flg = false;

			if (exp >= getNextExp(lv)) {
				flg = true;
			}

			return flg;
		}
				
		/**
		 * 天の川Head
		 */
		public boolean MilkyWay() {

			boolean flg = false;

			if (level >= 20 && setting.getBoolean("nighHead", false)) {
				flg = true;
			}

			return flg;
		}
				
		/**
		 * のべつRT
		 */
		public boolean Multiple() {

			boolean flg = false;

			if (level >= 40 && setting.getBoolean("multiple", false)) {
				flg = true;
			}

			return flg;
		}
		
		/**
		 * 現在の経験値に足す
		 * @param exp
		 */
		public void add(int exp){
			
			this.experience += exp;
			
			// Raises at most one level per call, even when experience passes several thresholds.
			if(LevelUp(this.level, this.experience)){
				this.level++;
				this.PP_multiple  = PP_MAX_multiple;
				this.PP_nightHead = PP_MAX_nightHead;
				eps = false;			
				save();
				mIndicator.notifyDataSetChanged();		
				
				if(Setting.sounds()){
					Util.playSound(context, R.raw.levelup);
				}
				
				twitterNotification.show(
						context.getString(	R.string.level_up, 
											mAccountManager.getDefaultAccount().getScreenName(), 
											this.level))	;
			}			
		}
	   
		/**
		 * DirectReply
		 */
		public boolean directReply() {

			boolean flg = false;

			if (level >= 5 && setting.getBoolean("directReply", false)) {
				flg = true;
			}

			return flg;
		}
		
		public boolean getEps(){
			return eps;
		}
		
		public int getLv(){
			return this.level;
		}
		
		/**
		 * 次のレベルになるのに必要なだけの経験値を取得する。
		 * 
		 * @param lv
		 */
		int getNextExp(int lv) {

			// The sum runs over i from 0 to lv-1 of (int)ln(i·100)·(i·100). Level 1 needs 0. Level
			// 2 needs 4·100 = 400. Level 3 needs 400 + 5·200 = 1400.
			int nextExp = 0;

			for (int i = 0; i < lv; i++) {
				// For i = 0, Math.log(0) is negative infinity and casts to Integer.MIN_VALUE, but
				// multiplying by 0 still adds 0.
				nextExp += (int) Math.log(i * 100) * (i * 100);
			}

			return nextExp;
		}
		
    	/**
	     * 自己紹介
	     */
	    public boolean introduce() {
	    			
			boolean flg = false;
			
			if (level >= 80 && setting.getBoolean("introduce", false)) {
				flg = true;
			}
			
			return flg;
		}
	    
		public  void save(){

			SharedPreferences pref = context.getSharedPreferences("lvSystem", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit(); 

			// Missing keys read as 0, so any real level of 1 or more is written over them.
			int pref_level = pref.getInt("level", 0);			
			int pref_experience = pref.getInt("experience", 0);
			
			// If the stored level is higher than this instance's, the stored level and experience
			// are kept together. The PP counters and eps are still written from this instance.
			if(pref_level > level){
				editor.putInt("level", pref_level);
				editor.putInt("experience", pref_experience);
			} else {
				editor.putInt("level", level);
				editor.putInt("experience", experience);
			}
				
			editor.putInt("PP_multiple", PP_multiple);
			editor.putInt("PP_nightHead", PP_nightHead);
			editor.putBoolean("eps", eps);
			editor.commit();			
		}
		
		public void setEps(boolean eps){
			this.eps = eps;
		}
		
		/**
		 * Shows how much experience remains, for example 400 - 150 = 250 at level 2 with 150
		 * experience.
		 */
		public void showExp(){
			
			twitterNotification
				.show(context.getString(R.string.next_level,
										mAccountManager.getDefaultAccount().getScreenName(),
										getNextExp(level) - experience));
		}
		
		/**
	     * ありがとうツイート
	     */
	    public boolean thanks() {
			boolean flg = false;
			if (level >= 100	&& setting.getBoolean("thanks", false)) {
				flg = true;
			}
			return flg;
		}

	    public boolean toggle() {
			boolean flg = false;
			if (level >= 60	&& setting.getBoolean("toggle", false)) {
				flg = true;
			}
			return flg;
		}
		
		/**
		 * ブブセラ
		 */
		public boolean vuvuzela() {

			boolean flg = false;

			if (level >= 70 && setting.getBoolean("vuvuzela", false)) {
				flg = true;
			}

			return flg;
		}		
}
