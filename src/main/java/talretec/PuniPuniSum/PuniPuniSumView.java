/*
 * A touch-driven addition quiz, drawn on a SurfaceView by a worker thread that surfaceCreated
 * starts. run() loops over the scene value: logo, title, a three-message opening shown while the
 * stored "times" preference is still T_FIRST, a start prompt, then questions that repeat until a
 * wrong answer, the score, and a touch back to the title. onTouchEvent runs on the UI thread and
 * sets key. In the answer scene it also sets scene, entered, redraw and the digit fields through
 * enterDigit and removeDigit, which the run loop polls every 200 ms. Title music loops through
 * onCompletion until bgmStop releases the player.
 */
package talretec.PuniPuniSum;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Random;

/**
 * Single view that runs the whole game as a scene state machine on its own thread, with touches
 * from the UI thread steering it through the shared fields key, scene, entered and redraw.
 */
public class PuniPuniSumView extends SurfaceView implements SurfaceHolder.Callback, Runnable, MediaPlayer.OnCompletionListener{
/**
 * Digit keys equal their digit's value, so enterDigit can store key directly as a digit.
 */
public static final int K_0 = 0;
public static final int K_1 = 1;
public static final int K_2 = 2;
public static final int K_3 = 3;
public static final int K_4 = 4;
public static final int K_5 = 5;
public static final int K_6 = 6;
public static final int K_7 = 7;
public static final int K_8 = 8;
public static final int K_9 = 9;
public static final int K_NONE = -1;
/**
 * Enter and back use values outside 0 to 9, so they can never be taken for a digit.
 */
public static final int K_ENTER = 100;
public static final int K_BACK = 101;

/**
 * Values stored under the "times" preference; the title scene uses them to choose whether the
 * opening is shown.
 */
public static final int T_FIRST = 0;
public static final int T_PAST = 1;

//--------------------------------------
static private final int S_LOGO = 0;
static private final int S_TITLE = 1;
static private final int S_OPENING = 2;
static private final int S_WAIT0 = 3;
static private final int S_QUESTIONS = 4;
static private final int S_WAIT = 5;
static private final int S_VERDICT = 6;
static private final int S_TRUE = 7;
static private final int S_MISTAKE = 8;
static private final int S_RESULT = 9;
static private final int S_RANKING = 10;
//--------------------------------------

private SurfaceHolder holder;
private Graphics g;
private Thread thread;

private MediaPlayer player;

private static Random rand = new Random();

/**
 * Surface size, measured when the run thread starts and used for layout and touch areas.
 */
private int w, h;
private Bitmap[] bmp = new Bitmap[7];

private int scene;

private Context context;

/**
 * Last touch position, shown only in the answer screen's top-left status line.
 */
private int x, y;
/**
 * 100 marks a digit not entered yet; the answer loop turns it into 0 before computing ans.
 */
private int ans, ans1, ans10;
public int times;
/**
 * Written by touches, and reset to K_NONE by the run thread before each wait so that earlier
 * touches are dropped.
 */
private int key;
/**
 * Together these count the entered digits (none, one or two); a third digit is ignored.
 */
private boolean ans10Lock = false;
private boolean ans1Lock = false;
private int r1, r2, sum;
private String ansStr;
/**
 * redraw asks the answer loop to repaint; entered is set only by the enter button.
 */
private boolean redraw = true;
private boolean entered = false;

/**
 * Correct answers since the start prompt; it is reset there and shown on the result screen.
 */
private int score = 0;

//--------------------------------------

public PuniPuniSumView(Context context){
	super(context);

	Resources r = getResources();
	
	// Index 0 is drawn by the logo scene and 1 by the title; 2 to 6 are drawn by view5Bmps, with 4
	// to 6 matching the keypad, enter and back touch areas.
	bmp[0] = BitmapFactory.decodeResource(r, R.drawable.img000);
	bmp[1] = BitmapFactory.decodeResource(r, R.drawable.img001);
	bmp[2] = BitmapFactory.decodeResource(r, R.drawable.img002);
	bmp[3] = BitmapFactory.decodeResource(r, R.drawable.img003);
	bmp[4] = BitmapFactory.decodeResource(r, R.drawable.img004);
	bmp[5] = BitmapFactory.decodeResource(r, R.drawable.img005);
	bmp[6] = BitmapFactory.decodeResource(r, R.drawable.img006);
	
	holder = getHolder();
	holder.addCallback(this);
	g = new Graphics(holder);
	
	setFocusable(true);
	requestFocus();
	
	// A null player makes the first bgmStop do nothing.
	player = null;

}

public void surfaceCreated(SurfaceHolder holder){
	// Each new surface gets a new thread; replacing the field makes any older thread stop at its
	// next check.
	thread = new Thread(this);
	thread.start();
}

public void surfaceDestroyed(SurfaceHolder holder){
	// Clearing the field ends the run loop when it next checks it: between scenes, or while a
	// scene waits for a touch.
	thread = null;
}

public void surfaceChanged(SurfaceHolder holder, int format, int w, int h){
	
}

public void run(){
	
	w = getWidth();
	h = getHeight();

	// A surface created again replaces the field, so this thread ends at its next check.
	while(thread == Thread.currentThread()){
		switch(scene){
		
		case S_LOGO: //--------------------------------------------------------------
			g.lock();
			viewDeleter();
			g.drawBitmap(bmp[0], w / 2 - 100, h / 2 - 100);
			g.unlock();
			
			// Fixed 2 s logo, then the title; touches are not read in this scene.
			sleep(2000);
			
			scene = S_TITLE;

			break; //--------------------------------------------------------------
		case S_TITLE:  //--------------------------------------------------------------
			SharedPreferences  spInst = PreferenceManager.getDefaultSharedPreferences(getContext());
			SharedPreferences.Editor editor = spInst.edit();

			g.lock();
			viewDeleter();
			g.drawBitmap(bmp[1], w / 2 - 150, h / 2 - 75);
			g.setFontSize(20);
			g.setColor(Color.rgb(0,0,0));
			g.drawString("please touch panel !", w / 2 - 150, h / 2 - 75 + 300);
			g.unlock();

			// bgmPlay stops any earlier player first, so coming back to the title never leaves two
			// tracks playing.
			bgmPlay(0);
			
			// Touches during this pause are discarded, because key is reset right after it.
			sleep(2000);
			
			key = K_NONE;
			// Polls every 200 ms, and leaves run() entirely if the surface thread has been
			// replaced.
			while(key != K_ENTER){ if(thread != Thread.currentThread()) return; sleep(200); }
			
			// The default is the field's current value. On a first launch the field is still 0, so
			// a missing preference reads as T_FIRST.
			times = spInst.getInt("times", times);

			// A stored value other than 0 or 1 matches neither branch, so scene stays S_TITLE and
			// the title repeats.
			if(times == T_FIRST){
				times = T_PAST;
				editor.putInt("times", times).commit();
				scene = S_OPENING;
			} else if(times == T_PAST){
				scene = S_WAIT0;
			}
			break;  //--------------------------------------------------------------
		// Three timed messages; touches here set key, but S_WAIT0 resets it before waiting, so
		// they cannot skip anything.
		case S_OPENING:
			g.lock();
			viewDeleter();
			g.drawBitmap(bmp[2], w / 2 - 100, 80); //message window
			g.drawBitmap(bmp[3], w / 2 - 85, 250); //ONyuru
			g.setFontSize(18);
			g.setColor(Color.rgb(0,0,0));
			g.drawString("はじめまして。", w / 2 - 100 + 10, 80 + 30);
			g.drawString("私の名前はオニール", w / 2 - 100 + 10, 80 + 55);
			g.drawString("です。", w / 2 - 100 + 10, 80 + 80);
			g.unlock();
			
			sleep(2000);

			g.lock();
			viewDeleter();
			g.drawBitmap(bmp[2], w / 2 - 100, 80); //message window
			g.drawBitmap(bmp[3], w / 2 - 85, 250); //ONyuru
			g.setFontSize(18);
			g.setColor(Color.rgb(0,0,0));
			g.drawString("プニールは足し算が", w / 2 - 100 + 10, 80 + 30);
			g.drawString("得意です。", w / 2 - 100 + 10, 80 + 55);
			g.unlock();
			
			sleep(2000);

			g.lock();
			viewDeleter();
			g.drawBitmap(bmp[2], w / 2 - 100, 80); //message window
			g.drawBitmap(bmp[3], w / 2 - 85, 250); //ONyuru
			g.setFontSize(18);
			g.setColor(Color.rgb(0,0,0));
			g.drawString("足し算で私に勝て", w / 2 - 100 + 10, 80 + 30);
			g.drawString("ますか？", w / 2 - 100 + 10, 80 + 55);
			g.drawString("勝負してみましょう。", w / 2 - 100 + 10, 80 + 80);
			g.unlock();
			
			sleep(2000);
			
			scene = S_WAIT0;
			break;
		case S_WAIT0:
			// Stops the title music; from here on no music plays until the title comes back.
			bgmStop();
			
			g.lock();
			viewDeleter();
			g.drawBitmap(bmp[2], w / 2 - 100, 80); //message window
			g.drawBitmap(bmp[3], w / 2 - 85, 250); //ONyuru
			g.setFontSize(18);
			g.setColor(Color.rgb(0,0,0));
			g.drawString("if touch, start game.", w / 2 - 100 + 10, 80 + 30);
			g.unlock();
			
			key = K_NONE;
			while(key != K_ENTER){ if(thread != Thread.currentThread()) return; sleep(200); }

			score = 0;
			scene = S_QUESTIONS;
			break;
		case S_QUESTIONS: //--------------------------------------------------------------
			ans = 100;
			ans10 = 100;
			ans1 = 100;
			ans10Lock = false;
			ans1Lock = false;
			entered = false;
			redraw = true;
			
			// Operands are 0 to 48, so the sum is at most 96 and always fits the two-digit answer
			// entry.
			r1 = rand(49);
			r2 = rand(49);
			sum = r1 + r2;
			
			g.lock();
			viewDeleter();
			view5Bmps();
			g.setFontSize(20);
			g.setColor(Color.rgb(0,0,0));
			g.drawString(r1 + "+" + r2 + "=", w / 2 - 100 + 10, 80 + 30);
			ansStr = "00";
			g.drawString(ansStr, w / 2 - 100 + 10, 80 + 55);
			g.unlock();
			
			key = K_NONE;
			
			scene = S_WAIT;
			break; //--------------------------------------------------------------
		case S_WAIT: //--------------------------------------------------------------
			// The run thread does not change scene here; the enter touch has already set S_VERDICT
			// by the time this loop ends.
			key = K_NONE;
			
			// redraw the answer whenever a touch has changed it, until enter is pressed and the
			// answer is drawn
			while((!entered || redraw) && thread == Thread.currentThread()){
				if(redraw){
					// Example: after typing 4, ans1 is 4 and ans10 turns from 100 to 0, giving 4;
					// typing 7 then shifts it to ans10 4, ans1 7, giving 47.
					if(ans10 == 100) ans10 = 0;
					if(ans1 == 100) ans1 = 0;
					// The sum is computed before the string is joined, so a single digit shows as
					// "4", not "04".
					ansStr = ans10*10+ans1 + "";
					ans = ans10*10+ans1;
					
					g.lock();
					viewDeleter();
					view5Bmps();
					g.setFontSize(20);
					g.setColor(Color.rgb(0,0,0));
					g.drawString(r1 + "+" + r2 + "=", w / 2 - 100 + 10, 80 + 30);
					g.drawString(x + "," + y + "," + key + "," + ans + "," + ans10 + "," + ans1, 0, 20);
					g.drawString(ansStr, w / 2 - 100 + 10, 80 + 55);
					g.unlock();
					
					redraw = false;
				}
				sleep(200);
			}
			
			break; //--------------------------------------------------------------
		case S_VERDICT: //--------------------------------------------------------------
			// The two branches cover every case, so a verdict always leaves this scene after one
			// pass.
			if(ans == sum){
				scene = S_TRUE;
			} else if(ans != sum){
				scene = S_MISTAKE;
			}
			break; //--------------------------------------------------------------
		case S_TRUE: //--------------------------------------------------------------
			score++;
			
			g.lock();
			viewDeleter();
			view5Bmps();
			g.setFontSize(30);
			g.setColor(Color.rgb(0,0,0));
			g.drawString("正解！", w / 2 - 100 + 10, 80 + 30);
			g.unlock();
			
			sleep(3000);
			
			// Correct answers chain into a new question; only a mistake reaches the result.
			scene = S_QUESTIONS;
			break; //--------------------------------------------------------------
		case S_MISTAKE: //--------------------------------------------------------------
			g.lock();
			viewDeleter();
			view5Bmps();
			g.setFontSize(18);
			g.setColor(Color.rgb(0,0,0));
			g.drawString("残念！不正解です。", w / 2 - 100 + 10, 80 + 30);
			g.unlock();
			
			sleep(3000);
			
			scene = S_RESULT;
			break; //--------------------------------------------------------------
		case S_RESULT: //--------------------------------------------------------------
			g.lock();
			viewDeleter();
			g.drawBitmap(bmp[2], w / 2 - 100, 80); //message window
			g.drawBitmap(bmp[3], w / 2 - 85, 250); //ONyuru
			g.setFontSize(18);
			g.setColor(Color.rgb(0,0,0));
			g.drawString("結果は" + score + "問正解！！", w / 2 - 100 + 10, 80 + 30);
			g.unlock();
			
			sleep(2000);
		
			scene = S_RANKING;
			break;
		case S_RANKING: //--------------------------------------------------------------
			
			key = K_NONE;
			while(key != K_ENTER){ if(thread != Thread.currentThread()) return; sleep(200); }
			// Any touch returns to the title, which plays the music again and reads the preference
			// once more.
			scene = S_TITLE;
			
			break; //--------------------------------------------------------------
		}

	}
}

//-----

public boolean onTouchEvent(MotionEvent event){
	int touchX = (int)event.getX();
	int touchY = (int)event.getY();
	
	// Stored for every action type; only ACTION_DOWN changes game state.
	x = touchX;
	y = touchY;
	
	if(event.getAction() == MotionEvent.ACTION_DOWN){
		switch(scene){
		case S_TITLE:
			key = K_ENTER;
			break;
		case S_OPENING:
			key = K_ENTER;
			break;
		case S_WAIT0:
			key = K_ENTER;
			break;
		case S_WAIT: //--------------------------------------------------------------
			// Every touch clears entered, so the answer loop ends only if this touch is on the
			// enter button.
			entered = false;
			key = K_NONE;
			
			// Enter area: 200 by 100 at (20, h-120), matching bmp[5]. Keypad: five 68 px columns
			// from w/2-170, with rows at y 460 (digits 0 to 4) and 528 (5 to 9).
			if(touchX >= 20 && touchX < 20 + 200 && touchY >= h - 120 && touchY < h - 120 + 100){
				key = K_ENTER;
				scene = S_VERDICT;
				entered = true;
			} else if(touchX >= w / 2 - 170 && touchX < w / 2 - 170 + 68){ // 0 5
				if(touchY >= 460 && touchY < 460 + 68){
					key = K_0;
					enterDigit();
				} else if(touchY >= 528 && touchY < 528 + 68){
					key = K_5;
					enterDigit();
				}
			} else if(touchX >= w / 2 - 170 + 68 && touchX < w / 2 - 170 + 136){ // 1 6
				if(touchY >= 460 && touchY < 460 + 68){
					key = K_1;
					enterDigit();
				} else if(touchY >= 528 && touchY < 528 + 68){
					key = K_6;
					enterDigit();
				}
			} else if(touchX >= w - 220 && touchX < w - 220 + 200 && touchY >= h - 120 && touchY < h - 120 + 100){
				key = K_BACK;
				removeDigit();
			} else if(touchX >= w / 2 - 170 + 136 && touchX < w / 2 - 170 + 204){ // 2 7
				if(touchY >= 460 && touchY < 460 + 68){
					key = K_2;
					enterDigit();
				} else if(touchY >= 528 && touchY < 528 + 68){
					key = K_7;
					enterDigit();
				}
			} else if(touchX >= w / 2 - 170 + 204 && touchX < w / 2 - 170 + 272){ // 3 8
				if(touchY >= 460 && touchY < 460 + 68){
					key = K_3;
					enterDigit();
				} else if(touchY >= 528 && touchY < 528 + 68){
					key = K_8;
					enterDigit();
				}
			} else if(touchX >= w / 2 - 170 + 272 && touchX < w / 2 - 170 + 340){ // 4 9
				if(touchY >= 460 && touchY < 460 + 68){
					key = K_4;
					enterDigit();
				} else if(touchY >= 528 && touchY < 528 + 68){
					key = K_9;
					enterDigit();
				}
			}
			
			// Set for any touch, including one outside every button, which causes a harmless
			// repaint.
			redraw = true;
			
			break; //--------------------------------------------------------------
		case S_RANKING:
			key = K_ENTER;
			break;
		}
	}
	return true;
}

// enters the pressed digit as the ones digit, shifting the previous one into the tens
public void enterDigit(){
	// The first digit fills the ones slot; the second shifts it into the tens. Once both locks are
	// set, further digits change nothing.
	if(!ans1Lock){
		ans1 = key;
		ans1Lock = true;
				
	}else if(!ans10Lock){
		ans10 = ans1;
		ans1 = key;
		ans10Lock = true;
	}
}

// removes the last entered digit
public void removeDigit(){
	// Undo in reverse order: with two digits, the tens digit moves back to ones; with one digit,
	// ones goes back to the 100 marker.
	if(ans10Lock){
		ans1 = ans10;
		ans10 = 100;
		ans10Lock = false;
	} else if(ans1Lock){
		ans1 = 100;
		ans1Lock = false;
	}
}

//-----

public void bgmPlay(int bgmNumber){
	// Only bgmNumber 0 creates a player. Any failure, including a null player from another number,
	// is absorbed by the catch.
	try{
		bgmStop();
		
		if(bgmNumber == 0) player = MediaPlayer.create(getContext(), R.raw.bgm000);
		
		player.seekTo(0);
		player.start();
		// The completion callback restarts the track, so the music loops until bgmStop.
		player.setOnCompletionListener(this);
	} catch (Exception e) {}
}

public void bgmStop(){
   try {
      if(player != null){
    	  player.stop(); 
    	  // The listener is cleared before release, so no completion callback reaches a released
    	  // player.
    	  player.setOnCompletionListener(null);
    	  player.release();
    	  player = null;
      }
   } catch (Exception e) {}
}

public void onCompletion(MediaPlayer mediaPlayer){
   // Uses the field rather than the argument; both are the same player while it is playing.
   player.seekTo(0);
   player.start(); 
}

//-----

private void rankingView(){
	
}

//-----

private void viewDeleter(){
	// Clears the whole surface to white before each frame is drawn.
	g.setColor(Color.rgb(255,255,255));
	g.fillRect(0,0, w,h);
}

private void view5Bmps(){
	g.drawBitmap(bmp[2], w / 2 - 100, 80); //message window
	g.drawBitmap(bmp[3], w / 2 - 85, 250); //ONyuru
	g.drawBitmap(bmp[4], w / 2 - 170, 460);
	// Enter and back buttons, placed at the corners that onTouchEvent tests.
	g.drawBitmap(bmp[5], 20, h - 120);
	g.drawBitmap(bmp[6], w - 220, h - 120);
}

private void sleep(int time){
	try{
		// Interruptions are ignored, so a sleep may end early without any signal.
		Thread.sleep(time);
	} catch(Exception e) {}
}

// non-negative random number below num
public static int rand(int num){
    // The unsigned shift clears the sign bit before the remainder, so the result lies in 0 to
    // num-1, for example 0 to 48 for rand(49).
    return (rand.nextInt() >>> 1) % num;
}

} //-----------------------------------------------------------------------------------
