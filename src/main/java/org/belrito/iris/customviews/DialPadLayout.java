package org.belrito.iris.customviews;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.voicemanagercloud.app.android.R;

/**
 * class to lay out the dialpad and the related views (call buttons,
 * dual persona) so that all of them fit the available space
 */
public class DialPadLayout extends ViewGroup {

	// original dial pad buttons
	private Dialpad dialPad;

	// call button 
	private ImageButton callButton;

	// video call button
	private ImageButton videoCallButton;

	// width of the dialpad layout
	private int width;

	// height of the dialpad layout 
	private int height;

	// dialpad type
	private int dialPadType;

	public DialPadLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return createDefaultLayoutParams();
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return createLayoutParams(attrs);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return convertLayoutParams(p);
	}


	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The layout must contain dialPad, callbutton and video_call_button, because
		// performMeasure uses all three without null checks.
		dialPad = findViewById(R.id.dialPad);
		callButton = findViewById(R.id.callbutton);
		videoCallButton = findViewById(R.id.video_call_button);
	}

	/**
	 * method to get total height available for showing dialpad
	 */
	public int getWindowHeight() {

		// Full display height less the action bar size and the status bar, e.g. 2000 - 168 - 72 =
		// 1760 px.
		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		display.getMetrics(displayMetrics);

		// the theme's action bar size is used as the tool bar height
		int toolbarHeight = getToolBarHeight();
		return displayMetrics.heightPixels - toolbarHeight - getStatusBarHeight();
	}


	public int getToolBarHeight(){
		int[] attrs = new int[] { com.karumi.dexter.R.attr.actionBarSize };
		TypedArray ta = getContext().obtainStyledAttributes(attrs);
		// This is -1 when the theme has no actionBarSize, so getWindowHeight then returns one
		// pixel more.
		int toolBarHeight = ta.getDimensionPixelSize(0, -1);
		ta.recycle();
		return toolBarHeight;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		performMeasure(widthMeasureSpec, heightMeasureSpec);
	}


	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * method to get total width of the children
	 */
	private int getTotalMeasuredWidth(){
		int measuredWidth = 0;
		int childCount = getChildCount();

		for (int i = 0; i < childCount; i++) {

			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}

			LayoutParams childParams = (LayoutParams) child.getLayoutParams();

			int currMeasuredWidth = getChildAt(i).getMeasuredWidth();
			measuredWidth = Math.max(measuredWidth, currMeasuredWidth);

		}
		return measuredWidth;
	}
	
	/**
	 * method to calculate total height of all the children
	 */
	private int getTotalMeasuredHeight() {
		
		int measuredHeight = 0;
		int childCount = getChildCount();

		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}

			LayoutParams childParams = (LayoutParams) child.getLayoutParams();

			// add the child's height with its margins
			measuredHeight = measuredHeight + childParams.topMargin
					+ child.getMeasuredHeight() + childParams.bottomMargin;
		}

		return measuredHeight;
	}

	/**
	 * method to measure the dialpad first and then all the other views
	 * with the width of the dialpad
	 * @param widthMeasureSpec
	 * @param heightMeasureSpec
	 */
	protected void measureNonDialPadChildren(int widthMeasureSpec, int heightMeasureSpec) {

		int count = getChildCount();
		int childWidthMeasureSpec;
		int childHeightMeasureSpec;

		// Only the sizes are kept. The dialpad is measured UNSPECIFIED so it reports the size its
		// buttons ask for.
		int modeWidth = MeasureSpec.getSize(widthMeasureSpec);
		int modeHeight = MeasureSpec.getSize(heightMeasureSpec);

		childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(modeWidth, MeasureSpec.UNSPECIFIED);
		childHeightMeasureSpec =  MeasureSpec.makeMeasureSpec(modeHeight, MeasureSpec.UNSPECIFIED);

		// measure dialpad first
		measureChildWithMargins(dialPad, childWidthMeasureSpec, 0, childHeightMeasureSpec, 0);

		// Every other visible child is forced to exactly the dialpad's width. Its height spec
		// reuses that width only as an UNSPECIFIED hint, so the height is free.
		childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(dialPad.getMeasuredWidth(),MeasureSpec.EXACTLY);
		childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(dialPad.getMeasuredWidth(),MeasureSpec.UNSPECIFIED);

		// Any Dialpad child is skipped here, and the dialpad above is measured even when GONE.
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if(child instanceof Dialpad){
				continue;
			}

			if (child.getVisibility() != GONE) {
				measureChildWithMargins(child, childWidthMeasureSpec, 0,
						childHeightMeasureSpec, 0);
			}

		}

	}

	private void performMeasure(int widthMeasureSpec, int heightMeasureSpec) {


		int modeWidth = MeasureSpec.getMode(widthMeasureSpec);

		width = MeasureSpec.getSize(widthMeasureSpec);
		height = MeasureSpec.getSize(heightMeasureSpec);

		int modeHeight = MeasureSpec.getMode(heightMeasureSpec);

		int derivedWidthMeasureSpec;
		int derivedHeightMeasureSpec;

		derivedWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
		derivedHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

		Resources resources = getResources();
		// Each measure pass starts again from the dimen size, so shrinking from an earlier pass is
		// not kept. Margins capped by reduceRowMargins do stay capped for later passes.
		int dialButtonSize = resources.getDimensionPixelSize(R.dimen.dialpad_btn_size);
		setButtonSize(callButton, dialButtonSize);
		setButtonSize(videoCallButton, dialButtonSize);
		dialPad.setDialPadButtonDimension(dialButtonSize);
		measureNonDialPadChildren(derivedWidthMeasureSpec, derivedHeightMeasureSpec);
		// Width is the widest visible child without margins. Height is the sum of visible children
		// including their top and bottom margins.
		int measuredWidth = getTotalMeasuredWidth();
		int measuredHeight = getTotalMeasuredHeight();

		int maxHeight = height;
		int maxWidth = width;

		if(measuredHeight > maxHeight) {
			/*
			* if there is no space available to show the dialpad in full glory,
			* reduce margins
			* */
			reduceRowMargins(15);
			measuredHeight = getTotalMeasuredHeight();
		}

		android.util.Log.d("measuredHeight", "measuredHeight" + measuredWidth);

		/*
		* we need to loop here, because dialpad button size is changing because of this,
		* so recalculate dialpad size based on it's child button's sizes
		* */

		while ((measuredHeight > maxHeight || measuredWidth > maxWidth)
				&& dialButtonSize != 0) {

			android.util.Log.d("measuredHeight", "measuredHeight" + measuredWidth);

			// Shrinks by 10% with truncation on each pass, e.g. 100, 90, 81, 72, 64. Every
			// positive size drops by at least one, so the loop ends by size 0 at the latest.
			dialButtonSize = (int) (dialButtonSize * 0.9f);

			// set the size to buttons
			dialPad.setDialPadButtonDimension(dialButtonSize);
			setButtonSize(callButton, dialButtonSize);
			setButtonSize(videoCallButton, dialButtonSize);

			// The next pass is bounded by the previous pass's totals, not by this view's own size.
			derivedWidthMeasureSpec = MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.AT_MOST);
			derivedHeightMeasureSpec = MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.UNSPECIFIED);

			// relayout the matrix with new rows and height
			measureNonDialPadChildren(derivedWidthMeasureSpec, derivedHeightMeasureSpec);

			measuredHeight = getTotalMeasuredHeight();
			measuredWidth = getTotalMeasuredWidth();
		}


		/*
		* for dialpad type 2 the height is reduced to the content plus
		* half of the remaining space
		* */
		if(dialPadType == 2){
			// For example, maxHeight 1000 and content 800 give a height of 900. If the content
			// still overflows, the margin is negative and the height drops below maxHeight.
			int margin = (maxHeight - measuredHeight)/2;
			height = measuredHeight + margin;
		}

		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t,
			int r, int b) {

		int count = getChildCount();
		int parentRight = r - l;
		int childLeft = 0;
		int childTop = 0;

		// bottom edge available for the current view; children are
		// placed from the last one upwards
		int topOffset = b - t;

		for (int i = count - 1; i >= 0; i--) {

			View child = getChildAt(i);
			LayoutParams childParams = (LayoutParams) child
					.getLayoutParams();
			if (child.getVisibility() != GONE) {

				topOffset -= childParams.topMargin + child
						.getMeasuredHeight() + childParams.bottomMargin ;

				// childTop is the child's bottom edge. The child spans topOffset to topOffset +
				// its height, with both margins lying below it.
				childTop = topOffset + child.getMeasuredHeight();
				// (parentRight - width) >> 1 centres the child, e.g. parent 1080 and child 900
				// give left 90. Horizontal margins are ignored.
				childLeft = 0 + (parentRight - child.getMeasuredWidth())>>1;
				int childRight = childLeft + child.getMeasuredWidth();

				// Index 0 is taken to be the dialpad and placed at half of its stacked position
				// instead. For example, childTop 700, bottomMargin 20 and height 400 give top 160
				// and bottom 560.
				if(i==0){ // dialpad

					int newChildTop = (childTop + childParams.bottomMargin - child.getMeasuredHeight())>>1;
					int newChildBottom = newChildTop + child.getMeasuredHeight();
					// layout the child
					child.layout(childLeft, newChildTop, childRight, newChildBottom);
					childTop = newChildBottom;
				} else {
					child.layout(childLeft, topOffset, childRight, childTop);
				}

				// The next slot ends topMargin + bottomMargin above this child's top. For example,
				// a child at 870..970 with margins 10 and 20 leaves the next slot ending at 840.
				topOffset = childTop - (childParams.topMargin + child
						.getMeasuredHeight() + childParams.bottomMargin);
			}


		}
	}

	public int getStatusBarHeight() {
		int result = 0;
		// The result is 0 when the platform has no status_bar_height dimen.
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	/**
	 * method to set dimension of dialpad button 
	 * @param button
	 * @param dimension
	 */
	private void setButtonSize(ImageButton button, int dimension){
		// Only StateListDrawable backgrounds are resized, and every state must be a
		// GradientDrawable or the cast throws. The size is set on the drawables held by the
		// constant state.
		final Drawable background = button.getBackground();
		if(background instanceof StateListDrawable){

			StateListDrawable stateListDrawable = (StateListDrawable) background;
			DrawableContainer.DrawableContainerState constantState = (DrawableContainer.DrawableContainerState) stateListDrawable.getConstantState();
			int childCount = constantState.getChildCount();
			Drawable[] children = constantState.getChildren();

			for(int i = 0; i < childCount; i++){
				Drawable drawable = children[i];
				GradientDrawable shape = (GradientDrawable) drawable;

				shape.setSize(dimension, dimension);

			}
		}
	}



	/**
	 * Returns a set of layout parameters copied from the given ones.
	 */
	protected LayoutParams convertLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}

	/**
	 * Returns a new set of layout parameters based on the supplied attributes set.
	 *
	 * @param attrs the attributes to build the layout parameters from
	 * @return an instance of {@link android.view.ViewGroup.LayoutParams} or one
	 * of its descendants
	 */
	public LayoutParams createLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	/**
	 * Returns a set of default layout parameters with a width and a height of
	 * {@link android.view.ViewGroup.LayoutParams#MATCH_PARENT}.
	 */
	protected LayoutParams createDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		// Params of any other type make addView convert them through generateLayoutParams(p).
		return p instanceof LayoutParams;
	}

	/**
	 * layout params with margins and a style resource id
	 */
	public static class LayoutParams extends MarginLayoutParams {

		/**
		 * This stays -1 unless the params are built from XML.
		 */
		public int styleResId = -1;

		public LayoutParams(int width, int height) {
			super(width, height);
		}

		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);

			// get attributes from xml
			TypedArray a = c.obtainStyledAttributes(attrs,
					org.belrito.iris.R.styleable.DialPadLayout);

			// Index 0 is the first attribute of the DialPadLayout styleable. The value is 0 when
			// XML leaves it out.
			styleResId = a.getResourceId(0, 0);

			a.recycle();
		}

		/**
		 * copyOf
		 */
		public LayoutParams(ViewGroup.LayoutParams source) {
			// This resolves to the ViewGroup.LayoutParams overload, so only width and height are
			// copied. Margins of a MarginLayoutParams source become 0.
			super(source);
		}

	}

	/**
	 * setter for dialpad type
	 * @param padType
	 */
	public void setDialPadType(int padType){
		// Only type 2 changes measuring. Any other value keeps the full height.
		dialPadType = padType;
	}

	/**
	 * getter for dialpad type
	 */
	public int getDialPadType(){
		return dialPadType;
	}

	/**
	 * method to reduce the row margins if row's not getting properly fit
	 */
	private void reduceRowMargins(int bottomMargin){

		Log.d("DialPadLayout", "Reduce row margin");

		// Bottom margins of all five views are capped, but top margins only for dialPad and
		// dual_persona. Ids not found are skipped.
		int[] rows = new int[]{R.id.row1,
		R.id.row2,
		R.id.row3,
		R.id.dialPad,
		R.id.dual_persona};

		for (int rowId : rows) {

			View row = findViewById(rowId);
			if(row != null){
				ViewGroup.MarginLayoutParams lp;
				if(rowId == R.id.dialPad || rowId == R.id.dual_persona){
					// dialPad and dual_persona must carry this class's LayoutParams and the rows
					// LinearLayout ones, or the cast throws.
					lp = (DialPadLayout.LayoutParams) row.getLayoutParams();
				} else {
					lp = (LinearLayout.LayoutParams) row.getLayoutParams();
				}

				if (lp.bottomMargin > bottomMargin) {
					lp.bottomMargin = bottomMargin;
				}

				if(rowId == R.id.dialPad || rowId == R.id.dual_persona){
					if (lp.topMargin > bottomMargin) {
						lp.topMargin = bottomMargin;
					}
				}

				// Setting the params back requests a new layout so the capped margins take effect.
				row.setLayoutParams(lp);
			}
		}
	}

	/**
	 * lets consume all the ontouch event in the dialpad layout
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Returning true consumes every touch that reaches this view unhandled by a child, so it
		// does not pass to views behind it.
		return true;
	}
}
