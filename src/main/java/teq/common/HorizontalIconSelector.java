/*
 * A transparent, full-width strip that holds a horizontal row of child views and lets the user
 * drag that row sideways. Views passed to addView go into an inner horizontal LinearLayout, and
 * each one gets a click listener that passes the tapped view to the registered selection listener.
 * Touch handling records the finger position on ACTION_DOWN. On each ACTION_MOVE it shifts this
 * view's own left edge through SetLocation, clamped between zero and the width left over beside
 * the inner row.
 */
package teq.common;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;

public class HorizontalIconSelector extends AbsoluteLayout
{

	public interface OnIconSelectedListener
	{
		public abstract void OnIconSelected(View item);
	}

	/**
	 * Inner row that holds the icons; it is the only view added directly to this layout.
	 */
	private LinearLayout lay1;
	private OnIconSelectedListener onIconSelectedListener;
	/**
	 * Finger x at the last ACTION_DOWN, in this view's own coordinates.
	 */
	private float dragOffX = 0;

	public HorizontalIconSelector(Context aContext)
	{
		super(aContext);
		setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		setBackgroundColor(Color.TRANSPARENT);

		lay1 = new LinearLayout(aContext);
		lay1.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0));
		lay1.setBackgroundColor(Color.TRANSPARENT);
		lay1.setOrientation(LinearLayout.HORIZONTAL);
		lay1.setGravity(Gravity.CENTER_VERTICAL);
		// super.addView is needed here because the overridden addView would try to add the row to
		// itself.
		super.addView(lay1);
	}

	@Override
	public void addView(View child)
	{
		// Any click listener the child already had is replaced.
		child.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (onIconSelectedListener != null)
				{
					onIconSelectedListener.OnIconSelected(v);
				}

			}
		});
		lay1.addView(child);
	}

	public void SetOnIconSelectedListener(OnIconSelectedListener listener)
	{
		this.onIconSelectedListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		final int eventaction = event.getAction();

		float x = event.getX();
		int left = getLeft();

		boolean handled = false;

		switch (eventaction)
		{
		case MotionEvent.ACTION_DOWN:
			dragOffX = x;
			break;
			
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			// New left edge is this view's left plus the drag distance since ACTION_DOWN: left 40,
			// down at 100, now at 130 gives 70.
			x = left + x - dragOffX;
			// Example: view 500 wide, row 300 wide gives a range of 0 to 200, so 250 becomes 200.
			// A row wider than the view makes the upper bound negative, so the result is always 0.
			x = Math.max(0, Math.min(this.getWidth() - lay1.getWidth(), x));

			// ACTION_UP is still consumed but leaves the position where the last move put it.
			if (eventaction == MotionEvent.ACTION_MOVE)
			{			
				SetLocation(x);
			}

			handled = true;
			break;

		// Cancel is not reported as handled.
		case MotionEvent.ACTION_CANCEL:

			break;
		}

		return handled;
	}

	public void SetLocation(float x)
	{
		// As wide as its parent, as it was made, so the drag keeps the same bounds.
		this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, (int) x, 0));
	}
}
