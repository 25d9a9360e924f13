/*
 * Builds a dialog that shows one tweet as a header row above a list of actions and links for it,
 * and runs the chosen one through Command. The constructor prepares the list once, and setData
 * fills it before the dialog is shown. setData builds two matching structures: optionString holds
 * the row labels, and commandNumber maps each label's index to a Command code. The click listener
 * turns a list position back into a code through commandNumber. For mention, hashtag, URL and
 * media rows it also subtracts the group's start index to get back to the entity array.
 */
package nu.welriza.moonstrike;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

import nu.welriza.moonstrike.activity.TweetActivity;
import nu.welriza.moonstrike.sub.R;

import twitter4j.HashtagEntity;
import twitter4j.MediaEntity;
import twitter4j.Status;
import twitter4j.URLEntity;
import twitter4j.UserMentionEntity;

/**
 * コンテキストメニューを開く際に使用する<br>
 */
public class OptionMenu extends Dialog {

	private static final int WC = LinearLayout.LayoutParams.WRAP_CONTENT;
	private static final int FP = LinearLayout.LayoutParams.FILL_PARENT;

	/**
	 * The header row last returned by statusView.get; it is passed back in on the next setData so
	 * the same view is reused.
	 */
	private View view;

	private ListView optionList;
	private Context context;
	private Level level;
	private Command command;
	private StatusView statusView;


	/**
	 * コンテキストメニューのダイアログを生成する
	 */

	OptionMenu(Context c,Level lv,StatusView sv,Command cm) {
		// The dialog theme comes from R.style.my_dialog; the list itself is only placed into the
		// window later, by setData.
		super(c,R.style.my_dialog);	//テーマの読み込み
		context=c;

		optionList=new ListView(context);	//リストの読み込み
		level=lv;
		statusView=sv;
		command=cm;

		optionList.setDividerHeight(0);
		optionList.setDivider(context.getResources().getDrawable(R.drawable.divider));	//ディバイダ読み込み

		optionList.setScrollingCacheEnabled(false);					//ちらつきの防止
		optionList.setCacheColorHint(Color.TRANSPARENT);		//透明色に設定
		optionList.setLayoutParams(new LinearLayout.LayoutParams(FP, FP));	// リストのレイアウト

	}



