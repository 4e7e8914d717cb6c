/*
 * Tests the RS232 module end to end on a socat pseudo-terminal pair made fresh for each test. The
 * module opens the near end by its real path and the test reads and writes the far end through
 * plain file streams, while stty -a on the near end shows what open applied. After each test the
 * module's port, the far streams and socat are closed.
 */
package uts.sdk.modules.pritavioRs232Serial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obnoria.waterInstrument.Replies;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The RS232 device is a socat pseudo-terminal pair: the module opens one end, the test the far one. */
@RunWith(RobolectricTestRunner.class)
public class RS232SerialTest {
    private final RS232SerialByJs serial = new RS232SerialByJs();
    private Process socat;
    private Path dir;
    private String port;
    private FileInputStream farIn;
    private FileOutputStream farOut;

    @Before
    public void makePtyPair() throws Exception {
        dir = Files.createTempDirectory("pty");
        // Each pty is raw without echo so bytes pass unchanged, and link= gives each a fixed name
        // in the temp directory.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dir + "/near", "pty,raw,echo=0,link=" + dir + "/far").start();
        // socat creates the links after it starts, so this waits up to 100 × 50 ms, five seconds,
        // for the far one.
        for (int i = 0; i < 100 && !Files.exists(dir.resolve("far")); i++) Thread.sleep(50);
        // The near link resolves to the pty's real device path, the form getDeviceListByJs lists
        // and open is given.
        port = dir.resolve("near").toRealPath().toString();
        farIn = new FileInputStream(dir + "/far");
        farOut = new FileOutputStream(dir + "/far");
    }

    @After
    public void closeAll() throws Exception {
        serial.closeByJs();
        farIn.close();
        farOut.close();
        socat.destroy();
    }

    private boolean open(String path, int baudRate, int stopBits, int flowCon) {
        IConnectOptionsJSONObject opt = new IConnectOptionsJSONObject();
        opt.setPort(path);
        opt.setBaudRate(baudRate);
        opt.setDataBits(8);
        opt.setStopBits(stopBits);
        opt.setParity(0);
        opt.setFlowCon(flowCon);
        return serial.openByJs(opt);
    }

    private List<String> stty() throws Exception {
        Process stty = new ProcessBuilder("stty", "-F", port, "-a").start();
        // Splitting on spaces and semicolons turns stty's "speed 115200 baud;" into separate
        // words, so settings are matched as whole tokens.
        return Arrays.asList(new String(stty.getInputStream().readAllBytes()).split("[\\s;]+"));
    }

    private byte[] farRead(int size) throws Exception {
        byte[] data = new byte[size];
        // read may return fewer bytes than asked, so it loops until size bytes have come.
        for (int read = 0; read < size; ) read += farIn.read(data, read, size - read);
        return data;
    }

    @Test
    public void integrationIsPresentAndThePtyIsListed() {
        assertTrue(IndexKt.checkHasIntegrationByJs());
        assertTrue(serial.getDeviceListByJs().contains(port));
    }

    @Test
    public void openAppliesTheSettingsToTheTty() throws Exception {
        // Stop bits 2 and flow control 1 must show as cstopb and crtscts with software flow off;
        // reopening with 1 and 2 must turn both the other way.
        assertTrue(open(port, 115200, 2, 1));
        assertTrue(serial.isOpenByJs());
        assertTrue(stty().containsAll(List.of("115200", "cs8", "cstopb", "-parenb", "crtscts", "-ixon", "-ixoff")));
        serial.closeByJs();
        assertTrue(open(port, 9600, 1, 2));
        assertTrue(stty().containsAll(List.of("9600", "-cstopb", "-crtscts", "ixon", "ixoff")));
    }

    @Test
    public void sendsReachTheFarEndAndEmptyOnesAreNot() throws Exception {
        assertTrue(open(port, 9600, 1, 0));
        // Whitespace-only sends write nothing: the first three bytes at the far end are those of
        // the hex send, whose spaces and tab are skipped, while text with spaces is sent as is.
        serial.sendTextByJs(" \t");
        serial.sendHexByJs("  ");
        serial.sendHexByJs(" 0a 1B\tff ");
        assertArrayEquals(new byte[] {0x0A, 0x1B, -1}, farRead(3));
        serial.sendTextByJs(" hi ");
        assertEquals(" hi ", new String(farRead(4)));
    }

    @Test
    public void readsReachTheSubscriberAsTextOrHex() throws Exception {
        assertTrue(open(port, 9600, 1, 0));
        Replies replies = new Replies();
        serial.subscribeByJs("ASCII", replies);
        farOut.write("水 ok".getBytes("UTF-8"));
        assertEquals("水 ok", replies.next());
        serial.subscribeByJs("HEX", replies);
        farOut.write(new byte[] {0x0a, -1});
        assertEquals("0AFF", replies.next());
        // After unsubscribing, a byte written within 300 ms reaches no callback.
        serial.unsubscribeByJs();
        farOut.write('x');
        Thread.sleep(300);
        assertTrue(replies.isEmpty());
    }

    @Test
    public void openingAgainClosesTheEarlierPort() throws Exception {
        assertTrue(open(port, 9600, 1, 0));
        // A second open on the same path succeeds, and one close then leaves no reader delivering
        // to a new subscriber.
        assertTrue(open(port, 9600, 1, 0));
        Replies replies = new Replies();
        serial.subscribeByJs("ASCII", replies);
        assertTrue(serial.closeByJs());
        farOut.write('x');
        Thread.sleep(300);
        assertTrue(replies.isEmpty());
    }

    @Test
    public void closedOrMissingPortsRefuse() throws Exception {
        // A missing path fails to open; send and close then do nothing, and the far end receives
        // none of the text.
        assertFalse(open(dir + "/missing", 9600, 1, 0));
        assertFalse(serial.isOpenByJs());
        serial.sendTextByJs("never");
        assertFalse(serial.closeByJs());
        assertTrue(open(port, 9600, 1, 0));
        assertTrue(serial.closeByJs());
        assertFalse(serial.isOpenByJs());
        // A second close reports false.
        assertFalse(serial.closeByJs());
        assertEquals(0, farIn.available());
    }
}
