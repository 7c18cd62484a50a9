/*
 * Shows one of several loader states (loading, reload prompt, complete, empty, end, or a pull
 * arrow) by toggling child views inflated from a layout. initialize() fills the public view
 * fields, and setStatus then hides every panel except the one matching the status, optionally
 * replacing its text. The arrow states also rotate the arrow, but only when the direction changes,
 * which arrowStatus tracks. A subclass can override initialize() to inflate a different layout as
 * long as it fills the same fields, because setStatus dereferences all of them.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaviro.sled.util.R;

public class LoaderView extends RelativeLayout {

	/**
	 * Display states. LOAD_FIRST and LOAD_MORE have no case in setStatus, so passing them only
	 * records the status and leaves every panel as it was.
	 */
	public enum Status {
		NORMAL,
		LOADING,
		RELOAD,
		COMPLETE,
		ARROW_DOWN,
		ARROW_UP,
		EMPTY,
		END,
		LOAD_FIRST,
		LOAD_MORE
	}
	
	/**
	 * Child views looked up by id in initialize(). They are public so callers can restyle them. A
	 * layout without one of these ids leaves the field null, and the first setStatus call touching
	 * it throws.
	 */
	public View loadingView;
	public TextView loadingTextView;
	public TextView reloadView;
	public TextView completeView;
	public View arrowLayout;
	public View arrowView;
	public TextView arrowTextView;
	public TextView emptyView;
	public TextView endView;
	
	/**
	 * Last status passed to setStatus and returned by getStatus. It is stored even for states that
	 * change no views.
	 */
	protected Status status = Status.NORMAL;
	/**
	 * Last direction the arrow was rotated to, kept apart from status. Leaving the arrow states
	 * and coming back does not replay the rotation. Starting at ARROW_UP matches the unrotated
	 * arrow, so the first ARROW_DOWN rotates.
	 */
	protected Status arrowStatus = Status.ARROW_UP;
	
	public LoaderView(Context context) {
		super(context);
		
		initialize();
	}
	
	public LoaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initialize();
	}
	
	public LoaderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initialize();
	}
	
	/**
	 * Inflates the loader layout with this view as the root, so the children become its own, then
	 * caches them. Every constructor calls it, so it runs before any subclass constructor body.
	 */
	protected void initialize() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.loader, this);
		
		loadingView = findViewById(R.id.loading_view);
		loadingTextView = (TextView)findViewById(R.id.loading_text_view);
		reloadView = (TextView)findViewById(R.id.reload_view);
		completeView = (TextView)findViewById(R.id.complete_view);
		arrowLayout = findViewById(R.id.arrow_layout);
		arrowView = findViewById(R.id.arrow_view);
		arrowTextView = (TextView)findViewById(R.id.arrow_text_view);
		emptyView = (TextView)findViewById(R.id.empty_view);
		endView = (TextView)findViewById(R.id.end_view);
	}
	
	public Status getStatus() {
		return status;
	}
	
	public void setStatus(Status status) {
		setStatus(status, null);
	}
	
	/**
	 * For the handled states, exactly one of the six panels becomes VISIBLE and the other five
	 * GONE; NORMAL hides all six. A null text keeps the panel's current text, so a label set
	 * earlier survives later calls that pass none.
	 */
	public void setStatus(Status status, String text) {
		this.status = status;
		switch(status) {
		case NORMAL:
			
			loadingView.setVisibility(View.GONE);
			reloadView.setVisibility(View.GONE);
			completeView.setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);
			endView.setVisibility(View.GONE);
			arrowLayout.setVisibility(View.GONE);
			
			break;
		case LOADING:
			
			loadingView.setVisibility(View.VISIBLE);
			reloadView.setVisibility(View.GONE);
			completeView.setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);
			endView.setVisibility(View.GONE);
			arrowLayout.setVisibility(View.GONE);
			
			// The text goes to loadingTextView, because loadingView is a plain View container
			// rather than a TextView.
			if(text != null)
				loadingTextView.setText(text);
			
			break;
		case RELOAD:

			loadingView.setVisibility(View.GONE);
			reloadView.setVisibility(View.VISIBLE);
			completeView.setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);
			endView.setVisibility(View.GONE);
			arrowLayout.setVisibility(View.GONE);

			if(text != null)
				reloadView.setText(text);
			
			break;
		case COMPLETE:
			
			loadingView.setVisibility(View.GONE);
			reloadView.setVisibility(View.GONE);
			completeView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
			endView.setVisibility(View.GONE);
			arrowLayout.setVisibility(View.GONE);
			
			if(text != null)
				completeView.setText(text);
			
			break;
		case ARROW_DOWN:
			
			loadingView.setVisibility(View.GONE);
			reloadView.setVisibility(View.GONE);
			completeView.setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);
			endView.setVisibility(View.GONE);
			arrowLayout.setVisibility(View.VISIBLE);
			
			if(text != null)
				arrowTextView.setText(text);
			
			// Example: ARROW_DOWN then ARROW_DOWN plays the downward flip once; a following
			// ARROW_UP differs from arrowStatus and plays the upward flip.
			if(status != arrowStatus) {
				arrowStatus = status;
				// Clearing first drops any half-finished rotation, so the new one starts from its
				// own from-angle.
				arrowView.clearAnimation();
				// Turns from 0 to -180 degrees about the arrow's centre (0.5 of its own width and
				// height) over 150 ms. setFillAfter keeps the flipped pose after the animation
				// ends, because the view's own rotation is never changed.
				RotateAnimation an = new RotateAnimation(0, -180, 
						Animation.RELATIVE_TO_SELF, 0.5f, 
						Animation.RELATIVE_TO_SELF, 0.5f);
				an.setDuration(150);
				an.setFillAfter(true);
				arrowView.startAnimation(an);
			}
			
			break;
		case ARROW_UP:
			
			loadingView.setVisibility(View.GONE);
			reloadView.setVisibility(View.GONE);
			completeView.setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);
			endView.setVisibility(View.GONE);
			arrowLayout.setVisibility(View.VISIBLE);
			
			if(text != null)
				arrowTextView.setText(text);
			
			if(status != arrowStatus) {
				arrowStatus = status;
				arrowView.clearAnimation();
				// Mirror of the downward flip: it runs from -180 back to 0, which ends at the
				// unrotated pose.
				RotateAnimation an = new RotateAnimation(-180, 0, 
						Animation.RELATIVE_TO_SELF, 0.5f, 
						Animation.RELATIVE_TO_SELF, 0.5f);
				an.setDuration(150);
				an.setFillAfter(true);
				arrowView.startAnimation(an);
			}
			
			break;
		case EMPTY:
			
			loadingView.setVisibility(View.GONE);
			reloadView.setVisibility(View.GONE);
			completeView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
			endView.setVisibility(View.GONE);
			arrowLayout.setVisibility(View.GONE);
			
			if(text != null)
				emptyView.setText(text);

			break;
		case END:

			loadingView.setVisibility(View.GONE);
			reloadView.setVisibility(View.GONE);
			completeView.setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);
			endView.setVisibility(View.VISIBLE);
			arrowLayout.setVisibility(View.GONE);

			if(text != null)
				endView.setText(text);
			
			break;
		}
		
	}

	/**
	 * 设置loader的paddingTop
	 * @param topPadding
	 */
	public void setTopPadding(int topPadding) {
		// The other three paddings are read back, so only the top side changes.
		setPadding(getPaddingLeft(), topPadding, getPaddingRight(), getPaddingBottom());
	}
	
}
