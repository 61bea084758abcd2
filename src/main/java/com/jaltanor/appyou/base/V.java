/*
 * Serves as a base View that paints an optional Img background scaled by a style, hands touch
 * input to a replaceable TouchHandler, and offers static helpers that edit or read layout params
 * and run code once after the next layout pass. Subclasses draw through the onDraw() and
 * sizeIsSet() hooks, and onSizeChanged must have run before either the background or onDraw() is
 * painted. The canvas used by rect() and circle() is the one stored by the latest draw. Attach and
 * detach callbacks are skipped while this view or an ancestor is VC.viewMoving, so a moved view
 * keeps its state and its background attachment.
 */
package com.jaltanor.appyou.base;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.jaltanor.appyou.data.Img;
import com.jaltanor.appyou.utils.W;

@SuppressWarnings({"WeakerAccess", "unused", "SameParameterValue"})
public class V extends View implements W {
	// Starts as CREATED; onAttach and onDetach move it to ATTACHED and DETACHED, and onDraw paints
	// nothing while it is DETACHED.
	private State state = State.CREATED;

	/** Constants **/
	/*  l(): commands are passed as (cmd, value) pairs and applied to the view's layout params.
		With an odd number of arguments the first one is a cmd whose current value is returned
		(WIDTH, HEIGHT, LEFT, RIGHT, TOP, BOTTOM). */
	public static final int MATCH_PARENT = -1;
	// Like MATCH_PARENT above, this equals the platform constant (-2), so it can be passed
	// directly as a WIDTH, HEIGHT or SIZE value.
	public static final int WRAP_CONTENT = -2;

	// Each command is a distinct power of two, so the default branch of l() can test ALIGN
	// combined with LEFT, RIGHT, TOP, BOTTOM, ABOVE or BELOW bit by bit; the LEFT to BOTTOM bits
	// also form the value mask of a plain ALIGN command.
	public static final int WIDTH = 1;                //  l(). dimension cmd. value
	public static final int HEIGHT = 2;               //  l(). dimension cmd. value
	public static final int SIZE = 4;                 //  l(). dimension cmd. value
	public static final int LEFT = 8;                 //  l(). margin cmd. value
	public static final int RIGHT = 16;               //  l(). margin cmd. value
	public static final int TOP = 32;                 //  l(). margin cmd. value
	public static final int BOTTOM = 64;              //  l(). margin cmd. value
	// Sets the left margin to the value and the right margin to its negation, which shifts the
	// view sideways rather than insetting it; VERTICAL does the same with top and bottom.
	public static final int HORIZONTAL = 128;         //  l(). margin cmd. value
	public static final int VERTICAL = 256;           //  l(). margin cmd. value
	public static final int INSET = 512;              //  l(). margin cmd. value

	// ALIGN alone takes a mask of LEFT, RIGHT, TOP and BOTTOM naming parent edges; ALIGN OR'ed
	// with an edge, ABOVE or BELOW takes a sibling view id as its value, e.g. l(ALIGN | BELOW,
	// id).
	public static final int ALIGN = 1024;             //  relative. cmd. value
	public static final int ABOVE=2048;               //  relative. cmd. value
	public static final int BELOW=4096;               //  relative. cmd. value

	// CIRCLE is a bit that onDraw strips off and adds to the Img flags, and the remaining value
	// selects CLIP, CENTER or BOTTOM fitting; BOTTOM (6) is a value of its own rather than CLIP
	// and CENTER combined, and 7 means BOTTOM with the circle bit.
	public static final int STYLE_CIRCLE = 1;
	public static final int STYLE_CLIP = 2;
	public static final int STYLE_CENTER = 4;
	public static final int STYLE_BOTTOM = 6;

	/** Paint Constants **/
	public static final Paint WHITE = new Paint();
	public static final Paint WHITE_50 = new Paint();
	public static final Paint GREEN = new Paint();
	public static final Paint PINK = new Paint();
	public static final Paint GRAY = new Paint();

	static {
		// All five paints fill and centre text horizontally; they are shared by every view, so the
		// border variants of rect() and circle() change them for all users.
		WHITE.setColor(C.WHITE);
		WHITE.setStyle(Paint.Style.FILL);
		WHITE.setTextAlign(Paint.Align.CENTER);

		WHITE_50.setColor(C.WHITE_50);
		WHITE_50.setStyle(Paint.Style.FILL);
		WHITE_50.setTextAlign(Paint.Align.CENTER);

		GREEN.setColor(C.GREEN);
		GREEN.setStyle(Paint.Style.FILL);
		GREEN.setTextAlign(Paint.Align.CENTER);

		PINK.setColor(C.PINK);
		PINK.setStyle(Paint.Style.FILL);
		PINK.setTextAlign(Paint.Align.CENTER);

		GRAY.setColor(C.GRAY);
		GRAY.setStyle(Paint.Style.FILL);
		GRAY.setTextAlign(Paint.Align.CENTER);
	}

