/*
 * Fetches and shows a server ranking for one game. The constructor starts a worker whose run
 * either picks a local message or sends a request, and parseResponse turns the reply into rows
 * kept in records. paint draws the message named by state, or the rows, and keyPressed returns to
 * the screen it came from once the worker is done.
 */
package unnamed;

import QDog.QDogMIDlet;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RankingCanvas extends Canvas implements Runnable {

	private Thread t;
	private Vector records;
	private String[] row;
	/**
	 * state: 0 loading, 1 rows, 2 failure, 3 no user id, 4 game never played, 5 no server record;
	 * rkIndex is the game index fixed at construction.
	 */
	private int state , rkIndex;
	private boolean done;
    public static Displayable ins;
    private Displayable backScreen;
    private Image temp , menuBackground;

    /**
     * gameIndex and backScreen are used only when no instance exists; a later call with another
     * index returns the existing canvas until releaseResources clears ins.
     */
    public static Displayable getInstance(int gameIndex , Displayable backScreen) {
    	if(ins == null) {
    		ins = new RankingCanvas(gameIndex , backScreen);
    	}
    	return ins;
    }
    private RankingCanvas(int gameIndex , Displayable backScreen) {
    	super.setFullScreenMode(true);
        ins=this;
    	this.backScreen=backScreen;
    	rkIndex = gameIndex;
    	loadImg();
    	done = false;
    	t = new Thread(this);
    	state = 0;
    	repaint();
    	t.start();
    }
    private void loadImg() {
        try {
        	temp=Image.createImage("/images/ui/gamestop.png");
        	menuBackground = Image.createImage("/images/ui/menubk.png");
        } catch (Exception e) {
        }
    }
    public void run() {
    	InputStream is = null;
    	try {
    		Thread.sleep(50);
    		if(ServerClient.gameData[0].equals("")) {//no user id yet: the game is not activated
    			state = 3;
    		}else {//游戏没打开过
    			// A stored value of "0" for this game skips the request and shows state 4.
    			if(ServerClient.gameData[37+rkIndex].equals("0")) {
    				state = 4;
    			}else {
    				is = buildRequestStream();
        			if(is!=null) {
        				state = parseResponse(is);
        			}else {
        				state = 2;
        			}
    			}
    		}
    	}catch(Exception e) {
    		state = 2;
    	}finally {
    		ServerClient.closeStream(is);
    	}
    	repaint();
    	serviceRepaints();
    	done = true;
    }
    private InputStream buildRequestStream() {
    	// Sends 3|6|<game index + 1>|gameData[0]|<fixed string>$; the leading 3 counts the fields
    	// after it, and the game index is sent one-based.
    	String str = "3" + "|6|" + (rkIndex+1) + "|" + ServerClient.gameData[0] + "|"
    		+ "4.3.13" + "$" , s = "param="+FormBase.invertBits(str);
    	InputStream is = ServerClient.request(s);
    	s = null;
    	str = null;
    	return is;
    }
    private int parseResponse(InputStream is) throws Exception{
    	int res = -1 , c;
    	String finalStr="";
		records = new Vector();
		row = new String[3];
		int i = 0;
		c = is.read();
		// A reply that does not start with '|' is an error; a following '1' gives 5 and anything
		// else 2, with i reused to hold that byte.
		if(c!='|') {
			i = is.read();
			if(i=='1') {
				return 5;
			}
			return 2;
		}
		// Rows are separated by '|' and fields by '^', and '$' ends the list, e.g.
		// |a^120^1^|b^90^2^$ yields rows {a,120,1} and {b,90,2}.
		res = 1;
		while((c=is.read())!=-1) {
			if(c=='$') {
				if(i!=3){
					row[i] = finalStr;
				}
				records.addElement(row);
				row = null;
				break;
			}else if(i==3 && c!='|') {
				continue;
			}
			if(c=='|') {//filled one row
				// A row closed without a trailing '^' still stores its last field, e.g. a^b^c|
				// gives row[2]=c.
				if(i!=3){
					row[i] = finalStr;
				}
				records.addElement(row);
				row = new String[3];
				finalStr="";
				i = 0;
			}else if(c=='^') {//filled one element
				row[i] = finalStr;
				finalStr="";
				i++;
			}else {
				finalStr+=(char)c;
			}
		}
    	is = null;
    	return res;
    }
    private void releaseResources(){
        temp =null;
        menuBackground=null;
        records = null;
        t =null;
        ins =null;
        System.gc();
    }
    public void paint(Graphics g) {
    	g.drawImage(menuBackground,88,110, Graphics.HCENTER|Graphics.VCENTER);
    	g.drawImage(temp,15,20, Graphics.TOP|Graphics.LEFT);
    	g.setColor(0x896E36);
    	switch(state) {
    		case 0:
    			g.drawString("连接服务器中...",88,100, Graphics.HCENTER|Graphics.TOP);
    			break;

    		case 1:
    			for(int i = 0 ; i<records.size() ; i++){
    				row = (String[])records.elementAt(i);
                    g.setColor(137,110,54);
                    // The row whose first field equals gameData[0] also shows its second field at
                    // the bottom and is drawn in red; the colour is reset for the next row.
                    if(ServerClient.gameData[0].equals(row[0])){
                        g.drawString("本机:  "+row[1],88,220, Graphics.HCENTER|Graphics.BOTTOM);
                        g.setColor(255,0,0);
                    }
    				g.drawString(row[2]+"   "+row[0],30,95+16*i, Graphics.TOP|Graphics.LEFT);
    				g.drawString(row[1],160,95+16*i, Graphics.TOP|Graphics.RIGHT);
    			}
                break;
    		case 2:
    			g.drawString("连接失败",88,100, Graphics.HCENTER|Graphics.TOP);
    			break;
    		case 3:
    			g.drawString("请先激活游戏",88,100, Graphics.HCENTER|Graphics.TOP);
    			break;
    		case 4:
    			g.drawString("您还没有玩过这个游戏",88,100, Graphics.HCENTER|Graphics.TOP);
    			break;
    		case 5:
    			g.drawString("服务器中无此游戏记录",88,100, Graphics.HCENTER|Graphics.TOP);
    			break;
    	}
    	// The back label appears only once loading has finished.
    	if(state!=0){
            g.setColor(137,110,54);
    	    g.drawString("", 0, 220, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString("返回", 176, 220, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }
    /**
     * Only the right soft key acts, and only after run has set done.
     */
    public void keyPressed(int keyCode) {
    	if(!done) return;
    	if(keyCode == -7) {// right soft key
    		QDogMIDlet.setScreen(backScreen);
            releaseResources();
    	}
    }
}
