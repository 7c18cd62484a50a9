/*
 * Loader variant whose layout also holds a logo view. It reuses all of LoaderView's status
 * handling and changes only initialize(), which fills the inherited fields from different ids and
 * also sets logoView.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.quaviro.sled.util.R;

public class LogoLoaderView extends LoaderView {

	public View logoView;
	
	public LogoLoaderView(Context context) {
		super(context);
	}
	
	public LogoLoaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public LogoLoaderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Called from the LoaderView constructor in place of the base version, so the base layout is
	 * never inflated. logo_loader must contain every id below, or setStatus will reach a null
	 * field.
	 */
	@Override
	protected void initialize() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.logo_loader, this);
		
		loadingView = findViewById(R.id.loader_loading_view);
		loadingTextView = (TextView)findViewById(R.id.loader_loading_text_view);
		reloadView = (TextView)findViewById(R.id.loader_reload_view);
		completeView = (TextView)findViewById(R.id.loader_complete_view);
		arrowLayout = findViewById(R.id.loader_arrow_layout);
		arrowView = findViewById(R.id.loader_arrow_view);
		arrowTextView = (TextView)findViewById(R.id.loader_arrow_text_view);
		emptyView = (TextView)findViewById(R.id.loader_empty_view);
		endView = (TextView)findViewById(R.id.loader_end_view);
		logoView = findViewById(R.id.loader_logo_view);
	}
	
	/**
	 * Forwards unchanged. logoView keeps whatever visibility the layout gives it in every status.
	 */
	@Override
	public void setStatus(Status status, String text) {
		super.setStatus(status, text);
	}
	
}
