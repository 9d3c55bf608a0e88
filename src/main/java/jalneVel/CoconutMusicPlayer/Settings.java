/*
 * Shows a settings screen that edits playback, download and cache options held in the shared
 * AppData instance. onCreate builds the whole view tree in code with Init_View and then calls
 * Populate, which copies the current AppData values into the checkboxes and numeric fields that
 * Init_View created. Pressing save copies the controls back into AppData, calls Save and closes
 * the screen; cancel or the title's back button closes it without writing anything. The buffer
 * count is shown one lower than it is stored, so Populate subtracts one and the save handler adds
 * it back.
 */
package jalneVel.CoconutMusicPlayer;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import teq.common.Lib;

public class Settings extends Activity {

	/**
	 * Form controls are created in Init_View and read by both Populate and the save handler, so
	 * they stay null until Init_View has run.
	 */
	private NumericUpDown numMaxBuffer;
	private NumericUpDown numMaxFtpCon;
	private NumericUpDown numMaxCache;
	private CheckBox chkNoti;
	private CheckBox chkID3;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Init_View must come first, because Populate dereferences the controls it creates and
		// would throw a NullPointerException on null fields.
		Init_View();
		Populate();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Lays out a RelativeLayout with the title at the top, the button bar at the bottom and a
	 * scrolling column of options between them. The children are added first and positioned at the
	 * end, once every view has an id.
	 */
	private void Init_View() {
		int numW = 140;
		// Label width is the display width minus the pixel value Lib.GetPx returns for 160 (the
		// numeric field's 140 plus 20), so each label and its numeric field fill one row.
		int LblW = this.getWindowManager().getDefaultDisplay().getWidth() - Lib.GetPx(this, numW + 20);
		
		RelativeLayout main = new RelativeLayout(this);
		main.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		this.setContentView(main);
		
		// The back button only finishes the activity, so any unsaved edits are dropped.
		TitleView title = new TitleView(this, this.getResources().getString(R.string.title_setting), new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		main.addView(title);
		
		ScrollView scrollView = new ScrollView(this);
		scrollView.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
		scrollView.setScrollbarFadingEnabled(false);
		scrollView.setBackgroundColor(AppData.GetInstance().Skin_ContentBackgroundColor);
		main.addView(scrollView);
		
		LinearLayout layDst = new LinearLayout(this);
		layDst.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		layDst.setOrientation(LinearLayout.VERTICAL);
		layDst.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		scrollView.addView(layDst);
		
		int pad = Lib.GetPx(this, 10);
		LinearLayout lay01 = new LinearLayout(this);
		lay01.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		lay01.setOrientation(LinearLayout.HORIZONTAL);
		lay01.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		lay01.setPadding(pad, pad, pad, pad);
		layDst.addView(lay01);
		TextView lbl01 = new TextView(this);
		chkNoti = new CheckBox(this);
		chkNoti.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		chkNoti.setGravity(Gravity.TOP);
		chkNoti.setTextSize(Lib.PxToSp(this, lbl01.getTextSize()));
		chkNoti.setText(this.getResources().getString(R.string.msg_show_icon_noti));
		lay01.addView(chkNoti);
		lbl01.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				chkNoti.setChecked(!chkNoti.isChecked());
			}
		});
		
		LinearLayout layD00 = new LinearLayout(this);
		layD00.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		layD00.setOrientation(LinearLayout.HORIZONTAL);
		layD00.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		layD00.setPadding(pad, pad, pad, pad);
		layDst.addView(layD00);
		TextView lblD00 = new TextView(this);
		chkID3 = new CheckBox(this);
		chkID3.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		chkID3.setGravity(Gravity.LEFT);
		chkID3.setTextSize(Lib.PxToSp(this, lblD00.getTextSize()));
		chkID3.setText(this.getResources().getString(R.string.msg_displayid3));
		layD00.addView(chkID3);
		lblD00.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				chkID3.setChecked(!chkID3.isChecked());
			}
		});

		LinearLayout layBufferNum = new LinearLayout(this);
		layBufferNum.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		layBufferNum.setOrientation(LinearLayout.HORIZONTAL);
		layBufferNum.setPadding(0, pad, 0, pad);
		layDst.addView(layBufferNum);
		TextView lblBufferNum = new TextView(this);
		lblBufferNum.setLayoutParams(new ViewGroup.LayoutParams(LblW, ViewGroup.LayoutParams.WRAP_CONTENT));
		lblBufferNum.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		lblBufferNum.setPadding(0, 0, Lib.GetPx(this, 5), 0);
		lblBufferNum.setText(this.getResources().getString(R.string.msg_files_buffer));
		layBufferNum.addView(lblBufferNum);
		// Displayed range is 1 to 5. Because AppData.BufferNumber is stored one higher, this
		// covers stored values 2 to 6.
		numMaxBuffer = new NumericUpDown(this, numW);
		numMaxBuffer.Minimum = 1;
		numMaxBuffer.Maximum = 5;
		numMaxBuffer.Increment = 1;
		layBufferNum.addView(numMaxBuffer);

		LinearLayout lay02 = new LinearLayout(this);
		lay02.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		lay02.setOrientation(LinearLayout.HORIZONTAL);
		lay02.setPadding(0, pad, 0, pad);
		layDst.addView(lay02);
		TextView lbl02 = new TextView(this);
		lbl02.setLayoutParams(new ViewGroup.LayoutParams(LblW, ViewGroup.LayoutParams.WRAP_CONTENT));
		lbl02.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		lbl02.setPadding(0, 0, Lib.GetPx(this, 5), 0);
		lbl02.setText(this.getResources().getString(R.string.msg_max_download_conn));
		lay02.addView(lbl02);
		numMaxFtpCon = new NumericUpDown(this, numW);
		numMaxFtpCon.Minimum = 1;
		numMaxFtpCon.Maximum = 10;
		numMaxFtpCon.Increment = 1;
		lay02.addView(numMaxFtpCon);
		
		LinearLayout lay03 = new LinearLayout(this);
		lay03.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		lay03.setOrientation(LinearLayout.HORIZONTAL);
		lay03.setPadding(0, pad, 0, pad);
		layDst.addView(lay03);
		TextView lbl03 = new TextView(this);
		lbl03.setLayoutParams(new ViewGroup.LayoutParams(LblW, ViewGroup.LayoutParams.WRAP_CONTENT));
		lbl03.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		lbl03.setPadding(0, 0, Lib.GetPx(this, 5), 0);
		lbl03.setText(this.getResources().getString(R.string.msg_space_cache));
		lay03.addView(lbl03);
		numMaxCache = new NumericUpDown(this, numW);
		numMaxCache.Minimum = 100;
		// A MaxMaxCacheSize of -1 lifts the cache limit to 10000 in steps of 100; any other value
		// caps it at 200, which leaves only the values 100 and 200.
		numMaxCache.Maximum = (AppData.GetInstance().MaxMaxCacheSize == -1 ? 10000 : 200);
		numMaxCache.Increment = 100;
		lay03.addView(numMaxCache);
		
		long cacheSize = AppData.GetInstance().GetCachedSize();
		// The cached size is divided by 1024 and rounded before the unit string is appended, so
		// 2560 becomes 2.5, which rounds to 3.
		String size = Lib.FormatInt(Math.round(cacheSize / 1024.0f)) + this.getResources().getString(R.string.strmb);
		String cur;
		// Only counts above one take the plural text, so zero and one both use the singular form
		// with {0} replaced by the count.
		if (AppData.GetInstance().GetCacheItemCount() > 1) {
			cur = this.getResources().getString(R.string.msg_cache_item_count_plural).replace("{0}", Lib.FormatInt(AppData.GetInstance().GetCacheItemCount()));
		} else {
			cur = this.getResources().getString(R.string.msg_cache_item_count_singular).replace("{0}", Lib.FormatInt(AppData.GetInstance().GetCacheItemCount()));
		}
		TextView lblCur = new TextView(this);
		// Summary lines are as wide as a label plus its numeric field, so they line up with the
		// rows above.
		lblCur.setLayoutParams(new ViewGroup.LayoutParams(LblW + Lib.GetPx(this, numW), ViewGroup.LayoutParams.WRAP_CONTENT));
		lblCur.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		lblCur.setText(this.getResources().getString(R.string.strcache_used).replace("{0}", size).replace("{1}", cur));
		layDst.addView(lblCur);
		
		// The purchase link appears only while the cache limit applies, which is the same
		// condition that caps numMaxCache at 200.
		if (AppData.GetInstance().MaxMaxCacheSize != -1) {
			TextView lblBuy = new TextView(this);
			lblBuy.setLayoutParams(new ViewGroup.LayoutParams(LblW + Lib.GetPx(this, numW), ViewGroup.LayoutParams.WRAP_CONTENT));
			lblBuy.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			lblBuy.setTextColor(AppData.GetInstance().Skin_LinkTextColor);
			lblBuy.setText(this.getResources().getString(R.string.msg_buy_for_cache));
			lblBuy.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Factory.GoToBuy(Settings.this);
				}
			});
			layDst.addView(lblBuy);
		}
		
		TextView lblInfo = new TextView(this);
		lblInfo.setLayoutParams(new ViewGroup.LayoutParams(LblW + Lib.GetPx(this, numW), ViewGroup.LayoutParams.WRAP_CONTENT));
		lblInfo.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		lblInfo.setText(this.getResources().getString(R.string.msg_about_cache));
		layDst.addView(lblInfo);
		
		int margin = Lib.GetPx(this, 5);
		LinearLayout layBtnBorder = new LinearLayout(this);
		layBtnBorder.setBackgroundColor(AppData.GetInstance().Skin_LightBackgroundColor);
		layBtnBorder.setOrientation(LinearLayout.HORIZONTAL);
		layBtnBorder.setPadding(margin, margin, margin, margin);
		main.addView(layBtnBorder);
		
		int height = Lib.GetPx(this, 40);
		Button save = new Button(this);
		// Width MATCH_PARENT with weight 1 on both buttons splits the bar evenly between save and
		// cancel.
		save.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height, 1));
		save.setBackgroundDrawable(Factory.GetButtonDrawable(this));
		save.setText(this.getResources().getString(R.string.btnsave));
		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppData appd = AppData.GetInstance();
				
				appd.EnableNotification = chkNoti.isChecked();
				// Adding one undoes the subtraction in Populate, so a displayed 2 is stored as 3.
				appd.BufferNumber = numMaxBuffer.GetValue() + 1;
				appd.MaxFtpConnections = numMaxFtpCon.GetValue();
				appd.MaxCacheSize = numMaxCache.GetValue();
				appd.EnableID3 = chkID3.isChecked();
				// Save is called before finish, so the new values are written before the screen
				// closes.
				appd.Save();
				
				Settings.this.finish();
			}
		});
		layBtnBorder.addView(save);
		
		Button close = new Button(this);
		close.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height, 1));
		close.setBackgroundDrawable(Factory.GetButtonDrawable(this));
		close.setText(this.getResources().getString(R.string.btncancel));
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Settings.this.finish();
			}
		});
		layBtnBorder.addView(close);
		
		// The RelativeLayout rules below refer to these ids, so each view needs its own id before
		// the rules are built.
		title.setId(13);
		scrollView.setId(11);
		layBtnBorder.setId(12);
		
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		title.setLayoutParams(p);
		
		// The scroll view is placed below the title and above the button bar, so its MATCH_PARENT
		// height fills only the space between them.
		p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		p.addRule(RelativeLayout.BELOW, title.getId());
		p.addRule(RelativeLayout.ABOVE, layBtnBorder.getId());
		scrollView.setLayoutParams(p);
		
		p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layBtnBorder.setLayoutParams(p);
	}
	
	/**
	 * Loads the stored settings into the controls. Values outside a NumericUpDown's Minimum and
	 * Maximum are handed to SetValue as they are, with no check here.
	 */
	private void Populate() {
		AppData appd = AppData.GetInstance();
		
		this.chkNoti.setChecked(appd.EnableNotification);
		// The stored BufferNumber is one higher than the value shown, so a stored 3 is displayed
		// as 2.
		this.numMaxBuffer.SetValue(appd.BufferNumber - 1);
		this.numMaxFtpCon.SetValue(appd.MaxFtpConnections);
		this.numMaxCache.SetValue(appd.MaxCacheSize);
		this.chkID3.setChecked(appd.EnableID3);
	}
	
}
