import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The string table is chosen by the language code of the locale, English otherwise.
 */
public class LocalTextTest
{
  @Test
  public void picksTheTableOfTheLanguageAndFallsBackToEnglish() throws Exception
  {
    assertEquals(Txten.class, LocalText.forLocale("en-US").getClass());
    assertEquals(Txtfr.class, LocalText.forLocale("fr-FR").getClass());
    assertEquals(Txtpt.class, LocalText.forLocale("pt-BR").getClass());
    // The French table returns accented text, written here as a Unicode escape.
    assertEquals("Syst\u00e8me", LocalText.forLocale("fr").getString(LocalText.TEXT_FONT_SYSTEM));

    assertEquals(Txten.class, LocalText.forLocale("de-DE").getClass());
    // A phone without a locale property passes null.
    assertEquals(Txten.class, LocalText.forLocale(null).getClass());
    // A code shorter than two letters names no language.
    assertEquals(Txten.class, LocalText.forLocale("f").getClass());
  }/*PICKS THE TABLE OF THE LANGUAGE AND FALLS BACK TO ENGLISH*/
}/*LOCALTEXTTEST*/
