package uk.co.ixnenex.innovise.servicetrac.processclasses;

import android.os.Build;

import java.io.File;

/**
 * Class to check if the device is rooted
 */
public class cRoot {


    /**
     * Returns true as soon as one check succeeds; the su check runs first, so a shell command is
     * attempted on every call.
     */
    public boolean isDeviceRooted() {
        return checkUIDUsingSUCommand() ||
                checkForSuperUserAPK() ||
                checkForROMBuildTestKeys();
    }

    public boolean checkForROMBuildTestKeys() {
        String strTags = android.os.Build.TAGS;
        // Build.TAGS is checked for null before contains so a missing tag string counts as not
        // rooted.
        return (strTags != null && strTags.contains("test-keys"));
    }

    public boolean checkForSuperUserAPK() {
        try {
            // Only this one fixed path is probed; any exception while checking counts as not
            // rooted.
            return (new File("/system/app/Superuser.apk")).exists();
        } catch (Exception e) {
            return false;
        }
    }

    public boolean checkUIDUsingSUCommand() {
        // any output from the su check means the binary is present
        return ( new cExecShell().executeCommand(cExecShell.SHELL_CMD.check_su_binary) != null);
    }

}
