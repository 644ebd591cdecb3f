/*
 * Hosts the game in a full-screen activity: it starts the billing library, stores the display size
 * in static fields and installs a GameView2 as content. Back presses go to the billing exit
 * dialog. Pause and resume stop or restart the music that GameView2.screenState selects.
 */
package brivotor.battle;

import android.app.Activity;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import cn.cmgame.billing.api.GameInterface;

public class GameMidlet extends Activity {
	public static int screenWidth;

	public static int screenHeight;
	
	boolean paused = false;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Android requires window features to be requested before setContentView, so this comes
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Display localDisplay = getWindowManager().getDefaultDisplay();
		GameInterface.initializeApp(this);		
		// screenWidth and screenHeight are filled before GameView2 is constructed below.
		screenWidth = localDisplay.getWidth();
		screenHeight = localDisplay.getHeight();
		GameView2 screen = new GameView2(this);
		setContentView(screen);

	}

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent ev) {
    	boolean consumed = false;
		// Back is always consumed and opens the exit dialog, whose ExitCallback finishes the
		// activity on confirm.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			GameInterface.exit(this, new ExitCallback(GameMidlet.this));
			consumed = true;
		} else {
			consumed = super.onKeyDown(keyCode, ev);
		}
		return consumed;
	}
    
    @Override
     public void onPause() {
     	paused = true;
     	// Pausing in state 7 switches to state 3 and stops battle music; any other state except
     	// 101 stops menu music.
     	if (GameView2.screenState == 7) {
     		GameView2.changeState((byte) 3);
     		if(GameView2.soundOn)
     			GameView2.battleMusic.stop();
     	} else if(GameView2.screenState != 7){
     		if(GameView2.screenState != 101)
     			if (GameView2.soundOn)
     				GameView2.menuMusic.stop();
     	}
     	super.onPause();
     }

     @Override
     public void onResume() {
     	// paused stays true once set; states 7 and 3 resume battle music, so a game moved into
     	// state 3 on pause gets its battle music back.
     	if (paused) {
     		 if (GameView2.screenState != 7 && GameView2.screenState != 3) {
     			 if(GameView2.screenState != 101 && GameView2.screenState != 3)
     				if(GameView2.soundOn)
     	    	 			GameView2.menuMusic.play();
     	     } else {
     	    	 if (GameView2.soundOn)
     	    	 	GameView2.battleMusic.play();
     	     }
     	}
     	super.onResume();
     }

}
