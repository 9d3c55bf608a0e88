/*
 * A full-width horizontal row of tab handles. Clicking an unselected handle first clears the
 * selection on every TabHandleView child, then selects the clicked one. Clicking the handle that
 * is already selected does nothing.
 */
package teq.common;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public class TabHandleHost extends LinearLayout
{

	public TabHandleHost(Context context)
	{
		super(context);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		setLayoutParams(param);
		
		this.setOrientation(LinearLayout.HORIZONTAL);
	}
	
	@Override
	public void addView(View tabHandle)
	{
		super.addView(tabHandle);
		
		// Every child added here must be a TabHandleView, or the cast in the click handler throws
		// ClassCastException.
		tabHandle.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				TabHandleView tab = (TabHandleView) v;
				if (!tab.GetSelected())
				{
					DeselectAll();
					tab.SetSelected(true);
				}
			}
		});
	}
	
	
	private void DeselectAll()
	{
		for (int i = 0; i < getChildCount(); i++)
		{
			View v = getChildAt(i);
			if (v instanceof TabHandleView)
			{
				((TabHandleView) v).SetSelected(false);
			}
		}
	}
	
}
