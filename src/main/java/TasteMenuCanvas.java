/*
 * Shows a title that scrolls right to left over a full-screen colour gradient, with a top bar of
 * three font slots and a bottom bar of up to four gradient slots that keys, taps and drags edit.
 * The gradient is painted into backBuffer, and each bar image copies the matching strip of it
 * before its text is drawn; paint then layers the buffer, the bars, the title and an optional
 * notice. A draw thread moves the title two pixels every 200 ms, picks up font changes through
 * nextFont and repaints the gradient when gradientRequested is set. An input thread turns the
 * accumulated drag distance into value steps. showNotify starts both threads and hideNotify clears
 * the fields that keep their loops running.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrolls the title over a colour gradient; the top bar chooses the font, the bottom bar the gradient channels.
 */
public class TasteMenuCanvas extends Canvas implements Runnable
{
  /**
   * Sentinel that gameAction returns when getGameAction rejects the key code.
   */
  public static final long INT_MIN_LONG= Integer.MIN_VALUE;
  private static final int TOP_LEFT= Graphics.TOP | Graphics.LEFT;

  /**
   * All three start at 0, which MIDP defines as FACE_SYSTEM, STYLE_PLAIN and SIZE_MEDIUM;
   * moveSelection cycles them and builds nextFont from them.
   */
  private int fontFace, fontStyle, fontSize;

  private Font smallFont;
  /**
   * Small text height plus 4; drawItem uses it as the bottom of the selection box and arrow.
   */
  private int lineHeight;
  /**
   * Font the title is painted with; after construction only runDrawLoop replaces it, and it
   * recomputes textY for the new height at the same time.
   */
  private volatile Font mainFont;
  /**
   * Font requested by moveSelection; runDrawLoop compares it with mainFont on each frame and
   * adopts it, so a change shows within one 200 ms frame.
   */
  private volatile Font nextFont;

  private String title;
  /**
   * Colour of the title and bar text, derived in paintGradient from the gradient's top-left pixel
   * so the text stands out from it.
   */
  private int textColor;

  private static final int MODE_FIRST= 0;
  private static final int MODE_SECOND= 1;
  private static final int MODE_THIRD= 2;
  private int xChannel; //channel increments with x
  private int xStart, xEnd;
  private int yChannel; //channel increments with y
  private int yStart, yEnd;
  /**
   * Channel held at thirdValue over the whole screen; 0 is red, 1 green and 2 blue, as for
   * xChannel and yChannel.
   */
  private int thirdChannel;
  private int thirdValue;
  /**
   * Slots 0 to 2 are face, style and size in the top bar; 3 is the edit mode, 4 the channel, 5 the
   * start or fixed value and 6 the end value in the bottom bar.
   */
  private int selectedIndex;
  private int editMode; //which channel setting the bottom bar edits
  /**
   * Right edge of each slot in bar coordinates, written as the bars are drawn; each slot starts at
   * the previous one's edge, and slots 0 and 3 start at x=1. Hit testing and partial redraws read
   * these.
   */
  private int[] slotEdges;

  /**
   * Holds the full gradient; the bars and paint copy from it, so it has to be painted before they
   * are drawn.
   */
  private Image backBuffer;
  private Graphics backGraphics;

  private Image topImage;
  private Graphics topGraphics;
  private Image bottomImage;
  private Graphics bottomGraphics;
  /**
   * scrollX and textY place the title's top-left corner; barHeight is the height of each bar
   * image.
   */
  private int barHeight, scrollX, textY;

  private volatile Thread drawThread, inputThread;
  private boolean paintHeld;
  /**
   * gradientRequested asks the draw thread for a new gradient and aborts a pass in progress;
   * noticeShown keeps the repainting notice on screen until a pass completes.
   */
  private volatile boolean gradientRequested, noticeShown;
  private int noticeWidth;

  /**
   * True until a start or end value is edited; while set, the draw thread rotates the channels
   * each time the title wraps.
   */
  private boolean cycleColors;
  /**
   * Multiplier for value changes in slots 5 and 6: 1 per key press, 10 for key repeats, or the
   * drag distance in pixels.
   */
  private int stepSize;

  /**
   * Last pointer position and the drag distance not yet applied; pointerDragged adds to dragDelta
   * and the input thread takes and zeroes it, both under the input thread's monitor.
   */
  private volatile int lastX, lastY, dragDelta;

  /**
   * widthCache maps bar strings to their pixel width in smallFont and is emptied once it holds 60
   * entries; fontWidthCache maps a Font to the title's width in it.
   */
  private Hashtable widthCache, fontWidthCache;

  private TastePhone phone;
  private LocalText texts;
  /**
   * paused makes the key and pointer handlers return at once and stops showNotify from starting
   * the threads; pendingResume records that the canvas was hidden while paused.
   */
  private volatile boolean paused;
  private volatile boolean pendingResume;

  /**
   * Field initialisers run before the constructor body, so these hold the canvas size at
   * construction time.
   */
  final int canvasWidth= getWidth(),
            canvasHeight= getHeight();

