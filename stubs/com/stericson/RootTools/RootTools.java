// Stand-in, not the real RootTools library (not served here): only what
// cApplicationData.IsDeviceRooted uses.
package com.stericson.RootTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public class RootTools
{
    public static boolean debugMode = false;

    /**
     * True when an su binary in one of the device's system locations runs a command as uid 0.
     * A device (or Robolectric's host JVM) without such a binary gives false.
     */
    public static boolean isAccessGiven() throws Exception
    {
        for (String path : new String[]{"/system/bin/su", "/system/xbin/su", "/sbin/su"})
        {
            if (!new File(path).exists())
                continue;
            Process process = Runtime.getRuntime().exec(new String[]{path, "-c", "id"});
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = reader.readLine();
            reader.close();
            process.destroy();
            return line != null && line.contains("uid=0");
        }
        return false;
    }
}
