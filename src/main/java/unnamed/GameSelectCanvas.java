/*
 * Lets the player browse a column of game logos, open an options menu for the chosen game and,
 * while a game is paused, show a pop-up menu. The static layout is drawn once into the buffer
 * shared with the GameMenuCanvas, and paint adds the cursor, menu text, title and wrapped
 * description on top of it. keyPressed moves between state 0 (browsing by imgIndex), state 1
 * (options for that game, by menuIndex) and state 3 (the pop-up, set through setMode). State -1
 * holds while a chosen screen is being opened. Which logos and entries appear depends on per-game
 * values in ServerClient.gameData from index 37 on.
 */
package unnamed;

import QDog.QDogMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameSelectCanvas extends Canvas {

    private QDogMIDlet midlet;

    public Image buffer;
    public Graphics bufferGraphics;
    /**
     * Game screen that the pop-up returns to; the back key in state 3 casts it to LevelCanvas.
     */
    public Displayable gameScreen;
    public GameMenuCanvas mainScreen;
    public static Displayable ins;
    private Font font;

    private String desc;
    private String title;
    private Image temp;
    private Image[] gameLogos;
    private Image cursorImg;
    private final String[] menu1 = {"开始","排行榜"};
    private final String[] pop = {"返回游戏","排行榜"};
    private final String[] menu2 = {"开始","排行榜","高级"};

    private String[] currentMenu;

    private int menuIndex;
    private int imgIndex;
    /**
     * Besides 0, 1 and 3, state is -1 after a choice; in that state only UP and DOWN react, and
     * they only repaint.
     */
    private int state;
    /**
     * Reused line buffer for the description wrap; paint empties it after each line it draws.
     */
    private StringBuffer text;
    private GameSelectCanvas(QDogMIDlet gameMIDlet , GameMenuCanvas vs) {
        super.setFullScreenMode(true);
        ins=this;
        midlet=gameMIDlet;
        mainScreen=vs;
        bufferGraphics=mainScreen.bufferGraphics;
        buffer=mainScreen.buffer;
        menuIndex = 0;
        imgIndex =0;
        desc = ScreenFactory.instructions[menuIndex];
        title = ScreenFactory.menuLabels[menuIndex];
        state=0;
        text = new StringBuffer();
        currentMenu=menu1;
        loadImg();
        draw();
    }
    public static Displayable getInstance(GameMenuCanvas vs) {
        if(ins == null) {
            ins = new GameSelectCanvas(QDogMIDlet.getInstance(), vs);
        }
        return ins;
    }

    /**
     * True when every game except the last label is a score game or has a stored value of at least
     * 25; loadImg then also shows the last logo.
     */
    private boolean allUnLock(){
        for(int i = 0; i< ScreenFactory.menuLabels.length-1; i++){
            if(!isScoreGame(i) && Integer.parseInt(ServerClient.gameData[37+i])<25){return false;}
        }
        return true;
    }
    private static boolean isScoreGame(int index){
        for(int i = 0; i< ScreenFactory.scoreGameIds.length; i++) {
            if (index == ScreenFactory.scoreGameIds[i]) return true;
        }
        return false;
    }
    /**
     * Score games never get the advanced entry; other games need a stored value above 35, so 36
     * qualifies and 35 does not.
     */
    private boolean unLock(){
        if(ScreenFactory.scoreGameIds!=null) {
            for (int i = 0; i < ScreenFactory.scoreGameIds.length; i++) {
                if (imgIndex == ScreenFactory.scoreGameIds[i]) {
                    return false;
                }
            }
        }
        int v=Integer.parseInt(ServerClient.gameData[37+imgIndex]);
        if(v>35){
            return true;
        }
        else{
            return false;
        }
    }
    /**
     * Mode 0 restores the start menu and mode 3 the pop-up, other modes keep the current list, and
     * the arrow always restarts at the first entry.
     */
    public void setMode(int mode){
        state=mode;
        if(state==0){
            currentMenu=menu1;
        }
        else if(state==3){
            currentMenu=pop;
        }
        menuIndex=0;
    }
    /**
     * Cuts 25x19 logos from one sheet, the first four from the top row at x=0, 25, 50 and 75 and
     * later ones from y=19 starting again at x=0, so logo 5 comes from (25,19); the cursor is the
     * 33x27 block at (75,19). A load failure leaves these fields null.
     */
    private void loadImg() {
        try {
            font= Font.getFont(Font.FACE_SYSTEM , Font.STYLE_PLAIN, Font.SIZE_SMALL);
            temp=Image.createImage("/images/ui/games.png");
            if(allUnLock()){
                gameLogos=new Image[ScreenFactory.menuLabels.length];
            }else{
                gameLogos=new Image[ScreenFactory.menuLabels.length-1];
            }
            for (int i = 0; i < gameLogos.length; i++) {
                if(i<4){
                    gameLogos[i]=Image.createImage(temp,25*i,0,25,19,Sprite.TRANS_NONE);
                }else{
                    gameLogos[i]=Image.createImage(temp,25*(i-4),19,25,19,Sprite.TRANS_NONE);
                }
            }
            cursorImg=Image.createImage(temp,75,19,33,27,Sprite.TRANS_NONE);
        } catch (Exception e) {
        }
    }
    public void paint(Graphics g) {
        int i;
        g.setFont(font);
        g.drawImage(mainScreen.buffer, 0,0, Graphics.TOP|Graphics.LEFT);
        // The cursor is right-aligned at x=171 and moves 26 pixels per game, the same spacing draw
        // uses for the logos.
        g.drawImage(cursorImg, 171 ,imgIndex*26+1, Graphics.TOP|Graphics.RIGHT);
        // Menu text is grey in state 0, where it cannot be selected yet, and white otherwise.
        if(state==0) {
            g.setColor(150, 150, 150);
        }else{
            g.setColor(255, 255, 255);
        }
        for (i = 0; i < currentMenu.length; i++) {
            // The first two entries stack at y=153 and y=171; a third sits at x=85 beside the
            // first.
            if(i<2) {
                g.drawString(currentMenu[i], 25, 153 + 18 * i, Graphics.TOP|Graphics.LEFT);
            }else{
                g.drawString(currentMenu[i], 85,153,Graphics.TOP|Graphics.LEFT);
            }
        }
        g.setColor(255, 255, 255);
        int line = 0;
        g.drawString(title, 72, 4, Graphics.HCENTER | Graphics.TOP);
        g.drawString("确定",0,220,Graphics.BOTTOM|Graphics.LEFT);
        g.drawString("返回",176,220,Graphics.BOTTOM|Graphics.RIGHT);
        // wrap the description into lines of at most 100 pixels
        for (i = 0; i < desc.length(); i++) {
            text.append(desc.charAt(i));
            // The character that takes a line past 100 pixels stays on that line, and the last
            // character flushes whatever remains; lines are 18 pixels apart, starting at y=26.
            if ((font.stringWidth(text.toString()) > 100) || (i == (desc.length() - 1))) {
                g.drawString(text.toString(), 16, 26 + line * 18, Graphics.TOP|Graphics.LEFT);
                text.delete(0, text.length());
                line++;
            }
        }
        // The arrow shows only while a menu can be selected, using the same layout as the entries.
        if(state==1||state==3) {
            if (menuIndex < 2) {
                g.drawImage(mainScreen.menuArrow, 10, 156 + 18 * menuIndex, Graphics.TOP | Graphics.LEFT);
            }else{
                g.drawImage(mainScreen.menuArrow, 72,156,Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Paints the background, the logo column and the title and menu frames into the shared buffer;
     * it runs only from the constructor.
     */
    private void draw() {
        int i;
        bufferGraphics.setColor(1,54,65);
        bufferGraphics.fillRect(0,0,176,220);
        for (i = 0; i < gameLogos.length; i++) {
            bufferGraphics.drawImage(gameLogos[i], 167, 5 + 26 * i, Graphics.TOP | Graphics.RIGHT);
        }
        bufferGraphics.setColor(255,255,255);
        bufferGraphics.drawRect(6,2,128,18);
        bufferGraphics.drawRect(6,151,128,37);
    }

    /**
     * Dispatches on the entry's label, so the same code serves the two-entry and three-entry
     * menus.
     */
    private void checkOption() {
        if (currentMenu[menuIndex].equals("开始")) {
            QDogMIDlet.setScreen(ScreenFactory.openScreen(imgIndex,this));
        } else if(currentMenu[menuIndex].equals("排行榜")){
            QDogMIDlet.setScreen(RankingCanvas.getInstance(imgIndex,this));
            // Returning from the ranking screen finds the options menu active again.
            state=1;
        } else if(currentMenu[menuIndex].equals("高级")){
            // The advanced entry opens the same game with the flag set to true.
            QDogMIDlet.setScreen(ScreenFactory.openScreenWithFlag(imgIndex,true,this));
        }
    }
    /**
     * Going back to the game resets the arrow; the ranking path sets state 3 so its back key
     * reopens the pop-up.
     */
    private void checkPopOption(){
        if(currentMenu[menuIndex].equals("返回游戏")){
            QDogMIDlet.setScreen(gameScreen);
            menuIndex=0;
        }else if(currentMenu[menuIndex].equals("排行榜")) {
            QDogMIDlet.setScreen(RankingCanvas.getInstance(imgIndex, this));
            state = 3;
        }
    }

    public void keyPressed(int keyCode) {
        if(keyCode == -7) {// right soft key
            // From the pop-up, back returns to browsing and has the paused game prepare a level
            // and release its resources.
            if(state==3){
                state=0;
                menuIndex=0;
                currentMenu=menu1;
                this.repaint();
                this.serviceRepaints();
                ((LevelCanvas)gameScreen).prepareLevel();
                ((LevelCanvas)gameScreen).releaseResources();
                return;
            }
            // From browsing, back stops the music, frees this canvas and returns to the main menu.
            if(state==0) {
                QDogMIDlet.stopMusic();
                this.releaseResources();
                QDogMIDlet.setScreen(mainScreen);
                return;
            }else if(state==1){
                state=0;
                menuIndex=0;
                currentMenu=menu1;
                this.repaint();
                this.serviceRepaints();
                return;
            }
        }
        else if (keyCode == -6 || getGameAction(keyCode) == Canvas.FIRE) {// left soft key or fire
            // Fire on a game opens its options, including the advanced entry when unLock allows
            // it.
            if(state==0) {
                state = 1;
                if(unLock())
                    currentMenu=menu2;
                else
                    currentMenu=menu1;
                menuIndex=0;
                this.repaint();
                this.serviceRepaints();
                return;
            }
            else if(state==1){//state == 1 is optional menus
                // Setting -1 first means further fire or soft-key presses do nothing until the
                // next screen takes over.
                state=-1;
                checkOption();
                return;
            }
            else if(state==3){
                state=-1;
                checkPopOption();
                return;
            }
        }else if(getGameAction(keyCode) == Canvas.UP) {
            if(state==0) {
                // Moving the game cursor wraps around and loads the title and description for the
                // new index.
                imgIndex = (imgIndex + gameLogos.length - 1) % gameLogos.length;
                desc = ScreenFactory.instructions[imgIndex];
                title = ScreenFactory.menuLabels[imgIndex];
            }
            else if(state==1||state==3){//state == 1 is optional menus
                menuIndex = (menuIndex + currentMenu.length - 1) % currentMenu.length;
            }
            this.repaint();
            this.serviceRepaints();
        }else if(getGameAction(keyCode) == Canvas.DOWN) {
            if(state==0) {
                imgIndex = (imgIndex + 1) % gameLogos.length;
                desc = ScreenFactory.instructions[imgIndex];
                title = ScreenFactory.menuLabels[imgIndex];
            }
            else if(state==1||state==3){//state == 1 is optional menus
                menuIndex = (menuIndex + 1) % currentMenu.length;
            }
            this.repaint();
            this.serviceRepaints();
        }
    }

    /**
     * Clearing ins makes the next getInstance rebuild the canvas and redraw the shared buffer.
     */
    private void releaseResources(){
        cursorImg =null;
        gameLogos =null;
        temp=null;
        ins =null;
        System.gc();
    }
}
