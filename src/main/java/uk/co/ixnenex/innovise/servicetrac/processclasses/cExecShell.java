package uk.co.ixnenex.innovise.servicetrac.processclasses;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Runs a fixed command in the device's shell (/system/bin/sh) and returns its output lines. The
 * shell is named by its device path, so where there is no such shell (off the device) the command
 * does not run and no output comes back.
 */
public class cExecShell {

    public enum SHELL_CMD {
        /** Prints the path of the su binary when there is one on the PATH. */
        check_su_binary(new String[] { "/system/bin/sh", "-c", "which su" });

        final String[] command;

        SHELL_CMD(String[] command) {
            this.command = command;
        }
    }

    /**
     * Returns the output lines, or null when the command could not run or printed nothing.
     */
    public ArrayList<String> executeCommand(SHELL_CMD shellCmd) {
        ArrayList<String> fullResponse = new ArrayList<String>();
        Process localProcess = null;
        try {
            localProcess = Runtime.getRuntime().exec(shellCmd.command);
            BufferedReader in = new BufferedReader(new InputStreamReader(localProcess.getInputStream()));
            String line;
            while ((line = in.readLine()) != null) {
                fullResponse.add(line);
            }
            in.close();
        } catch (Exception e) {
            return null;
        } finally {
            if (localProcess != null) localProcess.destroy();
        }
        return fullResponse.isEmpty() ? null : fullResponse;
    }
}
