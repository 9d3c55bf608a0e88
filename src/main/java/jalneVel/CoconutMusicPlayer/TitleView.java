/*
 * Builds a header strip for a screen: a dark row with a pressable back button and a title text,
 * optionally followed by a banner ad and a purchase link. Both constructors call init, and only
 * the three-argument one always requests the banner. The banner is built only when
 * AppData.ShowAdBanner is set and the caller did not ask to hide it, and only then is adView
 * assigned. Destroy releases that ad view.
 */
package jalneVel.CoconutMusicPlayer;

import android.app.Activity;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import teq.common.Lib;

public class TitleView extends LinearLayout {

	/**
	 * Stays null when the banner is not shown, which is why Destroy checks it first.
	 */
	private AdView adView;
	
	/**
	 * Safe to call whether or not a banner was built, because the ad view is released only when it
	 * exists.
	 */
	public void Destroy() {
		if (adView != null) adView.destroy();
	}
	
	public TitleView(Activity context, String title, OnClickListener backClick) {
		super(context);
		init(context, title, false, backClick);
	}
	public TitleView(Activity context, String title, boolean hideBanner, OnClickListener backClick) {
		super(context);
		init(context, title, hideBanner, backClick);
	}
	private void init(Activity context, String title, boolean hideBanner, OnClickListener backClick) {
		int btnW = Lib.GetPx(this.getContext(), 40);
		
		this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		this.setOrientation(LinearLayout.VERTICAL);
		this.setGravity(Gravity.CENTER);
		this.setBackgroundColor(AppData.GetInstance().Skin_ContentBackgroundColor);
		
		LinearLayout lay02 = new LinearLayout(this.getContext());
		lay02.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		lay02.setOrientation(LinearLayout.HORIZONTAL);
		lay02.setBackgroundColor(AppData.GetInstance().Skin_DarkBackgroundColor);
		lay02.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		this.addView(lay02);
		
		//*********************************//
		// Back Button
		//*********************************//
		StateListDrawable states = new StateListDrawable();
		// The pressed state is added before the empty state set, because a StateListDrawable uses
		// the first entry that matches and an empty set matches every state. In the other order
		// the pressed image would never show.
		states.addState(new int[] {android.R.attr.state_pressed}, context.getResources().getDrawable(AppData.GetInstance().Skin_BackButtonPressedResId));
		states.addState(new int[] { }, context.getResources().getDrawable(AppData.GetInstance().Skin_BackButtonNormalResId));
		ImageButton backBtn = new ImageButton(this.getContext());
		backBtn.setLayoutParams(new LayoutParams(btnW, btnW));
		backBtn.setBackgroundDrawable(states);
		backBtn.setOnClickListener(backClick);
		lay02.addView(backBtn);
		
		//*********************************//
		// Title View
		//*********************************//
		TextView lblTitle = new TextView(this.getContext());
		// MATCH_PARENT width lets the title take the rest of the row after the fixed-size back
		// button.
		lblTitle.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		lblTitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		lblTitle.setPadding(Lib.GetPx(this.getContext(), 5), 0, 0, 0);
		lblTitle.setTextColor(AppData.GetInstance().Skin_LightTextColor);
		lblTitle.setTextSize(18);
		lblTitle.setText(title);
		lay02.addView(lblTitle);
		
		//*********************************//
		// Ads
		//*********************************//
		if (AppData.GetInstance().ShowAdBanner && !hideBanner) {
			LinearLayout lay01 = new LinearLayout(this.getContext());
			lay01.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			lay01.setOrientation(LinearLayout.VERTICAL);
			lay01.setBackgroundColor(AppData.GetInstance().Skin_BorderColor);
			// The one-pixel bottom padding lets this layout's border colour show as a thin line
			// beneath the ad area.
			lay01.setPadding(0, 0, 0, 1);
			this.addView(lay01);
			
			LinearLayout laytmp = new LinearLayout(this.getContext());
			// A fixed height of 50, converted by Lib.GetPx, holds the banner, and the link text
			// below it shares that same space.
			laytmp.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, Lib.GetPx(this.getContext(), 50)));
			laytmp.setOrientation(LinearLayout.VERTICAL);
			laytmp.setBackgroundColor(AppData.GetInstance().Skin_ContentBackgroundColor);
			laytmp.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
			lay01.addView(laytmp);
			
			adView = new AdView(this.getContext());
			adView.setAdSize(AdSize.BANNER);
			adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			laytmp.addView(adView);
			
			// The ad is requested as soon as the header is built, while the view is being
			// constructed.
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
			
			TextView lbl = new TextView(this.getContext());
		    lbl.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		    lbl.setGravity(Gravity.CENTER);
		    lbl.setTextColor(AppData.GetInstance().Skin_LinkTextColor);
			lbl.setText(this.getResources().getString(R.string.stradv));
			// Tapping the text under the banner opens the purchase flow through Factory.GoToBuy.
			lbl.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) { Factory.GoToBuy(TitleView.this.getContext()); }
			});
		    laytmp.addView(lbl);
		}
	}
	
}
