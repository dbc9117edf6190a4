/*
 * A frame layout that shows a rotating image while work runs and swaps it for two result images on
 * success. start runs a chain of property animations on gifView and keeps it in bouncer. close
 * cancels that chain and hides gifView, and showSuccess calls close before revealing af1 and af2.
 * All three views come from the afview layout inflated in init.
 */
package org.fenrivex.eyeicon.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.actionbarsherlock.internal.nineoldandroids.animation.AnimatorSet;
import com.actionbarsherlock.internal.nineoldandroids.animation.ObjectAnimator;

import org.fenrivex.eyeicon.R;

public class AFView extends FrameLayout {
	public Context mcontext;
	public ImageView gifView;
	public ImageView af1;
	public ImageView af2;
	/* Animations */
	final Animation rotateAnimation1 = new RotateAnimation(0.0f, 90.0f,
			Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	final Animation rotateAnimation2 = new RotateAnimation(90f, 45f,
			Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	final Animation rotateAnimation3 = new RotateAnimation(45f, 60f,
			Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	final Animation rotateAnimation4 = new RotateAnimation(60f, 30f,
			Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	final Animation rotateAnimation5 = new RotateAnimation(30f, 0f,
			Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

	AnimatorSet bouncer;

	public AFView(Context context) {
		super(context);
		mcontext = context;
		init();
	}

	public AFView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mcontext = context;
		init();
	}

	public void init() {
		// Attaching with true makes the layout's children children of this view, so findViewById
		// on this view finds them.
		LayoutInflater.from(mcontext).inflate(R.layout.afview, this, true);
		af1 = (ImageView) findViewById(R.id.af1);
		af2 = (ImageView) findViewById(R.id.af2);
		// Starts with only gifView visible, the same state that start restores.
		af1.setVisibility(View.GONE);
		af2.setVisibility(View.GONE);
		gifView = (ImageView) findViewById(R.id.gifview);
		gifView.setVisibility(View.VISIBLE);
	}

	public void start() {
		af1.setVisibility(View.GONE);
		af2.setVisibility(View.GONE);
		gifView.setVisibility(View.VISIBLE);
		
		AnimationSet animatins = new AnimationSet(true);
		rotateAnimation1.setDuration(100);
		rotateAnimation2.setDuration(200);
		rotateAnimation3.setDuration(300);
		rotateAnimation4.setDuration(400);
		rotateAnimation5.setDuration(500);
		animatins.addAnimation(rotateAnimation1);
		animatins.addAnimation(rotateAnimation2);
		animatins.addAnimation(rotateAnimation3);
		animatins.addAnimation(rotateAnimation4);
		animatins.addAnimation(rotateAnimation5);

		// Runs four rotations one after another: 0 to 90 in 800 ms, 90 to 45 in 900, 45 to 60 in
		// 1000 and 60 to 30 in 1100. That takes 3.8 s in total and ends at 30 degrees.
		bouncer = new AnimatorSet();
		ObjectAnimator a1 = ObjectAnimator.ofFloat(gifView, "rotation", 0, 90);
		a1.setDuration(800);
		ObjectAnimator a2 = ObjectAnimator.ofFloat(gifView, "rotation", 90, 45);
		a2.setDuration(900);
		ObjectAnimator a3 = ObjectAnimator.ofFloat(gifView, "rotation", 45, 60);
		a3.setDuration(1000);
		ObjectAnimator a4 = ObjectAnimator.ofFloat(gifView, "rotation", 60, 30);
		a4.setDuration(1100);
		// Each play(x).before(y) links one step to the next, so the four run in sequence rather
		// than together.
		bouncer.play(a1).before(a2);
		bouncer.play(a2).before(a3);
		bouncer.play(a3).before(a4);
		bouncer.start();
	}

	public void showSuccess() {
		close();
		
		af1.setVisibility(View.VISIBLE);
		af2.setVisibility(View.VISIBLE);
	}
	
	public void close() {
		// The null check lets close run when start was never called or after an earlier close.
		if(bouncer != null)
			bouncer.cancel();
		bouncer = null;
		gifView.setVisibility(View.GONE);
	}
}
