/*
 * Collects a playlist name but stores nothing itself. On a valid OK it keeps the trimmed name in a
 * field and sets a changed flag, and the caller reads both through GetName and IsChanged once the
 * dialog closes. The one-argument constructor is for a new playlist and pre-fills the first free
 * numbered default name. The two-argument constructor is for renaming: it pre-fills the given name
 * and selects it. Names containing "/" are refused, and so is a name AppData already has, unless
 * it equals the current name ignoring case.
 */
package jalneVel.CoconutMusicPlayer;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import teq.common.Lib;

public class NewPlaylist extends Dialog {

	private boolean changed = false;
	/**
	 * Starts as "" for a new playlist or as the name being renamed. It is replaced by the accepted
	 * input only on OK, so after Cancel GetName returns the initial value.
	 */
	private String name = "";
	
	private EditText txtName;
	private Activity activity;

	public NewPlaylist(Activity context) {
		super(context);
		
		activity = context;
		BuildView();
		
		// set default unused name
		for(int i=1;i<9999;i++){
			String n = context.getResources().getString(R.string.strunnamed_playlist).replace("{0}", i+"");
			if(!AppData.GetInstance().PlaylistNameExists(n)){
				txtName.setText(n);
				break;
			}
		}
	}

	public NewPlaylist(Activity context, String name) {
		super(context);
		
		activity = context;
		this.name = name;
		BuildView();
		// Populate relies on txtName, which BuildView creates, so the order of these two calls
		// matters.
		Populate();
	}
	
	public boolean IsChanged() {
		return changed;
	}
	
	public String GetName() {
		return name;
	}
	
	private void BuildView() {
		int marginInPixel = Lib.GetPx(getContext(), 10);
		int w = activity.getWindowManager().getDefaultDisplay().getWidth() - Lib.GetPx(getContext(), 80); 
		
		// root view
		LinearLayout rootView = new LinearLayout(getContext());
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		rootView.setOrientation(LinearLayout.VERTICAL);
		rootView.setPadding(marginInPixel, marginInPixel, marginInPixel, marginInPixel);
		rootView.setGravity(Gravity.LEFT);

		TextView lblName = new TextView(getContext());
		lblName.setText(getContext().getResources().getString(R.string.strname_playlist));
		rootView.addView(lblName);

		txtName = new EditText(getContext());
		txtName.setLayoutParams(new ViewGroup.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT));
		txtName.setSingleLine(true);
		rootView.addView(txtName);
		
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
            	
            	// get name
            	String n = txtName.getText().toString().trim();

            	// validate input
            	if (n.length() == 0) {
            		// An empty name shows the name-prompt string as its alert, and the dialog
            		// stays open.
            		Lib.Alert(activity,getContext().getResources().getString(R.string.strname_playlist));
            		return;
            	}
            	if (n.indexOf("/")>=0) {
        			Lib.Alert(activity, getContext().getResources().getString(R.string.alert_playlist_invalid_char));
        			return;
            	}
            	
            	// check name exists
            	if(!n.equalsIgnoreCase(GetName())){
	            	if(AppData.GetInstance().PlaylistNameExists(n)){
	            		Lib.Alert(activity, getContext().getResources().getString(R.string.alert_playlist_exist).replace("{0}", n));
	            		return;
	            	}
            	}
            	
            	// save
        		name = n;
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
		setTitle("");
        // No title bar is shown. requestWindowFeature has to come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);       
		setContentView(rootView);
	}
	
	private void Populate() {
		txtName.setText(GetName());
		// The whole pre-filled name is selected, so typing replaces it at once.
		txtName.selectAll();
	}
}
