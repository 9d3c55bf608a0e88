/*
 * Activity that steps through nine help pages: pages 4, 7 and 9 show text (music sites, cache,
 * about), and the rest show pictures. Init_View builds a RelativeLayout with a content area above
 * a bottom row of buttons. Each Previous or Next tap moves currentStep by one and calls Populate,
 * which replaces the content area with the view for that step. Populate also hides Previous on
 * step 1 and Next on step 9, which keeps currentStep within 1 to 9. A Buy button appears only in
 * the unpaid edition, and Close finishes the activity.
 */
package jalneVel.CoconutMusicPlayer;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import teq.common.Lib;

public class Help extends Activity 
{
	// Controls
	private LinearLayout wizView;
	private Button btnPrev;
	private Button btnNext;

	// Internal
	private int currentStep = 1;
	
	

	
	/*********************************************************************************
	 * ACTIONS
	 *********************************************************************************/
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        
    	// Init_View must run before Populate, since Populate uses btnPrev, btnNext and wizView.
    	Init_View();
    	
        // savedInstanceState is not read, so a recreated activity starts again at step 1.
        this.currentStep = 1;
        Populate();
	}
	
	@Override
	protected void onDestroy()
	{
	    super.onDestroy();
	}


	
	
	/*********************************************************************************
	 * ROUTINE FUNCTIONS
	 *********************************************************************************/
	private void Init_View()
	{
		RelativeLayout rootView = new RelativeLayout(this);
		rootView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		setContentView(rootView);
		
		
		wizView = new LinearLayout(this);
		// These params are temporary; they are replaced below by RelativeLayout params once both
		// views have ids.
		wizView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		wizView.setOrientation(LinearLayout.VERTICAL);
		wizView.setGravity(Gravity.CENTER);
		rootView.addView(wizView);
		
		final int borderMargin = Lib.GetPx(this, 5);
		LinearLayout layBtnsBorder = new LinearLayout(this);
    	layBtnsBorder.setBackgroundColor(AppData.GetInstance().Skin_LightBackgroundColor);
    	layBtnsBorder.setOrientation(LinearLayout.HORIZONTAL);
    	layBtnsBorder.setPadding(borderMargin, borderMargin, borderMargin, borderMargin);
		rootView.addView(layBtnsBorder);
		
		final int defaultBtnHeight = Lib.GetPx(this, 40);
		btnPrev = new Button(this);
		// Every button gets weight 1 and the same height, so the row is split equally: four ways
		// in the unpaid edition and three in the paid one.
		btnPrev.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, defaultBtnHeight, 1));
		btnPrev.setBackgroundDrawable(Factory.GetButtonDrawable(this));
		btnPrev.setText(getResources().getString(R.string.btnprevious));
		btnPrev.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) 
			{
				// There is no lower-bound check here: the button is invisible on step 1, so a
				// click only arrives from step 2 or higher.
				currentStep--;
				Populate();
			}
		});
		layBtnsBorder.addView(btnPrev);
		
		if (!AppData.GetInstance().IsPaidEdition) {
			Button btnBuy = new Button(this);
			btnBuy.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, defaultBtnHeight, 1));
			btnBuy.setBackgroundDrawable(Factory.GetButtonDrawable(this));
			btnBuy.setText(getResources().getString(R.string.btnbuyfullversion));
			btnBuy.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) 
				{
					Factory.GoToBuy(Help.this);
				}
			});
			layBtnsBorder.addView(btnBuy);
		}
		
		Button btnCancel = new Button(this);
		btnCancel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, defaultBtnHeight, 1));
		btnCancel.setBackgroundDrawable(Factory.GetButtonDrawable(this));
		btnCancel.setText(getResources().getString(R.string.btnclose));
		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) 
			{
				finish();
			}
		});
		layBtnsBorder.addView(btnCancel);
		
		btnNext = new Button(this);
		btnNext.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, defaultBtnHeight, 1));
		btnNext.setBackgroundDrawable(Factory.GetButtonDrawable(this));
		btnNext.setText(getResources().getString(R.string.btnnext));
		btnNext.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) 
			{
				// There is no upper-bound check here: Next is invisible on step 9, so the counter
				// never goes past 9.
				currentStep++;
				Populate();
			}
		});
		layBtnsBorder.addView(btnNext);	
		
		
		
		// The ids let the ABOVE rule refer to the button row; without them wizView could not be
		// anchored above it.
		wizView.setId(11);
		layBtnsBorder.setId(12);
		
		RelativeLayout.LayoutParams wizViewLay = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT); 
		// wizView fills the height left above the button row, which ALIGN_PARENT_BOTTOM pins to
		// the bottom edge.
		wizViewLay.addRule(RelativeLayout.ABOVE, layBtnsBorder.getId());
		wizView.setLayoutParams(wizViewLay);
		
		RelativeLayout.LayoutParams layBtnsLay = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT); 
		layBtnsLay.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layBtnsBorder.setLayoutParams(layBtnsLay);
	}
	
	
	
	
	
	/**
	 * Builds a new scrollable view for one text page: a ScrollView holding a vertical LinearLayout
	 * with one padded, left-aligned label showing the given text. Populate calls this each time a
	 * text step is shown, so nothing is reused between steps.
	 */
	private View GetTextStep(String content)
	{
		//================
    	// Set the scrollview content
    	//================
    	ScrollView scrollView = new ScrollView(this);
    	scrollView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    	scrollView.setScrollBarStyle(ScrollView.SCROLLBARS_INSIDE_INSET);
    	scrollView.setScrollbarFadingEnabled(false);
	    	LinearLayout listView = new LinearLayout(this);
	    	listView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	    	listView.setOrientation(LinearLayout.VERTICAL);
		    listView.setGravity(Gravity.CENTER);
	    scrollView.addView(listView);

			LinearLayout lay01 = new LinearLayout(this);
			lay01.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			lay01.setOrientation(LinearLayout.VERTICAL);
			lay01.setPadding(0, 0, 0, 0);
				final int pad = Lib.GetPx(this, 10);
				TextView lbl = new TextView(this);
				lbl.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				lbl.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				lbl.setPadding(pad, pad, pad, pad);
				
				lbl.setText(content);
				listView.addView(lbl);
		
		return scrollView;
	}
	
	
	
	private void Populate()
	{
		// INVISIBLE rather than GONE keeps the hidden button's slot, so the other weighted buttons
		// keep their width and position from step to step.
		btnPrev.setVisibility((currentStep > 1 ? View.VISIBLE : View.INVISIBLE));
		btnNext.setVisibility((currentStep >= 9 ? View.INVISIBLE : View.VISIBLE));
		
		// Clearing first keeps exactly one step view in wizView.
		wizView.removeAllViews();
		
		if (currentStep == 4) { // Music Sites
			wizView.addView(GetTextStep(getResources().getString(R.string.help_musicsites)));
			
		} else if (currentStep == 7) { // Cache
			wizView.addView(GetTextStep(getResources().getString(R.string.help_cache)));
			
		} else if (currentStep == 9) { // About
			String vname = "";
			try {
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				// For example, versionName 1.2 and versionCode 5 give "1.2 (5)"; if the lookup
				// throws, vname stays empty.
				vname = pInfo.versionName + " (" + pInfo.versionCode + ")";
			} catch (Exception ex) {
			}
			if (AppData.GetInstance().ShowAdBanner) {
				// This is appended even when the lookup failed, which leaves just " (Ad
				// Supported)" in that case.
				vname += " (Ad Supported)";
			}
			
			// The {version} placeholder in the about text is replaced with vname.
			wizView.addView(GetTextStep(getResources().getString(R.string.help_about).replace("{version}", vname)));
			
		} else { // others -- it's pictures
			// Picture numbering skips the text steps: step 5 shows help04, step 6 shows help05 and
			// step 8 shows help06. resId stays 0 only for unlisted steps, which the button
			// visibility keeps out of reach.
			int resId = 0;
			if (currentStep == 1) {
				resId = R.drawable.help01;
			} else if (currentStep == 2) {
				resId = R.drawable.help02;
			} else if (currentStep == 3) {
				resId = R.drawable.help03;
			} else if (currentStep == 5) { // step 4 is text
				resId = R.drawable.help04;
			} else if (currentStep == 6) {
				resId = R.drawable.help05;
			} else if (currentStep == 8) { // step 7 is text
				resId = R.drawable.help06;
			}
			
			ImageView bg = new ImageView(this);
			bg.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			bg.setImageResource(resId);
			bg.setScaleType(ImageView.ScaleType.FIT_CENTER);
			
			wizView.addView(bg);
		}
	}
}
