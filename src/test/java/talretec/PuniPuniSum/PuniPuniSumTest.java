/*
 * Drives the game end to end under Robolectric. A shadow swaps the view's holder for a Screen that
 * records the strings drawn in each posted frame, and the tests fire the surface callbacks and
 * touch events themselves. Frames are read in order through the cursor seen, so each wait looks
 * only at frames newer than the last one it looked at. The game draws on its own thread, so Screen
 * locks its frame list and the tests poll with sleeps and time limits. Each test begins with
 * start, which resets that cursor and raises the surface.
 */
package talretec.PuniPuniSum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs the game from its launcher activity. The tests play the host's part: they create and
 * destroy the surface, and read the screen from the strings each posted frame drew.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp", shadows = PuniPuniSumTest.ShadowScreenView.class)
public class PuniPuniSumTest{

// Hands the view a holder whose canvas draws on a bitmap and records the strings of each frame.
@Implements(SurfaceView.class)
public static class ShadowScreenView extends ShadowSurfaceView{
	/**
	 * One Screen per shadowed view, and start reads it back to watch that view's frames.
	 */
	final Screen screen = new Screen();

	@Implementation
	protected SurfaceHolder getHolder(){
		return screen;
	}
}

static class Screen extends ShadowSurfaceView.FakeSurfaceHolder{
	final List<List<String>> frames = new ArrayList<>();
	List<String> strings;
	/**
	 * Volatile because the drawing thread sets it in lockCanvas while test threads read it to wait
	 * for that thread to start or end.
	 */
	volatile Thread drawer;

	@Override
	public Canvas lockCanvas(){
		drawer = Thread.currentThread();
		// A new list for each lock, so later frames never add to a list that was already posted.
		strings = new ArrayList<>();
		// Each frame gets a new bitmap; the pixels are never checked, only the strings.
		return new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)){
			@Override
			public void drawText(String text, float x, float y, Paint paint){
				strings.add(text);
				super.drawText(text, x, y, paint);
			}
		};
	}

	@Override
	public void unlockCanvasAndPost(Canvas canvas){
		synchronized(frames){
			// Posts the list from the latest lock; a frame with no text is posted as an empty
			// list, which the logo check relies on.
			frames.add(strings);
		}
	}

	List<String> frame(int i){
		synchronized(frames){
			// Null for a frame not yet posted, which ends poll's inner loop.
			return i < frames.size() ? frames.get(i) : null;
		}
	}
}

/**
 * Matches a question such as "12+7=" and captures both addends; question uses matches(), so the
 * whole string must fit.
 */
private static final Pattern QUESTION = Pattern.compile("(\\d+)\\+(\\d+)=");

private PuniPuniSumView view;
private Screen screen;
private int seen;

@Before
public void registerBgm(){
	// Registers media info for the URI the music is loaded from, so the shadow player accepts that
	// source: 1000 ms long, with no preparation delay.
	ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://talretec.PuniPuniSum/" + R.raw.bgm000),
		new ShadowMediaPlayer.MediaInfo(1000, 0));
}

