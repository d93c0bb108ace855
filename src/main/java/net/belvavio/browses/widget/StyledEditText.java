/*
 * EditText that holds text style settings as plain fields: size in points, colour, bold, italic,
 * underline, strikethrough and an optional dot flag. The setters only store values; nothing here
 * restyles the text on screen. getSize converts the stored point size through the converter passed
 * to the constructor.
 */
package net.belvavio.browses.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.EditText;

import net.belvavio.browses.utils.BrowserUtils;

@SuppressLint("AppCompatCustomView")
public class StyledEditText extends EditText {
    private BrowserUtils sizeConverter;
    /**
     * Starts at 9 points, colour 0 and every style flag off.
     */
    private int fontPt = 9;
    private int color = 0;
    private boolean bold = false;
    private boolean italic = false;
    private boolean underline = false;
    private boolean strike = false;

    /**
     * A Boolean that starts as null, so unset is a third state apart from true and false.
     */
    private Boolean dot;

    public StyledEditText(Context context, BrowserUtils converter) {
        super(context);
        sizeConverter = converter;
    }

    public boolean isBold() { return bold; }
    public boolean isItalic() { return italic; }
    public boolean isStrike() { return strike; }
    public boolean isUnderLine() { return underline; }

    public int getColor() { return color; }

    public Boolean getDot() { return dot; }

    public int getFontPt() { return fontPt; }
    /**
     * Needs a non-null converter; the stored size is passed to spToPx on each call.
     */
    public int getSize() { return sizeConverter.spToPx(fontPt); }

    public void setBold(boolean bold) { this.bold = bold; }
    public void setColor(int color) { this.color = color; }

    public void setDot(Boolean dot) { this.dot = dot; }

    public void setFontSize(int fontPt) { this.fontPt = fontPt; }

    public void setItalic(boolean italic) { this.italic = italic; }

    public void setStrike(boolean strike) { this.strike = strike; }

    public void setUnderLine(boolean underline) { this.underline = underline; }
}
