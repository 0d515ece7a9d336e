// Stand-in for the absent platform: the run-mode service (the stand-in runs in no special mode).
package kd.bos.servicehelper.runmode;

public class RunModeServiceHelper {

    public static boolean isGalaxyMode() {
        return false;
    }
}
