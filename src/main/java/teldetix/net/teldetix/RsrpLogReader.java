/*
 * Reads cell signal readings from a modem through two root shells and keeps the recent ones in a
 * shared list. The constructor starts a reader thread. That thread runs cat on the device path
 * from preferences and then starts a command thread, which echoes the AT$QCRSRP? query into the
 * same device once a second. The reader parses each reply into CellSignal entries, notifies the
 * first SIM listener and expires old entries. stopReader destroys both shells, which ends both
 * loops.
 */
package teldetix.net.teldetix;

import teldetix.net.teldetix.teldetix.net.teldetix.datatypes.CellSignal;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RsrpLogReader {
    BufferedReader reader;
    long lastReadTime = 0;
    /**
     * The reader thread appends to and prunes this list, and getSamples hands the same list to
     * callers.
     */
    ArrayList<CellSignal> samples = new ArrayList<CellSignal>();
    ModemReaderThread readerThread;

    // Constructor for new thread
    public RsrpLogReader() {
        startReaderThread();
    }

    // Spawns the reader and command writer in another thread
    private void startReaderThread() {
        // Skip if the reader is already running
        if (readerThread != null && readerThread.isAlive())
            return;


        // Reached only when no reader is alive, so calling this again does not start a second pair
        // of shells.
        readerThread = new ModemReaderThread();
        readerThread.start();
        System.err.println("Starting thread...");

    }

    /**
     * Returns the live list itself, not a copy, so its contents keep changing as the reader thread
     * adds and expires entries.
     */
    public List getSamples() {
        return samples;
    }

    public void stopReader() {
        if (readerThread != null) {
            // Destroys the reading shell and the command-writing shell, which ends both threads.
            readerThread.killProcess();
        }
    }

    @Override
    protected void finalize() {
        System.err.println("finalize");
        stopReader();
    }

    // Reader Thread
    private class ModemReaderThread extends Thread {
        Process process;
        AtCommandThread commandThread;

        public void killProcess() {
            if (process != null) {
                process.destroy();
            }
            if (commandThread != null && commandThread.process != null) {
                commandThread.process.destroy();
            }
        }

        @Override
        public void run() {
            try {
                System.err.println("running process...");
                try {
                    // Commands go to su's stdin. If exec throws, process stays null, the read loop
                    // below is skipped and no query thread is started.
                    process = Runtime.getRuntime().exec("su");
                    OutputStream stdin = process.getOutputStream();
                    DataOutputStream os = new DataOutputStream(stdin);
                    os.writeBytes("cat " + AppGlobals.preferences.getString("read_logcat_ftm_qualcomm_device", "/dev/smd11") + "\n");
                    os.flush();
                    commandThread = new AtCommandThread();
                    commandThread.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (process != null) {
                    reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String lineSeparator = System.getProperty("line.separator");
                    String line;
                    while((line = reader.readLine()) != null) {
                        // Example: "$QCRSRP: 101,\"1850\",\"-97.5\"" becomes " 101,1850,-97.5"
                        // after both replaces, giving pci 101, freq 1850 and strength
                        // Math.round(-97.5) = -97. The bare "$QCRSRP: " reply has no triples and
                        // is skipped.
                        if (line.startsWith("$QCRSRP:") && !line.equals("$QCRSRP: ")) {
                            try {
                                line = line.replace("$QCRSRP:","");
                                line = line.replace("\"","");
                                String[] signalareas = line.split(",");

                                // Each entry is a pci, frequency and signal strength triple
                                for (int i = 0; i != signalareas.length;i = i + 3) {

                                    // If the field count is not a multiple of three, the last
                                    // partial triple indexes past the array and the catch drops
                                    // the rest of the line. Triples added before that stay in
                                    // samples.
                                    int pci = Integer.parseInt(signalareas[i].trim());
                                    int freq = Integer.parseInt(signalareas[i+1].trim());
                                    int sig_str = Math.round(Float.valueOf(signalareas[i+2].trim()));
                                    CellSignal sa = new CellSignal(pci, freq, sig_str, System.currentTimeMillis());
                                    samples.add(sa);
                                }

                                // Let the first SIM's listener pick up the new samples
                                if (AppGlobals.firstSimListener != null) {
                                    AppGlobals.firstSimListener.getQualcommExtras();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Let samples older than five seconds expire
                        Iterator<CellSignal> i = samples.iterator();
                        // Pruning runs after every line read, matched or not, so entries expire
                        // only while the shell keeps producing output. Removing through the
                        // iterator keeps this loop valid.
                        while (i.hasNext()) {
                            CellSignal s = i.next();
                            long now = System.currentTimeMillis();

                            long age = now - s.timestamp;
                            // Integer division truncates. An age of 5999 ms gives 5 and is kept,
                            // while 6000 ms gives 6 and is removed.
                            if ((age)/1000L > 5) {
                                i.remove();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Command Writing Thread
    private class AtCommandThread extends Thread {
        Process process;

        @Override
        public void run() {
            DataOutputStream os;
            try {
                process = Runtime.getRuntime().exec("su");
                OutputStream stdin = process.getOutputStream();
                os = new DataOutputStream(stdin);
            } catch (Exception e) {
                return;
            }
            // Sends the query once a second until a write fails, as it does once the shell has
            // ended or stopReader has destroyed it.
            while (true) {
                try {
                    // Inside the double quotes the backslash stops the shell from expanding
                    // $QCRSRP as a variable. The \r\n characters reach echo as literal text.
                    os.writeBytes("echo -c \"AT\\$QCRSRP?\\r\\n\" >" + AppGlobals.preferences.getString("read_logcat_ftm_qualcomm_device", "/dev/smd11") + "\n");
                    os.flush();
                    Thread.sleep(1000);
                } catch (Exception e) {
                    return;
                }
            }
        }
    }
}
