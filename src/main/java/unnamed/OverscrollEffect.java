/*
 * Draws an overscroll indicator from two drawables, a thin edge and a larger glow, whose alpha and
 * scale are animated. onPull, onRelease and onAbsorb each set start values, end values, a start
 * time and a duration. draw() calls update() to interpolate between them with a decelerate curve.
 * When a phase completes, the effect moves through the pull, absorb, spring-back and idle states.
 * The owner sets the size and offset and keeps calling draw while it returns true; getBounds
 * reports the largest area the glow can cover, placed at that offset.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.obbeno.primeapp.R;

public class OverscrollEffect {

	private final Drawable edgeDrawable;
	private final Drawable glowDrawable;

	private final int edgeHeight;
	private final int glowHeight;
	private final int glowWidth;
	private final int maxGlowHeight;
	private final int direction;

	private final int minFlingDistance;
	private final Interpolator interpolator;

	/**
	 * Each animated value has a start, a current and an end field; update() sets current = start +
	 * (end - start) * interpolated progress.
	 */
	private float glowAlphaStart;
	private float glowScaleStart;
	private float glowAlpha;
	private float glowScaleEnd;
	private float glowAlphaEnd;
	private float glowScale;

	private float edgeAlphaStart;
	private float edgeScaleStart;
	private float edgeAlpha;
	private float edgeScale;
	private float edgeAlphaEnd;
	private float edgeScaleEnd;

	/**
	 * Length of the current phase in milliseconds; it is a float, so the division in update()
	 * yields a fraction.
	 */
	private float duration;
	private int width;
	private int height;

	private int offsetX;
	private int offsetY;

	/**
	 * Pull accumulated since the last release; its magnitude drives the edge alpha and scale in
	 * onPull.
	 */
	private float pullDistance;

	private long startTime;

	private static final float EDGE_ALPHA_MAX = 1f;
	private static final float EDGE_ALPHA_MIN = 0.6f;
	private static final float GLOW_ALPHA_MAX = 1f;

	private static final int STATE_IDLE = 0;
	private static final int STATE_PULL = 1;
	private static final int STATE_ABSORB = 2;
	private static final int STATE_PULL_SPRING = 3;
	private static final int STATE_PULL_TO_ABSORB_TRANSITION = 4;

	private static final int PULL_DURATION = 167;
	private static final int PULL_SPRING_DURATION = 1000;
	private static final int PULL_TO_ABSORB_TRANSITION_DURATION = 1000;

	private int state = STATE_IDLE;
	private final Rect bounds = new Rect();

	@SuppressWarnings("deprecation")
	public OverscrollEffect(Context context, int direction) {
		Resources res = context.getResources();

		edgeDrawable = res.getDrawable(R.drawable.hlv_overscroll_edge);
		glowDrawable = res.getDrawable(R.drawable.hlv_overscroll_glow);

		this.direction = direction;

		edgeHeight = edgeDrawable.getIntrinsicHeight();
		glowHeight = glowDrawable.getIntrinsicHeight();
		glowWidth = glowDrawable.getIntrinsicWidth();
		// Equals draw()'s glow height at scale 4, the largest scale onPull allows, rounded. For
		// example, glowHeight 100 and glowWidth 200 give min(120, 400) = 120 px.
		maxGlowHeight = (int) (Math.min(glowHeight * 4f * glowHeight / glowWidth * 0.6f, glowHeight * 4f) + 0.5f);

		// 300 density-independent pixels converted to pixels and rounded; for example, density 2
		// gives 600.
		minFlingDistance = (int) (300 * res.getDisplayMetrics().density + 0.5f);
		interpolator = new DecelerateInterpolator();
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void setOffset(int offsetX, int offsetY) {
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

	public boolean isFinished() {
		return state == STATE_IDLE;
	}

	public void finish() {
		state = STATE_IDLE;
	}

	public void onPull(float deltaDistance) {
		long now = AnimationUtils.currentAnimationTimeMillis();

		// Ignore pulls while the pull-to-absorb transition is still running
		if (!(state == STATE_PULL_TO_ABSORB_TRANSITION && now - startTime < duration)) {
			// Stay at current values if we're already actively pulling
			if (state != STATE_PULL) {
				glowScale = 1f;
			}

			// Each pull restarts a short 167 ms phase in which start equals end, so update() holds
			// the values steady until the phase expires and a fade begins.
			state = STATE_PULL;
			startTime = now;
			duration = PULL_DURATION;

			pullDistance += deltaDistance;
			float distance = Math.abs(pullDistance);
			// For example, a pullDistance of 0.1 gives edge alpha max(0.6, 0.1) = 0.6 and edge
			// scale max(0.5, min(0.7, 1)) = 0.7.
			edgeAlpha = edgeAlphaStart = Math.max(EDGE_ALPHA_MIN, Math.min(distance, EDGE_ALPHA_MAX));
			edgeScale = edgeScaleStart = Math.max(0.5f, Math.min(distance * 7, 1f));
			// Glow alpha builds on its current value; a delta of 0.05 adds 0.055, capped at 1.
			glowAlpha = glowAlphaStart = Math.min(GLOW_ALPHA_MAX, glowAlpha + (Math.abs(deltaDistance) * 1.1f));
			float glowChange = Math.abs(deltaDistance);
			// A positive delta while the total pull is still negative shrinks the glow instead of
			// growing it.
			if (deltaDistance > 0 && pullDistance < 0) {
				glowChange = -glowChange;
			}
			// When the pulls cancel out exactly, the glow starts again from zero before this delta
			// is applied.
			if (pullDistance == 0) {
				glowScale = 0;
			}
			// For example, glowScale 1 and a delta of 0.05 give 1 + 0.35 = 1.35, clamped to the
			// range 0 to 4.
			glowScale = glowScaleStart = Math.min(4f, Math.max(0, glowScale + (glowChange * 7)));
			edgeAlphaEnd = edgeAlpha;
			edgeScaleEnd = edgeScale;
			glowAlphaEnd = glowAlpha;
			glowScaleEnd = glowScale;
		}
	}

	public void onRelease() {
		// The reset is unconditional so the next drag starts from zero. The spring-back starts
		// only from the pull or transition states, so absorb and idle keep running as they are.
		pullDistance = 0;

		if (state == STATE_PULL || state == STATE_PULL_TO_ABSORB_TRANSITION) {
			state = STATE_PULL_SPRING;
			edgeAlphaStart = edgeAlpha;
			edgeScaleStart = edgeScale;
			glowAlphaStart = glowAlpha;
			glowScaleStart = glowScale;
			edgeAlphaEnd = 0;
			edgeScaleEnd = 0;
			glowAlphaEnd = 0;
			glowScaleEnd = 0;
			startTime = AnimationUtils.currentAnimationTimeMillis();
			duration = PULL_SPRING_DURATION;
		}
	}

	public void onAbsorb(int velocity) {
		state = STATE_ABSORB;
		// Speed is clamped to at least 100. For example, 1000 gives a duration of 0.1 + 30 = 30.1
		// ms.
		velocity = Math.max(100, Math.abs(velocity));
		startTime = AnimationUtils.currentAnimationTimeMillis();
		duration = 0.1f + (velocity * 0.03f);

		edgeAlphaStart = 0;
		edgeScaleStart = 0;
		edgeScale = 0;
		glowAlphaStart = 0.5f;
		glowScaleStart = 0;

		// With a speed of at least 100, velocity * 8 always exceeds 1, so both edge end values
		// come out as 1.
		edgeAlphaEnd = Math.max(0, Math.min(velocity * 8, 1));
		edgeScaleEnd = Math.max(0.5f, Math.min(velocity * 8, 1.f));
		// velocity / 100 truncates first. For example, 1000 gives 0.025 + 10 * 1000 * 0.00015 =
		// 1.525, while 2000 gives 6.025, which is capped to 1.75.
		glowScaleEnd = Math.min(0.025f + (velocity / 100 * velocity * 0.00015f), 1.75f);
		// For example, 1000 gives 0.16, which is below the 0.5 start, so the end alpha stays 0.5
		// until the speed passes 3125.
		glowAlphaEnd = Math.max(glowAlphaStart, Math.min(velocity * 16 * 0.00001f, 1));
	}

	public boolean draw(Canvas canvas) {
		// update() runs first, so each frame draws values for the current time.
		update();

		// The glow height follows the scale and the drawable's aspect ratio, capped at four
		// intrinsic heights. For example, height 100, width 200 and scale 1 give 30 px.
		int glowBottom = (int) Math.min(glowHeight * glowScale * glowHeight / glowWidth * 0.6f, glowHeight * 4f);

		// Alpha is clamped to the range 0 to 1 before it is scaled to the drawable range 0 to 255.
		glowDrawable.setAlpha((int) (Math.max(0, Math.min(glowAlpha, 1)) * 0xff));
		if (direction == 0) {
			glowDrawable.setBounds(0, 0, width, glowBottom);
		} else {
			glowDrawable.setBounds(0, 0, width, glowBottom);
		}

		glowDrawable.draw(canvas);

		edgeDrawable.setAlpha((int) (Math.max(0, Math.min(edgeAlpha, 1)) * 0xff));
		// could have funny look when we're pulling the edge away then
		// dragging the finger outside of the view
		int edgeBottom = (int) (edgeHeight * edgeScale);
		if (direction == 0) {
			edgeDrawable.setBounds(0, 0, width, edgeBottom);
		} else {
			edgeDrawable.setBounds(0, 0, width, edgeBottom);
		}
		edgeDrawable.draw(canvas);

		// The spring-back can end early, once both drawables have shrunk to zero pixels, without
		// waiting for its full second.
		if (state == STATE_PULL_SPRING && glowBottom == 0 && edgeBottom == 0) {
			state = STATE_IDLE;
		}

		return state != STATE_IDLE;
	}

	public Rect getBounds(boolean top) {
		bounds.set(0, 0, width, maxGlowHeight);
		// With top set, the rectangle is moved up by its own height so that it ends at the offset
		// instead of starting there.
		bounds.offset(offsetX, offsetY - (top ? maxGlowHeight : 0));
		return bounds;
	}

	private void update() {
		float t = Math.min((AnimationUtils.currentAnimationTimeMillis() - startTime) / duration, 1.f);
		float interp = interpolator.getInterpolation(t);

		edgeAlpha = edgeAlphaStart + (edgeAlphaEnd - edgeAlphaStart) * interp;
		edgeScale = edgeScaleStart + (edgeScaleEnd - edgeScaleStart) * interp;

		glowAlpha = glowAlphaStart + (glowAlphaEnd - glowAlphaStart) * interp;
		glowScale = glowScaleStart + (glowScaleEnd - glowScaleStart) * interp;

		// At the end of a phase, absorb and pull each hand off to a one-second fade to zero that
		// starts from the current values.
		if (t >= .999f) {
			switch (state) {
			case STATE_ABSORB:
				state = STATE_PULL_SPRING;
				startTime = AnimationUtils.currentAnimationTimeMillis();
				duration = PULL_SPRING_DURATION;

				edgeAlphaStart = edgeAlpha;
				edgeScaleStart = edgeScale;
				glowAlphaStart = glowAlpha;
				glowScaleStart = glowScale;

				edgeAlphaEnd = 0;
				edgeScaleEnd = 0;

				glowAlphaEnd = 0;
				glowScaleEnd = 0;
				break;
			case STATE_PULL:
				state = STATE_PULL_TO_ABSORB_TRANSITION;
				startTime = AnimationUtils.currentAnimationTimeMillis();
				duration = PULL_TO_ABSORB_TRANSITION_DURATION;

				edgeAlphaStart = edgeAlpha;
				edgeScaleStart = edgeScale;
				glowAlphaStart = glowAlpha;
				glowScaleStart = glowScale;

				edgeAlphaEnd = 0;
				edgeScaleEnd = 0;

				glowAlphaEnd = 0;
				glowScaleEnd = 0;
				break;
			case STATE_PULL_TO_ABSORB_TRANSITION:
				{
					float d;

					// A zero end scale would divide by zero, so the largest float is used instead.
					if (glowScaleEnd != 0.0f) {
						d = 1.0f / (glowScaleEnd * glowScaleEnd);
					} else {
						d = Float.MAX_VALUE;
					}

					edgeScale = edgeScaleStart + interp * (edgeScaleEnd - edgeScaleStart) * d;
				}

				// Start time and duration are left as they are, so the next update already sees t
				// at 1 and moves from spring to idle.
				state = STATE_PULL_SPRING;
				break;
			case STATE_PULL_SPRING:
				state = STATE_IDLE;
				break;
			}
		}
	}

}
