// Stand-in for the absent platform: international phone number checks and formatting.
package kd.bos.permission.util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import kd.bos.dataentity.resource.ResManager;

/**
 * Parses a phone with libphonenumber: "+CC-national", "+CC national" or a bare number, which counts as
 * Chinese (+86). The store form is "+CC-national"; the formatted phone is E.164 ("+8613800000000"),
 * the key of batchCheck. Arguments: format = store the normalized form (else the trimmed input);
 * check = validate now (UserSaveValidator passes false and checks the whole batch afterwards).
 */
public class PhoneI18nValidator {

    private static final PhoneNumberUtil UTIL = PhoneNumberUtil.getInstance();

    private String store;
    private String formattedPhone;
    private String errorMsg;
    private List<String> formattedPhones;

    public PhoneI18nValidator(String phone, boolean format) {
        this(phone, format, true);
    }

    public PhoneI18nValidator(String phone, boolean format, boolean check) {
        String input = phone == null ? "" : phone.trim();
        PhoneNumber number = parse(input);
        formattedPhone = number == null ? input : UTIL.format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
        store = format && number != null ? "+" + number.getCountryCode() + "-" + UTIL.getNationalSignificantNumber(number)
                : input;
        errorMsg = check ? error(number) : null;
    }

    public PhoneI18nValidator(List<String> formattedPhones) {
        this.formattedPhones = formattedPhones;
    }

    /** A number with "+" (or "00") carries its country code; any other counts as Chinese. */
    private static PhoneNumber parse(String phone) {
        String cleaned = phone.replaceAll("[\\s().-]", "");
        try {
            return cleaned.matches("\\+?\\d+") ? UTIL.parse(cleaned, "CN") : null;
        } catch (NumberParseException e) {
            return null;
        }
    }

    private static String error(PhoneNumber number) {
        if (number == null) {
            return ResManager.getKDString("PhoneI18nValidator_0", "bos-permission");
        }
        return UTIL.isValidNumber(number) ? null : ResManager.getKDString("PhoneI18nValidator_1", "bos-permission");
    }

    public String getStore() {
        return store;
    }

    /** Null when valid (or not checked), else a resource id. */
    public String getErrorMsg() {
        return errorMsg;
    }

    public String getFormattedPhone() {
        return formattedPhone;
    }

    /** Formatted phone -> error resource id, for the invalid ones only. */
    public Map<String, String> batchCheck() {
        Map<String, String> errors = new LinkedHashMap<>();
        for (String phone : formattedPhones) {
            String err = error(parse(phone == null ? "" : phone.trim()));
            if (err != null) {
                errors.put(phone, err);
            }
        }
        return errors;
    }
}
