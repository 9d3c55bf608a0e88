/*
 * Edits a network shared-folder config with host, folder path, user and password, laid out in a
 * scrolling column. OK trims the inputs and validates the host and path. It normalizes a non-empty
 * path and refuses an entry that matches another config on protocol, user, host and path. The
 * values are then written into a new SiteConfig added to AppData, or into the config being edited,
 * and AppData.Save persists them. When editing, the signature from before the overwrite and the
 * new signature go to the player service. IsChanged reports whether a save happened.
 */
package jalneVel.CoconutMusicPlayer;

import android.app.Dialog;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import teq.common.Lib;

/**
 * Dialog that adds or edits a LAN shared-folder site config (PROTOCOL_SMB): host, shared path, user
 * and password.
 */
public class NewSmb extends Dialog 
{
	/**
	 * Set to true only after a successful save on OK; Cancel and failed validation leave it false.
	 */
	private boolean changed = false;
	
	private EditText txtHost;
	private EditText txtHomePath;
	private EditText txtUser;
	private EditText txtPwd;
	
	private Browse activity;
	/**
	 * Null means add mode. The reference is also used by the duplicate check, so an edited config
	 * is allowed to match itself.
	 */
	private AppData.SiteConfig ftpConfig = null; // if null = add new

	public NewSmb(Browse context) {
		super(context);
		
		activity = context;
		BuildView();
	}

	/**
	 * BuildView has to come before Populate, because Populate fills fields that BuildView creates.
	 */
	public NewSmb(Browse context, AppData.SiteConfig ftpCfg) {
		super(context);
		
		activity = context;
		ftpConfig = ftpCfg;
		BuildView();
		Populate();
	}
	
	public boolean IsChanged() {
		return changed;
	}
	
	private void BuildView() {
		int marginInPixel = Lib.GetPx(getContext(), 10);
		// The host and path fields use this width: the display width less the Lib.GetPx value for
		// 80. The user and password fields fill the parent instead.
		int w = activity.getWindowManager().getDefaultDisplay().getWidth() - Lib.GetPx(getContext(), 80);		

		// scroll view
		ScrollView scrollView = new ScrollView(getContext());
		scrollView.setScrollBarStyle(ScrollView.SCROLLBARS_INSIDE_INSET);
		scrollView.setScrollbarFadingEnabled(false);
		
		// root view
		LinearLayout rootView = new LinearLayout(getContext());
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		rootView.setOrientation(LinearLayout.VERTICAL);
		rootView.setPadding(marginInPixel, marginInPixel, marginInPixel, marginInPixel);
		rootView.setGravity(Gravity.LEFT);		
		scrollView.addView(rootView);
		
		// host
		TextView lblHost = new TextView(getContext());
		lblHost.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		lblHost.setText(getContext().getResources().getString(R.string.str_eg_lan));
		rootView.addView(lblHost);
		
		txtHost = new EditText(getContext());
		txtHost.setLayoutParams(new ViewGroup.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT));
		txtHost.setSingleLine(true);
		rootView.addView(txtHost);

		// shared folder path
		TextView lblHomePath = new TextView(getContext());
		lblHomePath.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		lblHomePath.setPadding(0, marginInPixel, 0, 0);
		lblHomePath.setText(getContext().getResources().getString(R.string.str_eg_folderpath_shared));
		rootView.addView(lblHomePath);
		
