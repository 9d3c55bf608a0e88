/*
 * Activity that walks through four pictures, help01 to help04, one per step, with Previous, Skip
 * and Next buttons along the bottom. Init_View places the picture area above a bottom-aligned
 * button row. Each Previous or Next tap changes currentStep by one and calls Populate, which
 * redraws the picture and updates the buttons. Previous is hidden on step 1 and Next on step 4,
 * which keeps currentStep between 1 and 4. On the last step Skip is relabelled Close, and either
 * label finishes the activity.
 */
package jalneVel.CoconutMusicPlayer;

import android.app.Activity;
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

import teq.common.Lib;

public class Intro extends Activity 
{
	// Controls
	private LinearLayout wizView;
	private Button btnPrev;
	private Button btnNext;
	private Button btnCancel;

	// Internal
	private int currentStep = 1;
	
	

	
	/*********************************************************************************
	 * ACTIONS
	 *********************************************************************************/
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        
    	// Init_View must come before Populate, which uses the buttons and wizView;
    	// savedInstanceState is not read, so a recreated activity restarts at step 1.
    	Init_View();
    	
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
		wizView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		wizView.setOrientation(LinearLayout.VERTICAL);
		wizView.setGravity(Gravity.CENTER);
		// The skin's content colour fills the picture area and shows around the image wherever
		// FIT_CENTER leaves space.
		wizView.setBackgroundColor(AppData.GetInstance().Skin_ContentBackgroundColor);
		rootView.addView(wizView);
		
		final int borderMargin = Lib.GetPx(this, 5);
		LinearLayout layBtnsBorder = new LinearLayout(this);
    	layBtnsBorder.setBackgroundColor(AppData.GetInstance().Skin_LightBackgroundColor);
    	layBtnsBorder.setOrientation(LinearLayout.HORIZONTAL);
    	layBtnsBorder.setPadding(borderMargin, borderMargin, borderMargin, borderMargin);
		rootView.addView(layBtnsBorder);
		
		final int defaultBtnHeight = Lib.GetPx(this, 40);
		btnPrev = new Button(this);
		// Each of the three buttons has weight 1, so they split the row width equally.
		btnPrev.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, defaultBtnHeight, 1));
		btnPrev.setBackgroundDrawable(Factory.GetButtonDrawable(this));
		btnPrev.setText(getResources().getString(R.string.btnprevious));
		btnPrev.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) 
			{
				currentStep--;
				Populate();
			}
		});
		layBtnsBorder.addView(btnPrev);
		
		btnCancel = new Button(this);
		btnCancel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, defaultBtnHeight, 1));
		btnCancel.setBackgroundDrawable(Factory.GetButtonDrawable(this));
		btnCancel.setText(getResources().getString(R.string.btnskip));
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
				currentStep++;
				Populate();
			}
		});
		layBtnsBorder.addView(btnNext);	
		
		
		
		// The ids are needed so the ABOVE rule below can anchor wizView to the button row.
		wizView.setId(11);
		layBtnsBorder.setId(12);
		
		RelativeLayout.LayoutParams wizViewLay = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT); 
		wizViewLay.addRule(RelativeLayout.ABOVE, layBtnsBorder.getId());
		wizView.setLayoutParams(wizViewLay);
		
		RelativeLayout.LayoutParams layBtnsLay = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT); 
		layBtnsLay.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layBtnsBorder.setLayoutParams(layBtnsLay);
	}
	
	
	
	
	private void Populate()
	{
		btnPrev.setVisibility((currentStep > 1 ? View.VISIBLE : View.INVISIBLE));
		// Next disappears on step 4, so an increment never takes currentStep past 4; hiding
		// Previous on step 1 likewise keeps it at 1 or more.
		btnNext.setVisibility((currentStep >= 4 ? View.INVISIBLE : View.VISIBLE));
		// On the last step the same button reads Close instead of Skip; its handler still only
		// finishes the activity.
		btnCancel.setText(currentStep == 4 ? getResources().getString(R.string.btnclose) : getResources().getString(R.string.btnskip));
		
		wizView.removeAllViews();
		
		// Pictures
		int resId = 0;
		if (currentStep == 1) {
			resId = R.drawable.help01;
		} else if (currentStep == 2) {
			resId = R.drawable.help02;
		} else if (currentStep == 3) {
			resId = R.drawable.help03;
		} else if (currentStep == 4) {
			resId = R.drawable.help04;
		}
		
		ImageView bg = new ImageView(this);
		bg.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		bg.setImageResource(resId);
		bg.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		wizView.addView(bg);
	}
}
