/*
 * Shows a title-less white dialog with two image buttons, each with a text label under it. Either
 * constructor builds the whole view tree through BuildView, so the dialog is ready to show when it
 * returns. Tapping a button stores OPTION_DROPBOX or OPTION_GDRIVE in selectedOption and dismisses
 * the dialog. The caller reads GetSelectedOption after dismissal, and any other way of closing
 * leaves it at OPTION_NONE.
 */
package jalneVel.CoconutMusicPlayer;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import teq.common.Lib;

public class NewCloud extends Dialog {
	/**
	 * These are the values GetSelectedOption can return; OPTION_NONE means the dialog closed
	 * without either button being tapped.
	 */
	public static final byte OPTION_NONE = 0;
	public static final byte OPTION_DROPBOX = 1;
	public static final byte OPTION_GDRIVE = 2;
	
	private Browse activity;
	
	private boolean changed = false;
	/**
	 * Starts at OPTION_NONE and is written only by the two button listeners, each just before it
	 * dismisses the dialog.
	 */
	private byte selectedOption = OPTION_NONE; 
	
	private AppData.SiteConfig ftpConfig;
		
	public NewCloud(Browse context) {
		super(context);
		
		this.activity = context;
		this.ftpConfig = null;
		
		BuildView();
	}
	
	/**
	 * Keeps the given SiteConfig in ftpConfig; the view it builds is the same as with the
	 * one-argument constructor.
	 */
	public NewCloud(Browse context, AppData.SiteConfig ftpCfg) {
		super(context);
		
		this.activity = context;
		this.ftpConfig = ftpCfg;
		
		BuildView();
	}
	
	/**
	 * Meaningful once the dialog has been dismissed; before any tap it returns OPTION_NONE.
	 */
	public byte GetSelectedOption() {
		return selectedOption;
	}
	
	public boolean IsChanged() {
		return changed;
	}
	
