/*
 * A HorizontalScrollView whose scrolling can be switched off through ScrollEnabled and which
 * reports touches to optional callbacks. With ScrollEnabled false, both touch handlers return
 * false without calling the base class, so the view neither scrolls nor claims touches. The
 * intercept listener sees every intercepted event, even while scrolling is off. The after-scrolled
 * runnable runs when a finger lifts while scrolling is on. Every scroll position change is
 * forwarded after the base class has handled it.
 */
package teq.common;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

public class TeqHorizontalScrollView extends HorizontalScrollView
{
	public interface OnScrollChangedListener
	{
		void onScrollChanged(int l, int t, int oldl, int oldt);
	}

	private Runnable afterScrolledListener;
	private View.OnTouchListener onInterceptTouchListener;
	private OnScrollChangedListener onScrollChangedListener;
	public boolean ScrollEnabled = true;

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		boolean ret = false;
		if (this.ScrollEnabled)
		{
			ret = super.onTouchEvent(ev);
			// This runs as soon as the finger lifts, which can be while a fling is still moving
			// the content.
			if (ev.getAction() == MotionEvent.ACTION_UP)
			{
				if (afterScrolledListener != null)
					afterScrolledListener.run();
			}
		}
		return ret;
	}

	public TeqHorizontalScrollView(Context context)
	{
		super(context);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		boolean b = false;

		// Its return value is ignored, so it only observes events and cannot block interception.
		if (onInterceptTouchListener != null)
			onInterceptTouchListener.onTouch(this, ev);

		if (this.ScrollEnabled)
			b = super.onInterceptTouchEvent(ev);
		return b;
	}

	public void SetAfterScrolledListener(Runnable listener)
	{
		afterScrolledListener = listener;
	}

	public void SetOnInterceptTouchListener(View.OnTouchListener listener)
	{
		onInterceptTouchListener = listener;
	}

	public void SetOnScrollChangedListener(OnScrollChangedListener listener)
	{
		this.onScrollChangedListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);

		if (onScrollChangedListener != null)
			onScrollChangedListener.onScrollChanged(l, t, oldl, oldt);
	}
}
