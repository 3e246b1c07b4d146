/*
 * Draws an animated scene of a duck bitmap bobbing on scrolling water, with a line, bubble, boom
 * or Wi-Fi icon bitmap placed relative to the duck. Each ValueAnimator writes one shared field
 * (pan, tilt, bob, water scroll, alpha, blink) and calls invalidate, and onDraw reads all of them
 * on the next frame. While wifiState is null, onDraw picks overlays from the show flags that
 * startSearch and resetState set; once setStaticState supplies a status, onDraw draws one fixed
 * overlay for that status instead. releaseResources cancels every animator and recycles the
 * bitmaps, so it must be the last call before the view stops drawing.
 */
package com.sysaren.linkme.app.w.ui.widget.connect;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.sysaren.linkme.app.w.R;
import com.sysaren.linkme.app.w.utils.BitmapHelper;
import com.sysaren.linkme.immutable.utils.UiUtil;

/**
 * All drawing uses the bottom-centre of the view as origin (set in onDraw), so x offsets are
 * relative to the horizontal centre and negative y moves up. Each draw method translates first,
 * then mirrors and rotates about that origin, so mirroring also flips the bitmap's position across
 * the centre line and tilt swings everything around the bottom-centre point.
 */
public class SearchWiFiView extends View {
	private Bitmap duckBitmap;
	private Bitmap waterMaskBitmap;
	private Bitmap waterBitmap;
	private Bitmap bubbleBitmap;
	private Bitmap boomBitmap;
	private Bitmap boomAltBitmap;
	private Bitmap lineBitmap;
	private Bitmap wifiBitmap;
	private Bitmap wifiBlackBitmap;
	private Paint linePaint;

	private Paint wifiPaint;
	private Paint auxPaint;
	private Paint paint;

	/**
	 * Pixel height derived from 165dp in loadBitmaps; overlays are placed at fractions of it above
	 * the bottom, and onMeasure uses it for the default height.
	 */
	private int cardHeight;
	private Context context;
	/**
	 * Together with panForward this forms the four-step pan cycle that startPanAnimation's repeat
	 * listener advances.
	 */
	private boolean facingRight = true;
	private boolean showBubble = false;
	private boolean blinkOn = true;
	private boolean panForward = true;
	private boolean showBoom = false;
	private boolean useBoomOne = true;
	private boolean idleFlag = true;
	private boolean showLine = true;
	private boolean showWifi = true;
	private boolean tiltForward = true;

	private ValueAnimator panAnimator;
	private ValueAnimator blinkAnimator;
	private ValueAnimator idleAnimator1;
	private ValueAnimator idleAnimator2;
	private ValueAnimator idleAnimator3;
	private ValueAnimator idleAnimator4;
	private ValueAnimator idleAnimator5;
	private ValueAnimator idleAnimator6;
	private ValueAnimator idleAnimator7;
	private ValueAnimator waterAnimatorSlow;
	private ValueAnimator waterAnimatorFast;
	private ValueAnimator alphaAnimator;
	private ValueAnimator tiltAnimator;
	private ValueAnimator bobAnimator;
	private ValueAnimator frontBobAnimator;

	private float lineOffsetY;
	private float bubbleScale;
	private int alphaValue;
	private int normalAlpha;
	private int fadeAlpha;
	private float waterBackOffsetX;
	private float waterFrontOffsetX;
	/**
	 * Horizontal shift in pixels applied to the duck and every overlay; its sign is read together
	 * with facingRight, because mirroring negates it.
	 */
	private float panOffset;
	/**
	 * Degrees, swept between -4 and 4 by tiltAnimator and applied as a rotation about the
	 * bottom-centre origin.
	 */
	private float tiltAngle;
	/**
	 * Raw pixels from 0 to 16, not converted from dp, subtracted from y so that larger values lift
	 * the duck, its overlays, the back water and the first mask.
	 */
	private float bobOffset;
	private float frontBobOffset;
	private boolean bobForward = true;
	private boolean frontBobForward = true;
	private boolean alphaForward;
	/**
	 * Null means dynamic mode driven by the show flags; any status passed to setStaticState
	 * switches onDraw to that status's fixed overlay.
	 */
	private WiFiStatus wifiState;

