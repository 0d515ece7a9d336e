// Stand-in for the absent platform: base-data helpers (Yzj sync switch, enabled languages, pinyin).
package kd.bos.base.utils;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.yzj.config.YzjConfigServiceHelper;
import kd.bos.yzj.model.YzjConfig;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public final class BaseUtils {

    private static final Map<String, String> ENABLE_LANGS = Collections.synchronizedMap(new LinkedHashMap<>());

    static {
        ENABLE_LANGS.put("zh_CN", "zh_CN");
        ENABLE_LANGS.put("en_US", "en_US");
    }

    private BaseUtils() {
    }

    /**
     * True when the sync mode is 3, the Yzj configuration is enabled and the option does not set the
     * variable "isSyncToYzj" to "false".
     */
    public static boolean isSyncToYzj(boolean syncModeIs3, OperateOption option) {
        YzjConfig config = YzjConfigServiceHelper.getConfig();
        return syncModeIs3 && config != null && config.isEnable()
                && (option == null || !"false".equalsIgnoreCase(option.getVariableValue("isSyncToYzj", "true")));
    }

    /** The enabled languages, code to code; live, so it is also the stand-in's setting (default zh_CN, en_US). */
    public static Map<String, String> getEnableLangMap() {
        return ENABLE_LANGS;
    }

    /** name -> {"fullSpell", "firstSpell"}: lower-case pinyin without tones (first reading); other characters kept. */
    public static Map<String, Map<String, String>> getSpell(Collection<String> names)
            throws UnsupportedEncodingException {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        Map<String, Map<String, String>> result = new LinkedHashMap<>();
        for (String name : names) {
            if (name == null) {
                continue;
            }
            StringBuilder full = new StringBuilder();
            StringBuilder first = new StringBuilder();
            for (char c : name.toCharArray()) {
                String[] readings;
                try {
                    readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
                } catch (BadHanyuPinyinOutputFormatCombination e) {
                    throw new UnsupportedEncodingException(e.getMessage());
                }
                if (readings == null || readings.length == 0) {
                    full.append(c);
                    first.append(c);
                } else {
                    full.append(readings[0]);
                    first.append(readings[0].charAt(0));
                }
            }
            Map<String, String> spell = new LinkedHashMap<>(2);
            spell.put("fullSpell", full.toString());
            spell.put("firstSpell", first.toString());
            result.put(name, spell);
        }
        return result;
    }
}
