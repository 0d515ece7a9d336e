// Stand-in for the absent platform: user message ids (returns the id, then the arguments).
package kd.bos.base.utils.msg;

public final class UserMessage {

    private UserMessage() {
    }

    public static String getMessage(String code, Object... args) {
        if (args == null || args.length == 0) {
            return code;
        }
        StringBuilder sb = new StringBuilder(code);
        for (Object arg : args) {
            sb.append(' ').append(arg);
        }
        return sb.toString();
    }
}
