/*
 * Converts an Editable's text and its color, size, style, underline and strikethrough spans into
 * parallel lists of starts, ends, values and class names, so styled text can be held as plain
 * fields and rebuilt later. captureSpans fills the lists and buildSpannableString turns them back
 * into spans. Paragraph settings sit in boxed fields that stay null until set. An optional image
 * is kept as Base64 JPEG text.
 */
package net.belvavio.browses.edit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

class RichTextState {
    /**
     * The four lists are parallel: index i in each describes the same span, and captureSpans
     * appends to all four together.
     */
    private ArrayList<Integer> spanStarts = new ArrayList<>();
    private ArrayList<Integer> spanEnds = new ArrayList<>();
    private ArrayList<Integer> spanValues = new ArrayList<>();
    private ArrayList<String> spanTypes = new ArrayList<>();
    private String text;
    private Float lineSpacing;
    private Integer alignment, size, margin, indent, color;
    private Boolean bold;
    private String fontName, imageData;

    /**
     * BitmapFactory returns null when the decoded bytes are not a readable image.
     */
    private Bitmap decodeBitmap(String data) {
        byte[] encoded = Base64.decode(data, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(encoded, 0, encoded.length);
    }

    private String encodeBitmap(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG at quality 100 is still lossy and keeps no alpha channel.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] b = baos.toByteArray();
        return Base64.encodeToString(b, Base64.DEFAULT);
    }

    /**
     * The bitmap is decoded again on every call, so each call returns a new Bitmap.
     */
    public Bitmap getImage() {
        if (imageData == null) return null;
        return decodeBitmap(imageData);
    }

    public void setImage(Bitmap image) {
        imageData = encodeBitmap(image);
    }

    /**
     * Entries are appended, so spans from earlier calls stay in the lists. Entries are grouped by
     * span class, in the order the classes are added below.
     */
    public void captureSpans(Editable editable) {
        SpannableString spannable = new SpannableString(editable);
        ArrayList<Class> classes = new ArrayList<>();
        classes.add(ForegroundColorSpan.class);
        classes.add(AbsoluteSizeSpan.class);
        classes.add(StyleSpan.class);
        classes.add(UnderlineSpan.class);
        classes.add(StrikethroughSpan.class);
        for (int c = 0; c < classes.size(); c++) {
            Object[] spans = spannable.getSpans(0, spannable.length(), classes.get(c));
            for (int i = 0; i < spans.length; i++) {
                int start = spannable.getSpanStart(spans[i]), end = spannable.getSpanEnd(spans[i]);
                // The stored value is the color int, the size, or the style constant. Underline
                // and strikethrough store 1 as a presence marker.
                if (spans[i] instanceof ForegroundColorSpan) spanValues.add(((ForegroundColorSpan) spans[i]).getForegroundColor());
                else if (spans[i] instanceof AbsoluteSizeSpan) spanValues.add(((AbsoluteSizeSpan) spans[i]).getSize());
                else if (spans[i] instanceof StyleSpan) spanValues.add(((StyleSpan) spans[i]).getStyle());
                else if (spans[i] instanceof UnderlineSpan || spans[i] instanceof StrikethroughSpan) spanValues.add(1);
                else continue;
                spanStarts.add(start);
                spanEnds.add(end);
                // The full class name is stored, and buildSpannableString matches it with
                // contains.
                spanTypes.add(classes.get(c).getName());
            }
        }
        text = spannable.toString();
    }

    public void setBold(Boolean bold) {
        this.bold = bold;
    }

    public void setLineSpacing(Float lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public Boolean getBold() {
        return bold;
    }

    public void setColor(Integer color) {
        this.color = color;
    }

    public Integer getSize() {
        return size;
    }

    public void setIndent(Integer indent) {
        this.indent = indent;
    }

    public Integer getColor() {
        return color;
    }

    public void setAlignment(Integer alignment) {
        this.alignment = alignment;
    }

    public Integer getIndent() {
        return indent;
    }

    public void setMargin(Integer margin) {
        this.margin = margin;
    }

    public Float getLineSpacing() {
        return lineSpacing;
    }

    public String getFontName() {
        return fontName;
    }

    public String getText() {
        return text;
    }

    public Integer getAlignment() {
        return alignment;
    }

    public Integer getMargin() {
        return margin;
    }

    /**
     * Each entry becomes a new span with exclusive-exclusive flags. For example, an UnderlineSpan
     * entry with value 1, start 2 and end 5 underlines characters 2 to 4.
     */
    public SpannableString buildSpannableString() {
        SpannableString spannableString = new SpannableString(text);
        for (int i = 0; i < spanTypes.size(); i++) {
            Object t = null;
            if (spanTypes.get(i).contains("ForegroundColorSpan")) t = new ForegroundColorSpan(spanValues.get(i));
            else if (spanTypes.get(i).contains("AbsoluteSizeSpan")) t = new AbsoluteSizeSpan(spanValues.get(i));
            else if (spanTypes.get(i).contains("StyleSpan")) t = new StyleSpan(spanValues.get(i));
            else if (spanTypes.get(i).contains("UnderlineSpan")) {
                // Underline and strikethrough entries with a value other than 1 are skipped, as
                // are entries with an unrecognized class name.
                if (spanValues.get(i) == 1) t = new UnderlineSpan();
                else continue;
            } else if (spanTypes.get(i).contains("StrikethroughSpan")) {
                if (spanValues.get(i) == 1) t = new StrikethroughSpan();
                else continue;
            } else continue;
            spannableString.setSpan(t, spanStarts.get(i), spanEnds.get(i), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableString;
    }
}
