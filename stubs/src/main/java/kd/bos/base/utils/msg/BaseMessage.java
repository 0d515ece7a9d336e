// Stand-in for the absent platform: base-data message ids (returns the id, then the arguments).
package kd.bos.base.utils.msg;

public final class BaseMessage {

    private BaseMessage() {
    }

    public static String getMessage(String code, Object... args) {
        return UserMessage.getMessage(code, args);
    }
}
