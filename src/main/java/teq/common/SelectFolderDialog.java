/*
 * Lets the user browse the device's folders, starting at external storage, and reports the folder
 * shown when Select is pressed. Open rebuilds the rows for one folder, and AddRow gives each row a
 * tap that calls Open again, so walking the folders is just repeated Open calls on the shared
 * current field.
 */
package teq.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Lets the user walk the device's folders, starting at the external storage root. "Select" hands
 * the shown folder's absolute path to the listener and closes the dialog.
 */
public class SelectFolderDialog extends Dialog
{
	public interface OnFolderSelectedListener
	{
		public abstract void FolderSelected(String folderPath);
	}

	/**
	 * May stay null, in which case Select just closes the dialog.
	 */
	private OnFolderSelectedListener listener = null;
	/**
	 * The folder now shown. Open sets it from the constructor, so Select always has a folder to
	 * report.
	 */
	private File current;
	private TextView lblPath;
	private LinearLayout layFolders;

	public SelectFolderDialog(Context context)
	{
		super(context);
		setTitle("Select folder");

		LinearLayout rootView = new LinearLayout(context);
		rootView.setOrientation(LinearLayout.VERTICAL);
		int pad = Lib.GetPx(context, 10);
		rootView.setPadding(pad, pad, pad, pad);

		lblPath = new TextView(context);
		rootView.addView(lblPath);

		ScrollView scrollView = new ScrollView(context);
		// A fixed height keeps the buttons on screen however many folders there are.
		scrollView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Lib.GetPx(context, 240)));
		layFolders = new LinearLayout(context);
		layFolders.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(layFolders);
		rootView.addView(scrollView);

		LinearLayout layBtns = new LinearLayout(context);
		layBtns.setOrientation(LinearLayout.HORIZONTAL);
		rootView.addView(layBtns);

		Button btnSelect = new Button(context);
		btnSelect.setText("Select");
		btnSelect.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (listener != null)
					listener.FolderSelected(current.getAbsolutePath());
				dismiss();
			}
		});
		layBtns.addView(btnSelect);

		Button btnCancel = new Button(context);
		btnCancel.setText("Cancel");
		btnCancel.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) { dismiss(); }
		});
		layBtns.addView(btnCancel);

		setContentView(rootView);
		Open(Environment.getExternalStorageDirectory());
	}

	public void SetOnFolderSelectedListener(OnFolderSelectedListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Shows the folder's path, a ".." row when it has a readable parent, then its sub folders
	 * sorted by name. A tap on a row opens that folder.
	 */
	private void Open(File folder)
	{
		current = folder;
		lblPath.setText(folder.getAbsolutePath());
		layFolders.removeAllViews();

		File parent = folder.getParentFile();
		// ".." appears only when the parent exists and is readable, so walking up stops at the
		// filesystem root or at an unreadable folder.
		if (parent != null && parent.canRead())
			AddRow("..", parent);

		ArrayList<File> dirs = new ArrayList<File>();
		File[] files = folder.listFiles();
		// listFiles returns null for an unreadable folder, which then shows no rows but can still
		// be selected.
		if (files != null)
			for (File f : files)
				if (f.isDirectory() && !f.isHidden())
					dirs.add(f);
		// File's natural order compares whole paths; since these all share one parent, the rows
		// come out in name order.
		Collections.sort(dirs);
		for (File d : dirs)
			AddRow(d.getName(), d);
	}

	private void AddRow(String name, final File folder)
	{
		TextView row = new TextView(getContext());
		int pad = Lib.GetPx(getContext(), 8);
		row.setPadding(pad, pad, pad, pad);
		row.setText(name);
		row.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) { Open(folder); }
		});
		layFolders.addView(row);
	}
}
