import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet: starts the screen demo in the texts of the phone's locale, pauses and resumes it.
 */
public class TastePhone extends MIDlet
{
  LocalText texts; //read by the canvas
  private TasteMenuCanvas canvas;

  protected void startApp() throws MIDletStateChangeException
  {
    Display display= Display.getDisplay(this);
    // The canvas is null only on the first start; every later call is a resume after pauseApp.
    if (this.canvas==null)
    {
      // A missing locale property gives null, which falls back to English; a failure is rethrown
      // so the MIDlet does not start.
      try {this.texts= LocalText.forLocale(System.getProperty("microedition.locale"));}
      catch (Exception e) {throw new MIDletStateChangeException(e.toString());}
      this.canvas= new TasteMenuCanvas(this);

      //the host's serviceRepaints fails while no screen is current, so a short alert comes first
      Alert alert= new Alert("TastePhone", this.texts.getString(58), null, null);
      // The alert shows for one second, then the display switches to the canvas.
      alert.setTimeout(1000);
      display.setCurrent(alert, this.canvas);
    }
    else
    {
      //a canvas hidden while paused has stopped its threads and is shown again
      boolean pending= this.canvas.isPendingResume();
      this.canvas.setPaused(false);
      if (pending) {display.setCurrent(this.canvas);}
    }
  }/*START APP*/

  protected void pauseApp()
  {
    this.canvas.setPaused(true);
  }/*PAUSE APP*/

  protected void destroyApp(boolean unconditional)
  {
  }/*DESTROY APP*/
}/*TASTEPHONE*/
