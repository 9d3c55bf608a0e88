/*
 * Dialog that edits the alternative host of one site entry: the user types a host and ticks
 * whether to use it, and OK writes both back into the given AppData.SiteConfig and saves AppData.
 * The constructor builds the controls first and then fills them from the config. The label and
 * checkbox text depend on whether the config's Protocol is PROTOCOL_FTP or PROTOCOL_SMB. When
 * AppData's EnableAlternativeHost is false, the OK button is disabled and an extra label below the
 * buttons calls Factory.GoToBuy. The caller can read IsChanged after the dialog closes to learn
 * whether a save happened.
 */
package jalneVel.CoconutMusicPlayer;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import teq.common.Lib;

public class FtpAltUrl extends Dialog 
{
	// Controls
	private EditText txtHost;
	private CheckBox chkUseAlt;

	// Controlling sources
	private Activity activity;
	/**
	 * The caller's own config object; OK writes its AltUrl and UseAltUrl fields directly, so the
	 * caller sees the new values without reloading.
	 */
	private AppData.SiteConfig ftpConfig;
	
	// Internal
	private boolean changed = false;
	
	

	public FtpAltUrl(Activity parentActivity, AppData.SiteConfig ftpConfig)
	{
		super(parentActivity);
		this.activity = parentActivity;
		this.ftpConfig = ftpConfig;
		
		// BuildView must run first, because Populate writes into txtHost and chkUseAlt, which stay
		// null until BuildView creates them.
		BuildView();
		Populate();
	}
	
	
	
	/**
	 * True only after OK passed the empty-host check and saved; Cancel or a refused empty host
	 * leave it false.
	 */
	public boolean IsChanged()
	{
		return this.changed;
	}
	
	
	
