/*
 * Collects an FTP site's host, home path, user name and password in a scrolling dialog and saves
 * them as an AppData.SiteConfig. The two-argument constructor also fills the fields from an
 * existing SiteConfig through Populate, which needs BuildView to have created the EditTexts first.
 * OK validates the input, normalises the home path and rejects a duplicate of another entry. It
 * then writes the fields, calls AppData.Save and, when editing, passes the old and new signatures
 * to the player service. IsChanged turns true only at the end of that path.
 */
package jalneVel.CoconutMusicPlayer;

import android.app.Dialog;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import teq.common.Lib;

public class NewFtp extends Dialog {
	private Browse activity;
	
	private EditText txtHomePath;
	private EditText txtHost;
	private EditText txtUser;
	private EditText txtPwd;
	
	/**
	 * Set to true only at the end of a successful OK; Cancel or any other dismissal leaves it
	 * false.
	 */
	private boolean changed = false;
	
	/**
	 * Null when adding; when editing, this is the SiteConfig whose fields OK overwrites in place.
	 */
	private AppData.SiteConfig ftpConfig;
		
	public NewFtp(Browse context) {
		super(context);
		
		this.activity = context;
		this.ftpConfig = null;
		
		BuildView();
	}
	
	public NewFtp(Browse context, AppData.SiteConfig ftpCfg) {
		super(context);
		
		this.activity = context;
		this.ftpConfig = ftpCfg;
		
		BuildView();
		// Must follow BuildView, because Populate writes into the EditText fields that BuildView
		// creates.
		Populate();
	}
	
	public boolean IsChanged() {
		return changed;
	}
	
