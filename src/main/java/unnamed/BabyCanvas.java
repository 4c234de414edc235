/*
 * Shows a breeding screen that asks a server about the current dog's breeding status and offers
 * the choices that fit the reply. The constructor paints a waiting message and starts a worker
 * thread. run sends a request built from the current state, parseResponse turns the reply into a
 * new state, and draw renders that state into the buffer borrowed from the GameMenuCanvas, which
 * paint then copies to the screen. keyPressed maps a chosen entry to a request state and starts a
 * new worker, while done blocks keys until that worker finishes. ids keeps the two identifiers
 * from the last status reply and feeds both the menu labels and later requests.
 */
package unnamed;

import QDog.QDogMIDlet;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BabyCanvas extends Canvas implements Runnable{
    /**
     * Single live instance; releaseResources sets it back to null, so the next getInstance builds
     * a new canvas and repeats the status query.
     */
    public static Displayable ins;
    private Image babyImg;
    private Thread t;
    private int selectedIndex;
    /**
     * Screen state: 0 waiting, 1 no dog id, 2 and 10 error replies, 3 to 7 menus, 8 connection
     * failure, 9 success; 11 and 12 exist only while their request runs.
     */
    private int state;
    /**
     * False while a worker thread runs; keyPressed ignores every key until run sets it back to
     * true.
     */
    private boolean done;
    private String options[];
    private GameMenuCanvas mainScreen;
    /**
     * Identifiers from a status reply: ids[0] labels the withdraw entry, and ids[1] labels the
     * accept and reject entries and is sent with their requests.
     */
    private String[] ids = {"",""};
    /**
     * Returns the existing canvas if there is one, so vs is used only on the first call after a
     * release.
     */
    public static Displayable getInstance(GameMenuCanvas vs) {
        if(ins == null) {
            ins = new BabyCanvas(vs);
        }
        return ins;
    }
    private BabyCanvas(GameMenuCanvas vs) {
        super.setFullScreenMode(true);
        ins=this;
        mainScreen=vs;
        loadImg();
        selectedIndex = 0;
        done=false;
        state = 0;
        draw();
        repaint();
    	t = new Thread(this);
    	t.start();
    }
    private void loadImg() {
        try {
        	babyImg=Image.createImage("/images/ui/baby.png");
        } catch (Exception e) {
        }
    }
    public void run() {
        InputStream is = null;
    	try {
    		Thread.sleep(80);
    		// With no value in gameData[2], the first query is not sent and state 1 is shown
    		// directly.
    		if(state==0&&ServerClient.gameData[2].equals("")){
                state=1;
            }else{
				is = buildRequestStream();
                if(is!=null) {
                    state = parseResponse(is);
                }else {
                    state = 8;
                }
			}
    	}catch(Exception e) {
    		state = 8;
    	}finally {
            ServerClient.closeStream(is);
        }
    	draw();
    	repaint();
        // done is set only after the new state is drawn, so a key cannot act on a half-updated
        // screen.
        done=true;
    }
    /**
     * Builds the form parameter for the current state; the leading number counts the fields after
     * it, e.g. state 0 gives 4|7|gameData[0]|gameData[1]|gameData[2]$ with four fields after the
     * 4.
     */
    private InputStream buildRequestStream(){
        String str = "",s;
        switch(state){
            case 0:
                str = 4+"|7|" + ServerClient.gameData[0] + "|"
                        + ServerClient.gameData[1] + "|"
                        + ServerClient.gameData[2] + "$";
                break;
            case 3:
                str = 5+"|12|" + ServerClient.gameData[0] + "|"
                        + ServerClient.gameData[1] + "|"
                        + ServerClient.gameData[2] + "|"
                        + selectedIndex + "$";
                break;
            case 6:
                str = 4+"|8|" + ServerClient.gameData[0] + "|"
                        + ServerClient.gameData[1] + "|"
                        + ServerClient.gameData[2] + "$";
                break;
            case 11:
                str = 5+"|10|" + ServerClient.gameData[0] + "|"
                        + ServerClient.gameData[1] + "|"
                        + ids[1]+ "|"
                        + ServerClient.gameData[2] + "$";
                break;
            case 12:
                str = 5+"|9|" + ServerClient.gameData[0] + "|"
                        + ServerClient.gameData[1] + "|"
                        + ids[1]+ "|"
                        + ServerClient.gameData[2] + "$";
                break;
            // Other states leave str empty, so an empty message is still passed on.
            default:
                break;
        }
        s = "param="+FormBase.invertBits(str);
        InputStream is = ServerClient.request(s);
        s = null;
        str = null;
        return is;
    }
    /**
     * Reads the reply one byte at a time and returns the next state.
     */
    private int parseResponse(InputStream is) throws Exception{
        int res=-1 , c;
        String finalStr="";
        int i = 0;
        // For status-type states the reply must start with '|'; otherwise, during the first query
        // a second byte of '1' gives 2 and anything else 8, and for other states the result is 10.
        if(state!=3) {
            c = is.read();
            if (c != '|') {
                if (state == 0) {
                    c = is.read();
                    if (c == '1') {
                        return 2;
                    }
                    return 8;
                }
                return 10;
            }
            // The byte after '|' is a result code: '2' opens the state-3 menu, and '1' means
            // success for follow-up requests, while for the first query '1' goes on to the id list
            // like any other code.
            c = is.read();
            if (c == '2') {
                return 3;
            } else if (c == '1' && state != 0) {
                return 9;
            }
            // '^' must introduce the id list, or the reply counts as a connection failure (8).
            c = is.read();
            if (c != '^') {
                return 8;
            }
            // Bytes up to '$' are split on '^' into ids, each byte appended as one char; a slot
            // that is never reached keeps its earlier contents.
            while ((c = is.read()) != -1) {
                if (c == '$') {
                    ids[i] = finalStr;
                    finalStr = null;
                    break;
                } else if (c == '^') {//filled one element
                    ids[i] = finalStr;
                    finalStr = "";
                    i++;
                    if (i == ids.length)
                        break;
                } else {
                    finalStr += (char) c;
                }
            }
            // Which ids are non-empty picks the menu: neither gives 4, only ids[1] gives 5, only
            // ids[0] gives 6, both give 7; e.g. |0^^42$ leaves ids[0] empty and sets ids[1] to 42,
            // giving 5.
            if (ids[0].equals("")) {
                if (ids[1].equals("")) {
                    res = 4;
                } else {
                    res = 5;
                }
            } else {
                if (ids[1].equals("")) {
                    res = 6;
                } else {
                    res = 7;
                }
            }
        }else{
            // A claim reply is '|' followed by up to seven '^'-separated fields ended by '$';
            // result slots past the last field stay null.
            c = is.read();
            if (c!='|'){
                res=8;
            }else{
                String[] result=new String[7];
                while ((c = is.read()) != -1) {
                    if (c == '$') {
                        result[i] = finalStr;
                        finalStr = null;
                        break;
                    } else if (c == '^') {//filled one element
                        result[i] = finalStr;
                        finalStr = "";
                        i++;
                        if (i == 7)
                            break;
                    } else {
                        finalStr += (char) c;
                    }
                }
                // saveRecord returns true when it finishes, so a stored reply gives 9; a field it
                // cannot parse throws, and run turns that into 8.
                if(saveRecord(result)){
                    res=9;
                }else{
                    res=10;
                }
            }
        }
        is = null;
        return res;
    }

    /**
     * Writes a claim reply into ServerClient.gameData and saves it; gameData[0], gameData[1] and
     * every entry from index 33 on are carried across the ServerClient.initDefaults call, and the
     * seven fields go to indexes 2, 3, 5, 6, 7, 8 and 9.
     */
    private static boolean saveRecord(String[] result){
        int[] indexes={2,3,5,6,7,8,9};
        // gameData.length-33 entries, covering index 33 through the last index; with 45 entries
        // that is indexes 33 to 44.
        String[] dogData=new String[ServerClient.gameData.length-37+4];
        for(int i=0;i<dogData.length;i++){//keep the entries from index 33 on
            dogData[i]= ServerClient.gameData[33+i];
        }
        String uid= ServerClient.gameData[0];
        String pwd= ServerClient.gameData[1];
        //initialize raw data
        ServerClient.initDefaults();
        //restore previous data
        ServerClient.gameData[0]=uid;
        ServerClient.gameData[1]=pwd;
        for(int i=0;i<dogData.length;i++){
            ServerClient.gameData[33+i]=dogData[i];
        }
        // Field i lands in gameData[indexes[i]].
        for(int i=0;i<indexes.length;i++){
            if(indexes[i]== 3){
                try {
                    // parseResponse turned each byte into one char, so encoding as ISO-8859-1
                    // restores the original bytes, which are then decoded as UTF-8; if that fails,
                    // the slot keeps the value it had after initDefaults.
                    ServerClient.gameData[indexes[i]] = new String(result[i].getBytes("ISO-8859-1"),"UTF-8");
                }catch (Exception e){

                }
            }else{
                ServerClient.gameData[indexes[i]] = result[i];
                // The last four fields (indexes 6 to 9) are numbers, and a tenfold copy goes four
                // slots higher, e.g. result[3]=7 sets gameData[6]=7 and gameData[10]=70; a
                // non-number throws NumberFormatException.
                if(i>=indexes.length-4){
                    ServerClient.gameData[indexes[i]+4] = String.valueOf(Integer.parseInt(result[i])*10);
                }
            }
        }
        ServerClient.saveAll();
        return true;
    }

    /**
     * Copies the prepared buffer and adds the arrow beside the selected line; the arrow positions
     * match draw's layout, with centred lines from y=87 for states 3 and 4, left-aligned lines
     * from y=100 for states 5 to 7, and 20 pixels between lines.
     */
    public void paint(Graphics g) {
        g.drawImage(mainScreen.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        if(state==4||state==3){
            g.drawImage(mainScreen.menuArrow, 43, 87+20*selectedIndex+1, Graphics.TOP | Graphics.LEFT);
        }else if(state==5||state==6||state==7){
            g.drawImage(mainScreen.menuArrow, 8, 100+20*selectedIndex+1, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Renders the current state's lines and soft-key labels into mainScreen's buffer; paint only
     * copies that buffer, so each state change needs draw before repaint.
     */
    private void draw() {
        mainScreen.bufferGraphics.drawImage(mainScreen.menuBackground,88,110, Graphics.HCENTER|Graphics.VCENTER);
        mainScreen.bufferGraphics.drawImage(babyImg,0,0, Graphics.TOP|Graphics.LEFT);
        mainScreen.bufferGraphics.setFont(Font.getFont(Font.FACE_SYSTEM , Font.STYLE_PLAIN, Font.SIZE_SMALL));
        mainScreen.bufferGraphics.setColor(137,110,54);
        // States 11 and 12 have no case and keep the previous options.
        switch (state){
            case 0:
                options=new String[]{"正在连接","请稍候..."};
                break;
            case 1:
                options=new String[]{"小狗还没有ID","请上传成绩","获得狗ID"};
                break;
            case 2:
                options=new String[]{"小狗未到2岁","不能育婴"};
                break;
            case 3:
                options=new String[]{"认领婴儿狗(公)","认领婴儿狗(母)"};
                break;
            case 4:
                options=new String[]{"申请育婴"};
                break;
            case 5:
                options=new String[]{"申请育婴","同意邀请：ID"+ids[1],"拒绝邀请：ID"+ids[1]};
                break;
            case 6:
                options=new String[]{"申请育婴","撤回申请：ID"+ids[0]};
                break;
            case 7:
                options=new String[]{"申请育婴","同意邀请：ID"+ids[1],"拒绝邀请：ID"+ids[1],"撤回申请：ID"+ids[0]};
                break;
            case 8:
                options=new String[]{"连接失败","请稍后重试"};
                break;
            case 9:
                options=new String[]{"操作成功！"};
                break;
            case 10:
                options=new String[]{"操作失败","请向客服咨询"};
                break;
        }

        // Menus 5 to 7 carry ids and are left-aligned at x=28; the other states are centred at
        // x=88.
        if(state==5||state==6||state==7){
            for(int i=0;i<options.length;i++){
                mainScreen.bufferGraphics.drawString(options[i],28 ,100+20*i, Graphics.LEFT|Graphics.TOP);
            }
        }else{
            for(int i=0;i<options.length;i++){
                mainScreen.bufferGraphics.drawString(options[i],88 ,87+20*i, Graphics.TOP|Graphics.HCENTER);
            }
        }

        // Menu states get both soft-key labels, result screens only the back label, and the
        // waiting screen none.
        if(state==4||state==3||state==5||state==6||state==7){
            mainScreen.bufferGraphics.drawString("确定",0,220,Graphics.BOTTOM|Graphics.LEFT);
            mainScreen.bufferGraphics.drawString("返回",176,220,Graphics.BOTTOM|Graphics.RIGHT);
        }else if(state!=0){
            mainScreen.bufferGraphics.drawString("",0,220,Graphics.BOTTOM|Graphics.LEFT);
            mainScreen.bufferGraphics.drawString("返回",176,220,Graphics.BOTTOM|Graphics.RIGHT);
        }
    }
    public void keyPressed(int keyCode) {
        if(!done) return;
        if(keyCode == -7) {// right soft key
            QDogMIDlet.setScreen(mainScreen);
            releaseResources();
        }else if((keyCode == -6||getGameAction(keyCode)==Canvas.FIRE)&&state>=3&&state<=7){// left soft key or fire on a menu
            done=false;
            switch(state){
                // Menu 3 repeats its own request, with selectedIndex as the chosen entry.
                case 3:
                    state=3;
                    break;
                case 4:
                    state=4;
                    break;
                // Menu 5 lists apply, accept and reject, so index 1 becomes request 11 and index 2
                // becomes request 12.
                case 5:
                    if(selectedIndex==0){
                        state=4;
                    }else if(selectedIndex==1){
                        state=11;
                    }else{
                        state=12;
                    }
                    break;
                // In menus 5 to 7, index 0 always means apply (state 4); the withdraw entry sends
                // request 6.
                case 6:
                    if(selectedIndex==0){
                        state=4;
                    }else{
                        state=6;
                    }
                    break;
                // Menu 7 lists apply, accept, reject and withdraw, mapping to 4, 11, 12 and 6.
                case 7:
                    if(selectedIndex==0){
                        state=4;
                    }else if(selectedIndex==1){
                        state=11;
                    }else if(selectedIndex==2){
                        state=12;
                    }else{
                        state=6;
                    }
                    break;
            }
            // Applying is handled by a BreedRequestForm instead of a request from this canvas,
            // which is released here.
            if(state==4){
                QDogMIDlet.setScreen(new BreedRequestForm(mainScreen));
                releaseResources();
                return;
            }
            // Every other choice runs the request for the new state on a fresh worker thread.
            t = new Thread(this);
            t.start();
        }else if(getGameAction(keyCode)==Canvas.UP){
            // Wraps around the current option list, e.g. with three options, index 0 goes to
            // (0+3-1)%3 = 2.
            selectedIndex=(selectedIndex+options.length-1)%options.length;
            repaint();
            serviceRepaints();
        }else if(getGameAction(keyCode)==Canvas.DOWN){
            selectedIndex=(selectedIndex+1)%options.length;
            repaint();
            serviceRepaints();
        }
    }
    /**
     * Drops the image, the thread reference and the singleton, so the next getInstance starts
     * over.
     */
    private void releaseResources(){
        babyImg=null;
        t =null;
        ins =null;
        System.gc();
    }
}
