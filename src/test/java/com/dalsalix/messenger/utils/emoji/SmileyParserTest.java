/*
 * SmileyParser turns smiley codes from the default_smiley_codes array into ImageSpans and maps a
 * code to its drawable. The test writes codes[1] before codes[0] to check both spans and the
 * lookups. A plain Application is configured, so the app's own Application class is not used here.
 */
package com.dalsalix.messenger.utils.emoji;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.dttpay.jiaofutong.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Smiley codes in a message become image spans of the icons the packaged arrays pair them with. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SmileyParserTest {

    @Test
    public void codesBecomeTheirIcons() {
        SmileyParser parser = SmileyParser.getInstance(RuntimeEnvironment.getApplication());
        String[] codes = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.default_smiley_codes);

        // "hi " is three characters long, so the first code starts at offset 3.
        Spanned text = (Spanned) parser.addSmileySpans("hi " + codes[1] + " and " + codes[0]);

        ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
        // Two codes in the text give two spans.
        assertEquals(2, spans.length);
        assertEquals(3, text.getSpanStart(spans[0]));
        assertEquals(R.drawable.smiley_0, parser.getSmileyResID(codes[0]));
        // The lookup still finds codes[1] behind a leading "x", so the input need not be exactly a
        // code. Text with no code gives 0.
        assertEquals(R.drawable.smiley_1, parser.getSmileyResID("x" + codes[1]));
        assertEquals(0, parser.getSmileyResID("no smiley"));
    }
}
