/*
 * A Tetris game screen. willOpen lays out four touch buttons and a TetrisView in the space left
 * over, and start sets the navigation buttons and begins a game. TetrisView keeps a grid of cells,
 * stored column by column, where 0 is empty and 1 or 2 is a settled color, plus the falling piece
 * and a java.util.Timer that calls tick every 500 ms on a background thread. The buttons move the
 * same piece from the main thread, so every method that changes the piece or grid is synchronized
 * on the view. tick locks a landed piece into the grid, clears full rows, spawns the next piece
 * and hands game over to the main thread through the Handler.
 */
package com.jaltanor.appyou.vc.games;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;

import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.V;
import com.jaltanor.appyou.base.VC;
import com.jaltanor.appyou.data.Img;
import com.jaltanor.appyou.data.Text;
import com.jaltanor.appyou.interfaces.StatsIT;
import com.jaltanor.appyou.utils.Alert;
import com.jaltanor.appyou.utils.AppSettings;
import com.jaltanor.appyou.utils.List;
import com.jaltanor.appyou.utils.W;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class TetrisVC extends VC {
	/**
	 * Created in willOpen after the buttons. Their handlers read this field only when touched, so
	 * it is set by then.
	 */
	private TetrisView tetris;
	
	/**
	 * The handler must be set here before didOpen calls start, because TetrisView.start calls
	 * handler.scoreUpdated at once.
	 */
	@Override
	public void willOpen() {
		//Controls
		V btLeft = new V(C.activity());
		btLeft.setBckg(Img.create(R.drawable.bt_left));
		btLeft.setTouchHandler(new V.TouchHandler() {
			@Override public boolean down(float x, float y) { tetris.goLeft(); return true; }
		});
		layout.addView(btLeft);
		
		V btRight = new V(C.activity());
		btRight.setBckg(Img.create(R.drawable.bt_right));
		btRight.setTouchHandler(new V.TouchHandler() {
			@Override public boolean down(float x, float y) { tetris.goRight(); return true; }
		});
		layout.addView(btRight);
		
		V btRotate = new V(C.activity());
		btRotate.setBckg(Img.create(R.drawable.bt_rotate));
		btRotate.setTouchHandler(new V.TouchHandler() {
			@Override public boolean down(float x, float y) { tetris.doRotate(); return true; }
		});
		layout.addView(btRotate);
		
		V btDown = new V(C.activity());
		btDown.setBckg(Img.create(R.drawable.bt_down));
		btDown.setTouchHandler(new V.TouchHandler() {
			@Override public boolean down(float x, float y) { tetris.goDown(); return true; }
		});
		layout.addView(btDown);
		
		// bs is a quarter of the shorter side. In portrait with a width of 1080 it is 270, and the
		// buttons sit on the bottom row at x 0, 270, 540 and 810 in the order left, rotate, down,
		// right.
		boolean portrait = frame.width < frame.height;
		int bs = (portrait ? frame.width : frame.height) / 4;
		if(portrait) {
			btLeft.l(new double[] {	V.LEFT ,		0 ,			V.TOP , frame.height - bs , V.SIZE , bs });
			btRight.l(new double[] {V.LEFT , bs * 3 ,	V.TOP , frame.height - bs , V.SIZE , bs });
			btRotate.l(new double[] {V.LEFT , bs       , V.TOP , frame.height - bs , V.SIZE , bs });
			btDown.l(new double[] {	V.LEFT , bs * 2 ,	V.TOP , frame.height - bs , V.SIZE , bs });
		}  else {
			// In landscape the buttons fill the two bottom corners two high: left and right in the
			// lowest row, rotate and down above them.
			btLeft.l(new double[] {V.LEFT		, 0				 , V.TOP , frame.height - bs   , V.SIZE , bs});
			btRight.l(new double[] {V.LEFT		, frame.width - bs , V.TOP , frame.height - bs   , V.SIZE , bs});
			btRotate.l(new double[] {V.LEFT  , 0				, V.TOP , frame.height - bs*2 , V.SIZE , bs});
			btDown.l(new double[] {V.LEFT		, frame.width - bs , V.TOP , frame.height - bs*2 , V.SIZE , bs});
		}
		
		
		//TetrisView
		tetris = new TetrisView(C.activity());
		layout.addView(tetris);
		// The game gets whatever the buttons leave: the full width above the button row in
		// portrait, or the middle strip between the two button columns in landscape. This must
		// happen before any start, since start reads the size set here.
		tetris.setGameFrame(portrait ? 0 : bs , 0 ,
										portrait ? frame.width : frame.width - bs * 2 ,
										portrait ? frame.height - bs : frame.height );
		tetris.handler = new TetrisView.Handler() {
			@Override
			public void scoreUpdated() {
				// Reached directly from TetrisView.start and, after a cleared row, through
				// C.runOnMain from the timer thread.
				C.navTitle().setText(Integer.toString(tetris.score));
			}
			
			@Override
			public void gameIsOver() {
				// Takes the place of the Pause button, so a finished game can only be restarted
				// from here.
				C.navButtonRight("New game" , new C.NavButtonHandler() {
					@Override protected void onClick() { TetrisVC.this.start(); }
				});
			}
		};
	}

	@Override
	public void didOpen() {
		StatsIT.reportProcess("EASTER_EGG" , "Tetris");
		start();
	}

	@Override
	public void didClose() {
		// Cancels the tick timer so no move happens after the screen closes.
		tetris.stop();
		C.navTitle().setNone();
	}

	@Override
	public boolean back() {
		C.close(this);
		return true;
	}
	
	/**
	 * Runs for the first game and for each "New game" chosen after game over, resetting the Pause
	 * button that gameIsOver replaced.
	 */
	private void start() {
		//Navigation buttons
		C.navButtonLeft(R.drawable.nav_button_3 , new C.NavButtonHandler() {
			@Override protected void onClick() { C.close(TetrisVC.this); }
		});
		
		C.navButtonRight("Pause" , new C.NavButtonHandler() {
			@Override protected void onClick() {
				// Stops ticks before the alert opens so the piece stays put while paused; resume
				// then starts a fresh timer.
				tetris.stop();
				Alert.custom("Tetris" , "Paused" , new String[] {"Resume" , "New game"} , new Alert.ButtonHandler() {
					@Override
					public void action(int buttonIndex) {
						switch(buttonIndex) {
							case 0: tetris.resume(); break;
							case 1: tetris.start(); break;
						}
					}
				});
			}
		});
		
		tetris.start();
	}
	
	
	
	/**
	 * A falling piece made of the pivot cell pos and three more cells p1 to p3, which updatePoints
	 * rebuilds from type and rot. pos.y starts at 0 and only grows, so the pivot is never above
	 * the grid, but other cells can have y of -1 or -2.
	 */
	private static class TetrisBlock {
		private Point pos = new Point();
		private Point p1 = new Point();
		private Point p2 = new Point();
		private Point p3 = new Point();
		/**
		 * type is from 0 to 6, rot from 0 to 3, and color is 1 or 2, never 0, so a settled cell is
		 * never read as empty.
		 */
		private int type;
		private int rot;
		private int color;
		private TetrisBlock(int xPos) {
			Random rand = new Random();
			this.type = rand.nextInt(7);
			this.color = rand.nextInt(2) + 1;
			this.pos.x = xPos;
			this.updatePoints();
		}
		
		/**
		 * Must be called after each change to pos, type or rot. Each cell is placed as an offset
		 * from pos, for example the upright I (rot 1 at pos 5,0) covers (5,1), (5,-1) and (5,-2).
		 */
		private void updatePoints() {
			this.p1.set(this.pos.x , this.pos.y);
			this.p2.set(this.pos.x , this.pos.y);
			this.p3.set(this.pos.x , this.pos.y);
			switch(this.type) {
				//I Type
				case 0: {
						switch(this.rot) {
							case 0: case 2:
								this.p1.x--;
								this.p2.x++;
								this.p3.x += 2;
								break;
							
							case 1: case 3:
								this.p1.y++;
								this.p2.y--;
								this.p3.y -= 2;
							break;
						}
					} break;
					
				//J Type
				case 1: {
						switch(this.rot) {
							case 0:
								this.p1.x--;
								this.p2.x++;
								this.p3.x--;
								this.p3.y--;
								break;
							
							case 1:
								this.p1.y--;
								this.p2.y++;
								this.p3.x++;
								this.p3.y--;
								break;
								
							case 2:
								this.p1.x--;
								this.p2.x++;
								this.p3.x++;
								this.p3.y++;
								break;
								
							case 3:
								this.p1.y--;
								this.p2.y++;
								this.p3.x--;
								this.p3.y++;
								break;
						}
					} break;
					
				//L Type
				case 2: {
						switch(this.rot) {
							case 0:
								this.p1.x--;
								this.p2.x++;
								this.p3.x++;
								this.p3.y--;
								break;
							
							case 1:
								this.p1.y--;
								this.p2.y++;
								this.p3.x++;
								this.p3.y++;
								break;
								
							case 2:
								this.p1.x--;
								this.p2.x++;
								this.p3.x--;
								this.p3.y++;
								break;
								
							case 3:
								this.p1.y--;
								this.p2.y++;
								this.p3.x--;
								this.p3.y--;
								break;
						}
					} break;
					
				//T Type
				case 3: {
						switch(this.rot) {
							case 0:
								this.p1.x--;
								this.p2.x++;
								this.p3.y--;
								break;
							
							case 1:
								this.p1.y--;
								this.p2.y++;
								this.p3.x++;
								break;
								
							case 2:
								this.p1.x--;
								this.p2.x++;
								this.p3.y++;
								break;
								
							case 3:
								this.p1.y--;
								this.p2.y++;
								this.p3.x--;
								break;
						}					
					} break;
				
				//Z Type
				case 4: {
						switch(this.rot) {
							case 0: case 2:
								this.p1.y--;
								this.p2.x--;
								this.p2.y--;
								this.p3.x++;
								break;
								
							case 1: case 3:
								this.p1.x++;
								this.p2.x++;
								this.p2.y--;
								this.p3.y++;
								break;
						}					
					} break;
				
				//S Type
				case 5: {
						switch(this.rot) {
							case 0: case 2:
								this.p1.y--;
								this.p2.x--;
								this.p3.x++;
								this.p3.y--;
								break;
								
							case 1: case 3:
								this.p1.x++;
								this.p2.x++;
								this.p2.y++;
								this.p3.y--;
								break;
						}					
					} break;
				
				//O Type
				case 6: {
						// The square has a single shape, so rot is ignored.
						this.p1.y--;
						this.p2.x++;
						this.p3.x++;
						this.p3.y--;
					} break;
			}
		}
	}
	

	
	private static class TetrisView extends View implements W {
		//W
		private Canvas canvas;
		@Override public Canvas getCanvas() { return this.canvas; }
		@Override public W.State getState() { return W.State.ATTACHED; }
		
		
		//TetrisView
		private Paint paint = new Paint();
		private Size size;
		private Timer timer;
		/**
		 * Indexed level.get(x).get(y): the outer list has one column per x, each holding
		 * levelSize.h cells counted from the top.
		 */
		private List<List<Integer>> level;
		private TetrisBlock block;
		/**
		 * Scratch copy of the x or y that the last move changed, used to undo it when blockPosOk
		 * fails.
		 */
		private int blockOldPos;
		private Size levelSize;
		private Point levelPos;
		private int score;
		private boolean gameIsOver;
		private Handler handler;
		private Text txGameOver = new Text("Game over!" , C.GRAY , C.sp(20) , true);
		private Text txScore = new Text("" , C.GRAY , C.sp(20) , true);
		private Text txHighScore = new Text("" , C.GRAY , C.sp(20) , true);
		
		private interface Handler {
			public void scoreUpdated();
			public void gameIsOver();
		}
		
		private TetrisView(Context context) { super(context); }
		
		/**
		 * Keeps the size for layout of the grid and drawing, then positions the view inside the
		 * screen.
		 */
		private void setGameFrame(int x , int y , int width , int height) {
			this.size = new Size(width , height);
			V.l(this , new double[] {V.LEFT , x , V.TOP , y , V.WIDTH , width , V.HEIGHT , height});
		}
		
		private void start() {
			this.score = 0;
			this.handler.scoreUpdated();
			this.gameIsOver = false;
			// Whole 32 dp cells that fit. With a width of 1080 and 96 pixels per cell this gives
			// 11 columns, and the leftover 24 pixels are split so levelPos.x is 12, centering the
			// grid.
			this.levelSize = new Size((int)Math.floor(this.size.w / C.dp(32)) ,
																(int)Math.floor(this.size.h / C.dp(32)));
			this.levelPos = new Point((this.size.w - this.levelSize.w * C.dp(32)) / 2 ,
																(this.size.h - this.levelSize.h * C.dp(32)) / 2);
			
			this.level = new List<List<Integer>>(this.levelSize.w);
			for(int x = 0 ; x < this.levelSize.w ; x++) {
				this.level.add(new List<Integer>(this.levelSize.h));
				for(int y = 0 ; y < this.levelSize.h; y++) this.level.get(x).add(0);
			}
				
			// Spawns at the middle column: 11 columns give x 5.
			this.block = new TetrisBlock((this.levelSize.w - 1) / 2);
			
			invalidate();
			// Creates a new timer without cancelling an old one. Each caller here stops or cancels
			// the previous timer first; otherwise two timers would tick together and the piece
			// would fall twice as fast.
			resume();
		}
		
		private void stop() {
			if(this.timer != null) {
				this.timer.cancel();
				this.timer = null;
			}
		}
		
		private void resume() {
			this.timer = new Timer();
			// A delay of 0 means the first tick comes straight away, including right after a
			// resume.
			this.timer.schedule(new TimerTask() {
				@Override
				public void run() { tick(); }
			} , 0 , 500);
		}
		
		private void goLeft() { go(-1); }
		private void goRight() { go(1); }
		
		/**
		 * Moves sideways by units and puts x back if any cell would leave the grid or hit a
		 * settled cell.
		 */
		private synchronized void go(int units) {
			if(this.block == null) return;
			this.blockOldPos = this.block.pos.x;
			this.block.pos.x += units;
			this.block.updatePoints();
			if(!blockPosOk()) {
				this.block.pos.x = this.blockOldPos;
				this.block.updatePoints();
			}
			invalidate();
		}
		
		/**
		 * Hard drop: steps down until the position fails, then returns to the last good y held in
		 * blockOldPos. The piece is not locked here; the next tick finds it cannot fall and
		 * settles it.
		 */
		private synchronized void goDown() {
			if(this.block == null) return;
			do {
				this.blockOldPos = this.block.pos.y;
				this.block.pos.y++;
				this.block.updatePoints();
			} while(blockPosOk());
			this.block.pos.y = this.blockOldPos;
			this.block.updatePoints();
			invalidate();
		}
		
		/**
		 * Turns to the next of the four states and, if that does not fit, tries shifting x by -1,
		 * +1 and -2 before restoring both x and the old rotation.
		 */
		private synchronized void doRotate() {
			if(this.block == null) return;
			this.block.rot = C.loopNum(this.block.rot + 1 , 4);
			this.block.updatePoints();
			if(!blockPosOk()) {
				this.blockOldPos = this.block.pos.x;
				this.block.pos.x--;
				this.block.updatePoints();
				if(!blockPosOk()) {
					this.block.pos.x += 2;
					this.block.updatePoints();
					if(!blockPosOk()) {
						this.block.pos.x -= 3;
						this.block.updatePoints();
						if(!blockPosOk()) {
							this.block.pos.x += 2;
							this.block.updatePoints();
							if(!blockPosOk()) {
								this.block.pos.x = this.blockOldPos;
								this.block.rot = C.loopNum(this.block.rot - 1 , 4);
								this.block.updatePoints();
							}
						}
					}
				}
			}
			invalidate();
		}
		
		private boolean blockPosOk() {
			// The y limits and x range are tested before each get, and && stops at the first
			// false, so no index goes out of range. Cells above the top are allowed but are
			// checked against row 0, so a piece entering the grid still collides with a filled top
			// row.
			return this.block.pos.y < this.levelSize.h &&
						 this.block.p1.y < this.levelSize.h &&
						 this.block.p2.y < this.levelSize.h &&
						 this.block.p3.y < this.levelSize.h &&
						 
						 this.block.pos.x >= 0 &&
						 this.block.pos.x < this.levelSize.w &&
						 this.level.get(this.block.pos.x).get(Math.max(0 , this.block.pos.y)) <= 0 &&
						 
						 this.block.p1.x >= 0 &&
						 this.block.p1.x < this.levelSize.w &&
						 this.level.get(this.block.p1.x).get(Math.max(0 , this.block.p1.y)) <= 0 &&
						 
						 this.block.p2.x >= 0 &&
						 this.block.p2.x < this.levelSize.w &&
						 this.level.get(this.block.p2.x).get(Math.max(0 , this.block.p2.y)) <= 0 &&
					
						 this.block.p3.x >= 0 &&
						 this.block.p3.x < this.levelSize.w &&
						 this.level.get(this.block.p3.x).get(Math.max(0 , this.block.p3.y)) <= 0;
		}
		
		/**
		 * Runs on the Timer thread, so redraw uses postInvalidate and handler calls are posted
		 * with C.runOnMain. Synchronized with the controls, which move the same piece on the main
		 * thread.
		 */
		private synchronized void tick() {
			// A tick that waited while gameOver ran finds no piece.
			if(this.block == null) return;
			//Block goes down
			this.blockOldPos = this.block.pos.y;
			// A piece that cannot move down one row has landed.
			this.block.pos.y++;
			this.block.updatePoints();
			
			//Check if block colide with other block in Y
			if(!blockPosOk()) {
				this.block.pos.y = this.blockOldPos;
				this.block.updatePoints();
				
				//Mark level as block
				this.level.get(this.block.pos.x).set(this.block.pos.y , this.block.color);
				// Cells still above the top are not written. pos.y is never negative, so the pivot
				// is always written.
				if(this.block.p1.y >= 0) this.level.get(this.block.p1.x).set(this.block.p1.y , this.block.color);
				if(this.block.p2.y >= 0) this.level.get(this.block.p2.x).set(this.block.p2.y , this.block.color);
				if(this.block.p3.y >= 0) this.level.get(this.block.p3.x).set(this.block.p3.y , this.block.color);
				
				//Check level rows and subtrat other level lines
				for(int y = 0 ; y < this.levelSize.h ; y++) {
					// Rows are scanned from top to bottom. After a clear, row y holds the old row
					// y-1, which was already found not full, so no full row is missed. Two full
					// rows at 18 and 19 are cleared one after the other and add 2 to the score.
					boolean fullLine = true;
					for(int x = 0 ; x < this.levelSize.w ; x++) {
						if(this.level.get(x).get(y) == 0) {
							fullLine = false;
							break;
						}
					}
					// Every row above y moves down one, then row 0 is emptied.
					if(fullLine) {
						//Roll the level
						for(int cy = y ; cy > 0 ; cy--)
							for(int x = 0 ; x < this.levelSize.w ; x++)
								this.level.get(x).set(cy , this.level.get(x).get(cy - 1));
						//Add a blank top line
						for(int x = 0 ; x < this.levelSize.w ; x++) this.level.get(x).set(0 , 0);
						
						//Add score
						this.score++;
						// The timer thread must not touch views, so the title update runs on the
						// main thread.
						C.runOnMain(new Runnable() {
							@Override
							public void run() { handler.scoreUpdated(); }
						});
					}
				}
				
				//Create new block
				this.block = new TetrisBlock((this.levelSize.w - 1) / 2);
				
				//Check if load position is ok
				if(!blockPosOk()) {
					//Game over!
					C.runOnMain(new Runnable() {
						@Override
						public void run() { gameOver(); }
					});
				}
			}
			
			// postInvalidate because this runs off the main thread.
			postInvalidate();
		}
		
		private synchronized void gameOver() {
			// Stopped by a pause or a close before this ran: a resumed game ends on its next tick.
			if(this.timer == null) return;
			this.timer.cancel();
			// With no piece, the controls and any waiting tick return at once, and onDraw shows
			// only the grid and the overlay.
			this.block = null;
			this.gameIsOver = true;
			
			//Save score
			int highestScore = AppSettings.getInt("gameScoreTetris" , 0);
			// The best score is kept in AppSettings under "gameScoreTetris" and updated only when
			// beaten, so an equal score leaves it alone.
			if(this.score > highestScore) {
				highestScore = this.score;
				AppSettings.set("gameScoreTetris" , highestScore);
			}
			this.txScore.setString(C.SF("Your score is: %d" , this.score));
			this.txHighScore.setString(C.SF("Your highest score is: %d" , highestScore));
			
			//Redraw
			invalidate();
			this.handler.gameIsOver();
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// Kept so getCanvas can give the canvas to Text.draw and rect while this draw runs.
			this.canvas = canvas;

			//Clear
			rect(0 , 0 , this.size.w , this.size.h , C.WHITE , 0);
			
			// Before the first start there is no grid, so only the white background is drawn.
			if(this.level == null) return;
			
			//Level blocks
			for(int x = 0 ; x < this.levelSize.w ; x++)
				for(int y = 0 ; y < this.levelSize.h ; y++) {
					int color = this.level.get(x).get(y);
					if(color != 0) drawBlock(x , y , this.level.get(x).get(y));
				}
			
			//Current block
			if(this.block != null) {
				drawBlock(this.block.pos.x , this.block.pos.y , this.block.color);
				// Cells above the grid are skipped, as when the grid was marked.
				if(this.block.p1.y >= 0) drawBlock(this.block.p1.x , this.block.p1.y , this.block.color);
				if(this.block.p2.y >= 0) drawBlock(this.block.p2.x , this.block.p2.y , this.block.color);
				if(this.block.p3.y >= 0) drawBlock(this.block.p3.x , this.block.p3.y , this.block.color);
			}
			
			//Game over
			if(this.gameIsOver) {
				// White at alpha 230 of 255 fades the board behind the three lines of text.
				rect(0 , 0 , this.size.w , this.size.h , 0xE6FFFFFF , 0);
				this.txGameOver.draw(this , this.size.w / 2 , this.size.h / 2 - C.sp(20));
				this.txScore.draw(this , this.size.w / 2 , this.size.h / 2);
				this.txHighScore.draw(this , this.size.w / 2 , this.size.h / 2 + C.sp(20));
			}
		}
		
		/**
		 * Converts a grid cell to pixels and draws a 26 dp outline inset by 3 dp with a 4 dp
		 * stroke, plus a filled 16 dp square inset by 8 dp. Color 1 is pink and any other value
		 * green.
		 */
		private void drawBlock(int xPos , int yPos , int color) {
			int blockColor = color == 1 ? C.PINK : C.GREEN;
			int x = this.levelPos.x + xPos * C.dp(32);
			int y = this.levelPos.y + yPos * C.dp(32);
			rect(	x + C.dp(3) , 
						y + C.dp(3) , 
						C.dp(26) ,
						C.dp(26) , blockColor , C.dp(4));
			rect(	x + C.dp(8) , 
						y + C.dp(8) , 
						C.dp(16) ,
						C.dp(16) , blockColor , 0);
		}
		
		/**
		 * A stroke of 0 fills the rectangle; any other value draws only the outline at that width.
		 */
		private void rect(int x , int y , int width , int height , int color , int stroke) {
			if(stroke == 0) {
				this.paint.setStyle(Paint.Style.FILL);
			} else {
				this.paint.setStyle(Paint.Style.STROKE);
				this.paint.setStrokeWidth(stroke);
			}
			this.paint.setColor(color);
			this.canvas.drawRect(x , y , x + width , y + height, this.paint);
		}
		
		
		private class Size {
			private int w;
			private int h;
			private Size(int w , int h) {
				this.w = w;
				this.h = h;
			}
		}
	}
}
