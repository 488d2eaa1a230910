package app.crypto

import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType

// 汉字转拼音
object PinyinHelper {
    /**
     * The format is built once and shared by every call.
     */
    private val format = HanyuPinyinOutputFormat().apply {
        setCaseType(HanyuPinyinCaseType.LOWERCASE)
        setToneType(HanyuPinyinToneType.WITHOUT_TONE)
        // "ü" is written as "v", so 女 becomes "nv".
        setVCharType(HanyuPinyinVCharType.WITH_V)
    }

    /**
     * Lower-case toneless pinyin of the Chinese characters, joined without separators; any other
     * character is kept as it is. For example "计算机1班 18" becomes "jisuanji1ban 18".
     */
    fun toPinyin(text: String): String {
        return net.sourceforge.pinyin4j.PinyinHelper.toHanYuPinyinString(text, format, "", true)
    }
}