	/**
	 * Builds a ScrollView holding a vertical LinearLayout, whose RelativeLayout child holds the
	 * content, and installs it as the window content. Each RelativeLayout child gets an id so that
	 * the BELOW, ALIGN_TOP and RIGHT_OF rules can name its siblings.
	 */
	private void BuildView() {
		int intDivSize=Lib.GetPx(getContext(), 10);		
		// Content width is the display width less Lib.GetPx(getContext(), 80). For example, if
		// that call returned 120 on a 720-pixel-wide display, layMain would be 600 pixels wide.
		int w=activity.getWindowManager().getDefaultDisplay().getWidth()-Lib.GetPx(getContext(), 80);
		
		ScrollView scrollView=new ScrollView(getContext());
		scrollView.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
		scrollView.setScrollbarFadingEnabled(false);
		
		LinearLayout rootView=new LinearLayout(getContext());
		rootView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		rootView.setOrientation(LinearLayout.VERTICAL);		
		rootView.setPadding(intDivSize, intDivSize, intDivSize, intDivSize);
		rootView.setGravity(Gravity.LEFT);
		scrollView.addView(rootView);
		
		RelativeLayout layMain = new RelativeLayout(getContext());
		layMain.setLayoutParams(new LayoutParams(w, LayoutParams.WRAP_CONTENT));
		layMain.setGravity(Gravity.BOTTOM);
		rootView.addView(layMain);
				
		TextView lblTitle = new TextView(this.getContext());
		// Ids 1 to 9 are all distinct, so each addRule resolves to one sibling; changing an id
		// means updating every rule that names it.
		lblTitle.setId(1);
		RelativeLayout.LayoutParams params_lbltitle = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params_lbltitle.setMargins(0, 15, 0, 15);
		lblTitle.setLayoutParams(params_lbltitle);
		lblTitle.setText(this.getContext().getString(R.string.str_cloud_instruction));
		lblTitle.setTextColor(Color.BLACK);
		lblTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		

		View line1 = new View(this.getContext());
		line1.setId(2);
		RelativeLayout.LayoutParams params_line1 = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		params_line1.addRule(RelativeLayout.BELOW, lblTitle.getId());
		params_line1.setMargins(0, 0, 0, 15);
		// The fixed height of 2 replaces the WRAP_CONTENT given above, so line1 is drawn as a thin
		// cyan rule between the title and the buttons.
		params_line1.height = 2;
		line1.setLayoutParams(params_line1);
		line1.setBackgroundColor(Color.CYAN);
		
		RelativeLayout layGroupBtn = new RelativeLayout(this.getContext());
		layGroupBtn.setId(3);
		RelativeLayout.LayoutParams params_layGroupBtn = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params_layGroupBtn.addRule(RelativeLayout.BELOW, line1.getId());
		// Placed below the divider and centred in layMain, so the pair of buttons sits in the
		// middle of the dialog width.
		params_layGroupBtn.addRule(RelativeLayout.CENTER_IN_PARENT);
		layGroupBtn.setLayoutParams(params_layGroupBtn);
		layGroupBtn.setPadding(5, 10, 5, 5);
		
		RelativeLayout layDropbox = new RelativeLayout(this.getContext());
		layDropbox.setId(4);
		RelativeLayout.LayoutParams params_layDropbox = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layDropbox.setLayoutParams(params_layDropbox);
		
		ImageButton btnDropbox = new ImageButton(this.getContext());
		btnDropbox.setId(5);
		RelativeLayout.LayoutParams params_btnDropbox = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		btnDropbox.setLayoutParams(params_btnDropbox);
		btnDropbox.setImageResource(R.drawable.dialog_dropbox);
		btnDropbox.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// The choice is recorded before dismiss() is called, so selectedOption is already set when
		// the caller reacts to the dismissal.
		btnDropbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedOption = OPTION_DROPBOX;
				NewCloud.this.dismiss();
			}
		});
		
		TextView lblDropbox = new TextView(this.getContext());
		lblDropbox.setId(6);
		RelativeLayout.LayoutParams params_lblDropbox = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params_lblDropbox.addRule(RelativeLayout.BELOW, btnDropbox.getId());
		params_lblDropbox.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lblDropbox.setLayoutParams(params_lblDropbox);
		lblDropbox.setPadding(0, 2, 0, 0);
		lblDropbox.setText("Dropbox");
		lblDropbox.setTextColor(Color.BLACK);
		
		layDropbox.addView(btnDropbox);
		layDropbox.addView(lblDropbox);
		
		RelativeLayout layGDrive = new RelativeLayout(this.getContext());
		layGDrive.setId(7);
		RelativeLayout.LayoutParams params_layGDrive = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Aligned to the top of layDropbox and placed to its right with a 40-pixel left margin,
		// which puts the two buttons side by side.
		params_layGDrive.addRule(RelativeLayout.ALIGN_TOP, layDropbox.getId());
		params_layGDrive.addRule(RelativeLayout.RIGHT_OF, layDropbox.getId());
		params_layGDrive.setMargins(40, 0,0, 0);
		layGDrive.setLayoutParams(params_layGDrive);
		
		ImageButton btnGDrive = new ImageButton(this.getContext());
		btnGDrive.setId(8);
		RelativeLayout.LayoutParams params_btnGDrive = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		btnGDrive.setLayoutParams(params_btnGDrive);
		btnGDrive.setImageResource(R.drawable.dialog_gdrive);
		btnGDrive.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// Same pattern as the first button, but stores OPTION_GDRIVE.
		btnGDrive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedOption = OPTION_GDRIVE;
				NewCloud.this.dismiss();
			}
		});
		
		TextView lblGDrive = new TextView(this.getContext());
		lblGDrive.setId(9);
		RelativeLayout.LayoutParams params_lblGDrive = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params_lblGDrive.addRule(RelativeLayout.BELOW, btnGDrive.getId());
		params_lblGDrive.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lblGDrive.setLayoutParams(params_lblGDrive);
		lblGDrive.setPadding(0, 2, 0, 0);
		lblGDrive.setText("GDrive");
		lblGDrive.setTextColor(Color.BLACK);
		
		layGDrive.addView(btnGDrive);
		layGDrive.addView(lblGDrive);
		
		layGroupBtn.addView(layDropbox);
		layGroupBtn.addView(layGDrive);
		
		// The title, divider and button group are siblings in layMain, which is where their BELOW
		// rules resolve.
		layMain.addView(lblTitle);
		layMain.addView(line1);
		layMain.addView(layGroupBtn);
		
	    // requestWindowFeature has to run before setContentView, so this order must be kept; the
	    // white drawable replaces the dialog's default window background.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setBackgroundDrawable(
	            new ColorDrawable(Color.WHITE));
	    
		setContentView(scrollView);
	}
}
