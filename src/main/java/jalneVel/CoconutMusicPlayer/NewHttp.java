/*
 * Collects an HTTP site's host and folder path in a dialog and saves them as an AppData.SiteConfig
 * with PROTOCOL_HTTP and an empty user and password. The two-argument constructor edits an
 * existing entry, filling the host and path through Populate after BuildView has created the
 * fields. OK validates and normalises the input, rejects a duplicate, then updates or adds the
 * entry and calls AppData.Save. When editing, it also passes the old and new signatures to the
 * player service, and IsChanged is true only after all of this completes.
 */
package jalneVel.CoconutMusicPlayer;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import teq.common.Lib;

public class NewHttp extends Dialog {
	private Browse activity;
	
	private EditText txtHomePath;
	private EditText txtHost;
	
	private boolean changed = false;
	
	/**
	 * Holds the SiteConfig being edited; the one-argument constructor leaves it at its default
	 * null, which makes OK add a new entry.
	 */
	private AppData.SiteConfig ftpConfig;
		
	public NewHttp(Browse context) {
		super(context);
		
		this.activity = context;
		
		BuildView();
	}
	
	public NewHttp(Browse context, AppData.SiteConfig ftpCfg) {
		super(context);
		
		this.activity = context;
		this.ftpConfig = ftpCfg;
		
		BuildView();
		Populate();
	}
	
	public boolean IsChanged() {
		return changed;
	}
	
	/**
	 * Unlike NewFtp, the LinearLayout is set as the content directly, with no ScrollView around
	 * it.
	 */
	private void BuildView() {
		int intDivSize=Lib.GetPx(getContext(), 10);		
		int w=activity.getWindowManager().getDefaultDisplay().getWidth()-Lib.GetPx(getContext(), 80);
		
		LinearLayout rootView=new LinearLayout(getContext());
		rootView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		rootView.setOrientation(LinearLayout.VERTICAL);		
		rootView.setPadding(intDivSize, intDivSize, intDivSize, intDivSize);
		rootView.setGravity(Gravity.LEFT);
		
		TextView lblHost=new TextView(getContext());
		lblHost.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		lblHost.setText(this.getContext().getResources().getString(R.string.str_eg_http));
		rootView.addView(lblHost);
		
		txtHost=new EditText(getContext());
		txtHost.setLayoutParams(new LayoutParams(w, LayoutParams.WRAP_CONTENT));
		txtHost.setSingleLine(true);
		rootView.addView(txtHost);
		
		TextView lblHomePath=new TextView(getContext());
		lblHomePath.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		lblHomePath.setPadding(0, intDivSize, 0, 0);
		lblHomePath.setText(this.getContext().getResources().getString(R.string.str_eg_folderpath));
		rootView.addView(lblHomePath);
		
		txtHomePath=new EditText(getContext());
		txtHomePath.setLayoutParams(new LayoutParams(w, LayoutParams.WRAP_CONTENT));
		txtHomePath.setSingleLine(true);
		rootView.addView(txtHomePath);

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
				// User and password are fixed empty strings, so each entry saved here is stored
				// and looked up with empty credentials.
				String user = "";
				String pwd = "";
				String host = txtHost.getText().toString().trim();
				String home = txtHomePath.getText().toString().trim();

				if(host.length() == 0) {
					Lib.Alert(activity, getContext().getResources().getString(R.string.alert_enter_http));
					return;
				}
				// The host also refuses '/', so a value that carries a path, such as host/music,
				// is rejected and the path must go in the folder field.
				if(host.indexOf("@") >=0 || host.indexOf("|") >=0 || host.indexOf("/") >=0) {
					Lib.Alert(activity, getContext().getResources().getString(R.string.alert_http_invalid_char));
					return;
				}
				if(home.indexOf("@") >=0 || home.indexOf("|") >=0) {
					Lib.Alert(activity, getContext().getResources().getString(R.string.alert_folderpath_invalid_char));
					return;
				}
				// Folder path gets a leading slash and loses a trailing one
				if(home.length() > 0) {
					// A lone "/" ends as the empty string: no slash is added, and the trailing one
					// is then removed.
					if(!home.substring(0, 1).equalsIgnoreCase("/"))
						home = "/".concat(home);
					
					if(home.substring(home.length() - 1).equalsIgnoreCase("/"))
						home = home.substring(0, home.length() - 1);
				}
				
				AppData appd = AppData.GetInstance();
				// Uses PROTOCOL_HTTP here, against PROTOCOL_FTP in NewFtp. The check runs on the normalised path
				// and ignores the entry being edited.
				AppData.SiteConfig existing = appd.FindSiteConfig(AppData.SiteConfig.PROTOCOL_HTTP, user, host, home);
				if(existing != null && existing != ftpConfig) {
					Lib.Alert(activity, getContext().getResources().getString(R.string.alert_http_same_host));
					return;
				}
				
				String oldSign = null;				
				// A new site's object is passed to AddSiteConfig before its fields are set; when
				// editing, this object is dropped and site refers to ftpConfig, whose fields are
				// overwritten in place.
				AppData.SiteConfig site = appd.new SiteConfig();
				if(ftpConfig == null)
					appd.AddSiteConfig(site);
				else {
					// Read before the fields change, so UpdateSignature receives the signature
					// from before the edit and the one after it.
					oldSign = ftpConfig.GetSignature();
					site = ftpConfig; 
				}
					
				site.Protocol = AppData.SiteConfig.PROTOCOL_HTTP;
				site.Host = host;
				site.HomePath = home;
				site.User = user;
				site.Pwd = pwd;
				
				appd.Save();
				
				if(oldSign != null)
					activity.GetPlayerService().UpdateSignature(oldSign, site.GetSignature());
				
				// Reached only after Save; every failed check returns earlier and leaves changed
				// false.
				changed = true;
				NewHttp.this.dismiss();
			}			
		});
		layBtns.addView(btnOK);		
		
		Button btnClose = new Button(getContext());
		btnClose.setLayoutParams(new LayoutParams(Lib.GetPx(getContext(), 120), LayoutParams.WRAP_CONTENT));
		btnClose.setText(getContext().getResources().getString(R.string.btncancel));		
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NewHttp.this.dismiss();
			}			
		});
		layBtns.addView(btnClose);	
		
		setTitle(getContext().getResources().getString(R.string.title_add_smb_site));
	    // requestWindowFeature has to precede setContentView.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(rootView);
	}
	
	/**
	 * Only the host and folder path are restored, since entries written by this dialog carry an
	 * empty user and password.
	 */
	private void Populate() {
		if(this.ftpConfig != null) {
			txtHost.setText(this.ftpConfig.Host);
			txtHomePath.setText(this.ftpConfig.HomePath);
		}
	}
}