private void start(){
	PuniPuniSum activity = Robolectric.buildActivity(PuniPuniSum.class).setup().get();
	// The view is the only child of the content frame, as setContentView placed it.
	view = (PuniPuniSumView)((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
	screen = ((ShadowScreenView)Shadow.extract(view)).screen;
	// Each start builds a new activity and view, so screen is a fresh Screen with no frames, and
	// the cursor starts over with it.
	seen = 0;
	surface(true);
}

private void surface(boolean created){
	// Iterates over a copy, so a callback that adds or removes callbacks does not upset the loop.
	for(SurfaceHolder.Callback c : new ArrayList<>(screen.getCallbacks())){
		if(created) c.surfaceCreated(screen);
		else c.surfaceDestroyed(screen);
	}
}

// A launch after the opening has played once: up to the title.
private void startLaterLaunch() throws InterruptedException{
	// commit writes the count before start, so the game finds the opening marked as played when it
	// launches.
	prefs().edit().putInt("times", PuniPuniSumView.T_PAST).commit();
	start();
	waitFor("please touch panel !");
}

private SharedPreferences prefs(){
	return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
}

// Returns the first frame since the last match that shows a string matching regex.
private List<String> waitFor(String regex) throws InterruptedException{
	List<String> f = poll(regex, 12000);
	assertTrue("never shown: " + regex, f != null);
	return f;
}

private List<String> poll(String regex, long millis) throws InterruptedException{
	// With millis 0 the body still runs once, so poll(regex, 0) checks only the frames already
	// posted.
	long end = System.currentTimeMillis() + millis;
	do{
		List<String> f;
		while((f = screen.frame(seen)) != null){
			// seen moves past every frame it looks at, whether or not it matches, so later waits
			// never see those frames again.
			seen++;
			for(String s : f) if(s.matches(regex)) return f;
		}
		Thread.sleep(20);
	} while(System.currentTimeMillis() < end);
	return null;
}

// Destroys the surface: the thread that drew last ends.
private void destroyEndsDrawer() throws InterruptedException{
	Thread drawer = screen.drawer;
	surface(false);
	// A bounded join, so a thread that fails to end is reported by the assertion and the test does
	// not hang.
	drawer.join(3000);
	assertFalse(drawer.isAlive());
}

private void touch(float x, float y){
	view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
}

// Touches the middle of the screen, outside every button, until regex is shown.
private List<String> touchUntil(String regex) throws InterruptedException{
	for(int i = 0; i < 50; i++){
		touch(view.getWidth() / 2, view.getHeight() / 2);
		List<String> f = poll(regex, 300);
		if(f != null) return f;
	}
	throw new AssertionError("never shown: " + regex);
}

private void key(int digit){
	// A keypad of five columns of 68-pixel keys, starting 170 left of centre, with rows from y
	// 460, touched at key centres. On a 480-wide view, digit 7 gives x = 240 - 170 + 136 + 34 =
	// 240 and y = 460 + 68 + 34 = 562.
	touch(view.getWidth() / 2 - 170 + 68 * (digit % 5) + 34, 460 + 68 * (digit / 5) + 34);
}

// Waits for the next question and its first redraw; returns the sum asked.
private int question() throws InterruptedException{
	List<String> f = touchUntil(QUESTION.pattern());
	assertTrue(f.contains("00"));
	// f.get(0) is taken to be the question, so it must be the first string drawn in that frame.
	Matcher m = QUESTION.matcher(f.get(0));
	assertTrue(m.matches());
	waitFor("0");
	return Integer.parseInt(m.group(1)) + Integer.parseInt(m.group(2));
}

// Keys value in and presses enter at once, before any redraw: enter judges the keyed answer.
private void answer(int value){
	for(char c : String.valueOf(value).toCharArray()) key(c - '0');
	// Enter sits at (120, height - 70); back mirrors it at width - 120.
	touch(120, view.getHeight() - 70);
}

@Test
public void startShowsLogoThenTitle() throws Exception{
	// Every field of R.drawable and R.raw must name its own resource entry.
	for(Class<?> type : new Class<?>[]{R.drawable.class, R.raw.class}){
		for(Field f : type.getFields()){
			assertEquals(f.getName(), RuntimeEnvironment.getApplication().getResources().getResourceEntryName(f.getInt(null)));
		}
	}
	long t0 = System.currentTimeMillis();
	start();
	while(screen.frame(0) == null) Thread.sleep(20);
	// The first frame draws no text, because the logo is not a string.
	assertTrue(screen.frame(0).isEmpty());
	waitFor("please touch panel !");
	// The title must not come before about 1.9 s, so the logo stays on screen at least that long.
	assertTrue(System.currentTimeMillis() - t0 >= 1900);
}

@Test
public void bgmLoopsOnTitleAndStopsAtGameStart() throws Exception{
	List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
	ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	startLaterLaunch();
	// the title starts the music right after it is drawn
	for(int i = 0; i < 100 && (players.isEmpty() || players.get(0).getOnCompletionListener() == null); i++) Thread.sleep(20);
	assertEquals(1, players.size());
	ShadowMediaPlayer bgm = players.get(0);
	assertEquals("bgm000", RuntimeEnvironment.getApplication().getResources().getResourceEntryName(bgm.getSourceResId()));
	assertEquals(ShadowMediaPlayer.State.STARTED, bgm.getState());
	// When the track ends it must start again, so it loops.
	bgm.invokeCompletionListener();
	assertEquals(ShadowMediaPlayer.State.STARTED, bgm.getState());
	touchUntil("if touch, start game.");
	assertEquals(ShadowMediaPlayer.State.END, bgm.getState());
}

@Test
public void openingPlaysOnceThenTitleGoesStraightToGame() throws Exception{
	start();
	waitFor("please touch panel !");
	touchUntil("はじめまして。");
	// The count is already saved while the opening is still playing.
	assertEquals(PuniPuniSumView.T_PAST, prefs().getInt("times", -1));
	waitFor("プニールは足し算が");
	waitFor("足し算で私に勝て");
	waitFor("if touch, start game.");

	start();
	waitFor("please touch panel !");
	touchUntil("if touch, start game.");
	// No frame of the second launch, up to the game start, showed the opening.
	for(int i = 0; i < seen; i++) assertFalse(screen.frame(i).contains("はじめまして。"));
}

@Test
public void keypadEntersUpToTwoDigitsAndBackRemovesTheLast() throws Exception{
	startLaterLaunch();
	touchUntil("if touch, start game.");
	question();
	key(4);
	waitFor("4");
	key(7);
	waitFor("47");
	// A third digit is ignored, so the single back removes the 7 and leaves 4.
	key(9);
	touch(view.getWidth() - 120, view.getHeight() - 70);
	waitFor("4");
	touch(view.getWidth() - 120, view.getHeight() - 70);
	// With no digits left, the entry shows 0.
	waitFor("0");
}

@Test
public void surfaceDestructionEndsTheGameThread() throws Exception{
	start();
	while(screen.drawer == null) Thread.sleep(20);
	destroyEndsDrawer();
	// Destroyed during the logo, so no title was ever drawn.
	assertTrue(poll("please touch panel !", 0) == null);

	// a surface made again at once: the old thread ends after its scene, the new one goes on
	prefs().edit().putInt("times", PuniPuniSumView.T_PAST).commit();
	start();
	while(screen.drawer == null) Thread.sleep(20);
	Thread old = screen.drawer;
	// Destroyed and then made again without waiting for the old thread to end.
	surface(false);
	surface(true);
	waitFor("please touch panel !");
	old.join(1000);
	assertFalse(old.isAlive());

	// destroyed while the title, then a question, waits for a touch; a new surface goes on
	destroyEndsDrawer();
	surface(true);
	waitFor("please touch panel !");
	touchUntil("if touch, start game.");
	question();
	destroyEndsDrawer();
}

@Test
public void verdictCountsTheRoundsRightAnswers() throws Exception{
	startLaterLaunch();
	touchUntil("if touch, start game.");
	for(int i = 0; i < 2; i++){
		answer(question());
		waitFor("正解！");
	}
	// The third answer is one too high, and the verdict then counts the two right ones.
	answer(question() + 1);
	waitFor("残念！不正解です。");
	waitFor("結果は2問正解！！");

	touchUntil("please touch panel !");
	touchUntil("if touch, start game.");
	// The new round counts from zero: its first answer is wrong, and the verdict shows 0.
	answer(question() + 1);
	waitFor("結果は0問正解！！");
}
}
