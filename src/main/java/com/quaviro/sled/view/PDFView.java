/*
 * Displays a PDF with MuPDF inside a frame, with a page slider and page label overlaid. openFile()
 * opens the document, builds a MuPDFReaderView paged by MuPDFPageAdapter, inflates the buttons
 * overlay and stacks both views. The slider works in steps of mPageSliderRes per page, and both
 * the reader's page change and the slider's drag convert between page index and slider progress.
 * Tapping the document toggles the overlay with a slide animation. Detaching the view destroys the
 * MuPDF core and nulls it, and the page-dependent callbacks check for null core and return.
 */
package com.quaviro.sled.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.artifex.mupdfdemo.FilePicker;
import com.artifex.mupdfdemo.Hit;
import com.artifex.mupdfdemo.MuPDFCore;
import com.artifex.mupdfdemo.MuPDFPageAdapter;
import com.artifex.mupdfdemo.MuPDFReaderView;
import com.artifex.mupdfdemo.MuPDFView;
import com.artifex.mupdfdemo.OutlineActivityData;
import com.artifex.mupdfdemo.SafeAnimatorInflater;
import com.quaviro.sled.common.R;

public class PDFView extends FrameLayout implements FilePicker.FilePickerSupport {


    protected MuPDFCore core;
    protected MuPDFReaderView mDocView;
    protected View mButtonsView;
    protected boolean mButtonsVisible;
    protected TextView mPageNumberView;
    protected TextView mInfoView;
    protected SeekBar  mPageSlider;
    /**
     * Slider steps per page, computed in openFile() from the page count.
     */
    protected int mPageSliderRes;

    
    public PDFView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialize();
	}

	public PDFView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public PDFView(Context context) {
		super(context);
		initialize();
	}

	/**
	 * Builds nothing; the view stays empty until openFile().
	 */
	protected void initialize() {
		
	}
	
	/**
	 * Throws if MuPDFCore cannot open the file, before any view is added and with the open
	 * document kept. Otherwise a document opened before is closed and its views removed.
	 */
	public void openFile(String filepath) throws Exception {
		MuPDFCore oldCore = core;
		core = new MuPDFCore(getContext(), filepath);
		if (oldCore != null) {
			oldCore.onDestroy();
			removeAllViews();
			mButtonsVisible = false;
		}
		
		// Clears the outline data shared through OutlineActivityData, so no outline from a
		// previous document remains.
		OutlineActivityData.set(null);

        /* Now create the UI.
		    First create the main document view
	    */
        mDocView = new MuPDFReaderView(getContext()) {
            @Override
            protected void onMoveToChild(int i) {
                // Syncs the overlay to the new page: the label is 1-based, and slider progress is
                // the page index times mPageSliderRes.
                if (core == null)
                    return;
                
                mPageNumberView.setText(String.format("%d / %d", i + 1,
                        core.countPages()));
                mPageSlider.setMax((core.countPages() - 1) * mPageSliderRes);
                mPageSlider.setProgress(i * mPageSliderRes);
                super.onMoveToChild(i);
            }

            @Override
            protected void onTapMainDocArea() {
                if (!mButtonsVisible) {
                    showButtons();
                } else {
                    hideButtons();
                }
            }

            @Override
            protected void onDocMotion() {
            }

            // Any hit on the page only deselects the current annotation of the displayed page.
            @Override
            protected void onHit(Hit item) {
                MuPDFView pageView = (MuPDFView) mDocView.getDisplayedView();
                if (pageView != null) {
                    pageView.deselectAnnotation();
                }
            }
        };
        mDocView.setAdapter(new MuPDFPageAdapter(getContext(), this, core));

        // Make the buttons view
        makeButtonsView();
        // The page-count floor of 1 avoids division by zero on a one-page file. mPageSliderRes is
        // ceil(10 / smax) * 2. For 3 pages: smax = 2, (10 + 1) / 2 = 5, times 2 = 10, so the
        // slider max is 20. For 20 pages: smax = 19, 28 / 19 = 1, times 2 = 2, so the max is 38.
        int smax = Math.max(core.countPages() - 1, 1);
        mPageSliderRes = ((10 + smax - 1) / smax) * 2;

        // Activate the seekbar
        mPageSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Rounds to the nearest page. With mPageSliderRes 10, progress 14 gives (14 + 5) /
                // 10 = 1, so the label reads page 2. Only the label follows the drag; the reader
                // jumps when the drag ends.
                updatePageNumView((progress + mPageSliderRes / 2) / mPageSliderRes);
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                mDocView.setDisplayedViewIndex((seekBar.getProgress() + mPageSliderRes / 2) / mPageSliderRes);
            }
        });

        // The document is added first so the buttons overlay is drawn above it.
        addView(mDocView);
        addView(mButtonsView);
	}
	
	private void makeButtonsView() {
        // Inflated without a parent; openFile() adds it to this frame.
        mButtonsView = inflate(getContext(), R.layout.buttons, null);
        mPageSlider = mButtonsView.findViewById(R.id.pageSlider);
        mPageNumberView = mButtonsView.findViewById(R.id.pageNumber);
        mInfoView = mButtonsView.findViewById(R.id.info);
        // The overlay starts fully hidden. showButtons() reveals the slider and page label; the
        // info view appears only through showInfo().
        mPageNumberView.setVisibility(View.INVISIBLE);
        mInfoView.setVisibility(View.INVISIBLE);
        mPageSlider.setVisibility(View.INVISIBLE);
    }
	
	private void updatePageNumView(int index) {
        if (core == null)
            return;
        mPageNumberView.setText(String.format("%d / %d", index + 1, core.countPages()));
    }
	
	@SuppressLint("NewApi")
	private void showInfo(String message) {
        mInfoView.setText(message);

        // On API 11 and above the info text is animated through an inflated animator, which needs
        // the context to be an Activity because of the cast. Older devices show the text for 500
        // ms instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            SafeAnimatorInflater safe =
                    new SafeAnimatorInflater((Activity) getContext(), R.animator.info, mInfoView);
        } else {
            mInfoView.setVisibility(View.VISIBLE);
            postDelayed(new Runnable() {
                public void run() {
                	mInfoView.setVisibility(View.INVISIBLE);
                }
            }, 500);
        }
    }
	
	private void showButtons() {
        // Does nothing without an open document. The slider is synced to the current page before
        // it slides up by its own height over 200 ms; the slider appears when the animation
        // starts, and the page label when it ends.
        if (core == null)
            return;
        if (!mButtonsVisible) {
            mButtonsVisible = true;
            // Update page number text and slider
            int index = mDocView.getDisplayedViewIndex();
            updatePageNumView(index);
            mPageSlider.setMax((core.countPages() - 1) * mPageSliderRes);
            mPageSlider.setProgress(index * mPageSliderRes);

            Animation anim = new TranslateAnimation(0, 0, mPageSlider.getHeight(), 0);
            anim.setDuration(200);
            anim.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                    mPageSlider.setVisibility(View.VISIBLE);
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    mPageNumberView.setVisibility(View.VISIBLE);
                }
            });
            mPageSlider.startAnimation(anim);
        }
    }
	
	private void hideButtons() {
        // Reverses showButtons(): the label is hidden at the start of the 200 ms slide down, and
        // the slider at its end.
        if (mButtonsVisible) {
            mButtonsVisible = false;

            Animation anim = new TranslateAnimation(0, 0, 0, mPageSlider.getHeight());
            anim.setDuration(200);
            anim.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                    mPageNumberView.setVisibility(View.INVISIBLE);
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    mPageSlider.setVisibility(View.INVISIBLE);
                }
            });
            mPageSlider.startAnimation(anim);
        }
    }

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The view is discarded with its screen, so the document is closed.
		if (core != null)
			core.onDestroy();
		// With core null, onMoveToChild() and the overlay methods return early, and openFile()
		// must be called again to show a document.
		core = null;
	}

	@Override
	public void performPickFor(FilePicker picker) {
		
	}
}
