/*
 * Lists the app's playlists in a screen built entirely in code, and lets the user create, rename,
 * delete or switch to one. onCreate connects to the player service, builds the fixed header,
 * description, scroll area and button bar, then calls Populate to fill the list from AppData.
 * Every create, rename or delete writes through AppData and then calls Populate again, so the rows
 * always mirror the current names. Long-pressing a row opens a context menu whose target label is
 * remembered in activeContextMenuNode. The service connection is released in onDestroy.
 */
package jalneVel.CoconutMusicPlayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import teq.common.Lib;

public class Playlists extends Activity
{
	/**
	 * Connected in onCreate and disconnected in onDestroy; row clicks check the service it returns
	 * for null before using it.
	 */
	private PlayerServiceManager playerServiceManager;

	/**
	 * Vertical container with one row per playlist; Populate clears and refills it.
	 */
	private LinearLayout listView;
	/**
	 * Item ids compared against the selected item in onContextItemSelected.
	 */
	private int menuId_Edit = 100;
	private int menuId_Delete = 101;
	/**
	 * Label that opened the current context menu. OpenContextMenu sets it, onCreateContextMenu and
	 * onContextItemSelected read it, and it is cleared once an item has been handled.
	 */
	private TextView activeContextMenuNode = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Init_Service();

		// Must run before Populate, because Populate adds rows to listView, which is created here.
		Init_View();

