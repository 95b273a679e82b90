/*
 * Image view that spins a looping rotate animation from construction until stopAnimation hides it;
 * the isStarting flag turns repeated start or stop calls into no-ops.
 */
package com.norrodor.adverdriver.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.norrodor.adverdriver.R;

public class ProgressRefreshing extends ImageView {
	/**
	 * True while the rotation runs, so a second start cannot stack another animation.
	 */
	boolean isStarting = false;
	public ProgressRefreshing(Context context) {
		super(context);
		initImageView();
	}

	public ProgressRefreshing(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ProgressRefreshing(Context context, AttributeSet attrs, int defStyleAttr) {
		this(context, attrs, defStyleAttr, 0);
	}

	public ProgressRefreshing(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr);
		initImageView();
	}

	private void initImageView(){
		startAnimation();
	}

	public void startAnimation(){
		if(isStarting == false){
			isStarting = true;
			setVisibility(View.VISIBLE);
			Animation rotation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate);
			// INFINITE repeat keeps it spinning until clearAnimation in stopAnimation.
			rotation.setRepeatCount(Animation.INFINITE);
			startAnimation(rotation);
		}
	}

	public void stopAnimation(){
		if(isStarting){
			isStarting = false;
			clearAnimation();
			// GONE also frees the view's layout space.
			setVisibility(View.GONE);
		}
	}
}
