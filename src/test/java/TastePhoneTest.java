/*
 * Starts the TastePhone MIDlet once in MicroEmulator's headless mode with a French locale, then
 * checks the TasteMenuCanvas it shows by pressing keys, tapping and dragging on it. Assertions
 * read and set the canvas's private fields by reflection. Because nothing updates at once, checks
 * of repainted or thread-driven state poll until a deadline. All tests share one MIDlet and
 * canvas, so each one first sets the fields and selection it depends on rather than relying on the
 * order tests run in.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the TastePhone MIDlet in MicroEmulator's headless mode and drives its screen demo as the host does.
 */
public class TastePhoneTest
{
  /**
   * Static because the MIDlet is started once in startMidlet; every test sees the state the
   * earlier ones left.
   */
  private static TastePhone phone;
  private static TasteMenuCanvas canvas;

  @BeforeClass
  public static void startMidlet() throws Exception
  {
    // Set before starting, because startApp reads this property to choose the string table, so the
    // canvas should get Txtfr.
    System.setProperty("microedition.locale", "fr-FR");
    Headless.main(new String[] {"--usesystemclassloader", "TastePhone"});
    // The cast to TastePhone holds only if the emulator loaded the MIDlet through the system class
    // loader asked for on the line above.
    phone= (TastePhone)MIDletBridge.getCurrentMIDlet();
    // startApp first shows a one-second alert and only then the canvas, so the display must be
    // polled.
    waitFor(() -> Display.getDisplay(phone).getCurrent() instanceof TasteMenuCanvas); //after the alert
    canvas= (TasteMenuCanvas)Display.getDisplay(phone).getCurrent();
  }/*START MIDLET*/

  @Test
  public void startShowsTheCanvasInTheTextsOfTheLocale() throws Exception
  {
    assertTrue(canvas.isShown());
    assertTrue(phone.texts instanceof Txtfr);
    // The MIDlet and the canvas must hold the very same table, not an equal copy.
    assertSame(phone.texts, field("texts"));
    assertNotNull(field("drawThread"));
  }/*START SHOWS THE CANVAS IN THE TEXTS OF THE LOCALE*/

  @Test
  public void titleScrollsLeftAndEachPassCyclesTheChannels() throws Exception
  {
    final int firstX= intField("scrollX");
    // Polling for a smaller scrollX shows that the title is moving left.
    waitFor(() -> intField("scrollX") < firstX);

    setField("cycleColors", Boolean.TRUE);
    final int channel= intField("xChannel");
    // A far negative offset ends the pass; with cycling on, xChannel advances to (channel + 2) %
    // 3, e.g. 0 becomes 2 and 1 becomes 0.
    setField("scrollX", new Integer(-1000)); //end of the pass
    waitFor(() -> intField("xChannel") == (channel + 2) % 3);

    setField("cycleColors", Boolean.FALSE);
    setField("scrollX", new Integer(-1000));
    // With cycling off, a new pass starts (scrollX positive again) and the channel must stay where
    // it was.
    waitFor(() -> intField("scrollX") > 0);
    assertEquals((channel + 2) % 3, intField("xChannel"));
  }/*TITLE SCROLLS LEFT AND EACH PASS CYCLES THE CHANNELS*/