  /** constructor */
  public TasteMenuCanvas(TastePhone phone)
  {
    this.phone= phone;
    this.texts= this.phone.texts;
    this.title= "TastePhone";
        
    // With all three settings still 0, this is the plain, medium-size system font.
    this.mainFont= Font.getFont(this.fontFace, this.fontStyle, this.fontSize);
    this.nextFont= this.mainFont;

    this.smallFont= Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    this.lineHeight= this.smallFont.getHeight() + 4;

    this.yChannel= 0; //start as red
    this.xStart= 0;
    this.xEnd= 255;
    this.xChannel= 2; //start as blue
    this.yStart= 0;
    this.yEnd= 255;
    this.thirdChannel= 1; //start as green
    this.thirdValue= 0;
    this.cycleColors= true; //start cycling from beginning
    this.stepSize= 1;

    // Centres the title vertically; runDrawLoop recentres it whenever the font changes.
    this.textY= (this.canvasHeight - this.mainFont.getHeight()) / 2;
    // The title starts two thirds of the way across and scrolls left from there.
    this.scrollX= this.canvasWidth * 2 / 3;

    this.backBuffer= Image.createImage(this.canvasWidth, this.canvasHeight);
    // Small text plus 3 pixels above and below; drawItem writes text at y=3.
    this.barHeight= this.smallFont.getHeight() + 6;
    this.topImage= Image.createImage(this.canvasWidth, this.barHeight);
    this.topGraphics= this.topImage.getGraphics();
    this.bottomImage= Image.createImage(this.canvasWidth, this.barHeight);
    this.bottomGraphics= this.bottomImage.getGraphics();
    // Indices 0 to 2 belong to the top bar and 3 to 6 to the bottom bar.
    this.slotEdges= new int[7];

    this.noticeWidth= this.smallFont.stringWidth(this.texts.getString(LocalText.TEXT_REPAINTING));

    this.widthCache= new Hashtable(60);
    this.fontWidthCache= new Hashtable(60); //title width per font
  }/*TASTE MENU CANVAS*/

  private void serviceRepaintsSafely()
  {
    Thread current= Thread.currentThread();
    Object lock= this.drawThread;

    if (lock==null) {lock= new Object();}
    synchronized(lock)
    {
      if (this.drawThread==current)
      {while (this.paintHeld) {System.err.println("*****************  Holded"); try {this.drawThread.wait();}catch(InterruptedException e){}}}
      else {this.paintHeld= true; serviceRepaints(); this.paintHeld= false; lock.notify();}
    }

    if (this.drawThread==current) {serviceRepaints();}    
  }/*SERVICE REPAINTS SAFELY*/

  /**
   * Composes the frame in layers: gradient only between the bars, then both bar images, then the
   * title, then the notice.
   */
  protected void paint(Graphics g)
  {
    final int orgClipX= g.getClipX(),
              orgClipY= g.getClipY(),
              orgClipW= g.getClipWidth(),
              orgClipH= g.getClipHeight();

    // clipRect intersects with the requested clip, so the buffer is only copied into the strip
    // between the bars; the original clip is restored before the bars are drawn.
    g.clipRect(0, this.barHeight, this.canvasWidth, this.canvasHeight - (this.barHeight<<1));
    g.drawImage(this.backBuffer, 0, 0, TOP_LEFT);
    g.setClip(orgClipX, orgClipY, orgClipW, orgClipH);

    g.drawImage(this.topImage, 0, 0, TOP_LEFT);
    g.drawImage(this.bottomImage, 0, this.canvasHeight - this.barHeight, TOP_LEFT);
    g.setFont(this.mainFont);
    g.setColor(this.textColor);
    g.drawString(this.title, this.scrollX, this.textY, TOP_LEFT);

    // Red box with white text at the title's height on the left edge, sized from noticeWidth.
    if (this.noticeShown)
    {
      g.setColor(0x00ff0000);
      g.fillRect(0, this.textY, this.noticeWidth + 1, this.smallFont.getHeight() + 1);
      g.setFont(this.smallFont);
      g.setColor(0x00ffffff);
      g.drawString(this.texts.getString(LocalText.TEXT_REPAINTING), 0, this.textY, TOP_LEFT);
    }
  }/*PAINT*/

  /**
   * Paints the gradient into g one pixel at a time, column by column from right to left, and
   * returns true only if every column was drawn. The x channel varies across columns, the y
   * channel down rows, and the third channel stays at thirdValue.
   */
  private boolean paintGradient(Graphics g)
  {
    int red, grn, blu;
    red= grn= blu= 0;

    int xStart= this.xStart,
        xDiff= this.xEnd - this.xStart,
        yStart= this.yStart,
        yDiff= this.yEnd - this.yStart;
    int xChannel= this.xChannel,
        yChannel= this.yChannel;

    int maxCx= this.canvasWidth - 1,
        maxCy= this.canvasHeight - 1;

    //set the fixed channel
    switch (this.thirdChannel)
    {
      case 0: red= this.thirdValue; break;
      case 1: grn= this.thirdValue; break;
      case 2: blu= this.thirdValue; break;
    }

    //stops early when a new gradient is requested
    long startTime= 0;
    // The flag is checked before each column, so a newer request abandons this pass and leaves the
    // buffer with new columns on the right and old ones on the left.
    int x= maxCx; for (; x >= 0 && !this.gradientRequested; x--)
    {
      if (startTime==0)
      {System.err.println("paintBackground()");
      startTime= System.currentTimeMillis();}

      // Linear interpolation with integer division: with xStart 0, xEnd 255 and a 240-pixel-wide
      // canvas, maxCx is 239 and column 120 gets 255*120/239 = 128.
      int value= xStart + xDiff * x / maxCx;
      switch (xChannel)
      {
        case 0: red= value; break;
        case 1: grn= value; break;
        case 2: blu= value; break;
      }

      for (int y= maxCy; y >= 0; y--)
      {
        value= yStart + yDiff * y / maxCy;
        switch (yChannel)
        {
          case 0: red= value; break;
          case 1: grn= value; break;
          case 2: blu= value; break;
        }
                
        // Packs the three 0..255 channels as 0xRRGGBB.
        g.setColor(red << 16 | grn << 8 | blu);
        g.drawLine(x, y, x, y);
      }
    }

    long endTime= System.currentTimeMillis();
    System.err.println("end paintBackground() " + (endTime - startTime));
    // After a full pass the channel variables hold pixel (0,0), the last one drawn; only then is
    // the text colour derived from it.
    if (x < 0) {this.textColor= mapChannel(red)<<16 | mapChannel(grn)<<8 | mapChannel(blu);}

    return x < 0;
  }/*PAINT GRADIENT*/