	public SearchWiFiView(Context context) {
		this(context, null);
	}

	public SearchWiFiView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SearchWiFiView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setLayerType(LAYER_TYPE_HARDWARE, null);
		// Must be stored before loadBitmaps, which passes it to UiUtil.dip2px to compute
		// cardHeight.
		this.context = context;
		initPaints();
		loadBitmaps();
	}

	/**
	 * Centres the duck horizontally at minus panOffset and vertically half a card height plus
	 * bobOffset above the bottom. Example with an 80x40 duck, cardHeight 330, pan 50, bob 0:
	 * translate(-90, -185) puts the image over x -90..-10, centre -50; facing left, the scale by
	 * -1 maps that to 10..90, centre +50, so mirroring also moves the duck to the other side of
	 * the centre.
	 */
	private void drawDuck(Canvas canvas) {
		Matrix matrix = new Matrix();
		matrix.postTranslate(-duckBitmap.getWidth() / 2
				- this.panOffset, -duckBitmap.getHeight() / 2 - cardHeight / 2
				- this.bobOffset);
		if (this.facingRight) {
			matrix.postScale(1.0F, 1.0F);
		} else {
			matrix.postScale(-1.0F, 1.0F);
		}
		matrix.postRotate(tiltAngle);
		canvas.drawBitmap(this.duckBitmap, matrix, this.paint);
	}

	/**
	 * With hideLine true no bitmap is chosen and nothing is drawn, though linePaint still takes
	 * the alpha. When shown, the line starts 8dp in from the duck's left edge and follows its pan,
	 * bob and tilt; a larger lineOffsetY moves it down.
	 */
	private void drawLine(Canvas canvas, boolean hideLine, int alpha) {
		Bitmap bitmap = null;
		Matrix matrix = new Matrix();
		if (!hideLine) {
			bitmap = this.lineBitmap;
			matrix.postTranslate(
					-this.duckBitmap.getWidth() / 2
							+ BitmapHelper.dpToPx(8.0F, this.context)
							- this.panOffset,
					-this.duckBitmap.getHeight() / 2 - cardHeight / 2
							+ this.lineOffsetY - this.bobOffset
							+ this.lineBitmap.getHeight() / 3);
		}
		if (facingRight) {
		}
		matrix.postRotate(tiltAngle);
		this.linePaint.setAlpha(alpha);
		if (bitmap != null)
			canvas.drawBitmap(bitmap, matrix, this.linePaint);
	}

	/**
	 * Draws nothing unless visible; the bitmap it puts on screen is the bubble drawn by
	 * drawBubbleImage with that method's own placement.
	 */
	private void drawBubbleOverlay(Canvas canvas, boolean visible,
			boolean black, int alpha, float scale) {
		if (visible) {
			Matrix matrix = new Matrix();
			matrix.postTranslate(
					this.duckBitmap.getWidth() / 2
							- 4 * this.wifiBitmap.getWidth() / 5
							- this.bobOffset - this.panOffset,
					-duckBitmap.getHeight()
							/ 2 - cardHeight / 2 + wifiBitmap.getHeight() / 3
							- this.bobOffset);
			if (facingRight) {
				matrix.postScale(scale, scale);
			} else {
				matrix.postScale(-scale, scale);
			}
			this.wifiPaint.setAlpha(alpha);
			matrix.postRotate(this.tiltAngle);
			drawBubbleImage(canvas);
		}
	}

	/**
	 * Removes update and lifecycle listeners before cancel, so cancelling fires no listener
	 * callback and a stopped animator no longer writes fields or invalidates. Null entries are
	 * skipped, which lets callers pass animators that were never created.
	 */
	private void cancelAnimators(ValueAnimator... animators) {
		for (ValueAnimator valueAnimator : animators) {
			if (valueAnimator != null) {
				valueAnimator.removeAllUpdateListeners();
				valueAnimator.removeAllListeners();
				valueAnimator.cancel();
			}
		}
	}

	/**
	 * Null entries are skipped; a recycled bitmap can no longer be drawn.
	 */
	private void recycleBitmaps(Bitmap... bitmaps) {
		for (Bitmap bitmap : bitmaps) {
			if (bitmap != null)
				bitmap.recycle();
		}
	}

	/**
	 * Back layer: three copies of the water bitmap side by side, each shifted by waterBackOffsetX,
	 * which runs from 0 to one water width, so at the end of a run the tiles sit exactly one tile
	 * over and the wrap to 0 shows no seam. Example with water and view both 1000 wide: at offset
	 * 0 the middle tile covers -500..500, and at 1000 the left tile covers the same span. Back
	 * water sits 10dp higher than its own height above the bottom, front water 12dp lower.
	 */
	private void drawWaterLayers(Canvas canvas) {
		canvas
				.drawBitmap(
						this.waterBitmap,
						-getWidth() / 2
								+ this.waterBitmap.getWidth()
								+ this.waterBackOffsetX,
						-this.waterBitmap.getHeight()
								- BitmapHelper.dpToPx(10.0F, this.context)
								- this.bobOffset, this.paint);

		canvas.drawBitmap(this.waterBitmap, -getWidth() / 2
				+ this.waterBackOffsetX, -this.waterBitmap.getHeight()
				- BitmapHelper.dpToPx(10.0F, this.context) - this.bobOffset,
				this.paint);

		canvas.drawBitmap(this.waterBitmap, -getWidth() / 2
				- this.waterBitmap.getWidth() + this.waterBackOffsetX,
				-this.waterBitmap.getHeight()
						- BitmapHelper.dpToPx(10.0F, this.context) - this.bobOffset,
				this.paint);
		// The mask is rescaled with the view width as both size arguments on every draw, then
		// drawn bottom-aligned over the back water and lifted by bobOffset.
		this.waterMaskBitmap = BitmapHelper.scaleBitmap(this.waterMaskBitmap, getWidth(),
				getWidth());
		canvas.drawBitmap(this.waterMaskBitmap, -getWidth() / 2,
				-this.waterMaskBitmap.getHeight() - this.bobOffset, this.paint);
		// Front layer uses only two copies, which span the view at every offset as long as the
		// water bitmap is at least as wide as the view.
		canvas.drawBitmap(this.waterBitmap, -getWidth() / 2
				+ this.waterFrontOffsetX, -this.waterBitmap.getHeight()
				+ BitmapHelper.dpToPx(12.0F, this.context) - this.frontBobOffset,
				this.paint);

		canvas.drawBitmap(this.waterBitmap, -getWidth() / 2
				- this.waterBitmap.getWidth() + this.waterFrontOffsetX,
				-this.waterBitmap.getHeight()
						+ BitmapHelper.dpToPx(12.0F, this.context)
						- this.frontBobOffset, this.paint);
		// This second mask pass follows frontBobOffset so the front water and its mask move
		// together; because water is drawn after the duck, it covers the duck's lower part.
		canvas.drawBitmap(this.waterMaskBitmap, -getWidth() / 2,
				-this.waterMaskBitmap.getHeight() - this.frontBobOffset,
				this.paint);
	}

	/**
	 * Places the icon near the duck's right edge: x is half the duck width minus four fifths of
	 * the icon width, less bob and pan. The scale is applied after the translation, so it scales
	 * the position about the origin as well as the bitmap, and a scale of 0 leaves nothing
	 * visible. alpha goes through wifiPaint and black picks the dark icon.
	 */
	private void drawWifiIcon(Canvas canvas, boolean visible,
			boolean black, int alpha, float scale) {
		if (visible) {
			Matrix matrix = new Matrix();
			matrix.postTranslate(
					this.duckBitmap.getWidth() / 2
							- 4 * this.wifiBitmap.getWidth() / 5
							- this.bobOffset - this.panOffset,
					-duckBitmap.getHeight()
							/ 2 - cardHeight / 2 + wifiBitmap.getHeight() / 3
							- this.bobOffset);
			if (facingRight) {
				matrix.postScale(scale, scale);
			} else {
				matrix.postScale(-scale, scale);
			}
			this.wifiPaint.setAlpha(alpha);
			matrix.postRotate(this.tiltAngle);
			if (black) {
				canvas.drawBitmap(this.wifiBlackBitmap, matrix,
						this.wifiPaint);
			} else {
				canvas.drawBitmap(this.wifiBitmap, matrix,
						this.wifiPaint);
			}
		}
	}

	/**
	 * Places the bubble a tenth of its own width left of the pan position and almost a full card
	 * height up (a sixth of its own height below that line), mirrored and tilted like the duck.
	 */
	private void drawBubbleImage(Canvas canvas) {
		Bitmap bitmap;
		if (this.blinkOn)
			bitmap = this.bubbleBitmap;
		else {
			bitmap = this.bubbleBitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postTranslate(-this.bubbleBitmap.getWidth() / 10
				- this.panOffset, -cardHeight + this.bubbleBitmap.getHeight()
				/ 6 - this.bobOffset);
		if (this.facingRight) {
			matrix.postScale(1.0F, 1.0F);
		} else {
			matrix.postScale(-1.0F, 1.0F);
		}
		matrix.postRotate(this.tiltAngle);

		canvas.drawBitmap(bitmap, matrix, this.paint);
	}

	/**
	 * Four paints with the same anti-alias, bitmap-filter and dither settings; they are separate
	 * objects so that alpha set on linePaint or wifiPaint does not change the duck and water drawn
	 * with paint.
	 */
	private void initPaints() {
		this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.paint.setFilterBitmap(true);
		this.paint.setDither(true);
		this.paint.setAntiAlias(true);

		this.auxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.auxPaint.setFilterBitmap(true);
		this.auxPaint.setDither(true);
		this.auxPaint.setAntiAlias(true);

		this.linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.linePaint.setFilterBitmap(true);
		this.linePaint.setDither(true);
		this.linePaint.setAntiAlias(true);

		this.wifiPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.wifiPaint.setFilterBitmap(true);
		this.wifiPaint.setDither(true);
		this.wifiPaint.setAntiAlias(true);
	}

	/**
	 * Picks boomBitmap or boomAltBitmap by useBoomOne but positions either one by boomBitmap's
	 * dimensions, so both render at the same place.
	 */
	private void drawBoom(Canvas canvas) {
		Bitmap bitmap = this.useBoomOne ? this.boomBitmap
				: this.boomAltBitmap;
		Matrix matrix = new Matrix();
		matrix.postTranslate(-boomBitmap.getWidth() / 2 - this.panOffset,
				-cardHeight + boomBitmap.getHeight() / 2 - this.bobOffset);
		if (facingRight) {
			matrix.postScale(1.0F, 1.0F);
		} else {
			matrix.postScale(-1.0F, 1.0F);
		}
		matrix.postRotate(tiltAngle);
		canvas.drawBitmap(bitmap, matrix, paint);
	}

	/**
	 * Decodes every bitmap once, bounded by the display width (the duck's first bound is a twelfth
	 * of it); the duck's size later sets the pan range and the water's width sets the scroll
	 * range.
	 */
	private void loadBitmaps() {
		duckBitmap = BitmapHelper.decodeBitmap(getResources(), R.drawable.nowifiduck,
				getScreenWidth() / 12, getScreenWidth());
		waterBitmap = BitmapHelper.decodeBitmap(getResources(), R.drawable.water,
				getScreenWidth(), getScreenWidth());
		waterMaskBitmap = BitmapHelper.decodeBitmap(getResources(),
				R.drawable.watermask_new, getScreenWidth(), getScreenWidth());
		bubbleBitmap = BitmapHelper.decodeBitmap(getResources(), R.drawable.buble1,
				getScreenWidth(), getScreenWidth());
		boomBitmap = BitmapHelper.decodeBitmap(getResources(), R.drawable.boom1,
				getScreenWidth(), getScreenWidth());
		boomAltBitmap = BitmapHelper.decodeBitmap(getResources(), R.drawable.boom2,
				getScreenWidth(), getScreenWidth());
		wifiBitmap = BitmapHelper.decodeBitmap(getResources(), R.drawable.img_wifi,
				getScreenWidth(), getScreenWidth());
		wifiBlackBitmap = BitmapHelper.decodeBitmap(getResources(),
				R.drawable.img_wifi_black, getScreenWidth(), getScreenWidth());
		lineBitmap = BitmapHelper.decodeBitmap(getResources(), R.drawable.line,
				getScreenWidth(), getScreenWidth());
		cardHeight = UiUtil.dip2px(context, 165.0F);
	}

	/**
	 * Animates from 0 to startOffset in one-second runs forever, and the update listener maps that
	 * value to panOffset by facing and direction. Example with a 1000px screen and an 80px duck:
	 * startOffset = 500 - 40 - 260 = 200.
	 */
	private void startPanAnimation() {
		if (panAnimator == null) {
			final float startOffset = getScreenWidth() / 2
					- duckBitmap.getWidth() / 2 - getScreenWidth() * 130 / 500;
			panAnimator = ValueAnimator.ofFloat(0.0F, startOffset);
			panAnimator.setRepeatCount(ValueAnimator.INFINITE);
			panAnimator.setDuration(1000L);
			panAnimator.setInterpolator(new LinearInterpolator());
			panAnimator
					.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						public void onAnimationUpdate(
								ValueAnimator animation) {
							// The duck's centre is -panOffset facing right and +panOffset facing
							// left, so for a startOffset of 200 the four states give centre paths
							// 0 to -200, -200 to 0, 0 to 200 and 200 to 0, and each run starts
							// where the previous one ended.
							if (facingRight) {
								if (panForward)
									panOffset = (Float) animation
											.getAnimatedValue();
								else {
									panOffset = (Float) animation
											.getAnimatedValue() - startOffset;
								}
							} else if (panForward) {
								panOffset = (Float) animation
										.getAnimatedValue() - startOffset;
							} else {
								panOffset = (Float) animation
										.getAnimatedValue();
							}
							invalidate();
						}
					});
			// Each repeat advances the swim cycle: forward, turn around, back, turn again
			panAnimator.addListener(new Animator.AnimatorListener() {
				public void onAnimationCancel(Animator animation) {
				}

				public void onAnimationEnd(Animator animation) {
				}

				// Moves (right, forward) to (left, forward) to (left, back) to (right, back) and
				// then to (right, forward) again, one step per repeat.
				public void onAnimationRepeat(Animator animation) {
					if (facingRight) {
						if (panForward) {
							facingRight = false;
						} else {
							panForward = true;
						}
					} else if (panForward) {
						panForward = false;
					} else {
						facingRight = true;
					}
				}

				public void onAnimationStart(Animator animation) {
				}
			});
			panAnimator.setStartDelay(1000L);
		}
		panAnimator.start();
	}

	private void startTiltAnimation() {
		if (tiltAnimator == null) {
			tiltAnimator = ValueAnimator.ofFloat(-4.0F, 4.0F);
			tiltAnimator.setRepeatCount(ValueAnimator.INFINITE);
			tiltAnimator.setDuration(2000L);
			tiltAnimator
					.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						public void onAnimationUpdate(
								ValueAnimator animation) {
							if (tiltForward) {
								tiltAngle = (Float) animation
										.getAnimatedValue();
							} else {
								// Negating the value on alternate runs makes the angle go -4 to 4
								// and then 4 to -4, a continuous rock with no jump at each repeat.
								tiltAngle = -(Float) animation
										.getAnimatedValue();
							}
							invalidate();
						}
					});
			tiltAnimator.addListener(new Animator.AnimatorListener() {
				public void onAnimationCancel(Animator animation) {
				}

				public void onAnimationEnd(Animator animation) {
				}

				public void onAnimationRepeat(Animator animation) {
					if (tiltForward) {
						tiltForward = false;
					} else {
						tiltForward = true;
					}

				}

				public void onAnimationStart(Animator animation) {
				}
			});
			tiltAnimator.setStartDelay(1000L);
			tiltAnimator.setInterpolator(new LinearInterpolator());
		}
		tiltAnimator.start();
	}

	/**
	 * Width in pixels of the default display, read again on each call.
	 */
	private int getScreenWidth() {
		return ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getWidth();
	}

	/**
	 * Builds two triangle waves from 0 to 16 and back: the duck and back water at 1.5s per half,
	 * the front water at 2s per half, so the layers drift out of step.
	 */
	private void startBobAnimations() {
		if (bobAnimator == null) {
			bobAnimator = ValueAnimator.ofFloat(0.0F, 16.0F);
			bobAnimator.setRepeatCount(ValueAnimator.INFINITE);
			bobAnimator.setDuration(1500L);
			bobAnimator
					.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						public void onAnimationUpdate(
								ValueAnimator animation) {
							if (bobForward)
								bobOffset = (Float) animation
										.getAnimatedValue();
							else {
								// Reverse runs use 16 minus the value, so the offset falls from 16
								// back to 0 instead of jumping.
								bobOffset = 16.0F
										- (Float) animation
												.getAnimatedValue();
							}
							invalidate();
						}
					});
			bobAnimator.setInterpolator(new LinearInterpolator());
			bobAnimator.addListener(new Animator.AnimatorListener() {
				public void onAnimationCancel(Animator animation) {
				}

				public void onAnimationEnd(Animator animation) {
				}

				public void onAnimationRepeat(Animator animation) {
					if (bobForward) {
						bobForward = false;
					} else {
						bobForward = true;
					}
				}

				public void onAnimationStart(Animator animation) {
				}
			});
			bobAnimator.setStartDelay(1000L);
		}
		if (frontBobAnimator == null) {
			frontBobAnimator = ValueAnimator.ofFloat(0.0F, 16.0F);
			frontBobAnimator.setRepeatCount(ValueAnimator.INFINITE);
			frontBobAnimator.setDuration(2000L);
			frontBobAnimator
					.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						public void onAnimationUpdate(
								ValueAnimator animation) {
							if (frontBobForward)
								frontBobOffset = (Float) animation
										.getAnimatedValue();
							else {
								frontBobOffset = 16.0F
										- (Float) animation
												.getAnimatedValue();
							}
							invalidate();
						}
					});
			frontBobAnimator.setInterpolator(new LinearInterpolator());
			frontBobAnimator.addListener(new Animator.AnimatorListener() {
				public void onAnimationCancel(Animator animation) {
				}

				public void onAnimationEnd(Animator animation) {
				}

				public void onAnimationRepeat(Animator animation) {
					if (frontBobForward) {
						frontBobForward = false;
					} else {
						frontBobForward = true;
					}

				}

				public void onAnimationStart(Animator animation) {
				}
			});
			frontBobAnimator.setStartDelay(1000L);
		}
		bobAnimator.start();
		frontBobAnimator.start();
	}

	/**
	 * The update listener is empty; only the repeat callback matters, toggling blinkOn every 200ms
	 * and invalidating. blinkOn is forced true on each start so the cycle begins in the on state.
	 */
	private void startBlinkAnimation() {
		blinkOn = true;
		if (blinkAnimator == null) {
			blinkAnimator = ValueAnimator.ofFloat(0.0F, 1.0F);
			blinkAnimator.setDuration(200L);
			blinkAnimator.setRepeatCount(ValueAnimator.INFINITE);
			blinkAnimator
					.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						public void onAnimationUpdate(
								ValueAnimator animation) {
						}
					});
			blinkAnimator.addListener(new Animator.AnimatorListener() {
				public void onAnimationCancel(Animator animation) {
				}

				public void onAnimationEnd(Animator animation) {
				}

				public void onAnimationRepeat(Animator animation) {
					if (blinkOn) {
						blinkOn = false;
					} else {
						blinkOn = true;
					}
					invalidate();
				}

				public void onAnimationStart(Animator animation) {
				}
			});
		}
		blinkAnimator.start();
	}

	/**
	 * Cancels and nulls the animators so the next start calls rebuild them, recomputing the pan
	 * and scroll ranges from current sizes. Direction flags such as facingRight, panForward and
	 * tiltForward keep their values here; resetState is what restores them.
	 */
	private void stopAllAnimations() {
		releaseIdleAnimators();
		cancelAnimators(new ValueAnimator[] { panAnimator, tiltAnimator,
				bobAnimator, frontBobAnimator, waterAnimatorFast,
				waterAnimatorSlow, alphaAnimator });
		panAnimator = null;
		tiltAnimator = null;
		bobAnimator = null;
		frontBobAnimator = null;
		waterAnimatorFast = null;
		waterAnimatorSlow = null;
		alphaAnimator = null;
	}

	/**
	 * Both scroll from 0 to one water width: the back layer over 16s and the front over 8s, so the
	 * front moves twice as fast.
	 */
	private void startWaterAnimations() {
		if (waterAnimatorSlow == null) {
			waterAnimatorSlow = ValueAnimator.ofFloat(0.0F,
					waterBitmap.getWidth());
			waterAnimatorSlow.setRepeatCount(ValueAnimator.INFINITE);
			waterAnimatorSlow.setDuration(16000L);
			waterAnimatorSlow.setInterpolator(new LinearInterpolator());
			waterAnimatorSlow
					.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						public void onAnimationUpdate(
								ValueAnimator animation) {
							waterBackOffsetX = (Float) animation
									.getAnimatedValue();
							invalidate();
						}
					});
			waterAnimatorSlow.setStartDelay(1000L);
		}
		if (waterAnimatorFast == null) {
			waterAnimatorFast = ValueAnimator.ofFloat(0.0F,
					waterBitmap.getWidth());
			waterAnimatorFast.setRepeatCount(ValueAnimator.INFINITE);
			waterAnimatorFast.setDuration(8000L);
			waterAnimatorFast.setInterpolator(new LinearInterpolator());
			waterAnimatorFast
					.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						public void onAnimationUpdate(
								ValueAnimator animation) {
							waterFrontOffsetX = (Float) animation
									.getAnimatedValue();
							invalidate();
						}
					});
			waterAnimatorFast.setStartDelay(1000L);
		}
		waterAnimatorSlow.start();
		waterAnimatorFast.start();

	}

	private void releaseIdleAnimators() {
		cancelAnimators(new ValueAnimator[] { blinkAnimator, idleAnimator1,
				idleAnimator2, idleAnimator3, idleAnimator4, idleAnimator5,
				idleAnimator6, idleAnimator7 });
		blinkAnimator = null;
		idleAnimator1 = null;
		idleAnimator2 = null;
		idleAnimator3 = null;
		idleAnimator4 = null;
		idleAnimator5 = null;
		idleAnimator6 = null;
		idleAnimator7 = null;
	}

	/**
	 * Built once and reused; stopAllAnimations nulls it, while setStaticState only cancels it, so
	 * a later call restarts the same instance.
	 */
	private void startAlphaAnimation() {
		if (alphaAnimator == null) {
			alphaAnimator = ValueAnimator.ofInt(new int[] { 255, 51 });
			alphaAnimator.setDuration(2000L);
			alphaAnimator.setRepeatCount(ValueAnimator.INFINITE);
			// Pulses the alpha down from 255 to 51 and back up on alternate runs
			alphaAnimator
					.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						public void onAnimationUpdate(
								ValueAnimator animation) {
							if (alphaForward) {
								alphaValue = ((Integer) animation
										.getAnimatedValue()).intValue();
								invalidate();
							} else {
								// Reverse runs map a value v to 306 minus v, so 255 becomes 51 and
								// 51 becomes 255; with v at 200 the alpha is 106.
								alphaValue = 255
										- (((Integer) animation
												.getAnimatedValue()).intValue() - 51);
								invalidate();
							}
						}
					});
			alphaAnimator.addListener(new Animator.AnimatorListener() {
				public void onAnimationCancel(Animator animation) {
				}

				public void onAnimationEnd(Animator animation) {
				}

				public void onAnimationRepeat(Animator animation) {
					if (alphaForward) {
						alphaForward = false;
					} else {
						alphaForward = true;
					}
				}

				public void onAnimationStart(Animator animation) {
				}
			});

		}
		// The interpolator is chosen only here, from alphaForward at start time; repeats toggle
		// the flag but keep the interpolator. setStaticState sets alphaForward true first, so its
		// call gets the accelerating one.
		if (alphaForward)
			alphaAnimator.setInterpolator(new AccelerateInterpolator());
		else {
			alphaAnimator.setInterpolator(new DecelerateInterpolator());
		}
		alphaAnimator.start();
	}

	/**
	 * Clears every animator, hides the line, boom and icon, shows the bubble and zeroes the line
	 * alpha, then starts blink, tilt, bob, pan and water. The show flags only matter while
	 * wifiState is null, since a status overrides them in onDraw.
	 */
	public void startSearch() {
		stopAllAnimations();

		showLine = false;
		showBoom = false;
		showBubble = true;
		showWifi = false;
		fadeAlpha = 0;
		normalAlpha = 0;
		startBlinkAnimation();
		startTiltAnimation();
		startBobAnimations();
		startPanAnimation();
		startWaterAnimations();
	}

	/**
	 * Unlike stopAllAnimations, this leaves the animator fields set after cancelling them.
	 */
	public void releaseResources() {
		cancelAnimators(new ValueAnimator[] { panAnimator, blinkAnimator, idleAnimator1,
				idleAnimator2, idleAnimator3, idleAnimator4, idleAnimator5,
				idleAnimator6, idleAnimator7, waterAnimatorSlow,
				waterAnimatorFast, alphaAnimator, tiltAnimator, bobAnimator,
				frontBobAnimator });
		recycleBitmaps(new Bitmap[] { duckBitmap, waterMaskBitmap,
				waterBitmap, bubbleBitmap, boomBitmap, boomAltBitmap,
				lineBitmap, wifiBitmap });
	}

	/**
	 * Stops animations and returns every offset, angle and flag to its initial value, including
	 * the direction flags that stopAllAnimations keeps; wifiState and alphaValue stay as they are.
	 */
	public void resetState() {
		stopAllAnimations();
		this.waterFrontOffsetX = 0.0F;
		this.tiltAngle = 0.0F;
		this.bobOffset = 0.0F;
		this.panOffset = 0.0F;
		this.lineOffsetY = 0.0F;
		this.bubbleScale = 0.0F;
		this.frontBobOffset = 0.0F;
		this.waterBackOffsetX = 0.0F;
		this.facingRight = true;
		this.showBubble = false;
		this.blinkOn = true;
		this.panForward = true;
		this.showBoom = false;
		this.useBoomOne = true;
		this.idleFlag = true;
		this.showLine = true;
		this.showWifi = true;
		this.frontBobForward = true;
		this.bobForward = true;
		this.alphaForward = false;
		invalidate();
	}

	protected void onDraw(Canvas canvas) {
		canvas.translate(getWidth() / 2, getHeight());
		// The duck is drawn first so every overlay and then the water layers paint over it.
		drawDuck(canvas);
		// Fixed overlays: hasWiFiAp and wiFiClose both end up drawing the bubble image,
		// needRenZheng draws the dark icon at the pulsing alpha, and noWiFiAp draws the line fully
		// opaque.
		if (this.wifiState != null) {
			if (WiFiStatus.hasWiFiAp == this.wifiState)
				drawBubbleOverlay(canvas, true, false, 255, 1.0F);
			else if (WiFiStatus.needRenZheng == this.wifiState)
				drawWifiIcon(canvas, true, true, this.alphaValue, 1.0F);
			else if (WiFiStatus.noWiFiAp == this.wifiState)
				drawLine(canvas, false, 255);
			else if (WiFiStatus.wiFiClose == this.wifiState)
				drawBubbleImage(canvas);
		} else {
			// After startSearch the line is hidden and normalAlpha is 0, so only the bubble shows
			// here.
			drawLine(canvas, !this.showLine, this.normalAlpha);
			if (this.showBubble)
				drawBubbleImage(canvas);
			if (this.showBoom)
				drawBoom(canvas);
			drawWifiIcon(canvas, this.showWifi, false, this.alphaValue,
					this.bubbleScale);
		}
		drawWaterLayers(canvas);
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Without an exact height, size to the card height plus a 20dp margin
		if (View.MeasureSpec.getMode(heightMeasureSpec) != View.MeasureSpec.EXACTLY) {
			heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(this.cardHeight
					+ UiUtil.dip2px(context, 20.0F), View.MeasureSpec.EXACTLY);
		}
		setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec),
				View.MeasureSpec.getSize(heightMeasureSpec));
	}

	/**
	 * needRenZheng starts the alpha pulse from 255 downward; any other status, null included,
	 * cancels it, and null also returns onDraw to dynamic mode.
	 */
	public void setStaticState(WiFiStatus wifiState) {
		this.wifiState = wifiState;
		if (wifiState == WiFiStatus.needRenZheng) {
			alphaForward = true;
			startAlphaAnimation();
		} else {
			alphaForward = false;
			if (alphaAnimator != null)
				alphaAnimator.cancel();
		}
	}

	public enum WiFiStatus {
		hasWiFiAp, needRenZheng, noWiFiAp, wiFiClose;
	}
}
