/*
 * Mutable holder for a piece of text and its formatting: bold, italic, underline and
 * strike-through flags, a font name, a font size and a color. Unset means false for each flag,
 * null for the strings and a size below 1. isPlain reports whether every formatting value is
 * unset. copy duplicates only the formatting and not the text.
 */
package almeRel;

/**
 * Text together with its formatting attributes.
 */
class TextStyle
   {
     /**
      * Bold
      */
     private boolean bold;

     /**
      * Italic
      */
     private boolean italic;

     /**
      * Underlined
      */
     private boolean underlined;

     /**
      * StrikeThrough, evt. unterstützt
      */
     private boolean strikeThrough;

     /**
      * FontName
      */
     private String _fontName;

     /**
      * FontSize
      */
     private int _fontSize;

     /**
      * Color
      */
     private String color;

     /**
      * Text
      */
     private String _text;

     /**
      * All formatting starts unset, so a fresh instance is plain and its text is null.
      */
     public TextStyle()
      {
        super();
      }

     /**
      * Only the text is set, so the style still counts as plain.
      */
     public TextStyle(final String text)
      {
        super();
        this._text = text;
      }

     /**
      * @return bold
      */
     public boolean isBold()
      {
        return bold;
      }

     /**
      * @return italic
      */
     public boolean isItalic()
      {
        return italic;
      }

     /**
      * @return underlined
      */
     public boolean isUnderlined()
      {
        return underlined;
      }

     /**
      * @return fontName
      */
     public String getFontName()
      {
        return _fontName;
      }

     /**
      * @return fontSize
      */
     public int getFontSize()
      {
        return _fontSize;
      }

     /**
      * @return color
      */
     public String getColor()
      {
        return color;
      }

     /**
      * @return text
      */
     public String getText()
      {
        return _text;
      }

     /**
      * @return true, if no special styles are set.
      */
     public boolean isPlain()
      {
        // A font size of 0, the default, or any negative size counts as unset. Example: setting
        // only a font size of 10 makes this false.
        return !bold && !italic && !underlined && !strikeThrough && _fontName == null && _fontSize < 1 && color == null;
      }

     /**
      * @param text
      */
     public void setText(final String text)
      {
        this._text = text;
      }

     /**
      * @param bold
      */
     public void setBold(final boolean bold)
      {
        this.bold = bold;
      }

     /**
      * @param italic
      */
     public void setItalic(final boolean italic)
      {
        this.italic = italic;
      }

     /**
      * @param underlined
      */
     public void setUnderlined(final boolean underlined)
      {
        this.underlined = underlined;
      }

     /**
      * @param fontName
      */
     public void setFontName(final String fontName)
      {
        this._fontName = fontName;
      }

     /**
      * @param fontSize
      */
     public void setFontSize(final int fontSize)
      {
        this._fontSize = fontSize;
      }

     /**
      * @param color
      */
     public void setColor(final String color)
      {
        this.color = color;
      }

     /**
      * @return strikeThrough
      */
     public boolean isStrikeThrough()
      {
        return strikeThrough;
      }

     /**
      * @param strikeThrough
      */
     public void setStrikeThrough(final boolean strikeThrough)
      {
        this.strikeThrough = strikeThrough;
      }

     /**
      * Every formatting attribute is carried over but the text is not, so the copy's text is null
      * until setText is called.
      */
     public TextStyle copy()
      {
        final TextStyle style = new TextStyle();
        style.setBold(bold);
        style.setColor(color);
        style.setFontName(_fontName);
        style.setFontSize(_fontSize);
        style.setItalic(italic);
        style.setStrikeThrough(strikeThrough);
        style.setUnderlined(underlined);
        return style;
      }

   }
