/*
 * Turns HTML text into a Spannable whose links are bold and send clicks to a caller-supplied
 * callback instead of the default URL handling. getSpanned copies the plain text, finds the
 * original link ranges, and lays a bold StyleSpan and a MyUrlSpan over each range.
 */
package com.galravo.backup.utils;

import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.View;

import com.galravo.backup.AppData.BackupLog;

import java.util.logging.Level;

public class MyUrlSpan extends URLSpan {
    private final ICallBack iCallBack;
    public MyUrlSpan(String url, ICallBack iCallBack) {
        super(url);
        this.iCallBack = iCallBack;

        // The check runs after super(url), but the constructor still fails, so onClick never gets
        // a null callback.
        if(iCallBack==null)
            throw new NullPointerException("Callback can't be null");
    }

    @Override
    public void onClick(View widget) {
        iCallBack.onClickListener(widget, this);
    }

    public interface ICallBack{
        void onClickListener(View widget, MyUrlSpan myUrlSpan);
    }

    public static Spanned getSpanned(String text, ICallBack iCallBack){
        Spanned spanned = Html.fromHtml(text);
        // Only the characters are copied, which drops every span from the parsed HTML. The offsets
        // still match spanned, which is why its link ranges can be reused on buffer.
        Spannable buffer = Spannable.Factory.getInstance().newSpannable(spanned.toString());
        try {
            int length = buffer.length();
            URLSpan[] spans = spanned.getSpans(0, length, URLSpan.class);
            MyUrlSpan myUrlSpan;
            for (URLSpan span : spans) {
                int start = spanned.getSpanStart(span);
                int end = spanned.getSpanEnd(span);
                myUrlSpan = new MyUrlSpan(span.getURL(), iCallBack);
                buffer.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                buffer.setSpan(myUrlSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                BackupLog.log(Level.WARNING, myUrlSpan.getURL());
            }
        } catch (Exception e) {
            BackupLog.log(Level.WARNING, "Unable to get spanned", e);
        }
        return buffer;
    }
}
