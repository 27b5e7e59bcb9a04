/*
 * Stand-in for the platform (kd.bos): system parameters. The stand-in shows no stack traces.
 */
package kd.bos.servicehelper.parameter;

public class SystemParamServiceHelper {

    public static boolean isShowStackTrace() {
        return false;
    }
}
