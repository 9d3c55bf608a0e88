/*
 * Shows a form for a single local folder path, which the user can type or pick with
 * SelectFolderDialog. On OK the path is checked, normalized and compared against existing configs
 * through AppData.FindSiteConfig. It is then written either into a new SiteConfig added to AppData
 * or into the config passed to the constructor, and AppData.Save persists it. When an existing
 * config is edited, its signature is read before the overwrite and handed with the new one to the
 * player service. The caller learns whether anything was saved by calling IsChanged after the
 * dialog is dismissed.
 */
package jalneVel.CoconutMusicPlayer;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import teq.common.Lib;
import teq.common.SelectFolderDialog;

/**
 * Dialog that adds or edits a local-folder site config (PROTOCOL_FILE). Only the home path is asked
 * for; host, user and password are always stored as empty strings.
 */
public class NewLocal extends Dialog {

	/**
	 * Becomes true only at the end of a successful OK, after AppData.Save; Cancel and every
	 * validation failure leave it false.
	 */
	private boolean changed = false;
	
	private Browse activity;
	/**
	 * Besides choosing add or edit mode, this reference is what the duplicate check compares
	 * against, so an edited config may match itself.
	 */
	private AppData.SiteConfig ftpConfig = null; // if null = add new

	public NewLocal(Browse context) {
		super(context);
		
		activity = context;
		BuildView();
	}

	/**
	 * BuildView has to run before Populate, because Populate writes into txtHomePath, which
	 * BuildView creates.
	 */
	public NewLocal(Browse context, AppData.SiteConfig ftpCfg) {
		super(context);
		
		activity = context;
		ftpConfig = ftpCfg;
		BuildView();
		Populate();
	}
	
	public boolean IsChanged() {
		return changed;
	}
	
	private EditText txtHomePath;
	
	private void BuildView() {
		int marginInPixel = Lib.GetPx(getContext(), 10);
		// Width shared by the label/button row and the path field: the display width less the
		// Lib.GetPx value for 80.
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
		
		RelativeLayout lay01 = new RelativeLayout(getContext());
		lay01.setLayoutParams(new ViewGroup.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT));
		lay01.setGravity(Gravity.BOTTOM);
		rootView.addView(lay01);
		
		TextView lblHomePath = new TextView(getContext());
		lblHomePath.setText(getContext().getResources().getString(R.string.strhomepath));
		lay01.addView(lblHomePath);
		
		Button btnBrowse = new Button(getContext());
		btnBrowse.setText(getContext().getResources().getString(R.string.strselectfolder));
		btnBrowse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// A picked folder only replaces the field's text; trimming, validation and
            	// normalization still happen when OK is pressed.
            	SelectFolderDialog selectFolderDialog = new SelectFolderDialog(getContext());
            	selectFolderDialog.SetOnFolderSelectedListener(new SelectFolderDialog.OnFolderSelectedListener() {
					@Override
					public void FolderSelected(String folderPath) {
						txtHomePath.setText(folderPath);
					}
            	});
            	selectFolderDialog.show();
            }
        });
		lay01.addView(btnBrowse);
		
		lblHomePath.setId(11);
		btnBrowse.setId(12);
		
		RelativeLayout.LayoutParams lblHomePathLay = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
	    // The label is pinned to the row's left edge and the Browse button to its right edge, so
	    // they sit side by side on one line.
	    lblHomePathLay.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	    lblHomePath.setLayoutParams(lblHomePathLay);  
	    RelativeLayout.LayoutParams btnBrowseLay = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
	    btnBrowseLay.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	    btnBrowse.setLayoutParams(btnBrowseLay);
	    
		txtHomePath = new EditText(getContext());
		txtHomePath.setLayoutParams(new ViewGroup.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT));
		txtHomePath.setSingleLine(true);
		rootView.addView(txtHomePath);
		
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
            	
            	// get home path
            	String home = txtHomePath.getText().toString().trim();

            	// validate input
            	if (home.length() == 0) {
            		// The empty check runs on the trimmed text before normalization. An input of
            		// "/" passes it and becomes "" after the trailing slash is stripped below.
            		Lib.Alert(activity,getContext().getResources().getString(R.string.alert_select_folder));
            		return;
            	}
            	
            	// A path containing @ or | gets an alert and the dialog stays open with the text
            	// unchanged.
            	if (home.indexOf("@")>=0 || home.indexOf("|")>=0) {
        			Lib.Alert(activity, getContext().getResources().getString(R.string.alert_homepath_invalid_char));
        			return;
            	}
            	
            	// Forces a leading slash and removes one trailing slash. For example, "music/"
            	// becomes "/music/" and then "/music", while "//a//" keeps its leading "//" and
            	// ends as "//a/".
            	if (home.length()>0) {
            		if (!home.substring(0,1).equalsIgnoreCase("/"))
            			home="/" + home;
            		if (home.substring(home.length()-1).equalsIgnoreCase("/"))
            			home = home.substring(0,home.length() - 1);
            	}
            	
            	// check exist
            	AppData appd = AppData.GetInstance();
            	// Local configs are stored with empty host and user, so the lookup passes "" for
            	// both and only the protocol and normalized path decide a match. The comparison
            	// below is by reference, so it rejects only a different config with the same path.
            	AppData.SiteConfig old = appd.FindSiteConfig(AppData.SiteConfig.PROTOCOL_FILE, "", "", home);
            	if(old!=null && old!=ftpConfig){
            		Lib.Alert(activity, getContext().getResources().getString(R.string.alert_folder_exist));
            		return;
            	}
            	
            	// save change signature
            	String oldSign = null;
            	
            	// save
            	AppData.SiteConfig ftp = appd.new SiteConfig();
            	// In add mode the fresh object is registered before its fields are filled. This
            	// works because the fields are set on that same object before Save.
            	if(ftpConfig==null)
            		appd.AddSiteConfig(ftp);
            	else{
            		// The signature has to be taken before the fields below are overwritten, so
            		// that UpdateSignature receives the values from before and after the edit. In
            		// add mode oldSign stays null and the player service is not called.
            		oldSign = ftpConfig.GetSignature();
            		ftp = ftpConfig;
            	}

            	ftp.Protocol = AppData.SiteConfig.PROTOCOL_FILE;
            	ftp.Host = "";
            	ftp.HomePath = home;
            	ftp.User = "";
            	ftp.Pwd = "";
        		// Save runs only after every field is assigned, so the stored config is complete.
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
		setTitle(getContext().getResources().getString(R.string.menu_add_local_folder));
        // The window gets no title bar. requestWindowFeature has to be called before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);       
		setContentView(scrollView);
	}
	
	private void Populate() {
		// In add mode there is no config, so the field keeps the empty text BuildView gave it.
		if (ftpConfig!=null){
			txtHomePath.setText(ftpConfig.HomePath);
		}
	}
}