	private void BuildView()
	{
		// One spacing value, from Lib.GetPx with 10, pads all four sides of the content and
		// separates the button row from the checkbox above it.
		final int spacing = Lib.GetPx(getContext(), 10);
		
		//================
    	// Set the scrollview content
    	//================
    	ScrollView scrollView = new ScrollView(getContext());
    	scrollView.setScrollBarStyle(ScrollView.SCROLLBARS_INSIDE_INSET);
    	scrollView.setScrollbarFadingEnabled(false);
    		LinearLayout rootView = new LinearLayout(getContext());
    		rootView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    		rootView.setOrientation(LinearLayout.VERTICAL);
    		rootView.setPadding(spacing, spacing, spacing, spacing);
    		rootView.setGravity(Gravity.CENTER);
    	scrollView.addView(rootView);
    	
    	
    	
    	//================
    	// Help Message
    	//================
    	TextView lblHost = new TextView(getContext());
    	lblHost.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    	
    	// For a Protocol other than FTP or LAN, the label is left without text, and so is the checkbox
    	// below.
    	if (ftpConfig.Protocol == AppData.SiteConfig.PROTOCOL_FTP) {
    		// The {0} placeholder in the message is replaced with the config's current Host, so
    		// the text names the primary host being replaced.
    		lblHost.setText(getContext().getResources().getString(R.string.msg_alt_ftp).replace("{0}", ftpConfig.Host));
    	} else if (ftpConfig.Protocol == AppData.SiteConfig.PROTOCOL_SMB) {
    		lblHost.setText(getContext().getResources().getString(R.string.msg_alt_lan).replace("{0}", ftpConfig.Host));
    	}
    	rootView.addView(lblHost);
    	
    	txtHost = new EditText(getContext());
		txtHost.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		txtHost.setSingleLine(true);
		rootView.addView(txtHost);

		
		


    	//======
		// Use Alt Host
		//=======
		chkUseAlt = new CheckBox(getContext());
		if (ftpConfig.Protocol == AppData.SiteConfig.PROTOCOL_FTP) {
			chkUseAlt.setText(getContext().getResources().getString(R.string.msg_use_alt_ftp));
		} else if (ftpConfig.Protocol == AppData.SiteConfig.PROTOCOL_SMB) {
			chkUseAlt.setText(getContext().getResources().getString(R.string.msg_use_alt_host));
		}
		rootView.addView(chkUseAlt);
		

	
		

    		
    	//===============
		// Bottom Buttons
		//===============
    	LinearLayout layBtns = new LinearLayout(getContext());
    	layBtns.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    	layBtns.setOrientation(LinearLayout.HORIZONTAL);
    	layBtns.setPadding(0, spacing, 0, 0);
    	layBtns.setGravity(Gravity.LEFT);
    	rootView.addView(layBtns);
    		
    		Button btnOK = new Button(getContext());
    		btnOK.setLayoutParams(new LayoutParams(Lib.GetPx(getContext(), 120), LayoutParams.WRAP_CONTENT));
    		btnOK.setText(getContext().getResources().getString(R.string.btnok));
    		// The button is disabled while alternative hosts are not enabled, and the click
    		// handler checks the same flag again, handing off to Factory.PromptBuy instead of
    		// saving.
    		btnOK.setEnabled(AppData.GetInstance().EnableAlternativeHost);
    		btnOK.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) 
				{
					if (!AppData.GetInstance().EnableAlternativeHost) {
						Factory.PromptBuy(getContext());
						return;
					}
					
					// Trimming makes a host of only spaces count as empty, e.g. "  " becomes ""
					// and is refused when the box is checked.
					String host = txtHost.getText().toString().trim();
					boolean use = chkUseAlt.isChecked();
					// An empty host is refused only when the box is checked. Unchecked with an
					// empty box saves an empty AltUrl. On refusal the dialog stays open. For a
					// Protocol other than FTP or LAN no alert is shown and nothing is saved.
					if (use && host.length()==0) {
						if (ftpConfig.Protocol == AppData.SiteConfig.PROTOCOL_FTP) {
							Lib.Alert(activity, getContext().getResources().getString(R.string.alert_enter_ftp));
						} else if (ftpConfig.Protocol == AppData.SiteConfig.PROTOCOL_SMB) {
							Lib.Alert(activity, getContext().getResources().getString(R.string.alert_enter_lan));
						}
					} else {
						AppData appd = AppData.GetInstance();
						// The trimmed host is stored even when the box is unchecked, so a typed
						// host is kept for later use.
						ftpConfig.AltUrl = host;
						ftpConfig.UseAltUrl = use;
						appd.Save();
						
						// changed is set before dismiss, so anything reacting to the dismissal
						// already sees IsChanged return true.
						changed = true;
						dismiss();
					}
				}
			});
    		layBtns.addView(btnOK);
    		
    		Button btnClose = new Button(getContext());
    		btnClose.setLayoutParams(new LayoutParams(Lib.GetPx(getContext(), 120), LayoutParams.WRAP_CONTENT));
    		btnClose.setText(getContext().getResources().getString(R.string.btncancel));
    		btnClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Closes without touching ftpConfig or saving, leaving changed false.
					dismiss();
				}
			});
    		layBtns.addView(btnClose);
		
    		
    		
		
		// The upgrade label is added only when alternative hosts are disabled; tapping it passes
		// the owning activity to Factory.GoToBuy.
		if (!AppData.GetInstance().EnableAlternativeHost) {
			TextView lblBuy = new TextView(getContext());
	    	lblBuy.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	    	lblBuy.setTextColor(AppData.GetInstance().Skin_LinkTextColor);
	    	lblBuy.setPadding(0, Lib.GetPx(getContext(), 5), 0, 0);
	    	lblBuy.setText(getContext().getResources().getString(R.string.msg_tap_to_upgrade));
	    	lblBuy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Factory.GoToBuy(activity);
				}
			});
	    	rootView.addView(lblBuy);
		}
    	
    	




		setTitle(getContext().getResources().getString(R.string.menu_alt_url));
    	// Window features must be requested before setContentView; Android throws if a feature is
    	// requested after content is set.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(scrollView);
	}
	
	
	
	
	private void Populate()
	{
		// Copies the saved AltUrl and UseAltUrl into the controls, so reopening the dialog shows
		// the last saved values.
		if (ftpConfig != null) {
			txtHost.setText(ftpConfig.AltUrl);
			chkUseAlt.setChecked(ftpConfig.UseAltUrl);
		}
	}
}
