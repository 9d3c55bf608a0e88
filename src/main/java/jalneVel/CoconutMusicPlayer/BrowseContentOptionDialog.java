/*
 * Builds a modal options dialog for one Browse node entirely in code and reports the user's single
 * choice back to the caller. The layout has a black title bar with the node name scrolling as a
 * marquee. Below it sit four icon actions (edit, alternate URL, copy name, delete) with their
 * labels, then four playlist and download buttons and an include-subfolder checkbox. Every button
 * stores a code in selectedOption and dismisses the dialog. The checkbox sets isRec, which turns
 * the four playlist and download buttons into their _REC codes. The node's type and path decide
 * which actions are disabled and whether the checkbox appears.
 */
package jalneVel.CoconutMusicPlayer;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import teq.common.Lib;

/**
 * Options dialog for one Browse node. The caller reads GetSelectedOption() and GetIsRec() once the
 * dialog has been dismissed.
 */
public class BrowseContentOptionDialog extends Dialog {

			/**
			 * Result codes for selectedOption. OPTION_NONE stays in place when the dialog closes
			 * without any button being tapped, for example by the back key. Each playlist or
			 * download action has a plain code and a _REC code, and the _REC code is chosen when
			 * the subfolder box is ticked.
			 */
			public static final byte OPTION_NONE = 0;
			public static final byte OPTION_EDIT = 1;
			public static final byte OPTION_ALTURL = 2;
			public static final byte OPTION_COPY = 3;
			public static final byte OPTION_DELETE = 4;
			public static final byte OPTION_APPEND = 5;
			public static final byte OPTION_APPEND_REC = 6;
			public static final byte OPTION_REPLACE = 7;
			public static final byte OPTION_REPLACE_REC = 8;
			public static final byte OPTION_CREATE = 9;
			public static final byte OPTION_CREATE_REC = 10;
			public static final byte OPTION_QUEUE = 11;
			public static final byte OPTION_QUEUE_REC = 12;
			
		    /**
		     * Kept as a field because the constructor selects it after BuildView to start the
		     * marquee.
		     */
		    private TextView lblfilename;
		    private Button btnCreatePlaylist;
		    private Button btnAppend;
		    private Button btnReplace;
			private ImageButton btnEdit;
			private TextView lblEdit;
			private ImageButton btnAlthost;
			private TextView lblAltHost;
			private ImageButton btnCopyName;
			private TextView lblCopyName;
			private ImageButton btnDelete;
			private TextView lblDelete;
			private Button btnQueue;
			
			/**
			 * Follows the checkbox state. It stays false when the checkbox is never shown, which
			 * happens for file nodes.
			 */
			private boolean isRec = false;
		    /**
		     * Written only by the button handlers, each time just before dismiss(), so after
		     * dismissal it holds the action that was tapped.
		     */
		    private byte selectedOption = BrowseContentOptionDialog.OPTION_NONE;
		    
		    // Return all the user choice
		    
            public boolean GetIsRec()
            {
				// Returns the checkbox state at the time of the call. The four playlist and
				// download codes already carry this choice through their _REC variants.
				return isRec;
        	}
            
            public byte GetSelectedOption()
			{
				return selectedOption;
			}
        	
		    /**
		     * All widgets are built here, before the caller shows the dialog.
		     */
		    public BrowseContentOptionDialog(Browse context, Browse.NodeLayout node) {

				super(context);
				
				// BuildView must run first because it creates lblfilename. Selecting a MARQUEE
				// TextView lets it scroll without holding focus.
				BuildView(node);
				
				// Auto scroll this
				lblfilename.setSelected(true);
		    }

		    /**
		     * Assembles the view tree: root column, title bar, then a scroll view holding the icon
		     * table, the action button column and the optional checkbox. It enables or disables
		     * actions from the node, then sets the window style and content.
		     */
		    private void BuildView(Browse.NodeLayout node)
		    {
				// Both values come from Lib.GetPx. w fixes the width of the root view and the
				// title bar.
				int spacing = Lib.GetPx(getContext(), 10);
				int w = Lib.GetPx(getContext(), 260);
				
				// The root view
				LinearLayout rootView = new LinearLayout(getContext());
				rootView.setLayoutParams(new ViewGroup.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT));
				rootView.setOrientation(LinearLayout.VERTICAL);
				