	/** Members **/
	private Canvas canvas;

	// Becomes true at the first size change and stays true; until then onDraw skips both the
	// background and the subclass hook.
	protected boolean sizeIsSet;

	// Current size in pixels and its centre, copied in onSizeChanged.
	protected float w;
	protected float h;
	protected float cx;
	protected float cy;

	// Img drawn under the subclass content, attached and detached in step with this view's window
	// attachment.
	private Img background;
	// One of the STYLE_ values, optionally with STYLE_CIRCLE added.
	private int bckgStyle;

	// When null, touches go to the default View handling.
	private TouchHandler touchHandler;

	/** Methods **/
	public V(Context context) {
		// Unlike the other constructors, this one skips init, so no XML background is converted.
		super(context);
	}

	public V(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context,attrs);
	}

	public V(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context,attrs);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public V(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		init(context,attrs);
	}

	// Moves a bitmap or nine-patch android:background from the platform into an Img: it reads the
	// raw resource id from attrs, clears the platform background so only the Img copy is painted,
	// and passes the nine-patch type when needed. Other drawables, such as colours, stay as
	// platform backgrounds, and in the layout editor nothing changes.
	private void init(Context context, AttributeSet attrs){
		if (getBackground() == null) return;
		if (getBackground() instanceof BitmapDrawable || getBackground() instanceof NinePatchDrawable)
			if(!isInEditMode()){
				int[] bkgAttr = new int[]{android.R.attr.background};
				TypedArray arr = context.obtainStyledAttributes(attrs, bkgAttr);
				// The typed array is recycled on every path, including when Img.create throws.
				try{
					int resId = arr.getResourceId(0, 0);
					boolean isPatch = (getBackground() instanceof NinePatchDrawable);
					setBackgroundResource(0);
					// A zero id means the background did not come from a resource, so the view
					// ends up with none.
					if(resId != 0) setBckg(Img.create(resId,isPatch ? Img.TYPE_NINE_PATCH : 0));
				}finally{arr.recycle();}
			}
	}

	public interface OnLayoutHandler { void action(); }

	// false while this view or one of its ancestors is the view being moved
	private boolean realMove(){
		// With nothing moving, every attach and detach is real.
		if(VC.viewMoving == null) return true;
		View v=this;
		// Walks up through View parents only and stops at the first parent that is not a View,
		// such as the view root.
		do {
			if (v == VC.viewMoving) return false;
			ViewParent parent = v.getParent();
			v = (parent instanceof View) ? (View)parent : null;
		} while(v != null);
		return true;
	}
	@Override
	protected final void onAttachedToWindow() {
		// Attach calls super first and onAttach after, while detach calls onDetach before super,
		// so the subclass hooks run while the view is still attached.
		super.onAttachedToWindow();
		if(realMove()) onAttach();
	}
	@Override
	protected final void onDetachedFromWindow() {
		if(realMove()) onDetach();
		super.onDetachedFromWindow();
	}
	// Overrides must call super, or the background is not attached and state is not updated.
	protected void onAttach() {
		if(background != null) background.attach(this);
		state = State.ATTACHED;
	}
	protected void onDetach() {
		if(background != null) background.detach(this);
		state = State.DETACHED;
	}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The float fields are compared with the new int size; an unchanged size returns early
		// without calling sizeIsSet() again or redrawing.
		if (this.w == w && this.h == h) return;
		this.w = w;
		this.h = h;
		// The int arguments are halved with integer division, so a width of 101 gives cx 50.
		cx = w/2;
		cy = h/2;
		sizeIsSet = true;
		// The flag and fields are set before the hook runs, so a subclass can rely on w, h, cx and
		// cy inside sizeIsSet().
		sizeIsSet();
		invalidate();
	}

	/** Methods **/
	@Override
	public State getState(){ return state; }
	@Override
	public Canvas getCanvas(){
		return canvas;
	}

	// Passing the current Img returns at once, so a new style is ignored in that case. Otherwise
	// the old Img is detached before the new one is attached, and null removes the background.
	public V setBckg(Img img, int style) {
		if(background == img) return this;
		if(background != null) background.detach(this);
		background = img;
		bckgStyle = style;
		if(background != null) background.attach(this);
		invalidate();
		return this;
	}
	public V setBckg(Img img) { return setBckg(img, 0); }
	// Invalidates even when there was no background.
	public void clearBckg() { if(background != null) {
		background.detach(this);
		background = null;
	}
		invalidate();
	}

	public void setTouchHandler( TouchHandler touchHandler ) {
		this.touchHandler = touchHandler;
	}

	// Instance shortcuts for the static l() and onLayout() applied to this view.
	public final int l(double... values) { return l(this, values); }
	public final void   onLayout(OnLayoutHandler handler) { onLayout(this, handler); }

	@SuppressLint("WrongCall") @Override protected final void onDraw(Canvas canvas){
		super.onDraw(canvas);

		if(state == State.DETACHED) return;

		// Stored before the size check, so getCanvas() refers to the latest canvas even when
		// nothing is drawn yet.
		this.canvas = canvas;
		if(! sizeIsSet) return;

		if(background != null){
			float x = 0;
			float y = 0;
			float w = this.w;
			float h = this.h;
			int style = bckgStyle;
			int flags = Img.STYLE_LEFT_TOP;

			// Moves the circle bit out of the style: style 3 becomes 2 (CLIP), and the flags
			// passed to Img.draw gain one.
			if((style & STYLE_CIRCLE) != 0) {
				style--;
				flags++;
			}

			// Style 0 stretches the image over the whole view with no aspect handling.
			if(style == 0) background.draw(this,0,0, this.w,this.h, flags | Img.STYLE_LEFT_TOP);
			else{
				float viewW = this.w;
				float viewH = this.h;
				float viewRatio = viewW / viewH;
				float imgW = background.getW();
				float imgH = background.getH();
				// An image reporting zero size takes the view's size, so its ratio equals the
				// view's.
				if((imgW == 0) || (imgH == 0)) { imgW = this.w; imgH = this.h; }
				float imgRatio = imgW / imgH;
				float sizeX = 0;
				float sizeY = 0;
				switch(style) {
					// Scales the image to the view width and anchors it to the bottom: a 100x200
					// view with a 100x50 image gives y 150. If the scaled image is taller than the
					// view, it is fitted to the height and centred instead: a 100x400 image gives
					// sizeX 25 and is drawn 50x200 from x 25.
					case STYLE_BOTTOM:
						y = h - (viewW * imgH / imgW);
						if(y < 0) {
							sizeX = this.h * imgW / imgH / 2.0f;
							x = this.w / 2.0f - sizeX;
							w = this.w / 2.0f + sizeX;
							y = 0;
						}
						break;
					// Here w and h hold right and bottom edges. CLIP fills the view and lets the
					// longer side overflow, while CENTER fits the whole image inside; for a
					// 200x100 view and a square image, CENTER draws 100x100 at x 50 and CLIP draws
					// 200x200 from y -50.
					case STYLE_CENTER:
					case STYLE_CLIP:
						if((style == STYLE_CLIP && imgRatio > viewRatio) ||
							 (style == STYLE_CENTER && imgRatio < viewRatio)){
							sizeX = viewH * imgRatio / 2.0f;
							x = (viewW / 2.0f) - sizeX;
							w = (viewW / 2.0f) + sizeX;
						} else {
							sizeY = viewW / imgRatio / 2.0f;
							y = (viewH / 2.0f) - sizeY;
							h = (viewH / 2.0f) + sizeY;
						}
						break;
					default:
						break;
				}
				// Width and height are edge minus origin; unmatched style values fall to default
				// and fill the whole view.
				background.draw(this,x, y, w - x, h - y, flags);
			}
		}
		// Subclass drawing runs after the background, and only when attached and sized.
		onDraw();
	}

	protected void onDraw(){}
	protected void sizeIsSet(){}

	// Takes an origin plus a size and converts them to left, top, right and bottom; getCanvas()
	// gives the canvas stored by the latest onDraw, and null before the first draw.
	protected void rect(float x, float y, float w, float h, Paint paint) { getCanvas().drawRect(x, y, x + w, y + h, paint); }
	// Draws an outline by switching the paint to STROKE and then to FILL; the stroke width stays
	// at border afterwards.
	protected void rect(float x, float y, float w, float h, Paint paint, float border) {
		paint.setStrokeWidth(border);
		paint.setStyle(Paint.Style.STROKE);
		getCanvas().drawRect(x, y, x + w, y + h, paint);
		paint.setStyle(Paint.Style.FILL);
	}

	protected void circle(float cx, float cy, float diam, Paint paint){
		getCanvas().drawCircle(cx, cy, diam / 2.0f, paint);
	}

	protected void circle(float cx, float cy, float diam, Paint paint, float border) {
		paint.setStrokeWidth(border);
		paint.setStyle(Paint.Style.STROKE);
		// The radius shrinks by half the border because the stroke is centred on the path: a
		// diameter of 100 with border 10 gives radius 45, so the outline spans radii 40 to 50.
		getCanvas().drawCircle(cx, cy, (diam - border) / 2.0f, paint);
		paint.setStyle(Paint.Style.FILL);
	}

	@Override public final boolean onTouchEvent(@NonNull MotionEvent event) {
		if(touchHandler != null){
			// A blocker consumes every event without calling any handler method.
			if( touchHandler.blocker ) return true;
			float x,y;
			final int action = MotionEventCompat.getActionMasked(event);
			// In raw mode the single-pointer position is in screen coordinates shifted by the
			// handler's offset; the multi-pointer arrays below are always view-local.
			if(! touchHandler.raw) x = event.getX();
			else x = event.getRawX() + touchHandler.offsetX;
			if(! touchHandler.raw) y = event.getY();
			else y = event.getRawY() + touchHandler.offsetY;
			switch (action) {
				case MotionEvent.ACTION_DOWN:
					return touchHandler.down(x, y);
				case MotionEvent.ACTION_MOVE:
				case MotionEvent.ACTION_POINTER_DOWN:
				case MotionEvent.ACTION_POINTER_UP:
					final int pointerCount = event.getPointerCount();
					// A move with one pointer goes to the two-argument move; moves with more
					// pointers and all pointer down or up events get per-pointer arrays plus the
					// action index.
					if ((action == MotionEvent.ACTION_MOVE) && (pointerCount == 1)) return touchHandler.move(x, y);
					else {
						final int actionIndex = MotionEventCompat.getActionIndex(event);
						float[] xx = new float[pointerCount];
						float[] yy = new float[pointerCount];
						for (int i = 0; i < pointerCount; i++) {
							xx[i] = event.getX(i);
							yy[i] = event.getY(i);
						}

						switch (action) {
							default: case MotionEvent.ACTION_MOVE:
								return touchHandler.move( pointerCount, actionIndex, xx, yy );
							case MotionEvent.ACTION_POINTER_DOWN:
								return touchHandler.pdown( pointerCount, actionIndex, xx, yy );
							case MotionEvent.ACTION_POINTER_UP:
								return touchHandler.pup( pointerCount, actionIndex, xx, yy );
						}
					}
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// Cancel shares the up callback, told apart by the flag.
					return touchHandler.up(action == MotionEvent.ACTION_CANCEL, x, y);
			}
		}
		// Other actions, and any view without a handler, fall back to the default View handling.
		return super.onTouchEvent(event);
	}

	// With an even count, applies (cmd, value) pairs, truncating each double to int, then requests
	// layout; no arguments only request layout. With an odd count, returns the current value for
	// the first argument and ignores the rest, e.g. l(view, WIDTH, 50, HEIGHT) changes nothing and
	// returns the width. Unknown commands are skipped when setting, and SIZE, HORIZONTAL,
	// VERTICAL, INSET or unknown commands give 0 when queried.
	public static int l(View view, double... values){
		try{
			ViewGroup.MarginLayoutParams params;
			RelativeLayout.LayoutParams relParams;
			ViewGroup.LayoutParams layoutParam = view.getLayoutParams();
			// A view without params gets MATCH_PARENT in both directions.
			if(layoutParam == null){
				layoutParam = new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT);
				view.setLayoutParams(layoutParam);
			}

			// These stay null when the params are not margin or RelativeLayout params, and a
			// margin or relative command then throws NullPointerException, caught below.
			params = (layoutParam instanceof ViewGroup.MarginLayoutParams) ? (ViewGroup.MarginLayoutParams) layoutParam : null;
			relParams = (RelativeLayout.LayoutParams) ((layoutParam instanceof RelativeLayout.LayoutParams) ? layoutParam : null);
			if(values.length%2 == 0){
				for(int i = 0; i<(values.length/2); i++){
					int axisValue, cmd = (int)values[i*2];
					switch(cmd) {
						case WIDTH:  layoutParam.width = (int)values[i*2 + 1]; break;
						case HEIGHT: layoutParam.height = (int)values[i*2 + 1]; break;
						case SIZE:   layoutParam.height = layoutParam.width = (int)values[i*2 + 1]; break;
						case LEFT:   params.leftMargin = (int)values[i*2 + 1]; break;
						case RIGHT:  params.rightMargin = (int)values[i*2 + 1]; break;
						case TOP:	 params.topMargin = (int)values[i*2 + 1]; break;
						case BOTTOM: params.bottomMargin = (int)values[i*2 + 1]; break;
						case HORIZONTAL:
							axisValue = (int)values[i*2 + 1];
							params.leftMargin = axisValue;
							params.rightMargin = -axisValue;
							break;
						case VERTICAL:
							axisValue = (int)values[i*2 + 1];
							params.topMargin = axisValue;
							params.bottomMargin = -axisValue;
							break;
						case INSET:
							axisValue = (int)values[i*2 + 1];
							params.leftMargin = axisValue;
							params.rightMargin = axisValue;
							params.topMargin = axisValue;
							params.bottomMargin = axisValue;
							break;
						case ALIGN:
							axisValue = (int)values[i*2 + 1];
							// Each edge missing from the mask has its parent rule cleared with 0,
							// so ALIGN replaces all four parent alignments at once: LEFT | TOP
							// pins the top-left corner and drops any right or bottom rule.
							relParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, (axisValue & LEFT) == 0 ? 0 : RelativeLayout.TRUE);
							relParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, (axisValue & RIGHT) == 0 ? 0 : RelativeLayout.TRUE);
							relParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, (axisValue & TOP) == 0 ? 0 : RelativeLayout.TRUE);
							relParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, (axisValue & BOTTOM) == 0 ? 0 : RelativeLayout.TRUE);
							break;
						default:
							// A combined command adds one rule per set bit, each anchored to the
							// sibling id given as the value.
							if ((cmd & ALIGN) != 0) {
								axisValue = (int)values[i*2 + 1];
								if ((cmd & TOP) != 0) relParams.addRule(RelativeLayout.ALIGN_TOP, axisValue); //TOP -> RL.ALIGN_TOP
								if ((cmd & BOTTOM) != 0) relParams.addRule(RelativeLayout.ALIGN_BOTTOM, axisValue); //BOTTOM -> RL.ALIGN_BOTTOM
								if ((cmd & LEFT) != 0) relParams.addRule(RelativeLayout.ALIGN_LEFT, axisValue); //LEFT -> RL.ALIGN_LEFT
								if ((cmd & RIGHT) != 0) relParams.addRule(RelativeLayout.ALIGN_RIGHT, axisValue); //RIGHT -> RL.ALIGN_RIGHT
								if ((cmd & ABOVE)!=0) relParams.addRule(RelativeLayout.ABOVE, axisValue); //ABOVE -> RL.ABOVE
								if ((cmd & BELOW)!=0) relParams.addRule(RelativeLayout.BELOW, axisValue); //BELOW -> RL.BELOW
							}
					}
				}
				view.requestLayout();
			} else {
				int cmd = (int) values[0];
				switch(cmd){
					case WIDTH: 	return layoutParam.width;
					case HEIGHT: 	return layoutParam.height;
					case LEFT: 		return params.leftMargin;
					case RIGHT: 	return params.rightMargin;
					case TOP: 		return params.topMargin;
					case BOTTOM: 	return params.bottomMargin;
				}
			}
		}catch(NullPointerException exception){
			// Pairs before the failing command were already applied, but requestLayout is not
			// reached.
			return 0;
		}
		return 0;
	}

	// Runs the handler once after the next global layout: the listener removes itself before
	// calling it, using the removal method name that matches the API level.
	public static void onLayout(final View view, final OnLayoutHandler handler) {
		ViewTreeObserver vto = view.getViewTreeObserver();
		vto.addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { view.getViewTreeObserver().removeOnGlobalLayoutListener(this); }
				else { view.getViewTreeObserver().removeGlobalOnLayoutListener(this); }
				handler.action();
			}});
	}

	// Each method returns whether the event is consumed, and the defaults consume nothing; a
	// handler whose down() returns false gets no more events of that gesture.
	public static class TouchHandler{
		private boolean
				raw, blocker;
		private float offsetX, offsetY;

		public TouchHandler() {}
		/**
		 * Switches to raw mode, where single-pointer positions come from screen coordinates plus
		 * dx and dy.
		 */
		public TouchHandler(float dx, float dy) {
			raw = true;
			offsetX = dx;
			offsetY = dy;
		}
		/**
		 * A true blocker swallows all touches on the view without calling any callback.
		 */
		public TouchHandler(boolean blocker) {
			this.blocker = blocker;
		}
		public boolean down( float x, float y ) { return false; }
		public boolean move( float x, float y ) { return false; }
		public boolean pdown(int pointerCount, int i, float[] x, float[] y) { return false; }
		public boolean move (int pointerCount, int i, float[] x, float[] y) { return false; }
		public boolean pup(  int pointerCount, int i, float[] x, float[] y) { return false; }
		public boolean up( boolean cancel, float x, float y ) {  return false; }
	}
}