  /**
   * Maps a channel to a value far from it so text stays readable: below 64 or above 192 it is
   * inverted, 64 to 128 moves up by 127 and 129 to 192 moves down by 129. For example, 30 gives
   * 225, 100 gives 227 and 150 gives 21.
   */
  private int mapChannel(int value)
  {
    int result;
    if (value < 64 || value > 192) {result= 255 - value;}
    else {if (value <= 128) {result= value + 127;} else {result= value - 129;}}
    return result;
  }

  /**
   * Rebuilds the top bar image from slot firstSlot onward over the top strip of backBuffer. The
   * cases fall through, so every slot after firstSlot is redrawn and its left edge follows the new
   * right edge of the slot before; slot 2 is drawn in every case.
   */
  private void drawTopBar(boolean redrawAll, int firstSlot)
  {
    Graphics g= this.topGraphics;

    if (!redrawAll)
    {
      int left= 0;
      if (firstSlot > 0) {left= this.slotEdges[firstSlot-1];} //redraw from the left edge of the first changed slot
      // The clip starts at the changed slot's left edge and is slotEdges[2] wide, so it reaches at
      // least to the old right end of the bar.
      g.setClip(left, 0, this.slotEdges[2], this.barHeight);
    }
    g.drawImage(this.backBuffer, 0, 0, TOP_LEFT);

    // Text may be drawn across the whole bar, because a longer label can extend past the old right
    // edge.
    if (!redrawAll) {g.setClip(0, 0, this.canvasWidth, this.barHeight);}

    g.setFont(this.smallFont);
    g.setColor(this.textColor);
    switch (firstSlot)
    {
      case 0:
        int fontFaceTextID;
        switch (this.fontFace)
        {
          case Font.FACE_MONOSPACE : fontFaceTextID= LocalText.TEXT_FONT_MONOSPACE; break;
          case Font.FACE_PROPORTIONAL : fontFaceTextID= LocalText.TEXT_FONT_PROPORTIONAL; break;
          default: fontFaceTextID= LocalText.TEXT_FONT_SYSTEM;
        }
        // Slot 0 starts at x=1; the returned right edge becomes slot 1's left edge.
        this.slotEdges[0]= drawOption(g, 1, fontFaceTextID, 0);

      case 1:
        // Same rule as drawOption, where id+1 is the unselected form. Set style flags are joined
        // with '+', so bold with underlined gives the two labels separated by '+'.
        int unselectedOffset= this.selectedIndex == 1 ? 0 : 1;
        StringBuffer styleTxt= new StringBuffer();
        if ((this.fontStyle & Font.STYLE_BOLD) != 0) {styleTxt.append(this.texts.getString(LocalText.TEXT_FONT_STYLE_BOLD + unselectedOffset));}
        if ((this.fontStyle & Font.STYLE_ITALIC) != 0)
        {
          if (styleTxt.length() != 0) styleTxt.append('+');
          styleTxt.append(this.texts.getString(LocalText.TEXT_FONT_STYLE_ITALIC + unselectedOffset));
        }
        if ((this.fontStyle & Font.STYLE_UNDERLINED) != 0)
        {
          if (styleTxt.length() != 0) {styleTxt.append('+');}
          styleTxt.append(this.texts.getString(LocalText.TEXT_FONT_STYLE_UNDERLINED + unselectedOffset));
        }
        if (styleTxt.length() == 0) styleTxt.append(this.texts.getString(LocalText.TEXT_FONT_STYLE_PLAIN + unselectedOffset));
        this.slotEdges[1]= drawItem(g, this.slotEdges[0], styleTxt.toString(), 1);
    }/*SWITCH*/

    int fontSizeTextID;
    switch (this.fontSize)
    {
      case Font.SIZE_SMALL : fontSizeTextID= LocalText.TEXT_FONT_SIZE_SMALL; break;
      case Font.SIZE_LARGE : fontSizeTextID= LocalText.TEXT_FONT_SIZE_LARGE; break;
      default: fontSizeTextID= LocalText.TEXT_FONT_SIZE_MEDIUM;
    }
    this.slotEdges[2]= drawOption(g, this.slotEdges[1], fontSizeTextID, 2);
  }/*DRAW TOP BAR*/