  @Test
  public void topBarChoosesTheTitleFontAndSelectionWraps() throws Exception
  {
    setField("fontFace", new Integer(Font.FACE_SYSTEM));
    setField("fontStyle", new Integer(Font.STYLE_PLAIN));
    setField("fontSize", new Integer(Font.SIZE_MEDIUM));
    select(0);
    // DOWN from system gives proportional; two UPs give system and then wrap to monospace.
    press(Canvas.DOWN);
    assertEquals(Font.FACE_PROPORTIONAL, intField("fontFace"));
    press(Canvas.UP);
    press(Canvas.UP);
    assertEquals(Font.FACE_MONOSPACE, intField("fontFace"));
    select(1);
    press(Canvas.DOWN);
    assertEquals(Font.STYLE_BOLD, intField("fontStyle"));
    select(2);
    press(Canvas.DOWN);
    assertEquals(Font.SIZE_LARGE, intField("fontSize"));

    final Font next= (Font)field("nextFont");
    assertEquals(Font.FACE_MONOSPACE, next.getFace());
    assertEquals(Font.STYLE_BOLD, next.getStyle());
    assertEquals(Font.SIZE_LARGE, next.getSize());
    // The canvas keeps the chosen font in nextFont until the title is drawn with it, then mainFont
    // is that same object.
    waitFor(() -> field("mainFont") == next); //the title is drawn in it

    select(0);
    press(Canvas.LEFT);
    // LEFT from slot 0 wraps to the last of seven slots.
    assertEquals(6, intField("selectedIndex"));
    select(3);
    press(Canvas.UP); //edits the Background setting, which has no end value
    select(0);
    press(Canvas.LEFT);
    // After the UP on slot 3, LEFT from 0 lands on 5, so slot 6 is skipped. The DOWN at the end of
    // the test undoes that UP for later tests.
    assertEquals(5, intField("selectedIndex"));
    press(Canvas.RIGHT);
    assertEquals(0, intField("selectedIndex"));
    select(3);
    press(Canvas.DOWN);
  }/*TOP BAR CHOOSES THE TITLE FONT AND SELECTION WRAPS*/

  @Test
  public void bottomBarSetsTheGradientAndValuesWrap() throws Exception
  {
    select(3);
    press(Canvas.DOWN);
    assertEquals(1, intField("editMode")); //Vertical
    select(6);
    setField("yEnd", new Integer(255));
    press(Canvas.DOWN);
    // DOWN raises a value, and 255 wraps to 0.
    assertEquals(0, intField("yEnd"));
    select(3);
    press(Canvas.UP);
    assertEquals(0, intField("editMode")); //Horizontal

    setField("cycleColors", Boolean.FALSE);
    setField("xChannel", new Integer(0));
    setField("yChannel", new Integer(2));
    setField("xStart", new Integer(0));
    select(4);
    press(Canvas.DOWN);
    assertEquals(1, intField("xChannel")); //green grows with x
    // The shift and mask take the green byte of the ARGB pixel; it must be 0 at x = 0 because
    // xStart is 0.
    waitFor(() -> (pixel(0, 0) >> 8 & 0xff) == 0);

    setField("cycleColors", Boolean.TRUE);
    select(5);
    press(Canvas.UP);
    // UP from 0 wraps to 255, and editing a value turns colour cycling off.
    assertEquals(255, intField("xStart"));
    assertFalse(((Boolean)field("cycleColors")).booleanValue());
    waitFor(() -> (pixel(0, 0) >> 8 & 0xff) == 255); //the gradient is repainted from the new value
  }/*BOTTOM BAR SETS THE GRADIENT AND VALUES WRAP*/

  @Test
  public void keyRepeatStepsByTen() throws Exception
  {
    select(5);
    setField("xStart", new Integer(100));
    // A repeated key steps by 10 (100 to 110), and a single press steps by 1.
    canvas.keyRepeated(canvas.getKeyCode(Canvas.DOWN));
    assertEquals(110, intField("xStart"));
    press(Canvas.DOWN);
    assertEquals(111, intField("xStart"));
  }/*KEY REPEAT STEPS BY TEN*/

  @Test
  public void tapsSelectAndStepAndDragsChangeByTheirLength() throws Exception
  {
    select(0);
    setField("fontStyle", new Integer(Font.STYLE_PLAIN));
    // Two pixels past the first slot edge falls inside slot 1, which holds the style.
    int x= ((int[])field("slotEdges"))[0] + 2;
    canvas.pointerPressed(x, 1);
    assertEquals(1, intField("selectedIndex"));
    assertEquals(Font.STYLE_PLAIN, intField("fontStyle"));
    // With the slot already selected, a tap in the upper half steps up like UP: plain wraps back
    // to bold plus italic (3), and the lower half steps down again.
    canvas.pointerPressed(x, 1); //upper half
    assertEquals(Font.STYLE_BOLD | Font.STYLE_ITALIC, intField("fontStyle"));
    canvas.pointerPressed(x, intField("barHeight") - 1); //lower half
    assertEquals(Font.STYLE_PLAIN, intField("fontStyle"));

    x= ((int[])field("slotEdges"))[4] + 2;
    final int y= canvas.getHeight() - 1;
    canvas.pointerPressed(x, y);
    assertEquals(5, intField("selectedIndex"));
    setField("xStart", new Integer(100));
    canvas.pointerDragged(x + 30, y);
    // A drag 30 pixels to the right adds 30 to xStart; the test polls instead of asserting at
    // once.
    waitFor(() -> intField("xStart") == 130);
  }/*TAPS SELECT AND STEP AND DRAGS CHANGE BY THEIR LENGTH*/