		txtHomePath = new EditText(getContext());
		txtHomePath.setLayoutParams(new ViewGroup.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT));
		txtHomePath.setSingleLine(true);
		rootView.addView(txtHomePath);
		
		// user name
		TextView lblUser = new TextView(getContext());
		lblUser.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		lblUser.setPadding(0, marginInPixel, 0, 0);
		lblUser.setText(getContext().getResources().getString(R.string.struser));
		rootView.addView(lblUser);
		
		txtUser = new EditText(getContext());
		txtUser.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		txtUser.setSingleLine(true);
		rootView.addView(txtUser);
		
		// password
		TextView lblPwd = new TextView(getContext());
		lblPwd.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		lblPwd.setText(getContext().getResources().getString(R.string.strpwd));
		lblPwd.setPadding(0, marginInPixel, 0, 0);
		rootView.addView(lblPwd);

		CheckBox chkShowPwd = new CheckBox(getContext());
		chkShowPwd.setText(getContext().getResources().getString(R.string.strshowchar));
		// The listener refers to txtPwd, which is created only further down. That works because it
		// runs only on a later click, after BuildView has finished.
		chkShowPwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					// Passing null removes the transformation, so the password shows as plain
					// text; unchecking puts the masking back.
					txtPwd.setTransformationMethod(null);
				}
				else{
					txtPwd.setTransformationMethod (PasswordTransformationMethod.getInstance());
				}
			}
			
		});
		rootView.addView(chkShowPwd);
		
		txtPwd = new EditText(getContext());
		txtPwd.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		txtPwd.setSingleLine(true);
		// The password starts masked, matching the checkbox's initial unchecked state.
		txtPwd.setTransformationMethod (PasswordTransformationMethod.getInstance());
		rootView.addView(txtPwd);
		
		// buttons
		LinearLayout layBtns = new LinearLayout(getContext());
		layBtns.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		layBtns.setOrientation(LinearLayout.HORIZONTAL);
		layBtns.setPadding(0, marginInPixel, 0, 0);
		layBtns.setGravity(Gravity.RIGHT);
		rootView.addView(layBtns);
		
		Button btnOK = new Button(getContext());
		btnOK.setLayoutParams(new ViewGroup.LayoutParams(Lib.GetPx(getContext(),120), ViewGroup.LayoutParams.WRAP_CONTENT));
		btnOK.setText(getContext().getResources().getString(R.string.btnok));
		btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	
            	// get input
            	String user = txtUser.getText().toString().trim();
            	// Unlike the local-folder dialog, the user name is read and kept. It can be empty,
            	// since no rule below checks it.
            	String host = txtHost.getText().toString().trim();
            	String home = txtHomePath.getText().toString().trim();

            	// validate input
            	if (host.length() == 0) {
            		// The host is the only required field; an empty trimmed host stops the save
            		// with an alert.
            		Lib.Alert(activity,getContext().getResources().getString(R.string.alert_enter_lan_ip));
            		return;
            	}
            	
            	// A host containing @, | or / is refused. The folder path below has its own rule
            	// that refuses only @ and |.
            	if (host.indexOf("@")>=0 || host.indexOf("|")>=0 || host.indexOf("/")>=0) {
        			Lib.Alert(activity, getContext().getResources().getString(R.string.alert_lan_invalid_char));
        			return;
            	}
            	
            	if (home.indexOf("@")>=0 || home.indexOf("|")>=0) {
        			Lib.Alert(activity, getContext().getResources().getString(R.string.alert_folderpath_invalid_char));
        			return;
            	}
            	
            	// An empty path is kept as "" and skips normalization. Otherwise a leading slash
            	// is added and one trailing slash removed, so "share/music/" becomes
            	// "/share/music/" and then "/share/music", and "/" becomes "".
            	if (home.length()>0) {
            		if (!home.substring(0,1).equalsIgnoreCase("/"))
            			home="/" + home;
            		if (home.substring(home.length()-1).equalsIgnoreCase("/"))
            			home = home.substring(0,home.length() - 1);
            	}
            	
            	// check exist
            	AppData appd = AppData.GetInstance();
            	// The lookup is on PROTOCOL_SMB with trimmed user, host and normalized path; the
            	// password is not part of it. When editing, matching ftpConfig itself is allowed.
            	AppData.SiteConfig old = appd.FindSiteConfig(AppData.SiteConfig.PROTOCOL_SMB, user, host, home);
            	if(old!=null && old!=ftpConfig){
            		Lib.Alert(activity, getContext().getResources().getString(R.string.alert_lan_exist));
            		return;
            	}
            	
            	// save change signature
            	String oldSign = null;
            	
            	// save
            	AppData.SiteConfig ftp = appd.new SiteConfig();
            	// In add mode the new object goes into AppData before its fields are set. Because
            	// it is the same object, the values assigned below are the ones Save writes.
            	if(ftpConfig==null)
            		appd.AddSiteConfig(ftp);
            	else{
            		// The old signature is read here, before the fields change, so the player
            		// service gets the values from before and after the edit.
            		oldSign = ftpConfig.GetSignature();
            		ftp = ftpConfig;
            	}

            	ftp.Protocol = AppData.SiteConfig.PROTOCOL_SMB;
            	ftp.Host = host;
            	ftp.HomePath = home;
            	ftp.User = user;
            	// The password is trimmed like the other fields, so leading and trailing spaces
            	// are not stored.
            	ftp.Pwd = txtPwd.getText().toString().trim();
        		// Save runs after every field is assigned. In add mode oldSign is still null, so
        		// the player service is not called below.
        		appd.Save();
        		
        		// replace old config in player library
        		if(oldSign!=null)
        			activity.GetPlayerService().UpdateSignature(oldSign, ftp.GetSignature());
        		
        		changed = true;
        		dismiss();
            }
        });
		layBtns.addView(btnOK);
		
		Button btnClose = new Button(getContext());
		btnClose.setLayoutParams(new ViewGroup.LayoutParams(Lib.GetPx(getContext(),120), ViewGroup.LayoutParams.WRAP_CONTENT));
		btnClose.setText(getContext().getResources().getString(R.string.btncancel));
		btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	dismiss();
            }
        });
		layBtns.addView(btnClose);
		
		// dialog
		setTitle(getContext().getResources().getString(R.string.title_add_smb_site));
        // No title bar is shown. The feature request has to come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);       
		setContentView(scrollView);
	}
	
	private void Populate() {
		// Copies the stored values into the fields as they are. The password field keeps its
		// masking until the checkbox is ticked.
		if (ftpConfig!=null){
			txtHost.setText(ftpConfig.Host);
			txtHomePath.setText(ftpConfig.HomePath);
			txtUser.setText(ftpConfig.User);
			txtPwd.setText(ftpConfig.Pwd);
		}
	}
}
