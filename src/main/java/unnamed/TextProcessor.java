package unnamed;

/**
 * 文本处理器
 *
 */
public interface TextProcessor {
    /**
     * 按规则处理内容，并且将处理后的结果进行返回，原始内容不做修改
     * 如果不应用此规则，那么返回原始内容即可
     */
    public CharSequence process(CharSequence content);
}
