package unnamed;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Turns names into the pinyin that contacts and groups are sorted and indexed by.
 */
public class AppContextHolder {

    /**
     * Created with the class, so getInstance needs no locking and every caller shares one format.
     */
    private static final AppContextHolder instance = new AppContextHolder();

    private final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

    private AppContextHolder() {
        // Lower case, no tone marks and ü written as v, so "绿" gives "lv" and names sort by plain
        // letters.
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    public static AppContextHolder getInstance() {
        return instance;
    }

    /**
     * Each Chinese character becomes its (first) pinyin without tone; other characters stay as
     * they are. For example "张三abc" gives "zhangsanabc".
     */
    public String toPinyin(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            String[] readings = null;
            try {
                readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                // the format above is a valid combination
            }
            // Null or empty readings mean c has no pinyin, such as a letter, digit or symbol, so
            // it is kept as is. A character with several readings takes the first.
            if (readings != null && readings.length > 0) {
                sb.append(readings[0]);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