  private void drawBottomBar(boolean redrawAll, int firstSlot)
  {
    Graphics g= this.bottomGraphics;

    // Shifts drawing up by the bar's screen position, so copying backBuffer at 0,0 puts its bottom
    // strip into this bar image; the translation is undone before text is drawn.
    final int yTrans= -(this.canvasHeight - this.barHeight);
    if (!redrawAll)
    {
      int left= 0;
      if (firstSlot > 3) {left= this.slotEdges[firstSlot-1];} //redraw from the left edge of the first changed slot
      g.setClip(left, 0, this.slotEdges[6], this.barHeight);
    }
    g.translate(0, yTrans);
    g.drawImage(this.backBuffer, 0, 0, TOP_LEFT);
    g.translate(0, -yTrans);

    if (!redrawAll) {g.setClip(0, 0, this.canvasWidth, this.barHeight);}

    g.setFont(this.smallFont);
    g.setColor(this.textColor);

    int channelTextID, channel, value1, value2;
    // Mode 0 shows the x channel with its start and end, mode 1 the y channel with its start and
    // end, and mode 2 the fixed channel with its single value.
    switch (this.editMode)
    {
      case MODE_SECOND:
        channelTextID= LocalText.TEXT_COLOUR_CHANNEL_2;
        channel= this.yChannel;
        value1= this.yStart;
        value2= this.yEnd;
        break;
      case MODE_THIRD:
        channelTextID= LocalText.TEXT_COLOUR_CHANNEL_3;
        channel= this.thirdChannel;
        value1= this.thirdValue;
        value2= 0;
        break;
      default:
        channelTextID= LocalText.TEXT_COLOUR_CHANNEL_1;
        channel= this.xChannel;
        value1= this.xStart;
        value2= this.xEnd;
    }

    // Falls through from firstSlot so later slots follow moved edges; slot 6 is handled after the
    // switch in every case.
    switch (firstSlot)
    {
      case 3:
        this.slotEdges[3]= drawOption(g, 1, channelTextID, 3);
      case 4:
        int channelValueTextID;
        switch (channel)
        {
          case 0: channelValueTextID= LocalText.TEXT_COLOUR_CHANNEL_VALUE_RED; break;
          case 1: channelValueTextID= LocalText.TEXT_COLOUR_CHANNEL_VALUE_GREEN; break;
          default: channelValueTextID= LocalText.TEXT_COLOUR_CHANNEL_VALUE_BLUE;
        }
        this.slotEdges[4]= drawOption(g, this.slotEdges[3], channelValueTextID, 4);
      case 5:
        this.slotEdges[5]= drawItem(g, this.slotEdges[4], Integer.toString(value1), 5);
    }/*SWITCH*/

    // The third mode has no end value, so slot 6 gets zero width; pointerPressed then hits slot 5
    // first, and moveSelection stops at slot 5.
    if (MODE_THIRD != this.editMode)
    {
      this.slotEdges[6]= drawItem(g, this.slotEdges[5], Integer.toString(value2), 6);
    }
    else {this.slotEdges[6]= this.slotEdges[5];}
  }/*DRAW BOTTOM BAR*/

  /**
   * Each option id has its unselected form at id+1; the selected slot uses the id itself.
   */
  private int drawOption(Graphics g, int left, int textID, int index)
  {
    if (this.selectedIndex != index) {textID++;}
    return drawItem(g, left, this.texts.getString(textID), index);
  }/*DRAW OPTION*/

  /**
   * Draws txt at left+2 and returns the next slot's left edge. A selected item also gets a box and
   * an up/down arrow right of the text and takes 6 more pixels: with left 1 and width 30 the
   * result is 37 unselected, or 43 selected with the arrow at x=36.
   */
  private int drawItem(Graphics g, int left, String txt, int index)
  {
    Integer wrapper= (Integer)this.widthCache.get(txt);
    int width;
    if (wrapper!=null) {width= wrapper.intValue();}
    else
    {
      width= this.smallFont.stringWidth(txt);
      // Clears the whole cache instead of evicting one entry, which keeps it at 60 strings or
      // fewer.
      if (this.widthCache.size() >= 60) this.widthCache.clear();
      this.widthCache.put(txt, new Integer(width));
    }

    g.drawString(txt, left + 2, 3, TOP_LEFT);

    final int y2;
    if (this.selectedIndex==index)
    {
      int x= left + width + 5;
      y2= this.lineHeight;
      int y1= y2 - 2;
      g.drawLine(x, 2, x, y2);
      g.drawLine(x, 2, x - 2, 4);
      g.drawLine(x, 2, x + 2, 4);
      g.drawLine(x, y2, x - 2, y1);
      g.drawLine(x, y2, x + 2, y1);
      g.drawRect(left, 1, width + 9, this.lineHeight); 
      left+= 6;
    }

    return left + width + 6;
  }/*DRAW ITEM*/

  /*shows a notice while the background gradient is repainted*/
  private void stepGradient()
  {
    // The notice is painted and flushed before the long pass so it is visible during it. On
    // success both bars are rebuilt in full, because their background and text colour come from
    // the new buffer. On an aborted pass the notice stays up and the thread sleeps 100 ms.
    if (!this.noticeShown)
    {
      this.noticeShown= true;
      repaint(0, this.textY, this.noticeWidth + 1, this.smallFont.getHeight());
      serviceRepaints();
    }
    if (paintGradient(this.backGraphics))
    {
      drawTopBar(true, 0);
      drawBottomBar(true, 3);
      this.noticeShown= false;
      repaint();
    }
    else {try{Thread.sleep(100);}catch (InterruptedException e){}}
  }/*STEP GRADIENT*/

