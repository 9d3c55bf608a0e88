/*
 * Shows the player service's download queue as a scrolling list with one row per queue item, plus
 * a context menu per row and bulk buttons for waiting and failed items. A background thread posts
 * UpdateUi to the UI thread about once a second. UpdateUi rebuilds the rows only when the service
 * reports a queue change newer than the last rebuild; on every tick it refreshes each row's status
 * and the transfer speed label. Rows hold the service's QueueItem objects and are matched to the
 * queue by reference. When PlayerServiceManager.GetService returns null, updates and most actions
 * do nothing.
 */
package jalneVel.CoconutMusicPlayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

import teq.common.Lib;

public class Queue extends Activity {
	
	/**
	 * Started last in onCreate and stopped in onDestroy; its ticks are the only periodic driver of
	 * UpdateUi.
	 */
	private UpdateUiThread updateUiThread;
	/**
	 * Connected in onCreate and disconnected in onDestroy; GetService may return null while it is
	 * not connected, so every caller checks for that.
	 */
	private PlayerServiceManager playerServiceManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The service connection comes first, the views second and the thread last, so the views
		// that UpdateUi touches exist before any tick is posted.
		Init_Service();
		Init_View();
		Init_UpdateThread();
	}
	
	@Override
	protected void onDestroy()
	{
		// The thread is only flagged here, not joined. A sleeping loop wakes, posts one more
		// UpdateUi and only then sees the flag.
		playerServiceManager.Disconnect();
		updateUiThread.exit();
		super.onDestroy();
	}
	
	private void Init_Service()
	{
		playerServiceManager = new PlayerServiceManager(this);
		playerServiceManager.Connect();
	}
	
	private void Init_UpdateThread()
	{
		updateUiThread = new UpdateUiThread();
		updateUiThread.start();
	}
	
	/**
	 * Timer loop. View work must run on the UI thread, so each tick is handed over with
	 * runOnUiThread instead of calling UpdateUi here.
	 */
	private class UpdateUiThread extends Thread
	{
		private boolean exiting = false;
		
		@Override
		public void run()
		{
			// The flag is checked after posting, so the loop always posts at least one update,
			// including the final one after exit() is called.
			for(;;)
			{
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						try {
							// Exceptions are logged, not rethrown, so one failing tick does not
							// take down the UI thread; the next tick tries again.
							UpdateUi();
						} 
						catch(Exception ex) {
							AppData.GetInstance().Log("Queue.UpdateUiThread.run", ex);
						} 
					}
				});
				
				if(exiting)
				{
					break;
				}
				else
				{
					// The 1000 ms sleep is the tick the speed display relies on: one tick's byte
					// difference is shown as a per-second rate.
					try{ Thread.sleep(1000); }catch(Exception ex){}
				}
			}
		}
		
		public void exit()
		{
			exiting = true;
		}
	}
	
	
	private ScrollView scrollView;
	private TextView lblEmpty;
	/**
	 * A vertical LinearLayout of NodeLayout rows. It is the ScrollView's child only while the
	 * queue is non-empty; otherwise lblEmpty takes its place.
	 */
	private LinearLayout listView;
	/**
	 * Bottom bar with the bulk buttons and the speed label. It is shown only while listView is in
	 * the ScrollView.
	 */
	private LinearLayout layBtnsBorder;
	private TextView lblSpeed;
	
	/**
	 * Starts at the epoch so that any later queue change time causes the first rebuild once the
	 * service is connected.
	 */
	private Date lastListUpdated = new Date(0);
	/**
	 * Sum of downloaded sizes across rows at the last speed sample; lastSpeedTime is that sample's
	 * wall-clock time in milliseconds.
	 */
	int lastTotalBytes = 0;
	long lastSpeedTime = 0;
	
	private void UpdateUi()
	{
		// Null until the service connection is made, and possibly after disconnect. In that case
		// the tick does nothing.
		PlayerService playerService = playerServiceManager.GetService();
		
		if(playerService != null)
		{
			//list update
			if(playerService.GetLastQueueItemsChanged().after(lastListUpdated))
			{
				// Rebuilds only when the service's change time is newer than the last rebuild, so
				// unchanged ticks do not walk the rows three times.
				UpdateList(playerService);
				// Taken after the rebuild. A queue change stamped between the service read and
				// this line would fall before the new mark and wait for the next change.
				lastListUpdated = new Date();
			}
			
			//display refresh
			RefreshList(playerService);
		}
	}
	
	/**
	 * Syncs the rows with the service queue in three passes, each matching by reference (==): add
	 * missing items, drop rows whose item is gone, then move rows into queue order. Existing rows
	 * are reused, so only added rows are built.
	 */
	private void UpdateList(PlayerService playerService)
	{
		//add items
		for(int i=0; i<playerService.GetQueueItemsCount(); i++)
		{
			PlayerService.QueueItem qitm = playerService.GetQueueItem(i);
			
			boolean found = false;
			for(int j=0; j<listView.getChildCount(); j++)
			{
				NodeLayout node = (NodeLayout)listView.getChildAt(j);
				if(node.GetQueueItem() == qitm)
				{
					found = true;
					break;
				}
			}
			
			if(found == false)
			{
				NodeLayout node = new NodeLayout(this, qitm);
				// By the time item i is reached, items 0..i-1 all have rows, so the child count is
				// at least i and the insert index is in range, provided the queue holds each item
				// once.
				listView.addView(node, i);
			}
		}
		
		//remove items
		ArrayList<NodeLayout> rem = new ArrayList<NodeLayout>();
		for(int j=0; j<listView.getChildCount(); j++)
		{
			NodeLayout node = (NodeLayout)listView.getChildAt(j);
			PlayerService.QueueItem qitm = node.GetQueueItem();
			
			boolean found = false;
			for(int i=0; i<playerService.GetQueueItemsCount(); i++)
			{
				if(playerService.GetQueueItem(i) == qitm)
				{
					found = true;
					break;
				}
			}
			
			if(found == false)
			{
				rem.add(node);
			}
		}
		for(NodeLayout n : rem)
		{
			listView.removeView(n);
		}
		
		//"reorder"... maintaining order by moving node to correct index
		for(int i=0; i<playerService.GetQueueItemsCount(); i++)
		{
			PlayerService.QueueItem qitm = playerService.GetQueueItem(i);

			NodeLayout node = null;
			for(int j=0; j<listView.getChildCount(); j++)
			{
				NodeLayout n = (NodeLayout)listView.getChildAt(j);
				if(n.GetQueueItem() == qitm)
				{
					node = n;
					break;
				}
			}
			if(node != null)
			{
				// Example: queue [A,B,C] with rows [B,A,C]. At i=0, A sits at index 1, so it is
				// removed and reinserted at 0, giving [A,B,C]; B and C then already match.
				if(listView.indexOfChild(node) != i)
				{
					listView.removeView(node);
					listView.addView(node, i);
				}
			}
		}
		
		if(listView.getChildCount() == 0)
		{
			// A ScrollView hosts a single direct child, so listView and lblEmpty are swapped
			// rather than both added. The indexOfChild guard makes the swap happen once per
			// transition between empty and non-empty.
			if(scrollView.indexOfChild(listView) >= 0)
			{
				scrollView.removeView(listView);
				scrollView.addView(lblEmpty);
				// INVISIBLE keeps the bar's space in the layout, so the ScrollView that sits above
				// it does not resize.
				layBtnsBorder.setVisibility(View.INVISIBLE);
			}
		}
		else
		{
			if(scrollView.indexOfChild(lblEmpty) >= 0)
			{
				scrollView.removeView(lblEmpty);
				scrollView.addView(listView);
				layBtnsBorder.setVisibility(View.VISIBLE);
			}
		}
	}
	
	
	/**
	 * Runs on every tick, and also right after each menu or button action through UpdateUi. It
	 * redraws each row's host and status and sums the rows' downloaded sizes for the speed label.
	 */
	private void RefreshList(PlayerService playerService)
	{
		//refresh node
		int totalBytes = 0;
		for(int j=0; j<listView.getChildCount(); j++)
		{
			NodeLayout node = (NodeLayout)listView.getChildAt(j);
			node.RefreshDisplay();
			totalBytes += node.GetQueueItem().GetDownloadedSize();
		}
		
		// A refresh between two ticks (after a click) leaves the speed and its baseline to the
		// next tick.
		long now = System.currentTimeMillis();
		if(now - lastSpeedTime < 900)
		{
			return;
		}
		lastSpeedTime = now;
		
		// A drop in the total, for example after a finished or removed row leaves the list, skips
		// the label update for this sample. The old text stays and the baseline below resets to
		// the new total.
		if(totalBytes >= lastTotalBytes)
		{
			int speed = (totalBytes - lastTotalBytes);
			if(speed == 0)
			{
				lblSpeed.setText("");
			}
			else if(speed < 1024)
			{
				lblSpeed.setText(speed + this.getResources().getString(R.string.speed_b));
			}
			else if(speed < 1024 * 1024)
			{
				// Example: a difference of 1536 bytes gives 1536 / 1024 = 1.5, which rounds to 2
				// followed by the KB suffix.
				lblSpeed.setText(Math.round(speed / 1024.0f) + this.getResources().getString(R.string.speed_kb));
			}
			else
			{
				// Rounded to whole KB first, then converted to MB with two decimals. Example:
				// 3,500,000 bytes gives 3418 KB, which is 3.3379 MB, then 333.79, rounded to 334,
				// shown as 3.34.
				float s = Math.round(speed / 1024.0f) / 1024.0f;
				s = Math.round(s * 100) / 100.0f;  
				lblSpeed.setText(s + this.getResources().getString(R.string.speed_mb));
			}
		}
		lastTotalBytes = totalBytes;
	}
	
	
	/**
	 * One queue row: a host line and a path line on the left, and a status badge pinned right. The
	 * path is set once at construction; RefreshDisplay updates the host and the badge from the
	 * live QueueItem.
	 */
	private class NodeLayout extends LinearLayout
	{
		private PlayerService.QueueItem queueItem;
		private TextView txtHost;
		private TextView txtStatus; 
		
		public PlayerService.QueueItem GetQueueItem()
		{
			return queueItem;
		}
		
		public String GetName()
		{
			String p = queueItem.GetFilePath();
			// Keeps the text after the last '/'. With no slash, lastIndexOf gives -1 and the whole
			// path is returned.
			return p.substring(p.lastIndexOf("/") + 1);
		}
		
		public void RefreshDisplay()
		{
			txtHost.setText(queueItem.GetSiteConfig().GetConnectionSignature());
			
			String text = "";
			// Any other status leaves resId at 0, which clears the badge background. The size text
			// appears only while downloading.
			int resId = 0;
			if(queueItem.GetStatus() == PlayerService.QueueItem.STATUS_WAITING)
			{
				resId = R.drawable.playitem_status_queued;
			}
			else if(queueItem.GetStatus() == PlayerService.QueueItem.STATUS_DOWNLOADING)
			{
				resId = R.drawable.playitem_status_loading;
				text = Factory.GetFileSizeDisplay(queueItem.GetDownloadedSize());
			}
			else if(queueItem.GetStatus() == PlayerService.QueueItem.STATUS_FAILED)
			{
				resId = R.drawable.playitem_status_failed;
			}
			txtStatus.setBackgroundResource(resId);
			txtStatus.setText(text);
		}
		
		
		public NodeLayout(Queue context, PlayerService.QueueItem qitm) {
			super(context);
		
			queueItem = qitm;
			
			this.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 
					ViewGroup.LayoutParams.WRAP_CONTENT));
			// One pixel of bottom padding lets the border-coloured background show as a divider
			// under the inner root, which paints the content colour.
			this.setPadding(0, 0, 0, 1);
			this.setBackgroundColor(AppData.GetInstance().Skin_BorderColor);
			
			this.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// The node is recorded before the menu opens, so onContextItemSelected knows
					// which row the action applies to.
					OpenContextMenu(NodeLayout.this);
					return true;
				}
			});
			
			int pad1 = Lib.GetPx(Queue.this, 1);
			
			RelativeLayout root = new RelativeLayout(Queue.this);
			root.setBackgroundColor(AppData.GetInstance().Skin_ContentBackgroundColor);
			root.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			root.setPadding(Lib.GetPx(Queue.this, 5), pad1, 0, pad1);
			this.addView(root);
			
			// Registering makes the platform call onCreateContextMenu with this row as the view.
			Queue.this.registerForContextMenu(this);
			
			LinearLayout layNode = new LinearLayout(this.getContext());
			layNode.setOrientation(LinearLayout.VERTICAL);
			layNode.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
			layNode.setPadding(Lib.GetPx(Queue.this, 5), 0, 0, 0);
			root.addView(layNode);
			
			txtHost = new TextView(Queue.this);
			txtHost.setEllipsize(TextUtils.TruncateAt.END);
			txtHost.setSingleLine(true);
			txtHost.setTextSize(10);
			layNode.addView(txtHost);
			
			
			TextView txtName = new TextView(Queue.this);
			// Truncated at the start so that the end of a long path, the file name, stays visible.
			txtName.setEllipsize(TextUtils.TruncateAt.START);
			txtName.setSingleLine(true);
			txtName.setTextSize(16);
			txtName.setText(qitm.GetFilePath());
			layNode.addView(txtName);

	
			LinearLayout layStatus = new LinearLayout(this.getContext());
			layStatus.setOrientation(LinearLayout.HORIZONTAL);
			root.addView(layStatus);
			
			txtStatus = new TextView(Queue.this);
			txtStatus.setLayoutParams(new LinearLayout.LayoutParams(Lib.GetPx(Queue.this, 50), Lib.GetPx(Queue.this, 35)));
			txtStatus.setGravity(Gravity.CENTER);
			txtStatus.setEllipsize(TextUtils.TruncateAt.END);
			txtStatus.setSingleLine(true);
			layStatus.addView(txtStatus);
			
			
			// RelativeLayout rules refer to siblings by id, so both children need ids before the
			// rules below are added.
			layNode.setId(10);
			layStatus.setId(20);
			
			RelativeLayout.LayoutParams layNodeLay = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			// The text column fills the space left of the badge, so long host or path text is
			// ellipsized instead of running under it.
			layNodeLay.addRule(RelativeLayout.LEFT_OF, layStatus.getId());
			layNode.setLayoutParams(layNodeLay);
			
			RelativeLayout.LayoutParams layStatusLay = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layStatusLay.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layStatus.setLayoutParams(layStatusLay);
			
			// Sets host and badge right away, so a row added mid-tick shows its current state
			// before the next refresh.
			RefreshDisplay();
		}
	}
	
	private int menuId_Remove = 100;
	private int menuId_Retry = 101;
	private int menuId_Abort = 102;
	/**
	 * The row whose context menu is open. It is set when the menu opens and cleared once an item
	 * is chosen.
	 */
	private NodeLayout activeContextMenuNode = null;
	
	private void OpenContextMenu(NodeLayout n)
	{
		activeContextMenuNode = n;
		openContextMenu(n);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if(v instanceof NodeLayout)
		{
			activeContextMenuNode = (NodeLayout)v;
			
			menu.setHeaderTitle(activeContextMenuNode.GetName());
			
			// A row that is downloading offers only Abort; any other status offers Remove, and a
			// failed row also offers Retry.
			if(   activeContextMenuNode.GetQueueItem().GetStatus() != PlayerService.QueueItem.STATUS_DOWNLOADING)
			{
				menu.add(0,menuId_Remove,0,this.getResources().getString(R.string.menu_remove));
			}
			if(   activeContextMenuNode.GetQueueItem().GetStatus() == PlayerService.QueueItem.STATUS_FAILED)
			{
				menu.add(0,menuId_Retry,0,this.getResources().getString(R.string.menu_retry));
			}
			if(   activeContextMenuNode.GetQueueItem().GetStatus() == PlayerService.QueueItem.STATUS_DOWNLOADING)
			{
				menu.add(0,menuId_Abort,0,this.getResources().getString(R.string.menu_abort));
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return true;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if(activeContextMenuNode != null)
		{
			if(item.getItemId() == menuId_Remove)
			{
				menuRemove(activeContextMenuNode);
			}
			else if(item.getItemId() == menuId_Retry)
			{
				menuRetry(activeContextMenuNode);
			}
			else if(item.getItemId() == menuId_Abort)
			{
				menuAbort(activeContextMenuNode);
			}
			
			// Cleared after any choice, including an id not listed, so a later selection without a
			// fresh menu does nothing.
			activeContextMenuNode = null;
		}
		
		return true;
	}
	
	private void menuRemove(NodeLayout node)
	{
		PlayerService ps = playerServiceManager.GetService();
		if(ps != null)
		{
			// Status is checked again because it may have changed between opening the menu and
			// choosing Remove.
			if(node.GetQueueItem().GetStatus() == PlayerService.QueueItem.STATUS_DOWNLOADING)
			{
				Lib.Alert(this, this.getResources().getString(R.string.alert_cant_remove_download_item));
			}
			else
			{
				ps.RemoveQueueItem(node.GetQueueItem());
				// Refreshes at once instead of waiting up to a second for the next tick; the
				// rebuild runs only if the service stamped a newer change time.
				UpdateUi();
			}
		}
	}

	private void menuRetry(NodeLayout node)
	{
		PlayerService ps = playerServiceManager.GetService();
		if(ps != null)
		{
			if(node.GetQueueItem().GetStatus() != PlayerService.QueueItem.STATUS_FAILED)
			{
				Lib.Alert(this, this.getResources().getString(R.string.alert_cant_retry));
			}
			else
			{
				ps.RetryQueueItem(node.GetQueueItem());
				UpdateUi();
			}
		}
	}
	
	private void menuAbort(NodeLayout node)
	{
		// Calls the item directly, not through the service, so it runs even while the service is
		// not connected.
		node.GetQueueItem().Abort();
		UpdateUi();
	}
	

	
	/**
	 * Builds the screen in code: title bar on top, button bar on the bottom, and the ScrollView
	 * stretched between them. The list starts as the empty label, and the button bar starts hidden
	 * until UpdateList finds items.
	 */
	private void Init_View()
	{
		RelativeLayout rootView = new RelativeLayout(this);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.MATCH_PARENT));
		rootView.setBackgroundColor(AppData.GetInstance().Skin_ContentBackgroundColor);
		this.setContentView(rootView);

		//Title bar
		TitleView title = new TitleView(this, this.getResources().getString(R.string.title_downloadqueue), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The title bar's click handler closes the screen, which leads to onDestroy and
				// stops the timer thread.
				finish();
			}
		});
		rootView.addView(title);
		
		//Scroll view
		scrollView = new ScrollView(this);
		scrollView.setScrollBarStyle(ScrollView.SCROLLBARS_INSIDE_INSET);
		scrollView.setScrollbarFadingEnabled(false);
		rootView.addView(scrollView);
		
		int pad = Lib.GetPx(this, 2);
		
		//list and empty label
		listView = new LinearLayout(this);
		listView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT));
		listView.setOrientation(LinearLayout.VERTICAL);
		listView.setPadding(pad,pad,pad,pad); 
		
		lblEmpty = new TextView(this);
		lblEmpty.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		lblEmpty.setPadding(0, Lib.GetPx(this, 150), 0, 0);
		lblEmpty.setGravity(Gravity.CENTER);
		lblEmpty.setText(this.getResources().getString(R.string.msg_no_active_download));
		// The empty label is the ScrollView's first child; UpdateList swaps in listView once the
		// queue has items.
		scrollView.addView(lblEmpty);

			
		//buttons
		int pad2 = Lib.GetPx(this, 5);
		layBtnsBorder = new LinearLayout(this);
		layBtnsBorder.setBackgroundColor(AppData.GetInstance().Skin_LightBackgroundColor);
		layBtnsBorder.setOrientation(LinearLayout.HORIZONTAL);
		layBtnsBorder.setGravity(Gravity.CENTER);
		layBtnsBorder.setPadding(pad2, pad2, pad2, pad2);
		layBtnsBorder.setVisibility(View.INVISIBLE);
		rootView.addView(layBtnsBorder);
		
		
		int btnListHeight = Lib.GetPx(this, 40);

		
		ImageButton btnDelQueued = new ImageButton(this);
		// A weight of 1.0 on each of the three buttons splits the width left after the fixed-width
		// speed label equally among them.
		btnDelQueued.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, btnListHeight, 1.0f));
		btnDelQueued.setBackgroundDrawable(Factory.GetButtonDrawable(this));
		btnDelQueued.setImageResource(R.drawable.queuebtn_delqueued);
		btnDelQueued.setScaleType(ImageView.ScaleType.FIT_CENTER);
		btnDelQueued.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				String msg = Queue.this.getResources().getString(R.string.msg_remove_all_queued_item);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(Queue.this);
				// The dialog cannot be cancelled with Back, so it closes only through its Delete
				// or Cancel button.
				builder.setMessage(msg).setCancelable(false).setPositiveButton(Queue.this.getResources().getString(R.string.btndelete), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						PlayerService ps = playerServiceManager.GetService();
						if(ps != null)
						{
							// Walks the rows on screen, not the service queue, so items added
							// since the last rebuild are not affected. Rows are only removed from
							// listView later, in UpdateList, so the indexes stay valid during this
							// loop.
							for(int j=0; j<listView.getChildCount(); j++)
							{
								NodeLayout node = (NodeLayout)listView.getChildAt(j);
								if(node.GetQueueItem().GetStatus() == PlayerService.QueueItem.STATUS_WAITING)
								{
									ps.RemoveQueueItem(node.GetQueueItem());
								}
							}
							
							UpdateUi();
						}
					}
				}).setNegativeButton(Queue.this.getResources().getString(R.string.btncancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();

			}
		});
		layBtnsBorder.addView(btnDelQueued);
		
		
		
		
		ImageButton btnDelFailed = new ImageButton(this);
		btnDelFailed.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, btnListHeight, 1.0f));
		btnDelFailed.setBackgroundDrawable(Factory.GetButtonDrawable(this));
		btnDelFailed.setImageResource(R.drawable.queuebtn_delfailed);
		btnDelFailed.setScaleType(ImageView.ScaleType.FIT_CENTER);
		btnDelFailed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				String msg = Queue.this.getResources().getString(R.string.msg_remove_all_failed_item);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(Queue.this);
				builder.setMessage(msg).setCancelable(false).setPositiveButton(Queue.this.getResources().getString(R.string.btndelete), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						PlayerService ps = playerServiceManager.GetService();
						if(ps != null)
						{
							// Same pattern as the waiting-items button, but for failed rows; they
							// leave the screen on the rebuild triggered by UpdateUi.
							for(int j=0; j<listView.getChildCount(); j++)
							{
								NodeLayout node = (NodeLayout)listView.getChildAt(j);
								if(node.GetQueueItem().GetStatus() == PlayerService.QueueItem.STATUS_FAILED)
								{
									ps.RemoveQueueItem(node.GetQueueItem());
								}
							}
							
							UpdateUi();
						}
					}
				}).setNegativeButton(Queue.this.getResources().getString(R.string.btncancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();

			}
		});
		layBtnsBorder.addView(btnDelFailed);
		
		
		
		ImageButton btnRetry = new ImageButton(this);
		btnRetry.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, btnListHeight, 1.0f));
		btnRetry.setBackgroundDrawable(Factory.GetButtonDrawable(this));
		btnRetry.setImageResource(R.drawable.queuebtn_retryfailed);
		btnRetry.setScaleType(ImageView.ScaleType.FIT_CENTER);
		btnRetry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				String msg = Queue.this.getResources().getString(R.string.msg_retry_all_failed_item);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(Queue.this);
				builder.setMessage(msg).setCancelable(false).setPositiveButton(Queue.this.getResources().getString(R.string.btnretry), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						PlayerService ps = playerServiceManager.GetService();
						if(ps != null)
						{
							for(int j=0; j<listView.getChildCount(); j++)
							{
								NodeLayout node = (NodeLayout)listView.getChildAt(j);
								if(node.GetQueueItem().GetStatus() == PlayerService.QueueItem.STATUS_FAILED)
								{
									// Each failed item shown is handed back to the service for
									// another attempt; rows stay in place and their badges change
									// as the status updates.
									ps.RetryQueueItem(node.GetQueueItem());
								}
							}
							
							UpdateUi();
						}
					}
				}).setNegativeButton(Queue.this.getResources().getString(R.string.btncancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();

			}
		});
		layBtnsBorder.addView(btnRetry);
		
		
		// Fixed width so the text changing each tick does not resize the buttons next to it. Text
		// is written only by RefreshList.
		lblSpeed = new TextView(this);
		lblSpeed.setLayoutParams(new LinearLayout.LayoutParams(Lib.GetPx(this, 60), btnListHeight));
		lblSpeed.setPadding(Lib.GetPx(this, 5), 0, 0, 0);
		lblSpeed.setGravity(Gravity.CENTER);
		lblSpeed.setText("");
		layBtnsBorder.addView(lblSpeed);
		
	
		
		//assemble
		title.setId(13);
		scrollView.setId(11);
		layBtnsBorder.setId(12);
		
		RelativeLayout.LayoutParams titleLay = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		titleLay.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		title.setLayoutParams(titleLay);
		
		RelativeLayout.LayoutParams scrollViewLay = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// Below the title and above the button bar, the ScrollView's MATCH_PARENT height fills
		// exactly the space between them.
		scrollViewLay.addRule(RelativeLayout.BELOW, title.getId());
		scrollViewLay.addRule(RelativeLayout.ABOVE, layBtnsBorder.getId());
		scrollView.setLayoutParams(scrollViewLay);
		
		RelativeLayout.LayoutParams layBtnsLay = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layBtnsLay.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layBtnsBorder.setLayoutParams(layBtnsLay);
		
	}
	
}
