/**
 * Base of the localized string tables; subclasses named "Txt" plus a language code fill in the strings.
 */
public abstract class LocalText
{
  final protected String[] strings;

  /*constructor*/
  protected LocalText()
  {
    // Valid ids are 0 to 130; an id no subclass fills in stays null.
    this.strings= new String[131]; //subclasses fill in their translations
  }

  /**
   * Loads the text subclass for the language of the given locale, falling back to Txten.
   * @throws Exception if the fallback class cannot be loaded
   */
  public static LocalText forLocale(String localeCd) throws Exception
  {
    LocalText result;
    try
    {
      // A null or shorter-than-two-character code throws here and lands in the fallback below.
      String languageCd= localeCd.substring(0, 2);
      result= (LocalText)Class.forName("Txt" + languageCd).newInstance();
    }
    //NOTE covers a null or too short locale code and a missing or unusable class
    catch (Exception e) {result= (LocalText)Class.forName("Txten").newInstance();}

    return result;
  }/*FOR LOCALE*/

  /**
   * @param index the id of the text
   * @return the text for the current locale
   */
  public final String getString(int index)
  {
    // An index outside 0 to 130 throws ArrayIndexOutOfBoundsException; a slot no subclass filled
    // in returns null.
    return this.strings[index];
  }

  //Constant table; each option id is followed by its form for an unselected item at id + 1
  public final static int TEXT_FONT_MONOSPACE= 59;
  public final static int TEXT_FONT_PROPORTIONAL= 61;
  public final static int TEXT_FONT_SYSTEM= 63;
  public final static int TEXT_FONT_SIZE_SMALL= 65;
  public final static int TEXT_FONT_SIZE_LARGE= 67;
  public final static int TEXT_FONT_SIZE_MEDIUM= 69;
  public final static int TEXT_FONT_STYLE_BOLD= 71;
  public final static int TEXT_FONT_STYLE_ITALIC= 73;
  public final static int TEXT_FONT_STYLE_UNDERLINED= 75;
  public final static int TEXT_FONT_STYLE_PLAIN= 77;
  public static final int TEXT_COLOUR_CHANNEL_1= 79;
  public static final int TEXT_COLOUR_CHANNEL_2= 81;
  public static final int TEXT_COLOUR_CHANNEL_3= 83;
  public static final int TEXT_COLOUR_CHANNEL_VALUE_RED= 85;
  public static final int TEXT_COLOUR_CHANNEL_VALUE_GREEN= 87;
  public static final int TEXT_COLOUR_CHANNEL_VALUE_BLUE= 89;
  public final static int TEXT_REPAINTING= 91; //shown while the background is repainted
        
}/*LOCALTEXT*/