  @Test
  public void pausedCanvasIgnoresInputAndResumes() throws Exception
  {
    select(5);
    setField("xStart", new Integer(100));
    // While paused, key presses and taps must leave both the value and the selection unchanged.
    MIDletBridge.getMIDletAccess(phone).pauseApp();
    press(Canvas.DOWN);
    canvas.pointerPressed(1, 1);
    assertEquals(100, intField("xStart"));
    assertEquals(5, intField("selectedIndex"));

    // Showing another screen hides the canvas, which then reports a pending resume; startApp shows
    // it again and the draw thread comes back.
    Display.getDisplay(phone).setCurrent(new Form("TastePhone"));
    waitFor(() -> canvas.isPendingResume());
    MIDletBridge.getMIDletAccess(phone).startApp();
    waitFor(() -> canvas.isShown() && field("drawThread") != null);
    press(Canvas.DOWN);
    assertEquals(101, intField("xStart"));
  }/*PAUSED CANVAS IGNORES INPUT AND RESUMES*/

  @Test
  public void keyNameAndGameAction()
  {
    assertEquals("DOWN", canvas.keyName(Canvas.DOWN));
    // An unknown game action yields the exception's class name instead of throwing.
    assertEquals("IllegalArgumentException", canvas.keyName(999));
    assertEquals(Canvas.FIRE, canvas.gameAction(canvas.getKeyCode(Canvas.FIRE)));
  }/*KEY NAME AND GAME ACTION*/

  @Test
  public void measureFontsBySizeFaceAndStyle()
  {
    int[][] metrics= TasteMenuCanvas.measureFonts();
    // 72 rows are 3 sizes times 3 faces times 8 style values. A row index is size group times 24
    // plus face times 8 plus style; each row holds height, baseline, and the widths of 'W' and
    // 'i'.
    assertEquals(72, metrics.length);
    Font font= Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_ITALIC, Font.SIZE_MEDIUM);
    int[] row= metrics[24 + 8 + Font.STYLE_ITALIC]; //medium, monospace
    assertEquals(font.getHeight(), row[0]);
    assertEquals(font.getBaselinePosition(), row[1]);
    assertEquals(font.charWidth('W'), row[2]);
    assertEquals(font.charWidth('i'), row[3]);
  }/*MEASURE FONTS BY SIZE FACE AND STYLE*/

  private static void press(int gameAction) {canvas.keyPressed(canvas.getKeyCode(gameAction));}

  //moves the selection right to the given slot
  private static void select(int slot) throws Exception
  {
    // The cap of seven presses makes an unreachable slot fail the assertion instead of looping
    // forever.
    for (int i= 0; i < 7 && intField("selectedIndex") != slot; i++) {press(Canvas.RIGHT);}
    assertEquals(slot, intField("selectedIndex"));
  }/*SELECT*/

  private static int pixel(int x, int y) throws Exception
  {
    int[] rgb= new int[1];
    ((Image)field("backBuffer")).getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0];
  }/*PIXEL*/

  private static Object field(String name) throws Exception
  {
    Field f= TasteMenuCanvas.class.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(canvas);
  }/*FIELD*/

  private static int intField(String name) throws Exception {return ((Integer)field(name)).intValue();}

  private static void setField(String name, Object value) throws Exception
  {
    Field f= TasteMenuCanvas.class.getDeclaredField(name);
    f.setAccessible(true);
    f.set(canvas, value);
  }/*SET FIELD*/

  private static void waitFor(Callable<Boolean> condition) throws Exception
  {
    // Polls every 20 ms for up to 10 seconds, then fails with "timed out".
    long end= System.currentTimeMillis() + 10000L;
    while (!condition.call().booleanValue())
    {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(20L);
    }
  }/*WAIT FOR*/
}/*TASTEPHONETEST*/
