/*
 * Adds smiley spans to text as one step of TextFormatter's chain, using the SmileyParser instance
 * obtained for the given context.
 */
package unnamed;

import android.content.Context;

import com.dalsalix.messenger.utils.emoji.EmojiSmileyParser;
import com.dalsalix.messenger.utils.emoji.SmileyParser;

/**
 * 表情
 *
 */
public class SmileyTextProcessor implements TextProcessor{

    private SmileyParser smileyParser;

    private EmojiSmileyParser emojiParser;

    public SmileyTextProcessor(Context context) {
        smileyParser = SmileyParser.getInstance(context);
        emojiParser = EmojiSmileyParser.getInstance(context);
    }
    /**
     * 按规则处理内容，并且将处理后的结果进行返回，原始内容不做修改
     * 如果不应用此规则，那么返回原始内容即可
     */
    @Override
    public CharSequence process(CharSequence content) {
        // Returns whatever addSmileySpans produces, so the result type is decided by the parser.
        content = smileyParser.addSmileySpans(content);
        return content;
    }

}