	private void BuildView() {
		int intDivSize=Lib.GetPx(getContext(), 10);		
		// Input width is the display width less Lib.GetPx(getContext(), 80). The host and home
		// path boxes use it, while the user and password boxes fill their parent.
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
		
		TextView lblDesc=new TextView(getContext());
		lblDesc.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		lblDesc.setPadding(0, 0, 0, Lib.GetPx(getContext(), 10));
		lblDesc.setText(getContext().getResources().getString(R.string.msg_setup_ftp_server));
		rootView.addView(lblDesc);
		
		TextView lblHost=new TextView(getContext());
		lblHost.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		lblHost.setText(getContext().getResources().getString(R.string.msg_setup_ftp_url));
		rootView.addView(lblHost);
		
		txtHost=new EditText(getContext());
		txtHost.setLayoutParams(new LayoutParams(w, LayoutParams.WRAP_CONTENT));
		txtHost.setSingleLine(true);
		rootView.addView(txtHost);
		
		TextView lblHomePath=new TextView(getContext());
		lblHomePath.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		lblHomePath.setPadding(0, intDivSize, 0, 0);
		lblHomePath.setText(getContext().getResources().getString(R.string.msg_homepath));
		rootView.addView(lblHomePath);
		
		txtHomePath=new EditText(getContext());
		txtHomePath.setLayoutParams(new LayoutParams(w, LayoutParams.WRAP_CONTENT));
		txtHomePath.setSingleLine(true);
		rootView.addView(txtHomePath);
		
		TextView lblUser = new TextView(getContext());
		lblUser.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		lblUser.setPadding(0, intDivSize, 0, 0);
		lblUser.setText(getContext().getResources().getString(R.string.struser));
		rootView.addView(lblUser);
		
		txtUser = new EditText(getContext());
		txtUser.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		txtUser.setSingleLine(true);
		rootView.addView(txtUser);
		
		TextView lblPwd=new TextView(getContext());
		lblPwd.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		lblPwd.setText(getContext().getResources().getString(R.string.strpwd));
		lblPwd.setPadding(0,intDivSize, 0, 0);
		rootView.addView(lblPwd);
		
		CheckBox chkShowPwd=new CheckBox(getContext());
		chkShowPwd.setText(getContext().getResources().getString(R.string.strshowchar));
		// txtPwd is assigned further down, but this listener only runs when the box is toggled
		// after construction, and by then the field is set. Checking the box removes the
		// transformation so the characters show; unchecking it restores masking.
		chkShowPwd.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked)
					txtPwd.setTransformationMethod(null);
				else
					txtPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());	
				
			}
		});
		rootView.addView(chkShowPwd);
		
		txtPwd=new EditText(getContext());
		txtPwd.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		txtPwd.setSingleLine(true);
		// Masked by default to match the checkbox, which starts unchecked.
		txtPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
		rootView.addView(txtPwd);	

		LinearLayout layBtns = new LinearLayout(getContext());
		layBtns.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		layBtns.setOrientation(LinearLayout.HORIZONTAL);
		layBtns.setPadding(0, intDivSize, 0,0);		
		layBtns.setGravity(Gravity.RIGHT);
		rootView.addView(layBtns);
				
		Button btnOK = new Button(getContext());
		btnOK.setLayoutParams(new LayoutParams(Lib.GetPx(getContext(), 120), LayoutParams.WRAP_CONTENT));
		btnOK.setText(getContext().getResources().getString(R.string.btnok));
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String user = txtUser.getText().toString().trim();
				String host = txtHost.getText().toString().trim();
				String home = txtHomePath.getText().toString().trim();

				// The checks run in order, and the first failure shows an alert and returns,
				// leaving the dialog open with the input as typed.
				if(host.length() == 0) {
					Lib.Alert(activity, getContext().getResources().getString(R.string.alert_enter_ftp));
					return;
				}		
				// '@' and '|' are refused in the host, home path and user name; the password is
				// not checked for them.
				if(host.indexOf("@") >=0 || host.indexOf("|") >=0) {
					Lib.Alert(activity, getContext().getResources().getString(R.string.alert_ftp_invalid_char));
					return;
				}
				if(home.indexOf("@") >=0 || home.indexOf("|") >=0) {
					Lib.Alert(activity, getContext().getResources().getString(R.string.alert_homepath_invalid_char));
					return;
				}
				if(user.indexOf("@") >=0 || user.indexOf("|") >=0) {
					Lib.Alert(activity, getContext().getResources().getString(R.string.alert_username_invalid_char));
					return;
				}
				
				// Home path gets a leading slash and loses a trailing one
				if(home.length() > 0) {
					// Example: "music/" becomes "/music/" and then "/music". A lone "/" already
					// starts with a slash and then loses it as the trailing one, so it ends as the
					// empty string; an empty path stays empty.
					if(!home.substring(0, 1).equalsIgnoreCase("/"))
						home = "/".concat(home);
					
					if(home.substring(home.length() - 1).equalsIgnoreCase("/"))
						home = home.substring(0, home.length() - 1);
				}
				
				AppData appd = AppData.GetInstance();
				AppData.SiteConfig existing = appd.FindSiteConfig(AppData.SiteConfig.PROTOCOL_FTP, user, host, home);
				// This is a reference comparison, so a match that is the very entry being edited
				// is allowed, and re-saving an unchanged entry is not treated as a duplicate.
				if(existing != null && existing != ftpConfig) {
					Lib.Alert(activity, getContext().getResources().getString(R.string.alert_ftp_same_host));
					return;
				}
				
				String oldSign = null;				
				// For a new site this object is passed to AddSiteConfig before its fields are
				// filled; when editing it is discarded and ftp refers to ftpConfig instead.
				AppData.SiteConfig ftp = appd.new SiteConfig();
				if(ftpConfig == null)
					appd.AddSiteConfig(ftp);
				else {
					// Read before the fields below are overwritten, so it reflects the entry as it
					// was before this edit.
					oldSign = ftpConfig.GetSignature();
					ftp = ftpConfig; 
				}
					
				ftp.Protocol = AppData.SiteConfig.PROTOCOL_FTP;
				ftp.Host = host;
				ftp.HomePath = home;
				ftp.User = user;
				// The password is trimmed like the other fields, so leading and trailing spaces
				// are not kept.
				ftp.Pwd = txtPwd.getText().toString().trim();
				
				appd.Save();
				
				// Only edits notify the player service, passing the signature from before and
				// after the change; a new entry has no old signature.
				if(oldSign != null)
					activity.GetPlayerService().UpdateSignature(oldSign, ftp.GetSignature());
				
				changed = true;
				NewFtp.this.dismiss();
			}			
		});
		layBtns.addView(btnOK);		
		
		Button btnClose = new Button(getContext());
		btnClose.setLayoutParams(new LayoutParams(Lib.GetPx(getContext(), 120), LayoutParams.WRAP_CONTENT));
		btnClose.setText(getContext().getResources().getString(R.string.btncancel));		
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NewFtp.this.dismiss();
			}			
		});
		layBtns.addView(btnClose);	
		
		setTitle(getContext().getResources().getString(R.string.menu_add_ftp_folder));
	    // requestWindowFeature must come before setContentView.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(scrollView);
	}
	
	/**
	 * Copies the stored host, home path, user and password into the fields, and does nothing when
	 * ftpConfig is null.
	 */
	private void Populate() {
		if(this.ftpConfig != null) {
			txtHost.setText(this.ftpConfig.Host);
			txtHomePath.setText(this.ftpConfig.HomePath);
			txtUser.setText(this.ftpConfig.User);
			txtPwd.setText(this.ftpConfig.Pwd);
		}
	}
}