  /**
   * Treats its argument as a game action, looks up a key code for it and returns that key's name;
   * an action the platform rejects yields the text IllegalArgumentException.
   */
  public String keyName(int keycode)
  {
    String text;
    try {text= getKeyName(getKeyCode(keycode));}
    catch (IllegalArgumentException e) {text= "IllegalArgumentException";}
    return text;
  }/*KEY NAME*/

  /**
   * Widens the result to long so a rejected key code shows up as INT_MIN_LONG.
   */
  public  long gameAction(int keycode)
  {
    long result;
    try {result= getGameAction(keycode);}
    catch (IllegalArgumentException e) 
    {result= INT_MIN_LONG;}
    return result;
  }/*GAME ACTION*/

  /**
   * Runs the scrolling loop on the draw thread and the drag loop on the input thread.
   */
  public void run()
  {
    // One Runnable serves both threads, and the current thread's identity picks the loop; a thread
    // no longer stored in either field, as after hideNotify, returns at once.
    Thread current= Thread.currentThread();
    if (current==this.drawThread) {runDrawLoop();}
    else if (current==this.inputThread) {runInputLoop();}
  }/*RUN*/

  /**
   * Runs until drawThread no longer names this thread. Each frame adopts a pending font, moves the
   * title 2 pixels left, repaints only what the title covered before and after the move, runs any
   * requested gradient pass, then sleeps off the rest of 200 ms.
   */
  private void runDrawLoop()
  {
    int titleWidth= this.mainFont.stringWidth(this.title) + 1,
        titleHeight= this.mainFont.getHeight();

    Thread current= Thread.currentThread();
    while (this.drawThread==current)
    {
      final long startTime= System.currentTimeMillis();
      final Font newFont= this.nextFont;

      int rectW= titleWidth, rectH= titleHeight, y= this.textY;
      // On a font change the repaint area grows to the larger old or new title size, so the old
      // text is covered; widths are cached per font because the title is set only in the
      // constructor.
      if (this.mainFont!=newFont)
      {
        final Integer wrapper= (Integer)this.fontWidthCache.get(newFont);
        int newWidth;

        if (wrapper!=null) {newWidth= wrapper.intValue();}
        else
        {
          newWidth= newFont.stringWidth(this.title);
          this.fontWidthCache.put(newFont, new Integer(newWidth));
        }

        final int newTitleWidth= newWidth + 1,
                  newHeight= newFont.getHeight(),
                  newY= (this.canvasHeight - newHeight)/2;

        y= Math.max(newY, this.textY);
        rectW= Math.max(titleWidth, newTitleWidth);
        rectH= Math.max(titleHeight, newHeight);
        titleWidth= newTitleWidth;
        titleHeight= newHeight;

        this.textY= newY;
        this.mainFont= newFont;
      }

      // Once the title's right edge reaches x=0 it restarts at the right edge of the canvas.
      this.scrollX-= 2;
      if (this.scrollX + titleWidth <= 0)
      {
        rectW= this.canvasWidth;
        this.scrollX= this.canvasWidth - 2;

        //cycle the gradient channels
        if (this.cycleColors)
        {
          // Rotation: x on blue moves to green with nothing else changed; x on green moves to red
          // with y on blue and a third value of 128; x on red moves to blue with y on red and a
          // third value of 255.
          switch (this.xChannel)
          {
            case 0: this.xChannel= 2; this.yChannel= 0; this.thirdValue= 255; break;
            case 1: this.xChannel= 0; this.yChannel= 2; this.thirdValue= 128; break;
            case 2: this.xChannel= 1; break;
          }
          this.gradientRequested= true; //will run once per cycle
        }
        else
        {
          // Without cycling, the title band is repainted across the full width, which clears the
          // text that scrolled out on the left.
          repaint(0, y, rectW, rectH);
        }
      }
      else
      {
        // The area runs from the title's new left edge to 2 pixels past its right edge, covering
        // the columns it just left: scrollX 50 with width 81 gives x 50 to 132. Past the left
        // edge, the width shrinks by the hidden part, so scrollX -10 gives 0 to 72.
        int x;
        if (this.scrollX < 0)
        {
          x= 0;
          rectW+= 2 + this.scrollX;
        }
        else
        {
          x= this.scrollX;
          rectW+= 2;
        }
        // Keeps the area inside the canvas and at least 2 pixels wide.
        if (x + rectW > this.canvasWidth) {rectW= this.canvasWidth - x;}
        else {if (rectW < 2) {rectW= 2;}}
        repaint(x, y, rectW, rectH);
      }

      // Each request waits 200 ms and paints only if no newer one arrived; a pass aborted by a new
      // request leaves the flag set, so this repeats until a pass finishes.
      while (this.gradientRequested)
      {
        this.gradientRequested= false;
        try {Thread.sleep(200L);}
        catch (InterruptedException e) {}
        //only repaint the gradient once no new request came in
        if (!this.gradientRequested) {stepGradient();}
      }

      // Flushes this frame's queued repaints before the frame time is measured.
      serviceRepaints();
      final long elapsed= System.currentTimeMillis() - startTime;
      // Frames are paced to 200 ms; a frame that overruns only yields.
      if (elapsed < 200L)
      {
        try {Thread.sleep(200L - elapsed);}
        catch (InterruptedException e){}
      }
      else {Thread.yield();}
    }/*WHILE*/

  }/*RUN DRAW LOOP*/

