/*
 * Drives the game's menu screens on one full-screen canvas: a main menu, an island map picked with
 * a moving arrow, account, activation and mail submenus, and an exit box over the map. enterState
 * paints a state's static background into the 176x220 offscreen buffer and picks its item list.
 * paint copies that buffer and overlays text, arrows, clouds or stars. A background thread
 * advances the animation about five times a second on the main menu and map. keyPressed moves the
 * selection or calls one handler per state, which either switches state or shows another screen,
 * and showNotify re-enters the saved state on return.
 */
package unnamed;

import QDog.QDogMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenuCanvas extends Canvas implements Runnable 
{
	private QDogMIDlet midlet;
	/**
	 * Shared instance built by getInstance; releaseResources clears it, so the next getInstance
	 * call builds a new canvas.
	 */
	public static Displayable instance;
	
	//buffered graphics
	public Graphics bufferGraphics;
	/**
	 * Offscreen 176x220 image holding the current state's background; drawBackground writes it
	 * only on state changes, while paint copies it on every repaint.
	 */
	public Image buffer;
	public Image menuArrow;
	public Image downArrow;
	public Image postScreen;
		
	public Image stars;
	public Image cloud;
	public Image island;
	public Image menuBackground;
	public Image post;
	
	private Thread thread;
	/**
	 * Loop condition of run; setting it false lets the animation thread finish its current pass
	 * and end.
	 */
	private boolean running;
	
	/**
	 * Left x of the three clouds; run moves them 3, 1 and 2 pixels left per pass and wraps each
	 * back to the right edge.
	 */
	private int cloudX1=26, cloudX2=74, cloudX3=5;
	/**
	 * Animation counter cycling 0 to 9; drawStars derives each star's blink from it.
	 */
	private int frame=0;
	
	//current state
	private static int state;
	/**
	 * Labels of the list in use; enterState sets it from the state and exitMenuOpen, and the
	 * handlers match the chosen label text, not its index, to pick an action. It is static like
	 * state, so both survive when the canvas is left and shown again.
	 */
	private static String[] items;
	/**
	 * Index into items; each enterState resets it to 0, and keyPressed wraps it at both ends.
	 */
	private int selected;
	/**
	 * Top of the item list and gap between rows; paint sets them per state, and the map state
	 * leaves them unchanged.
	 */
	private int menuY, itemSpacing;
	
	public boolean soundOn;
	/**
	 * True while the exit box is shown over the map; it swaps items for the two confirm labels and
	 * keeps enterState from restarting the animation thread.
	 */
	private boolean exitMenuOpen;
	
	/**
	 * True means a key press is accepted. keyPressed sets it false while handling a key, and
	 * enterState or the branch that finishes sets it true again, so presses are dropped until
	 * handling completes.
	 */
	private static boolean keysEnabled;
	
	//states
	static final int STATE_MAIN = 0;
	static final int STATE_CENTER = 1;
	static final int STATE_PROFILE = 2;
	static final int STATE_ACTIVATE = 3;
	static final int STATE_MAIL = 4;
	
	//consts
	private static final String[] mainMenuSoundOn = new String[] 
	{ "快速开始", "进入地图", "关闭声音", "游戏帮助", "关于游戏","退出游戏" };
	/**
	 * Same as the sound-on list except the third label, so toggling sound swaps the label that
	 * onMainSelect matches.
	 */
	private static final String[] mainMenuSoundOff = new String[] 
	{ "快速开始", "进入地图", "开启声音", "游戏帮助", "关于游戏", "退出游戏" };
	private static final String[] activateItems = new String[] { "激活游戏", "取回小狗" };
	private static final String[] profileItems = new String[] { "上传成绩","打开邮箱", "取回小狗","更改名字", "进入网站" };
	private static final String[] mailItems = new String[] { "收件箱", "发件箱", "管理邮件" };
	/**
	 * Order matches the arrow positions in paint: indexes 0 to 5 map to the six cases there.
	 */
	private static final String[] centerItems = new String[] { "体检中心", "游乐场", "育婴室", "邮件箱", "退出" , "矿山"};
	private static final String[] exitConfirmItems = new String[] { "返回游戏", "退出游戏" };
	
	//constructor
	private GameMenuCanvas( QDogMIDlet midlet ) 
	{
		// Construction plays the background music and starts the animation thread, and getInstance
		// is the only caller.
		setFullScreenMode(true);
	
		instance=this;
		
		this.midlet = midlet;
		// loadImages must run before enterState or paint, since both draw from the buffer and the
		// images it creates.
		loadImages();
		
		soundOn = true;
		midlet.playMusic("/music/back.mid", true);
		
		exitMenuOpen = false;
		keysEnabled = true;
		running=true;
		thread=new Thread(this);
		thread.start();
	}
	
	public static Displayable getInstance(int zero) {
		if (instance == null) 
		{
			instance = new GameMenuCanvas(QDogMIDlet.getInstance());
		}
		return instance;
	}
	
	//Load images
	private void loadImages() 
	{
		// Size matches the fixed 176x220 coordinates used by every draw call here.
		buffer = Image.createImage( 176, 220);
		bufferGraphics = buffer.getGraphics();
		
		// If any load throws, the rest of the block is skipped and those images stay null.
		try
		{
			menuArrow = Image.createImage( "/images/ui/menuarrow.png" );
			downArrow = Image.createImage( "/images/ui/downarrow.png" );
			postScreen = Image.createImage( "/images/ui/postscreen.png" );

			stars = Image.createImage("/images/ui/stars.png");
			island = Image.createImage("/images/ui/island.png");
			cloud = Image.createImage("/images/ui/cloud.png");
			menuBackground = Image.createImage("/images/ui/menubk.png");
			post = Image.createImage("/images/ui/post.png");
		}
		catch (Exception e)
		{}
	}
	
	public final void showNotify() 
	{
		// Leaving from the activate menu and coming back once hasAccount is true opens the profile
		// menu instead.
		if ( state == STATE_ACTIVATE ) state = (hasAccount() ? STATE_PROFILE : STATE_ACTIVATE);
		
		// Re-entering the state redraws the buffer, resets the selection, restarts the thread for
		// the main menu or map, and sets keysEnabled again. This is how keys come back after a
		// handler has shown another screen.
		enterState( state );
		
		if ( soundOn )
		{
			// Music restarts only when no player exists, so a track still playing is not started
			// twice.
			if (QDogMIDlet.player == null)
			{
				midlet.playMusic("/music/back.mid", true);
			}
		}
	}
	
	public final void hideNotify() {}
	
	//Enter state
	private void enterState( int state)
	{
		// The parameter shadows the static field, so the buffer is drawn for the new state before
		// the field changes.
		drawBackground(state);
		
		this.state = state;
		selected = 0;
		
		switch ( this.state ) 
		{
			case STATE_MAIN:
				// While the exit box is open, the thread stays stopped and the clouds freeze
				// behind it.
				if (exitMenuOpen == false)
				{
					running = true;
					// A stopped thread cannot be restarted, so a new one is made; a live one is
					// kept, so two loops never run at once.
					if (thread.isAlive() == false) 
					{
						thread = new Thread(this);
						thread.start();
					}
				}
				if ( this.soundOn ) items = mainMenuSoundOn;
				else items = mainMenuSoundOff;
				break;
			case STATE_CENTER:
				items = centerItems;
				if (exitMenuOpen == false)
				{
					running = true;
					if (thread.isAlive() == false) 
					{
						thread = new Thread(this);
						thread.start();
					}
				}
				break;
			// Profile, activate and mail have no animation, so the thread stopped by the handler
			// that led here stays stopped.
			case STATE_PROFILE:
				items = profileItems;
				break;
			case STATE_ACTIVATE:
				items = activateItems;
				break;
			case STATE_MAIL:
				items = mailItems;
				break;
		}
		
		// Overrides the state's list whatever the state is; keyPressed clears exitMenuOpen before
		// leaving the box.
		if (exitMenuOpen) items = exitConfirmItems;
		
		repaint();
		serviceRepaints();
		// Keys are re-enabled last, after the new state has been painted, so a press cannot act on
		// the old list.
		keysEnabled = true;
	}
	
	//Main loop
	public final void run() 
	{
		// Each pass moves the clouds, steps frame and repaints, then sleeps so that a pass takes
		// at least 200 ms.
		while( running )
		{	
			long time=System.currentTimeMillis();
			frame = (frame+1) % 10;
			
			cloudX1-=3;
			cloudX2--;
			cloudX3-=2;
			// Wraps once a cloud is past the left edge. For example, cloudX1 starts at 26, drops 3
			// per pass, reaches -91 after 39 passes, then restarts at 176.
			if ( cloudX1 < -90 ) cloudX1 = 176;
			if ( cloudX2 < -80 ) cloudX2 = 176;
			if ( cloudX3 < -70 ) cloudX3 = 176;
			
			repaint();
			serviceRepaints();
			
			// time becomes the elapsed ms: a 50 ms pass pauses 150 ms, and a pass of 200 ms or
			// more does not pause.
			if((time=System.currentTimeMillis()-time)<200) 
			{
				ScreenFactory.pause(200-time);
			}
		}
	}
	
	//Paint
	public final void paint(Graphics graphics) 
	{
		// The buffer is copied first, so everything below draws over the state's background.
		graphics.drawImage(buffer, 0, 0, Graphics.LEFT|Graphics.TOP);
	
		//Central state
		if ( state == STATE_CENTER )
		{
			int arrowX=0, arrowY=0;
			// Each case places the down arrow over the map spot of the centerItems entry at that
			// index.
			switch (selected)
			{
				case 0: //体检中心
					arrowX = 105; arrowY = 25;
					break;
					
				case 1: //游乐场
					arrowX = 77; arrowY = 38;
					break;
					
				case 2: //育婴室
					arrowX = 104;arrowY = 78;
					break;
					
				case 3: //邮件箱
					arrowX = 135; arrowY = 81;
					break;
					
				case 4: //退出
					arrowX = 152; arrowY = 114;
					break;
					
				case 5: //矿山
					arrowX = 155; arrowY = 64;
					break;
					
				default:
					break;
			}
			// The arrow is hidden while the exit box is open, but the clouds are still drawn.
			if (exitMenuOpen == false)
				graphics.drawImage(downArrow, arrowX, arrowY, Graphics.LEFT | Graphics.TOP);
			
			drawClouds(graphics);
			
			if (exitMenuOpen) drawExitMenu(graphics);
			// The map state ends here; the text list and corner labels below are only for the
			// other states.
			return;
		}
		
		//Other states
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		
		if ( state == STATE_MAIN)   graphics.setColor( 0xFFFFFF );
		else 						graphics.setColor( 0x896E36 );
				
		switch ( state ) 
		{
			case STATE_MAIN:
				graphics.drawString("Q狗月下独酌",0 , 0, Graphics.TOP | Graphics.LEFT);
				menuY = 90;
				itemSpacing = 18;
				break;
				
			case STATE_PROFILE:
			case STATE_ACTIVATE:
				menuY = 87;
				itemSpacing = 20;
				break;
				
			case STATE_MAIL:
				menuY = 100;
				itemSpacing = 18;
				break;
		}
				
		// Rows start at menuY and step by itemSpacing, centered on x 88. For example, main menu
		// row 3 is at y 90+18*3=144.
		for (int i = 0; i < items.length; i++) 
		{
			graphics.drawString(items[i], 88, menuY + itemSpacing * i, Graphics.HCENTER | Graphics.TOP);
		}
		
		// The two bottom-corner labels are drawn for every state except the main menu.
		if ( state != STATE_MAIN)
		{
			graphics.drawString( "确定", 0, 220, Graphics.LEFT | Graphics.BOTTOM);
			graphics.drawString( "返回", 176, 220, Graphics.RIGHT | Graphics.BOTTOM);
		}
		
		// The arrow sits 3 px below the top of the selected row; with menuY 87, spacing 20 and
		// selected 1 it lands at y 110.
		graphics.drawImage(menuArrow, 45, menuY + itemSpacing * selected + 3, Graphics.HCENTER | Graphics.TOP);
		
		if ( state == STATE_MAIN )
		{
			drawStars(graphics);
		}
	}
	
	//Clouds
	private void drawClouds(Graphics graphics) 
	{
		// Each clip is a box at its cloud's x, so only that region of the shared cloud image
		// shows.
		graphics.setClip(cloudX1, 15, 51, 15);
		graphics.drawImage( cloud, cloudX1, 15, Graphics.LEFT|Graphics.TOP);
		graphics.setClip(cloudX2, 152, 51, 15);
		graphics.drawImage( cloud, cloudX2, 152, Graphics.LEFT|Graphics.TOP);
		// The third clip starts 14 px below where the image is drawn, so only image rows 14 to 32
		// show.
		graphics.setClip(cloudX3, 182, 60, 19);
		graphics.drawImage( cloud, cloudX3, 168, Graphics.LEFT|Graphics.TOP);
	}
	
	//Stars
	private void drawStars(Graphics graphics) 
	{
		// Each 9x9 clip shows one 9 px cell of stars, and shifting the image 9 px left shows the
		// next cell. For the first star, frame 2 or 3 gives (frame/2)%2 = 1 and draws at x 24,
		// while frame 4 or 5 gives 0 and draws at x 33.
		graphics.setClip( 33, 20, 9, 9 );
		graphics.drawImage( stars, 33 - 9 * ((frame/2) % 2), 20, Graphics.LEFT | Graphics.TOP );
		graphics.setClip( 13, 30, 9, 9 );
		graphics.drawImage( stars, 13 - 9 * ((frame/4) % 2), 30, Graphics.LEFT | Graphics.TOP );
		graphics.setClip( 128, 160, 9, 9 );
		graphics.drawImage( stars, 128 - 9 * ((frame/3) % 2), 160, Graphics.LEFT | Graphics.TOP );
	}
	
	//Exit menu
	private void drawExitMenu(Graphics graphics) 
	{
		// Resets the clip left by drawClouds, which runs just before this in paint.
		graphics.setClip(0, 0, 176, 220);
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,Font.SIZE_SMALL));

		//Black bg
		graphics.setColor(0);
		// The black box is offset 5 px right and down from the white one, leaving a shadow edge.
		graphics.fillRect(29, 88, 127, 59);
		//White bg
		graphics.setColor(0xffffff);
		graphics.fillRect(24, 83, 127, 59);
		
		graphics.setColor(0);
		for (int i = 0; i < exitConfirmItems.length; i++) 
		{
			graphics.drawString(exitConfirmItems[i], 88, 92 + i*24, Graphics.HCENTER | Graphics.TOP);
		}
		
		// Arrow rows follow the label rows: label i is at y 92+24i and its arrow 4 px lower.
		graphics.drawImage(menuArrow, 42, 96+24*selected, Graphics.LEFT | Graphics.TOP);
	}
	
	//Background
	private void drawBackground(int state) 
	{
		bufferGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,Font.SIZE_SMALL));
		
		//Main Menu
		if ( state == STATE_MAIN)
		{
			bufferGraphics.setColor(0x013641);
			bufferGraphics.fillRect(0, 0, 176, 220);
			bufferGraphics.drawImage(postScreen, 88, 35, Graphics.HCENTER | Graphics.TOP);
		}
		
		//Central State
		else if ( state == STATE_CENTER )
		{
			bufferGraphics.setColor(0xA2E2FC);
			bufferGraphics.fillRect(0, 0, 176, 220);
			bufferGraphics.drawImage(island, 176, 38, Graphics.RIGHT | Graphics.TOP);
		}
		
		//Other states
		else
		{
			bufferGraphics.drawImage(menuBackground, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
			bufferGraphics.drawImage(post, 15, 20, Graphics.LEFT | Graphics.TOP);
		}
	}	
	
	//Main menu actions
	private void onMainSelect() 
	{
		//Stop main loop
		running = false;
		// The animation thread must stop before switching screens. Otherwise run keeps repainting
		// a canvas that is no longer shown. The interrupt frees it from serviceRepaints, which
		// waits for this event thread and would otherwise never return while we join.
		try
		{
			thread.interrupt();
			thread.join();
		}
		catch (Exception e)
		{}
		
		// Labels are compared as text; both sound labels are handled because items holds only one
		// of them at a time.
		if ( items[selected].equals("快速开始") ) 
		{
			QDogMIDlet.setScreen( GameSelectCanvas.getInstance( this ) );
			if ( soundOn )
			{
				QDogMIDlet.stopMusic();
			}
		}
		else if ( items[selected].equals( "进入地图") )
		{		
			// enterState finds the thread stopped and starts a new one for the map.
			enterState( STATE_CENTER );
		}
		else if ( items[selected].equals("开启声音") ) 
		{
			soundOn = true;
			// enterState rebuilds items, so the third label flips to the other sound text.
			enterState( STATE_MAIN );
			midlet.playMusic("/music/back.mid", true);
		}
		else if ( items[selected].equals("关闭声音") ) 
		{
			soundOn = false;
			enterState( STATE_MAIN );
			QDogMIDlet.stopMusic();
		}
		else if ( items[selected].equals("游戏帮助") ) 
		{
			QDogMIDlet.setScreen( HelpCanvas.getInstance( 0, this ) );
		}
		else if ( items[selected].equals("关于游戏") ) 
		{
			QDogMIDlet.setScreen( HelpCanvas.getInstance( 1, this ) );
		}
		else if( items[selected].equals("退出游戏"))
		{
			exitGame();
		}
	}
	
	//Center menu actions
	private void onCenterSelect() 
	{
		//Stop main loop
		running = false;
		// The thread is stopped for every choice; only the map and main menu restart it through
		// enterState.
		try
		{
			thread.interrupt();
			thread.join();
		}
		catch (Exception e)
		{}
		
		//Medical center
		if (items[selected].equals("体检中心")) 
		{
			QDogMIDlet.setScreen(DogStatusCanvas.getInstance(this));
		}
		//Games
		else if (items[selected].equals("游乐场")) 
		{
			QDogMIDlet.setScreen(GameSelectCanvas.getInstance(this));
				
			if ( soundOn ) 
				QDogMIDlet.stopMusic();
		}
		//Nursery
		else if (items[selected].equals("育婴室")) 
		{
			if ( hasAccount() ) QDogMIDlet.setScreen(BabyCanvas.getInstance(this));
			else				enterState(STATE_ACTIVATE);
		}
		//Mailbox
		else if (items[selected].equals("邮件箱")) 
		{
			// Without an account, each gated option shows the activate menu instead.
			if ( hasAccount() ) enterState(STATE_PROFILE);
			else			 	enterState(STATE_ACTIVATE);
		}

		else if (items[selected].equals("退出")) 
		{
			// Re-entering the map with the flag set swaps items for the confirm labels and resets
			// selected to 0, the first confirm label.
			exitMenuOpen = true;
			enterState(STATE_CENTER);
		}
		else if( items[selected].equals("矿山"))
		{
			if ( hasAccount() ) QDogMIDlet.setScreen(GemShopCanvas.create(this));
			else			 	enterState(STATE_ACTIVATE);
		}
		
	}
	
	//Activate menu actions
	private void onActivateSelect() 
	{
		// After a screen switch, keysEnabled stays false until showNotify calls enterState on
		// return.
		if (items[selected].equals("激活游戏")) 
		{
			QDogMIDlet.setScreen( LoginForm.getInstance(this, 2) );
		}
		else if (items[selected].equals("取回小狗")) 
		{
			QDogMIDlet.setScreen( LoginForm.getInstance(this, 0) );
		}
	}
	
	//Profile menu actions
	private void onProfileSelect() 
	{
		if (items[selected].equals("上传成绩")) 
		{
			QDogMIDlet.setScreen(UploadStatusCanvas.getInstance( this ));
		}
		else if (items[selected].equals("打开邮箱")) 
		{
			enterState( STATE_MAIL );
		}
		else if (items[selected].equals("取回小狗")) 
		{
			QDogMIDlet.setScreen( LoginForm.getInstance(this, 0) );
		}
		else if (items[selected].equals("更改名字")) 
		{
			QDogMIDlet.setScreen( NameInputScreen.getInstance( this ));
		}
		else if (items[selected].equals("进入网站")) 
		{			
			midlet.openWebsite(soundOn);
			
			if (soundOn) QDogMIDlet.stopMusic();
			// The menu stays on screen where the handset does not hide it for the browser.
			keysEnabled = true;
		}
	}
	
	//Mail
	private void onMailSelect() 
	{
		if (items[selected].equals("收件箱")) 
		{
			QDogMIDlet.setScreen( InboxScreen.open(0, this) );
		}
		else if (items[selected].equals("发件箱")) 
		{
			QDogMIDlet.setScreen( MailComposeForm.create(this) );
		}
		else if (items[selected].equals("管理邮件")) 
		{
			QDogMIDlet.setScreen( InboxScreen.open(1, this) );
		}
	}
	
	private static boolean hasAccount()
	{
		// An empty first gameData entry counts as no account.
		if ( ServerClient.gameData[0].equals("") )
			return false;
		
		return true;
	}
	
	// Exit handling
	private void exitGame() 
	{
		// Clears the images and thread before quitting.
		releaseResources();
		QDogMIDlet.quit();
	}
	
	//Key pressed
	public final void keyPressed(int keyCode) 
	{
		// A press that arrives while an earlier one is still being handled is dropped.
		if ( keysEnabled == false ) return;
	
		keysEnabled = false;
		
		//Normal menu
		if (exitMenuOpen == false)
		{
			// Key code -7 or 0 goes back one level: map to main, profile or activate to map, and
			// mail to profile. On the main menu it does nothing.
			if (keyCode == -7 || keyCode == KEY_NUM0) 
			{
				switch ( state )
				{
					case STATE_CENTER:
						enterState(STATE_MAIN);
						break;
					case STATE_ACTIVATE:
					case STATE_PROFILE:
						enterState(STATE_CENTER);
						break;
					case STATE_MAIL:
						enterState( STATE_PROFILE );
						break;
					default:
						// There is no state to go back to, and enterState is not called, so keys
						// are re-enabled here.
						keysEnabled = true;			
				}
				return;
			} 
			else if (keyCode == -6 || getGameAction(keyCode)==FIRE) 
			{
				// Each handler either calls enterState or shows another screen, so keysEnabled is
				// set again later, not here.
				switch ( state )
				{
				case STATE_MAIN:
					onMainSelect();
					break;
				case STATE_CENTER:
					onCenterSelect();
					break;
				case STATE_ACTIVATE:
					onActivateSelect();
					break;
				case STATE_PROFILE:
					onProfileSelect();
					break;
				case STATE_MAIL:
					onMailSelect();
					break;
				default:
					keysEnabled = true;
				}
				return;
			} 
			else if (getGameAction(keyCode)==UP|| getGameAction(keyCode)==LEFT) 
			{
				// Adding length-1 keeps the value non-negative: with 6 items and selected 0 it
				// gives 5.
				selected = (selected + items.length-1) % items.length;
				repaint();
				serviceRepaints();
				keysEnabled = true;
				return;
			} 
			else if (getGameAction(keyCode)==DOWN || getGameAction(keyCode)==RIGHT) 
			{
				// Wraps to 0 after the last item: 5+1 mod 6 = 0.
				selected=(selected+1)%items.length;
				repaint();
				serviceRepaints();
				keysEnabled = true;
				return;
			}
			else
			{
				keysEnabled = true;
				return;
			}
		}
		
		//Exiting
		else
		{
			// Back from the exit box returns to the map with the normal item list.
			if (keyCode == -7 || keyCode == KEY_NUM0) 
			{
				exitMenuOpen = false;
				enterState(STATE_CENTER);
				return;
			} 
			else if (keyCode == -6 || getGameAction(keyCode)==FIRE) 
			{
				// Cleared before enterState so that items return to centerItems.
				exitMenuOpen = false;
				
				if (items[selected].equals("退出游戏")) 
				{
					exitGame();
				} 
				else if (items[selected].equals("返回游戏")) 
				{
					enterState(STATE_CENTER);
				}
				return;
			} 
			else if (getGameAction(keyCode)==UP) 
			{
				selected=(selected+items.length-1)%items.length;
				repaint();
				serviceRepaints();
				keysEnabled = true;
				return;
			} 
			else if (getGameAction(keyCode)==DOWN) 
			{
				selected=(selected+1)%items.length;
				repaint();
				serviceRepaints();
				keysEnabled = true;
				return;
			}
			else
			{
				keysEnabled = true;
				return;
			}
		}
	}
	
	//Release resources
	private void releaseResources() 
	{
		// Stops the loop and drops every image, so the canvas cannot paint again; clearing
		// instance makes getInstance build a new one.
		running = false;
		menuArrow = null;
		downArrow = null;
		postScreen = null;
		stars = null;
		cloud = null;
		island = null;
		menuBackground = null;
		post = null;
		buffer = null;
		bufferGraphics = null;
		thread = null;
		instance = null;
		
		System.gc();
	}
}
