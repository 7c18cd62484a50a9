/*
 * Base fragment that pairs a SwipeRefreshLayout holding the content with a LoaderView status panel
 * and switches between them. initViews looks both up by id, and either may be absent from a
 * subclass layout, so every helper checks for null first. showStatusView hides the content and
 * shows a status, while showContentView does the reverse. The two setSwipeRefresh methods start
 * and stop the spinner and block a second pull while it runs. Subclasses override onRefresh and
 * onErrorViewOnClick to reload data; the base versions do nothing.
 */
package com.quaviro.sled.fragment;

import android.graphics.Color;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.quaviro.sled.common.R;
import com.quaviro.sled.view.LoaderView;

/**
 * Fragment基类，提供SwipeRefreshLayout，显示状态View和刷新进度等
 * 
 */
public abstract class BaseRefreshFragment extends CMBaseFragment implements android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener
{
    /**
     * Null when the subclass layout has no swipeRefreshLayout_base_refresh view; the same holds
     * for mLoaderView and its id.
     */
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    protected LoaderView mLoaderView;
    
    @Override
    public void onRefresh()
    {
        
    }
    
    protected void onErrorViewOnClick()
    {
        
    }
    
    /**
     * Subclasses can override this to intercept the back button; the default closes the screen
     * through finish().
     */
    protected void onBackViewClick()
    {
        finish();	
    }
    
    @Override
    protected void initViews()
    {
        super.initViews();
        this.mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout_base_refresh);
        if (mSwipeRefreshLayout != null)
        {
            mSwipeRefreshLayout.setOnRefreshListener(this);
            mSwipeRefreshLayout.setColorSchemeResources(R.color.swiperefresh_color1, R.color.swiperefresh_color2, R.color.swiperefresh_color3, R.color.swiperefresh_color4);
        }
        
        mLoaderView = (LoaderView) findViewById(R.id.status_view_base_refresh);
        if (mLoaderView != null)
        {
        	// Clears the status panel's own background so the screen behind it shows through.
        	mLoaderView.findViewById(R.id.root_view).setBackgroundColor(Color.TRANSPARENT);
        	// Every screen with a status view starts in the LOADING state.
        	this.mLoaderView.setStatus(LoaderView.Status.LOADING);
        }
    }
    
    @Override
    protected void initListeners()
    {
        super.initListeners();
        View.OnClickListener clickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	// One listener serves both views: the back button is matched by id and the
            	// LoaderView by identity, so a tap anywhere on the status panel calls
            	// onErrorViewOnClick.
            	int id = v.getId();
            	if (id == R.id.btn_back)
            	{
            		onBackViewClick();
            	}
            	else if (v.equals(mLoaderView))
                {
                    onErrorViewOnClick();
                }

            }
        };
        View backReturnView = findViewById(R.id.btn_back);
        if (backReturnView != null)
            backReturnView.setOnClickListener(clickListener);
        if (mLoaderView != null)
            mLoaderView.setOnClickListener(clickListener);
    }
    
    /**
     * 显示StatusView
     * 
     * @param status
     */
    protected void showStatusView(LoaderView.Status status)
    {
        if (mSwipeRefreshLayout != null)
        {
            mSwipeRefreshLayout.setVisibility(View.GONE);
        }
        if (mLoaderView != null)
        {
            mLoaderView.setVisibility(View.VISIBLE);
            mLoaderView.setStatus(status);
        }
    }
    
    protected void showStatusView(LoaderView.Status status, String content)
    {
        if (mSwipeRefreshLayout != null)
        {
            mSwipeRefreshLayout.setVisibility(View.GONE);
        }
        if (mLoaderView != null)
        {
            mLoaderView.setVisibility(View.VISIBLE);
            mLoaderView.setStatus(status, content);
        }
    }
    
    /**
     * 显示ContentView
     */
    protected void showContentView()
    {
        // Switches only when both views exist; if either is missing, visibility is left unchanged.
        if (mSwipeRefreshLayout != null && mLoaderView != null)
        {
            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
            mLoaderView.setVisibility(View.GONE);
        }
    }
    
    protected void setSwipeRefreshLoadingState()
    {
        if (mSwipeRefreshLayout != null)
        {
            mSwipeRefreshLayout.setRefreshing(true);
            // Disabling the layout while it spins stops another pull from firing onRefresh until
            // setSwipeRefreshLoadedState enables it again.
            mSwipeRefreshLayout.setEnabled(false);
        }
    }
    
    protected void setSwipeRefreshLoadedState()
    {
        if (mSwipeRefreshLayout != null)
        {
            mSwipeRefreshLayout.setRefreshing(false);
            mSwipeRefreshLayout.setEnabled(true);
        }
    }
    
    /**
     * Created on the first showRefreshAuto call and reused on later calls.
     */
    private Runnable refreshAutoRunnable;
    
    protected void showRefreshAuto()
    {
        if (mSwipeRefreshLayout != null)
        {
            // Removing any pending copy before posting keeps at most one queued, so several quick
            // calls start the spinner only once.
            if (refreshAutoRunnable != null)
            {
                mSwipeRefreshLayout.removeCallbacks(refreshAutoRunnable);
            }
            else
            {
                refreshAutoRunnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setSwipeRefreshLoadingState();
                    }
                };
            }
            // The loading state is applied when the view's message queue runs the runnable, not
            // during this call.
            mSwipeRefreshLayout.post(refreshAutoRunnable);
        }
    }
}