  /**
   * Batches drags: it sleeps 250 ms, then waits on its own Thread object for up to 2 s unless a
   * drag is pending, and takes the accumulated distance. Positive distance acts as DOWN and
   * negative as UP, with stepSize set to the distance, so a 25-pixel drag adds 25 to a value in
   * slot 5 or 6, while slots 0 to 4 move one step.
   */
  private void runInputLoop()
  {
    Thread current= Thread.currentThread();
    while (this.inputThread==current)
    {
      int dragDelta= 0;
      try
      {
        Thread.sleep(250L);
        // pointerDragged locks the same object, so no drag is lost between reading dragDelta and
        // resetting it.
        synchronized(current)
        {
          if (this.dragDelta==0) {current.wait(2000L);}
          dragDelta= this.dragDelta;
          this.dragDelta= 0;
        }
      }
      catch(InterruptedException e) {}

      if (dragDelta!=0)
      {
        if (dragDelta > 0)
        {
          this.stepSize= dragDelta;
          moveSelection(Canvas.DOWN);
        }
        else {if (dragDelta < 0) {this.stepSize= -dragDelta; moveSelection(Canvas.UP);}}
        // Reset so that later key presses step by 1.
        this.stepSize= 1;
      }
    }
  }/*RUN INPUT LOOP*/

    protected void showNotify()
    {
      // The buffer's Graphics is made on first show only, and the first gradient is painted here
      // on the calling thread, before the loops start.
      if (this.backGraphics==null)
      {
        this.backGraphics= this.backBuffer.getGraphics();
        stepGradient(); //paint the first background
      }

      // Each show starts new threads; loops of earlier threads end because the fields now name the
      // new ones.
      if (!this.paused)
      {
        this.drawThread= new Thread(this);
        this.drawThread.start();
        this.inputThread= new Thread(this);
        this.inputThread.start();
      }
    }/*SHOW NOTIFY*/

    protected void hideNotify()
    {
      // Clearing the fields ends both loops at their next check; the input thread can still be
      // inside its sleep or its wait of up to 2 s.
      this.drawThread= null;
      this.inputThread= null;
      if (this.paused) {this.pendingResume= true;}
    }/*HIDE NOTIFY*/

  /**
   * Adds offset and jumps to the opposite bound when the result leaves min..max instead of
   * wrapping by the excess: 250+10 in 0..255 gives 0, and 3-10 gives 255.
   */
  private static int wrapValue(int value, int offset, int min, int max)
  {
    int result= value + offset;
    if (result < min) {result= max;}
    else {if (result > max) {result= min;}}
    return result;
  }/*WRAP VALUE*/

  public void setPaused(boolean isPaused)
  {
    this.paused= isPaused;
    // Cleared on every call, so it only reports a hide that happened while paused since the last
    // call.
    this.pendingResume= false;
  }/*SET PAUSED*/

  public boolean isPendingResume(){return this.pendingResume;}

  protected void keyPressed(int keycode)
  {
    if (this.paused) return;
    // getGameAction can throw for key codes it does not know; the exception is dropped, so such
    // keys do nothing.
    try {moveSelection(getGameAction(keycode));}
    catch (RuntimeException e){}
  }/*KEY PRESSED*/