					// Row 1: TITLE - filename
					LinearLayout titlebox = new LinearLayout(getContext());
					LinearLayout.LayoutParams params_title = new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.WRAP_CONTENT);
					titlebox.setLayoutParams(params_title);
					titlebox.setGravity(Gravity.CENTER);
					titlebox.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
					rootView.addView(titlebox);
					
						lblfilename = new TextView(getContext());
						// A null node gives an empty title. In that case every action stays
						// enabled and the checkbox is shown.
						lblfilename.setText(node != null ? node.GetName() : "");
						lblfilename.setPadding(0, 8, 0, 8);
						lblfilename.setTextSize(15f);
						lblfilename.setTypeface(null, Typeface.BOLD);
						lblfilename.setTextColor(Color.WHITE);
						// One line with marquee ellipsizing and horizontal scrolling makes a long
						// name scroll sideways instead of wrapping.
						lblfilename.setLines(1);
						lblfilename.setEllipsize(TextUtils.TruncateAt.MARQUEE);
						// Repeat the marquee forever
						lblfilename.setMarqueeRepeatLimit(-1);
						lblfilename.setHorizontallyScrolling(true);
						// Being focusable also lets the marquee run when the label takes focus.
						lblfilename.setFocusable(true);
						lblfilename.setFocusableInTouchMode(true);
						titlebox.addView(lblfilename);
						
					// Row 2: Icon
					ScrollView scrollView = new ScrollView(getContext());
					// Scrollbars are drawn inside the padding and never fade, so the user can see
					// there is more content when the dialog is taller than the screen.
					scrollView.setScrollBarStyle(ScrollView.SCROLLBARS_INSIDE_INSET);
					scrollView.setScrollbarFadingEnabled(false);
					rootView.addView(scrollView);

						// Main view to be added to scroll view
						LinearLayout mainbox = new LinearLayout(getContext());
						mainbox.setOrientation(LinearLayout.VERTICAL);
						mainbox.setPadding(spacing, spacing, spacing, spacing);
						
							// Table to hold the icon buttons
							
							TableLayout table = new TableLayout(getContext());
							// Stretching and shrinking every column, together with weight 1 on
							// each cell, gives the four icon columns equal shares of the row
							// width.
							table.setStretchAllColumns(true);
							table.setShrinkAllColumns(true);
							
							table.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
									
								// Row
								TableRow ButtonRow = new TableRow(getContext());
								ButtonRow.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
								table.addView(ButtonRow);
								
									// Cell
									btnEdit = new ImageButton(getContext());
									btnEdit.setLayoutParams(new TableRow.LayoutParams(Lib.GetPx(getContext(), 60), Lib.GetPx(getContext(), 60),  1));
									// Each button gets a fresh StateListDrawable from Factory. A
									// drawable holds its own pressed state, so one instance must
									// not be shared between views.
									btnEdit.setBackgroundDrawable(Factory.GetSpecialButtonDrawable(getContext()));
									btnEdit.setImageResource(R.drawable.dialog_edit);
									btnEdit.setScaleType(ImageView.ScaleType.FIT_CENTER);
									btnEdit.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											// The code is stored before dismiss() so that anything
											// reacting to the dismissal can already read the
											// choice.
											selectedOption = OPTION_EDIT;
											dismiss();
										}});
									ButtonRow.addView(btnEdit);
								
									// Cell
									btnAlthost = new ImageButton(getContext());
									btnAlthost.setLayoutParams(new TableRow.LayoutParams(Lib.GetPx(getContext(), 60), Lib.GetPx(getContext(), 60), 1));
									btnAlthost.setBackgroundDrawable(Factory.GetSpecialButtonDrawable(getContext()));
									btnAlthost.setImageResource(R.drawable.dialog_alturl);
									btnAlthost.setScaleType(ImageView.ScaleType.FIT_CENTER);
									btnAlthost.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											selectedOption = OPTION_ALTURL;
											dismiss();
										}});
									ButtonRow.addView(btnAlthost);
							
									// Cell
									btnCopyName = new ImageButton(getContext());
									btnCopyName.setLayoutParams(new TableRow.LayoutParams(Lib.GetPx(getContext(), 60), Lib.GetPx(getContext(), 60),  1));
									btnCopyName.setBackgroundDrawable(Factory.GetSpecialButtonDrawable(getContext()));
									btnCopyName.setImageResource(R.drawable.dialog_copy);
									btnCopyName.setScaleType(ImageView.ScaleType.FIT_CENTER);
									btnCopyName.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											selectedOption = OPTION_COPY;
											dismiss();
										}});
									ButtonRow.addView(btnCopyName);
							
									// Cell
									btnDelete = new ImageButton(getContext());
									btnDelete.setLayoutParams(new TableRow.LayoutParams(Lib.GetPx(getContext(), 60), Lib.GetPx(getContext(), 60),  1));
									btnDelete.setBackgroundDrawable(Factory.GetSpecialButtonDrawable(getContext()));
									btnDelete.setImageResource(R.drawable.dialog_delete);
									btnDelete.setScaleType(ImageView.ScaleType.FIT_CENTER);
									btnDelete.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											selectedOption = OPTION_DELETE;
											dismiss();
										}});
									ButtonRow.addView(btnDelete);
										
								// Row
								TableRow TextRow = new TableRow(getContext());
								// Labels line up under the icons by column index, so this row must
								// add them in the same order as ButtonRow: edit, alt URL, copy,
								// delete.
								TextRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
							
									// Cell
									lblEdit = new TextView(getContext());
									lblEdit.setGravity(Gravity.CENTER);
									lblEdit.setText(getContext().getResources().getString(R.string.menu_edit_site));
									lblEdit.setTextColor(Color.BLACK);
									TextRow.addView(lblEdit);
							
									// Cell
									lblAltHost = new TextView(getContext());
									lblAltHost.setGravity(Gravity.CENTER);
									lblAltHost.setText(getContext().getResources().getString(R.string.menu_alt_url));
									lblAltHost.setTextColor(Color.BLACK);
									TextRow.addView(lblAltHost);
							
									// Cell
									lblCopyName = new TextView(getContext());
									lblCopyName.setGravity(Gravity.CENTER);
									lblCopyName.setText(getContext().getResources().getString(R.string.menu_copy_name));
									lblCopyName.setTextColor(Color.BLACK);
									TextRow.addView(lblCopyName);
							
									// Cell
									lblDelete = new TextView(getContext());
									lblDelete.setGravity(Gravity.CENTER);
									lblDelete.setText(getContext().getResources().getString(R.string.menu_delete_site));
									lblDelete.setTextColor(Color.BLACK);
									TextRow.addView(lblDelete);
									
								// The label row goes into the table after the button row, so it
								// renders beneath the icons.
								table.addView(TextRow);
								
							mainbox.addView(table);
							
							// Add to Playlist options, in another Linear View
							LinearLayout buttonlistview = new LinearLayout(getContext());
							buttonlistview.setOrientation(LinearLayout.VERTICAL);
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							params.setMargins(0, 10, 0, 0);
							buttonlistview.setLayoutParams(params);
							
								// Item 1: Append ADD TO PLAYLIST
								btnAppend = new Button(getContext());
								btnAppend.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, Lib.GetPx(getContext(), 40)));
								btnAppend.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
								btnAppend.setBackgroundDrawable(Factory.GetSpecialButtonDrawable(getContext()));
								// GetButtonIcon returns a drawable that already has bounds.
								// setCompoundDrawables needs those bounds to draw the icon.
								btnAppend.setCompoundDrawables(GetButtonIcon(R.drawable.dialog_append), null, null, null);
								btnAppend.setText(getContext().getResources().getString(R.string.menu_append_playlist));
								btnAppend.setTextSize(15f);
								btnAppend.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										// isRec is read when the button is tapped. For example,
										// with the box ticked this yields OPTION_APPEND_REC (6),
										// and without it OPTION_APPEND (5).
										if (isRec)
										{
											selectedOption = OPTION_APPEND_REC;
											dismiss();
										}
										else
										{
											selectedOption = OPTION_APPEND;
											dismiss();
										}
									}});
								buttonlistview.addView(btnAppend);
								
								// Item 2: Replace PLAYLIST
								btnReplace = new Button(getContext());
								btnReplace.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, Lib.GetPx(getContext(), 40)));
								btnReplace.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
								btnReplace.setBackgroundDrawable(Factory.GetSpecialButtonDrawable(getContext()));
								btnReplace.setCompoundDrawables(GetButtonIcon(R.drawable.dialog_replace), null, null, null);
								btnReplace.setText(getContext().getResources().getString(R.string.menu_replace_playlist));
								btnReplace.setTextSize(15f);
								btnReplace.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										if (isRec)
										{
											selectedOption = OPTION_REPLACE_REC;
											dismiss();
										}
										else
										{
											selectedOption = OPTION_REPLACE;
											dismiss();
										}
									}});
								buttonlistview.addView(btnReplace);
										
								// Item 3: Create Playlist
								btnCreatePlaylist = new Button(getContext());
								btnCreatePlaylist.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, Lib.GetPx(getContext(), 40)));
								btnCreatePlaylist.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
								btnCreatePlaylist.setBackgroundDrawable(Factory.GetSpecialButtonDrawable(getContext()));
								btnCreatePlaylist.setCompoundDrawables(GetButtonIcon(R.drawable.dialog_create_playlist), null, null, null);
								btnCreatePlaylist.setText(getContext().getResources().getString(R.string.menu_create_playlist));
								btnCreatePlaylist.setTextSize(15f);
								btnCreatePlaylist.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										if (isRec)
										{
											selectedOption = OPTION_CREATE_REC;
											dismiss();
										}
										else
										{
											selectedOption = OPTION_CREATE;
											dismiss();
										}
									}});
								buttonlistview.addView(btnCreatePlaylist);						
														
								// Item 4: Queue download
								btnQueue = new Button(getContext());
								btnQueue.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, Lib.GetPx(getContext(), 40)));
								btnQueue.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
								btnQueue.setBackgroundDrawable(Factory.GetSpecialButtonDrawable(getContext()));
								btnQueue.setCompoundDrawables(GetButtonIcon(R.drawable.dialog_download), null, null, null);
								btnQueue.setText(getContext().getResources().getString(R.string.menu_download_queue));
								btnQueue.setTextSize(15f);
								btnQueue.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										if (isRec)
										{
											selectedOption = OPTION_QUEUE_REC;
											dismiss();
										}
										else
										{
											selectedOption = OPTION_QUEUE;
											dismiss();
										}
									}});
								buttonlistview.addView(btnQueue);
								
							mainbox.addView(buttonlistview);
							
								// Check box - Include sub folder
								boolean showChk = true;
			
								// Declared final so that the anonymous listener below can refer to
								// it.
								final CheckBox chkSubFolder = new CheckBox(getContext());
								chkSubFolder.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
								chkSubFolder.setText(this.getContext().getResources().getString(R.string.str_include_subfolder));
								chkSubFolder.setTextColor(Color.BLACK);
								chkSubFolder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
								{
									public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
										
										// The box's checked state is copied into isRec on every
										// toggle, so isRec always matches the box.
										if (chkSubFolder.isChecked())
											isRec = true;
										else
											isRec = false;
									}
								});
						
								// Enabling rules by node. Anything that matches no branch below
								// keeps all four icon actions enabled and the checkbox visible.
								if (node != null)
								{
									// Type 0: site / folder node
									if (node.GetType() == 0)
									{
										// An empty FTP path means the node is a site root. Only
										// Dropbox and Google Drive roots lose edit and alternate
										// URL, and other roots keep all four actions.
										if (node.GetFtpPath().length() == 0)
										{
											// Dropbox and Google Drive sites cannot be edited or given an alternative url
											if ((node.GetSiteConfig().Protocol == AppData.SiteConfig.PROTOCOL_DROPBOX) || (node.GetSiteConfig().Protocol == AppData.SiteConfig.PROTOCOL_GDRIVE))
											{
												// setEnabled(false) stops the click handler from
												// firing. The gray background replaces the
												// state-list drawable so the button looks inactive.
												btnEdit.setEnabled(false);
												btnEdit.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.btn_gray_pressed));
												btnAlthost.setEnabled(false);
												btnAlthost.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.btn_gray_pressed));
											}									
										}				
										else
										{
											// A type-0 node with a path, such as a folder inside a
											// site, loses edit, alternate URL and delete. Copy
											// name stays available.
											btnEdit.setEnabled(false);
											btnEdit.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.btn_gray_pressed));
											btnAlthost.setEnabled(false);
											btnAlthost.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.btn_gray_pressed));
											btnDelete.setEnabled(false);
											btnDelete.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.btn_gray_pressed));
										}
									}
									// Type 1: file node
									else if (node.GetType() == 1)
									{
										btnEdit.setEnabled(false);
										btnEdit.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.btn_gray_pressed));
										btnAlthost.setEnabled(false);
										btnAlthost.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.btn_gray_pressed));
										btnDelete.setEnabled(false);
										btnDelete.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.btn_gray_pressed));
										// With the checkbox hidden for file nodes, isRec can only
										// stay false, so the playlist and download buttons return
										// their plain codes.
										showChk = false;
									}
								}
							
								// The checkbox is created in every case but is added to the layout
								// only when showChk is still true.
								if (showChk)
									mainbox.addView(chkSubFolder);
										
						// mainbox goes into the scroll view only after all its children have been
						// added.
						scrollView.addView(mainbox);						

					// The window feature must be requested before setContentView. Android throws
					// if it is requested afterwards.
					requestWindowFeature(Window.FEATURE_NO_TITLE);
					// The window background is white, which is why the labels and checkbox text
					// are set to black.
					getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
					setContentView(rootView);
		    }
		    
	 		/**
	 		 * Returns the icon drawable for resId with its bounds set to the pixel values
	 		 * Lib.GetPx gives for 40 by 22.
	 		 */
	 		private Drawable GetButtonIcon(int resId)
			{
				ScaleDrawable sd = new ScaleDrawable(getContext().getResources().getDrawable(resId), 0, Lib.GetPx(getContext(), 40), Lib.GetPx(getContext(), 22));
				// getDrawable() returns the drawable wrapped by the ScaleDrawable. Bounds are set
				// on it directly because setCompoundDrawables draws with the bounds a drawable
				// already has.
				Drawable d1 = sd.getDrawable();
				d1.setBounds(0, 0, Lib.GetPx(getContext(), 40), Lib.GetPx(getContext(), 22));
				
				return d1;
			}
}
