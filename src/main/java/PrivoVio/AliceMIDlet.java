/*
 * Starts the game and reads its settings from the application descriptor. On the first startApp it
 * stores itself in instance, fills the static settings from the descriptor, builds the view and
 * the engine, and shows the view. The settings are support mail, links, default language,
 * per-language loading and paused texts, and demo options. Later startApp calls resume the
 * existing view. pauseApp and destroyApp forward to the same view, with state 3 on destroy.
 */
package PrivoVio;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas2;
import unnamed.GameCanvas3;
import unnamed.GameView;

public class AliceMIDlet extends MIDlet {
    private String version;
    private GameView canvas;
    private GameCanvas3 engine;

    /**
     * Set before the view and engine are built, so it is already non-null while their constructors
     * run.
     */
    public static AliceMIDlet instance;
    public static boolean demoMode = false;
    public static int demoTime;
    public static String demoUrl = "";
    public static String moreUrl = "";    
    public static String supportMail = "support @ game.example";
    public static int defaultLanguage = 0; 
    /**
     * Indexed by language number 0 to 9; every slot holds a text, a fallback when the descriptor
     * has none.
     */
    public static String loadingTexts[];
    public static String pausedTexts[];

    /* ******************
     * Basic MIDLET 
     * ******************/
    
    public void startApp() {        
        // startApp also runs when resuming after pauseApp, so canvas is only null on the first
        // start; this keeps the view and engine from being rebuilt.
        if (canvas == null) {
            instance = this;
            // Runs before the view is constructed, so the static settings are already filled when
            // the view and engine start.
            loadAppProperties();            

            canvas = new GameCanvas2(this);
            engine = new GameCanvas3(canvas);

            Display.getDisplay(this).setCurrent(canvas);
        } else { canvas.showNotify(); }                     
    }

    public void destroyApp(boolean unconditional) { canvas.notifyState(3); }
    public void pauseApp() { canvas.hideNotify(); }
    
    private void loadAppProperties() {
        version = getAppProperty("MIDlet-Version");    
        String tmp;
        
        tmp = getAppProperty("SupportMail");
        if (tmp != null) { supportMail = tmp; }
        
        tmp = getAppProperty("MoreAliceUrl");
        if (tmp != null) { moreUrl = tmp; }
        
        tmp = getAppProperty("DefaultLanguage");
        // A value that does not parse as a number falls back to language 0.
        if (tmp != null) { defaultLanguage = GameView.parseIntOrDefault(tmp, 0); }
        
        String pFileName = "Lang-";
        String pLoadingName = "-Loading";
        String pPausedName = "-Paused";
        String loadingText, pausedText;
        
        loadingTexts = new String[10]; 
        pausedTexts = new String[10];
        
        // Builds keys per language, e.g. i = 3 gives "Lang-3-Loading" and "Lang-3-Paused".
        for (int i=0; i<10; i++) {
            loadingText = pFileName + String.valueOf(i) + pLoadingName;
            pausedText = pFileName + String.valueOf(i) + pPausedName;
            
            loadingText = getAppProperty(loadingText);
            pausedText = getAppProperty(pausedText);
            
            if (loadingText == null) {                 
                loadingText = "读取中...";                 
            }
            if (pausedText == null) { 
                pausedText = "Game paused\nPress any key";                
            }
            
            loadingTexts[i] = loadingText;
            pausedTexts[i] = pausedText;            
        }
                
        tmp = getAppProperty("DemoMode");
        // The match is exact and case-sensitive; any other value returns here, leaving demoMode
        // false, demoTime 0 and demoUrl empty.
        if (tmp == null || !tmp.equals("On")) { return; }
        demoMode = true;
        
        tmp = getAppProperty("DemoTime");
        if (tmp != null) { demoTime = GameView.parseIntOrDefault(tmp, 0); }
        
        demoUrl = getAppProperty("DemoUrl");
        // getAppProperty gives null for a missing key, so this keeps demoUrl non-null for its
        // users.
        if (demoUrl == null) { demoUrl = ""; }        
    }
    
    /**
     * Used when the descriptor has no MIDlet-Version attribute.
     */
    public String getVersion() { if(version != null) { return version; } return "1.0.8";}       
}