		Populate();
	}

	/**
	 * Releases the service connection before the activity itself is torn down.
	 */
	@Override
	protected void onDestroy() { playerServiceManager.Disconnect(); super.onDestroy(); }

	public PlayerService GetPlayerService() { return playerServiceManager.GetService(); }

	private void Init_Service() { playerServiceManager = new PlayerServiceManager(this); playerServiceManager.Connect(); }

	private void Init_View()
	{
		int padding = Lib.GetPx(this, 10);
		int margin2 = Lib.GetPx(this, 5);

		RelativeLayout rootView = new RelativeLayout(this);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		rootView.setBackgroundColor(AppData.GetInstance().Skin_ContentBackgroundColor);
		setContentView(rootView);

		// header
		TitleView title = new TitleView(this, getResources().getString(R.string.title_manageplaylist), new View.OnClickListener()
		{
			@Override
			public void onClick(View v) { finish(); }
		});
		rootView.addView(title);

		LinearLayout layDesc = new LinearLayout(this);
		layDesc.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		layDesc.setOrientation(LinearLayout.VERTICAL);
		// The one-pixel bottom padding over the border colour, with children on the content
		// colour, draws a thin separator line under the description block.
		layDesc.setPadding(0, 0, 0, 1);
		layDesc.setBackgroundColor(AppData.GetInstance().Skin_BorderColor);
		rootView.addView(layDesc);

		// max playlist
		if (AppData.GetInstance().MaxPlaylistCount != -1)
		{
			// Shown only when MaxPlaylistCount is not -1; "{0}" becomes the limit, so a limit of 3
			// puts "3" into the message, and tapping it calls Factory.GoToBuy.
			final String maxPlaylistLimitMessage = getResources().getString(R.string.msg_max_playlist);
			TextView lblDesc1 = new TextView(this);
			lblDesc1.setPadding(padding, padding, padding, 0);
			lblDesc1.setTextColor(AppData.GetInstance().Skin_LinkTextColor);
			lblDesc1.setBackgroundColor(AppData.GetInstance().Skin_ContentBackgroundColor);
			lblDesc1.setText(maxPlaylistLimitMessage.replace("{0}", "" + AppData.GetInstance().MaxPlaylistCount));
			lblDesc1.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) { Factory.GoToBuy(Playlists.this); }
			});
			layDesc.addView(lblDesc1);
		}

		// more option
		TextView lblDesc2 = new TextView(this);
		lblDesc2.setPadding(padding, padding, padding, padding);
		lblDesc2.setBackgroundColor(AppData.GetInstance().Skin_ContentBackgroundColor);
		lblDesc2.setText(getResources().getString(R.string.msg_playlist_more_option));
		layDesc.addView(lblDesc2);

		// List
		ScrollView scrollView = new ScrollView(this);
		scrollView.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
		scrollView.setScrollbarFadingEnabled(false);
		rootView.addView(scrollView);

		listView = new LinearLayout(this);
		listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		listView.setOrientation(LinearLayout.VERTICAL);
		listView.setPadding(padding, padding, padding, padding);
		scrollView.addView(listView);

		// Buttons
		LinearLayout layBtns = new LinearLayout(this);
		layBtns.setBackgroundColor(AppData.GetInstance().Skin_LightBackgroundColor);
		layBtns.setOrientation(LinearLayout.HORIZONTAL);
		layBtns.setPadding(margin2, margin2, margin2, margin2);
		rootView.addView(layBtns);

		{
			// Both buttons share this height and a weight of 1.0, so they split the bar evenly.
			int h = Lib.GetPx(this, 40);
			// New playlist
			Button btnOK = new Button(this);
			btnOK.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h, 1.0f));
			btnOK.setBackgroundDrawable(Factory.GetButtonDrawable(this));
			btnOK.setText(getResources().getString(R.string.btnnewplaylist));
			btnOK.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// With a limit of 3 and three existing playlists, 3 >= 3 sends the user to
					// PromptBuy instead; a limit of -1 skips the check entirely.
					if ((AppData.GetInstance().MaxPlaylistCount != -1) && (AppData.GetInstance().GetPlaylists().size() >= AppData.GetInstance().MaxPlaylistCount))
					{
						Factory.PromptBuy(Playlists.this);
					}
					else
					{
						final NewPlaylist d = new NewPlaylist(Playlists.this);
						d.setOnDismissListener(new DialogInterface.OnDismissListener()
						{
							@Override
							public void onDismiss(DialogInterface dialog)
							{
								// A playlist is created and the list rebuilt only when the dialog
								// reports a change, so cancelling leaves everything untouched.
								if (d.IsChanged())
								{
									AppData.GetInstance().CreatePlaylist(d.GetName());
									Populate();
								}
							}
						});
						d.show();
					}
				}
			});
			layBtns.addView(btnOK);

			// Close
			Button btnClose = new Button(this);
			btnClose.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h, 1.0f));
			btnClose.setBackgroundDrawable(Factory.GetButtonDrawable(this));
			btnClose.setText(getResources().getString(R.string.btnclose));
			btnClose.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) { finish(); }
			});
			layBtns.addView(btnClose);
		}

		// layouts
		title.setId(14);
		// Ids let the RelativeLayout rules below refer to sibling views by getId().
		layDesc.setId(13);
		scrollView.setId(11);
		layBtns.setId(12);
		{
			RelativeLayout.LayoutParams lp = null;
			{
				// title
				lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				title.setLayoutParams(lp);
			}
			{   // layDesc
				lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.BELOW, title.getId());
				layDesc.setLayoutParams(lp);
			}
			{   // scrollView
				// MATCH_PARENT height limited by the BELOW and ABOVE rules makes the list fill
				// exactly the space between the description and the button bar.
				lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				lp.addRule(RelativeLayout.BELOW, layDesc.getId());
				lp.addRule(RelativeLayout.ABOVE, layBtns.getId());
				scrollView.setLayoutParams(lp);
			}

			{   // layBtns
				lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				layBtns.setLayoutParams(lp);
			}
		}
	}

	private void Populate()
	{
		int padding = Lib.GetPx(this, 10);

		// Clearing first keeps repeated calls from stacking duplicate rows.
		listView.removeAllViews();

		ArrayList<String> names = AppData.GetInstance().GetPlaylists();
		for (int i = 0; i < names.size(); i++)
		{
			String name = names.get(i);

			LinearLayout root = new LinearLayout(this);
			root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			root.setOrientation(LinearLayout.VERTICAL);
			// Same separator technique as the description block: the border-coloured row shows
			// through its one-pixel bottom padding.
			root.setPadding(0, 0, 0, 1);
			root.setBackgroundColor(AppData.GetInstance().Skin_BorderColor);
			listView.addView(root);

			TextView lblName = new TextView(this);
			lblName.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			lblName.setPadding(padding, padding, padding, padding);
			lblName.setText(name);
			lblName.setTextSize(18);
			lblName.setBackgroundColor(AppData.GetInstance().Skin_ContentBackgroundColor);
			// The last played playlist is highlighted, with names compared ignoring case.
			if (name.equalsIgnoreCase(AppData.GetInstance().LastPlayedPlaylist))
				lblName.setTextColor(AppData.GetInstance().Skin_DarkBackgroundColor);
			lblName.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					PlayerService ps = playerServiceManager.GetService();
					if (ps != null)
					{
						// The name comes from the clicked label's text, not from the loop
						// variable.
						String name = ((TextView) v).getText().toString();
						// Choosing the playlist that is already active does nothing and leaves
						// this screen open.
						if (!ps.GetActivePlaylistName().equalsIgnoreCase(name))
						{
							// If music is playing, it is paused around OpenPlaylist and resumed
							// afterwards; the screen then closes.
							boolean isPlaying = ps.GetIsPlaying();
							if (isPlaying)
								ps.PlayPause();
							ps.OpenPlaylist(name);
							if (isPlaying)
								ps.PlayPause();
							finish();
						}
					}
				}
			});
			lblName.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					OpenContextMenu((TextView) v);
					// Returning true consumes the long press, so the row's click handler does not
					// also run.
					return true;
				}
			});
			root.addView(lblName);
		}
	}

	// Custom context menu
	private void OpenContextMenu(TextView n)
	{
		// The label is registered only for this one menu and unregistered right after, so no view
		// stays attached to the context menu between long presses.
		activeContextMenuNode = n;
		registerForContextMenu(n);
		openContextMenu(n);
		unregisterForContextMenu(n);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		// Rename is always offered; Delete is left out when the label's text exactly equals
		// LastPlayedPlaylist.
		if (v instanceof TextView)
		{
			menu.setHeaderTitle(getResources().getString(R.string.title_manageplaylist));
			menu.add(0, menuId_Edit, 0, getResources().getString(R.string.menu_rename));

			// the active playlist cannot be deleted
			if (!AppData.GetInstance().LastPlayedPlaylist.equals(activeContextMenuNode.getText().toString()))
				menu.add(0, menuId_Delete, 0, getResources().getString(R.string.menu_delete));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Null when no label is stored, such as after a previous selection was handled; true is
		// returned in every case.
		if (activeContextMenuNode != null)
		{
			if (item.getItemId() == menuId_Edit)
				menuRenamePlaylist(activeContextMenuNode);
			else if (item.getItemId() == menuId_Delete)
				menuDeletePlaylist(activeContextMenuNode);

			activeContextMenuNode = null;
		}
		return true;
	}

	private void menuRenamePlaylist(TextView node)
	{
		final TextView n = node;
		final NewPlaylist d = new NewPlaylist(this, n.getText().toString());
		d.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				if (d.IsChanged())
				{
					// The old name is read from the label when the dialog closes, before Populate
					// replaces the rows.
					String oldName = n.getText().toString();
					String newName = d.GetName();
					AppData.GetInstance().RenamePlaylist(oldName, newName);
					Populate();
				}
			}
		});
		d.show();
	}

	private void menuDeletePlaylist(TextView node)
	{
		final TextView n = node;

		// Checked again here, so the active playlist is never deleted even if this method is
		// reached with it; an alert is shown instead.
		if (AppData.GetInstance().LastPlayedPlaylist.equals(n.getText().toString()))
		{
			Lib.Alert(this, getResources().getString(R.string.alert_delete_active_playlist));
		}
		else
		{
			final String msg = getResources().getString(R.string.msg_delete_playlist).replace("{0}", n.getText().toString());

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// setCancelable(false) means the dialog closes only through Delete or Cancel.
			builder.setMessage(msg).setCancelable(false).setPositiveButton(getResources().getString(R.string.btndelete), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						// Deletes by the label's text, then rebuilds the list so the row
						// disappears.
						AppData.GetInstance().DeletePlaylist(n.getText().toString());
						Populate();
					}
				}).setNegativeButton(getResources().getString(R.string.btncancel), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
}