  /**
   * Left and right move between the slots, up and down change the selected slot's value.
   */
  private void moveSelection(int gameAction)
  {
    boolean needsRepaint= false;
    final int lastIndex= this.selectedIndex;

    // LEFT and RIGHT cycle the selection through slots 0 to 6, or 0 to 5 in the third mode where
    // slot 6 has no value.
    if (gameAction==Canvas.LEFT || gameAction==Canvas.RIGHT)
    {
      final int lastOnGrid= (MODE_THIRD == this.editMode) ? 5 : 6;
      if (gameAction==Canvas.LEFT)
      {
        this.selectedIndex--;
        if (this.selectedIndex < 0) {this.selectedIndex= lastOnGrid;}
      }
      else {this.selectedIndex++; if (this.selectedIndex > lastOnGrid) {this.selectedIndex= 0;}}
    }
    else if (gameAction==Canvas.UP || gameAction==Canvas.DOWN)
      {
        int direction= (gameAction==Canvas.UP) ? -1 : 1;

        switch (this.selectedIndex)
        {
          case 0:
            // DOWN cycles system, proportional, monospace, then back to system; UP goes the other
            // way.
            switch (this.fontFace)
            {
              case Font.FACE_MONOSPACE: this.fontFace= (direction > 0) ? Font.FACE_SYSTEM : Font.FACE_PROPORTIONAL; break;
              case Font.FACE_PROPORTIONAL: this.fontFace= (direction > 0) ? Font.FACE_MONOSPACE : Font.FACE_SYSTEM; break;
                default: this.fontFace= (direction > 0) ? Font.FACE_PROPORTIONAL : Font.FACE_MONOSPACE;
            }
          break;
          case 1:
            // DOWN cycles plain, bold, italic, underlined, bold+underlined, all three, bold+italic
            // and back to plain; UP reverses this. Italic+underlined is outside the cycle and,
            // like plain, falls to the default case.
            switch (this.fontStyle)
            {
              case Font.STYLE_BOLD: this.fontStyle= direction > 0 ? Font.STYLE_ITALIC : Font.STYLE_PLAIN; break;
              case Font.STYLE_ITALIC: this.fontStyle= direction > 0 ? Font.STYLE_UNDERLINED : Font.STYLE_BOLD; break;
              case Font.STYLE_BOLD | Font.STYLE_ITALIC: this.fontStyle= direction > 0 ? Font.STYLE_PLAIN : Font.STYLE_BOLD | Font.STYLE_ITALIC | Font.STYLE_UNDERLINED; break;
              case Font.STYLE_UNDERLINED: this.fontStyle= direction > 0 ? Font.STYLE_BOLD | Font.STYLE_UNDERLINED : Font.STYLE_ITALIC; break;
              case Font.STYLE_BOLD | Font.STYLE_UNDERLINED: this.fontStyle= direction > 0 ? Font.STYLE_BOLD | Font.STYLE_ITALIC | Font.STYLE_UNDERLINED : Font.STYLE_UNDERLINED; break;
              case Font.STYLE_BOLD | Font.STYLE_ITALIC | Font.STYLE_UNDERLINED: this.fontStyle= direction > 0 ? Font.STYLE_BOLD | Font.STYLE_ITALIC : Font.STYLE_BOLD | Font.STYLE_UNDERLINED; break;
                default: this.fontStyle= (direction > 0) ? Font.STYLE_BOLD : Font.STYLE_BOLD | Font.STYLE_ITALIC;
            }
          break;
          case 2:
            // DOWN cycles small, medium, large, then back to small; UP reverses it.
            switch (this.fontSize)
            {
              case Font.SIZE_SMALL : this.fontSize= (direction > 0) ? Font.SIZE_MEDIUM : Font.SIZE_LARGE; break;
              case Font.SIZE_MEDIUM: this.fontSize= (direction > 0) ? Font.SIZE_LARGE : Font.SIZE_SMALL; break;
                default: this.fontSize= (direction > 0) ? Font.SIZE_SMALL : Font.SIZE_MEDIUM;
            }
          break;
          case 3:
            this.editMode= wrapValue(this.editMode, direction, MODE_FIRST, MODE_THIRD);
          break;
          case 4:
            switch (this.editMode)
            {
              case MODE_FIRST:
                this.xChannel= wrapValue(this.xChannel, direction, 0, 2);
                break;
              case MODE_SECOND:
                this.yChannel= wrapValue(this.yChannel, direction, 0, 2);
                break;
              case MODE_THIRD:
                this.thirdChannel= wrapValue(this.thirdChannel, direction, 0, 2);
            }
            // A new channel changes the gradient, so the draw thread is asked to repaint it.
            needsRepaint= true;
          break;
          case 5:
            direction*= this.stepSize;
            switch (this.editMode)
            {
              case MODE_FIRST:
                this.xStart= wrapValue(this.xStart, direction, 0, 255);
                break;
              case MODE_SECOND:
                this.yStart= wrapValue(this.yStart, direction, 0, 255);
                break;
              case MODE_THIRD:
                this.thirdValue= wrapValue(this.thirdValue, direction, 0, 255);
            }
            needsRepaint= true;
            // Editing a value stops the channel rotation; only the constructor sets cycleColors to
            // true.
            this.cycleColors= false;
          break;
          case 6:
            direction*= this.stepSize;
            switch (this.editMode)
            {
              case MODE_SECOND:
                this.yEnd= wrapValue(this.yEnd, direction, 0, 255);
                break;
              default: //assumes MODE_FIRST
                this.xEnd= wrapValue(this.xEnd, direction, 0, 255);
            }

            needsRepaint= true;
            this.cycleColors= false;
        }
        // The draw thread adopts nextFont on its next frame.
        if (this.selectedIndex < 3) {this.nextFont= Font.getFont(this.fontFace, this.fontStyle, this.fontSize);}
      }/*ON UP DOWN*/

    // Runs for every game action, so the bars are redrawn even when nothing changed.
    repaintChanged(lastIndex);
    if (needsRepaint)
    {
      //the draw thread repaints the gradient
      this.gradientRequested= true;
    }
   }/*MOVE SELECTION*/

  //repeated keys change values in steps of 10
  protected void keyRepeated(int keycode)
  {
    // For example, holding UP on a value of 100 in slot 5 gives 90 on the first repeat.
    this.stepSize= 10;
    keyPressed(keycode);
    this.stepSize= 1;
  }/*KEY REPEATED*/

