/*
 * Runs text through a fixed chain of processors, plain text first and smileys second, with each
 * step receiving the previous step's output.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * 文本格式化
 * 把原始内容转换为控件需要的内容
 */
public class TextFormatter {

    private List<TextProcessor> processors;

    public TextFormatter(Context context) {
        processors = new ArrayList<>();
        processors.add(new PlainTextProcessor());
        processors.add(new SmileyTextProcessor(context));
    }

    /**
     * 执行文本格式化
     */
    public CharSequence format(CharSequence content) {
        // null becomes an empty string without running any processor.
        if (content == null) {
            content = "";
        } else {
            for (TextProcessor processor : processors) {
                content = processor.process(content);
            }
        }
        return content;
    }
}
