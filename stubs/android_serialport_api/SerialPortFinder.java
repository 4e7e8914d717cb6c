/*
 * Reads /proc/tty/drivers and, for each serial or pty:slave driver, lists the nodes under its root
 * whose paths end in a digit.
 */
package android_serialport_api;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for android-serialport-api's SerialPortFinder (outside code, not served by any
 * registry): lists the device nodes of the tty drivers that the kernel names serial or pty:slave.
 */
public class SerialPortFinder {
    public String[] getAllDevicesPath() throws IOException {
        List<String> devices = new ArrayList<>();
        try (BufferedReader drivers = new BufferedReader(new FileReader("/proc/tty/drivers"))) {
            String line;
            while ((line = drivers.readLine()) != null) {
                String[] w = line.trim().split(" +");
                if (w.length < 5 || !(w[w.length - 1].equals("serial") || w[w.length - 1].equals("pty:slave"))) continue;
                File root = new File(w[w.length - 4]);
                File[] nodes = root.isDirectory() ? root.listFiles() : new File("/dev").listFiles();
                for (File node : nodes == null ? new File[0] : nodes) {
                    String path = node.getAbsolutePath();
                    if (path.startsWith(root.getPath()) && !path.equals(root.getPath()) && Character.isDigit(path.charAt(path.length() - 1))) {
                        devices.add(path);
                    }
                }
            }
        }
        return devices.toArray(new String[0]);
    }
}