  /**
   * Hit-tests the bars: the first slot whose right edge lies past x is hit, the upper half of the
   * bar means UP and the lower half DOWN. A tap on an unselected slot only selects it; a tap on
   * the selected slot changes its value.
   */
  protected void pointerPressed(final int x, final int y)
  {
    if (this.paused) return;
    int slotIndex= -1;
    int action= 0;

    if (y < this.barHeight)
    {
      for (int i= 0; i <= 2 && slotIndex==-1; i++) {if (x < this.slotEdges[i]) {slotIndex= i; if (y < (this.barHeight>>1)) {action= Canvas.UP;} else {action= Canvas.DOWN;}}}
    }
    else if (y > this.canvasHeight - this.barHeight)
    {
      for (int i= 3; i <= 6 && slotIndex==-1; i++) {if (x < this.slotEdges[i]) {slotIndex= i; if (y < (this.canvasHeight-(this.barHeight>>1))) {action= Canvas.UP;} else {action= Canvas.DOWN;}}}
    }

    if (slotIndex!=-1)
    {
      if (this.selectedIndex!=slotIndex)
      {
        final int lastIndex= this.selectedIndex;
        this.selectedIndex= slotIndex;
        repaintChanged(lastIndex);
      }
      else {moveSelection(action);}
    }

    // Origin for the next pointerDragged delta.
    this.lastX= x;
    this.lastY= y;
  }/*POINTER PRESSED*/

  /**
   * Redraws the bars touched by a selection move from lastIndex to selectedIndex. Each bar is
   * redrawn from the lower changed slot onward, repainted out to the larger of its old and new
   * right edge so shorter text is erased, then flushed.
   */
  private void repaintChanged(int lastIndex)
  {
    //setup flags for if top /bottom dirty
    boolean topDirty, bottomDirty;
    topDirty= this.selectedIndex <= 2 || lastIndex <= 2;
    bottomDirty= this.selectedIndex > 2 || lastIndex > 2;

    if (topDirty)
    {
      int lastTopEdge= this.slotEdges[2];
      int firstSlot= Math.min(this.selectedIndex, lastIndex);

      int left= 0;
      if (firstSlot > 0) {left= this.slotEdges[firstSlot-1];}

      drawTopBar(false, firstSlot);
      int rightMost= Math.max(lastTopEdge, this.slotEdges[2]);
      repaint(left, 0, rightMost, this.barHeight);

      serviceRepaints();
    }
    if (bottomDirty)
    {
      int lastEdge= this.slotEdges[6];
      int startIndex;
      // Starts from whichever of the two indices lies in the bottom bar, or the lower one if both
      // do.
      if (this.selectedIndex < 3) {startIndex= lastIndex;}
      else //first on bottom
      {
        if (lastIndex < 3) {startIndex= this.selectedIndex;}
        else {startIndex= Math.min(this.selectedIndex, lastIndex);}
      }

      int left= 0;
      if (startIndex > 3) {left= this.slotEdges[startIndex-1];}

      drawBottomBar(false, startIndex);
      int rightMost= Math.max(lastEdge, this.slotEdges[6]);
      repaint(left, this.canvasHeight - this.barHeight, rightMost, this.barHeight);

      serviceRepaints();
    }

  }/*REPAINT CHANGED*/

  /**
   * Adds the move along the dominant axis to dragDelta and wakes the input thread: going from
   * (10,10) to (13,30) adds 20. Right and down are positive and later act as DOWN. Drags are
   * dropped while no input thread is set.
   */
  protected void pointerDragged(final int x, final int y)
  {
    if (this.paused) return;
    Thread loopThread= this.inputThread;
    if (loopThread!=null)
    {
      synchronized(loopThread)
      {
        final int deltaX= x - this.lastX,
                  deltaY= y - this.lastY;

        this.lastX= x;
        this.lastY= y;

        if (Math.abs(deltaX) >= Math.abs(deltaY)) {this.dragDelta+= deltaX;}
        else {this.dragDelta+= deltaY;}

        loopThread.notify();
      }
    }
  }/*POINTER DRAGGED*/

  //rows by size (large, medium, small), then face (system, monospace, proportional), then style 0..7
  //columns: height, baseline, width of 'W', width of 'i'; -1 where the font is not supported
  public static int[][] measureFonts()
  {
    // 3 sizes, 3 faces and 8 style combinations give 72 rows; row = size index*24 + face index*8 +
    // style, so medium proportional bold is 1*24 + 2*8 + 1 = 41.
    final int[][] metrics= new int[72][];
    int x= 0;
    int size= Font.SIZE_LARGE; do
    {
      int face= Font.FACE_SYSTEM; do
      {
        for (int style= 0; style < 8; style++)
        {
          Font font;
          int[] measures= new int[4];

          try
          {
            font= Font.getFont(face, style, size);
            measures[0]= font.getHeight();
            measures[1]= font.getBaselinePosition();
            measures[2]= font.charWidth('W');
            measures[3]= font.charWidth('i');
          }
          catch(IllegalArgumentException e) {measures[0]=measures[1]=measures[2]=measures[3]= -1;}

          metrics[x++]= measures;
        }

        // Face and size step through fixed lists and end at -1, which ends the do-while loops.
        switch(face)
        {
          case Font.FACE_SYSTEM: face= Font.FACE_MONOSPACE; break;
          case Font.FACE_MONOSPACE: face= Font.FACE_PROPORTIONAL; break;
            default: face= -1;
        }
      }while(face!= -1);

      switch(size)
      {
        case Font.SIZE_MEDIUM: size= Font.SIZE_SMALL; break;
        case Font.SIZE_LARGE: size= Font.SIZE_MEDIUM; break;
          default: size= -1;
      }
    }while(size!= -1);

    return metrics;
  }/*MEASURE FONTS*/
}/*TMCANVAS*/
