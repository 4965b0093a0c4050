import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftSOFD extends MIDlet {
    static GloftSOFD instance;	
    static GameCanvas canvas = null;
    static Display display = null;
	
    public GloftSOFD() {
        instance = this;
    }
	
    /**
     * Runs on every activation; only the first call creates the canvas and starts its thread,
     * later resumes reuse both and call canvas.resumeRendering().
     */
    public final void startApp() {
        if (display == null) display = Display.getDisplay(this);
        if (canvas == null) {
            canvas = new GameCanvas();
            display.setCurrent(canvas);
            new Thread(canvas).start();
            return;
        }
        display.setCurrent(canvas);
        canvas.resumeRendering();
    }
    
    public final void pauseApp() {
        // Reports the paused state before canvas.pauseRendering() runs.
        notifyPaused();
        canvas.pauseRendering();
    }
    
    public final void destroyApp(boolean unconditional) {
        // syncSaveData(true) runs only if a canvas exists and saveLoaded is set.
        if (canvas != null && GameCanvas.saveLoaded) GameCanvas.syncSaveData(true);
        notifyDestroyed();
    }
}