	/**
	 *  ツイートに対するコンテキストメニューの項目を組み立てて表示内容に設定する<br>
	 *
	 */
	public void setData(final Status status) {

		// For a retweet, the lock check and the hashtag, URL and media rows use the original
		// tweet. The header, the user row and the mention rows still use the outer status.
		final Status expandedStatus;
		if(status.isRetweet()) expandedStatus=status.getRetweetedStatus();
		else expandedStatus=status;
		// When true, items "0", "1", "3" and "4" (copy, favorite-copy, retweet, quote retweet) are
		// skipped even if they are selected.
		final boolean isLocked = expandedStatus.getUser().isProtected();	//ロックされたユーザーの検出


	view=statusView.get(view, status, 0, false);	//tweet部分の読み込み

	// Each entry is put under optionString.size() before its label is added, so key i is always
	// the command of label i and the keys run 0..n-1 with no gaps.
	final SparseIntArray commandNumber = new SparseIntArray();		//コンテキストメニューでの順番と対応したコマンド番号を保持する
	final ArrayList<String> optionString = new ArrayList<String>();	//コンテキストメニューに表示する文字列を保持する

	// The stored order decides the item order. A value outside "0" to "10" adds nothing, and a
	// repeated value adds its item twice.
	String[] selected=ListPreferenceMultiSelect.parseStoredValue(Setting.getContextMenuList());	//選択されたコンテキストメニューを取得する

		if(selected!=null){	//コンテキストメニューに値が入っていた場合は実行

			for(int i=0;i<selected.length;i++){

				// Example: selected {"2","0"} on a protected account puts REPLY at key 0 and skips
				// "0", which leaves one menu item.
				if(selected[i].equals("0")&& isLocked==false){	//コピー
					commandNumber.put(optionString.size(), Command.COPY);
					optionString.add(context.getString(R.string.copy));
				} else if(selected[i].equals("1")&& isLocked==false){	//ふぁぼコピ
					commandNumber.put(optionString.size(), Command.FAVORITE_COPY);
					optionString.add(context.getString(R.string.favorite_and_copy));
				} else if(selected[i].equals("2")){	//reply
					commandNumber.put(optionString.size(), Command.REPLY);
					optionString.add(context.getString(R.string.reply));
				} else if(selected[i].equals("3") && isLocked==false){	//rt
					commandNumber.put(optionString.size(), Command.RETWEET);
					optionString.add(context.getString(R.string.retweet));
				} else if(selected[i].equals("4") && isLocked==false){	//改変rt
					commandNumber.put(optionString.size(), Command.RETWEET_QUOTE);
					optionString.add(context.getString(R.string.nested_retweet));
				} else if(selected[i].equals("5")){	//ふぁぼ
					commandNumber.put(optionString.size(), Command.FAVORITE);
					optionString.add(context.getString(R.string.favorite));
				} else if(selected[i].equals("6")){	//ふぁぼすた
					commandNumber.put(optionString.size(), Command.FAVSTAR);
					optionString.add(context.getString(R.string.open_favstar));
				} else if(selected[i].equals("7")){	//TofuBuster
					commandNumber.put(optionString.size(), Command.TOFU);
					optionString.add(context.getString(R.string.TofuBuster));
				} else if(selected[i].equals("8")){	//favstar
					commandNumber.put(optionString.size(), Command.CHECK_FAV);
					optionString.add(context.getString(R.string.check_favstar));
				} else if(selected[i].equals("9") ){	//同じツイートを検索
					commandNumber.put(optionString.size(), Command.STEAL_TL);
					optionString.add(context.getString(R.string.search_same_tweet));
				} else if(selected[i].equals("10")){	//share
					commandNumber.put(optionString.size(), Command.SHARE);
					optionString.add(context.getString(R.string.share));
				}

			}
		}


		// The Level-dependent items always come after the user-chosen ones, in this fixed order:
		// direct reply, milky way, multiple, introduce.
		if(level.directReply()){	//direct
			commandNumber.put(optionString.size(), Command.DIRECT_REPLY);
			optionString.add(context.getString(R.string.directReply));
		}

		if(level.MilkyWay()){	//milky_way
			commandNumber.put(optionString.size(), Command.NIGHT);
			optionString.add(context.getString(R.string.milky_way));
		}


		if(level.Multiple()){	//複数リプライ
			commandNumber.put(optionString.size(), Command.MULTIPLE);
			optionString.add(context.getString(R.string.multiple));
		}


		if(level.introduce()){		//紹介
			commandNumber.put(optionString.size(), Command.INTRODUCE);
			optionString.add(context.getString(R.string.introduce));
		}

		 // Conversation codes differ: RT_COMV opens the retweeted status's thread, COMV the
		 // status itself; -1 means no reply target.
		 if(status.isRetweet()) {

			 if(status.getRetweetedStatus().getInReplyToUserId()!=-1) {
				 commandNumber.put(optionString.size(), Command.RT_COMV);
				 optionString.add(context.getText(R.string.show_conversation).toString());
			 }

		 }else if(status.getInReplyToUserId()!=-1) {
			 	commandNumber.put(optionString.size(), Command.COMV);
			 	optionString.add(context.getText(R.string.show_conversation).toString());
		}

		// This row is always present and names the outer status's user, which for a retweet is the
		// retweeter.
		commandNumber.put(optionString.size(), Command.USER);
		optionString.add("@" + status.getUser().getScreenName());		//ユーザ名


		// Example: with 3 rows before it, mentionStart is 3. The second mention is label 4 and
		// list position 5, and a click on it resolves to mentions[5-1-3], which is mentions[1].
		final int mentionStart = optionString.size();

		final UserMentionEntity[] mentions=status.getUserMentionEntities();	//reply
		if(mentions!=null) for(int i=0;i<mentions.length;i++){
			commandNumber.put(optionString.size(), Command.USERS);
			optionString.add("@"+mentions[i].getScreenName());
		}


		final int hashStart = optionString.size();

		final HashtagEntity[] hashTag = expandedStatus.getHashtagEntities();	//HashTag
		if(hashTag!=null) for (int i=0;i<hashTag.length;i++) {
			commandNumber.put(optionString.size(), Command.HASH);
			optionString.add("#"+hashTag[i].getText());
		}


		final int urlStart = optionString.size();
		final URLEntity[] url = expandedStatus.getURLEntities();
		if(url != null) for(int i=0;i<url.length;i++) {
			// Code URL opens the short URL and EX_URL the expanded one; the label shown matches the
			// address opened.
			if(url[i].getExpandedURL()==null) {                       	//URL
				commandNumber.put(optionString.size(), Command.URL);
				optionString.add(url[i].getURL().toString());
			}else {
				commandNumber.put(optionString.size(), Command.EX_URL);
				optionString.add(url[i].getExpandedURL().toString());
			}
		}


			final int mediaStart = optionString.size();
			final MediaEntity[] media = expandedStatus.getMediaEntities();	//media
			// Both branches store MEDIA_URL and the click opens getMediaURL, so the displayed text
			// differs from the opened address when an expanded URL exists.
			if(media != null)for(int i=0;i<media.length;i++) {
				if(media[i].getExpandedURL()==null) {
					commandNumber.put(optionString.size(), Command.MEDIA_URL);
					optionString.add(media[i].getURL().toString());
				}else {
					commandNumber.put(optionString.size(), Command.MEDIA_URL);
					optionString.add(media[i].getExpandedURL().toString());
				}
			}


		// The adapter gets the same list and map that the click listener reads, so labels and
		// commands stay aligned by index.
		final ContextMenuAdapter optionAdapter = new ContextMenuAdapter(context, optionString,commandNumber);

		optionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> adapter, View itemView, int position,long id) {
				// The dialog closes on every click, including a click on the header, before any
				// command runs.
				dismiss();
				// Position 0 is the header added through addHeaderView, so every other position is
				// shifted by one against the label index.
				if(position!=0)	//0番目はヘッダのツイート部分
					switch(commandNumber.get(position-1)) {
					case Command.USERS:
						// Opens the mentioned user's web profile, built from the screen name in
						// the mention entity.
						command.openURL("https://twitter.com/#!/"+mentions[position-1-mentionStart].getScreenName());
						break;

					case Command.HASH:
						// Starts a new tweet whose text is a leading space followed by the
						// hashtag.
						command.tweet(" #"+hashTag[position-1-hashStart].getText(), TweetActivity.FIRST);
						break;

					case Command.EX_URL:
						command.openURL(url[position-1-urlStart].getExpandedURL().toString());
						break;

					case Command.URL:
						command.openURL(url[position-1-urlStart].getURL().toString());
						break;

					case Command.MEDIA_URL:
						command.openURL(media[position-1-mediaStart].getMediaURL().toString());
						break;

					case Command.USER:
						 command.showUser(status.getUser());
						 break;

					case Command.RT_COMV:
						command.showConversation(status.getRetweetedStatus());
						break;

					case Command.COMV:
						command.showConversation(status);
						break;

					default:
						// Any number not handled above, including DIRECT_REPLY, MULTIPLE, NIGHT and
						// INTRODUCE, goes to Command.execute.
						command.execute(commandNumber.get(position-1),status); //その他はコマンドに任せる
					}

			}
		});



		// The header must be added before setAdapter. A second setData gets the same header view
		// back from statusView.get, so it is taken off first.
		optionList.removeHeaderView(view);
		optionList.addHeaderView(view);		//status部分の読み込み
		optionList.setAdapter(optionAdapter);



		// A new wrapper is made on each call. It is vertical, wraps its width, fills its height
		// and has the inset background.
		final LinearLayout contentView = new LinearLayout(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WC, FP);
		contentView.setOrientation(LinearLayout.VERTICAL);
		contentView.setLayoutParams(params);
		contentView.setBackgroundResource(R.drawable.dialog_inset_window_bg);
		// On a second setData the list is still in the previous content view.
		if (optionList.getParent() != null) {
			((ViewGroup) optionList.getParent()).removeView(optionList);
		}
		contentView.addView(optionList);


		// The wrapper replaces any earlier content view.
		setContentView(contentView);	//setしてようやく表示

	}
}
