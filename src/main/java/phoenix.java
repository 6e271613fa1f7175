import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Midlet that loads and shows the adventure canvas.
 * 
 */
public class phoenix extends MIDlet
{

    /**
     * Static so that a startApp after a pause reuses the same canvas instead of building a new
     * one.
     */
    private static AdventureCanvas canvas = null;

    /**
     * Exit the game cleanly.
     * 
     */
    public final void exitGame()
    {
        try
        {
            // Passing false lets destroyApp refuse the exit. notifyDestroyed then tells the
            // platform the MIDlet has finished.
            destroyApp( false );
            notifyDestroyed();
        }
        catch( Exception e )
        {
            System.out.println( e.toString() );
        }
    }

    protected void destroyApp( boolean unconditional )
    {
    }

    /**
     * Lifecycle method for pausing this application.
     * 
     * @see javax.microedition.midlet.MIDlet#pauseApp()
     */
    protected void pauseApp()
    {
    }

    /**
     * Main entry point: shows the canvas and starts it.
     * @see javax.microedition.midlet.MIDlet#startApp()
     */
    protected void startApp()
    {
        if( canvas == null )
        {
            canvas = new AdventureCanvas( this );
        }
        Display.getDisplay( this ).setCurrent( canvas );
        // Called on every startApp, including resumes after pauseApp, so start may run more than
        // once.
        canvas.start();
    }
}
