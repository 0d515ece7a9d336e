// Stand-in for the absent platform: mainland identity-card number parser and checker.
package kd.bos.permission.util;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;

/** The 18-digit resident ID: 6-digit region, yyyyMMdd birthday, 3-digit sequence, check character. */
public class IDCardCommonUtil {

    private static final Set<String> PROVINCES = Set.of("11", "12", "13", "14", "15", "21", "22", "23", "31", "32",
            "33", "34", "35", "36", "37", "41", "42", "43", "44", "45", "46", "50", "51", "52", "53", "54", "61", "62",
            "63", "64", "65", "71", "81", "82", "83");
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK_CODES = "10X98765432";
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("uuuuMMdd")
            .withResolverStyle(ResolverStyle.STRICT);

    private final String idCard;
    private final String errorMsg;

    public IDCardCommonUtil(String idCard) {
        this.idCard = idCard == null ? "" : idCard.trim().toUpperCase();
        this.errorMsg = check(this.idCard);
    }

    private static String check(String id) {
        if (!id.matches("\\d{17}[\\dX]")) {
            return error(0);
        }
        if (!PROVINCES.contains(id.substring(0, 2))) {
            return error(1);
        }
        try {
            LocalDate birthday = LocalDate.parse(id.substring(6, 14), DATE);
            if (birthday.getYear() < 1900 || birthday.isAfter(LocalDate.now())) {
                return error(2);
            }
        } catch (DateTimeParseException e) {
            return error(2);
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * WEIGHTS[i];
        }
        return CHECK_CODES.charAt(sum % 11) == id.charAt(17) ? null : error(3);
    }

    private static String error(int n) {
        return ResManager.getKDString("IDCardCommonUtil_" + n, "bos-permission");
    }

    /** Null when the number is valid, else a resource id. */
    public String getErrorMsg() {
        return errorMsg;
    }

    public String getSeqNum() {
        return errorMsg == null ? idCard.substring(14, 17) : null;
    }

    /** The 17th digit is odd for men. */
    public boolean isMan() {
        return errorMsg == null && (idCard.charAt(16) - '0') % 2 == 1;
    }

    /** yyyy-MM-dd, or null for an invalid number. */
    public String getBirthday() {
        return errorMsg == null
                ? idCard.substring(6, 10) + "-" + idCard.substring(10, 12) + "-" + idCard.substring(12, 14) : null;
    }
}
