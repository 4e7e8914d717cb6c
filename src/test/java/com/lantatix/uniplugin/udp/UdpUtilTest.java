package com.lantatix.uniplugin.udp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.alibaba.fastjson.JSONObject;
import com.obnoria.waterInstrument.Replies;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.function.Consumer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UdpUtilTest {
    private final UdpUtil udp = new UdpUtil();
    private final Replies replies = new Replies();
    private final String ip = "127.0.0.1";
    private String port;

    @Before
    public void freePort() throws Exception {
        // Binding port 0 lets the system pick a free port; the socket closes at once so the
        // service can bind the same number.
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            port = String.valueOf(socket.getLocalPort());
        }
    }

    @After
    public void close() {
        udp.udpClose(null);
    }

    private void assertReply(boolean success, String msg) throws Exception {
        JSONObject reply = replies.next();
        assertEquals(success, reply.get("success"));
        assertEquals(msg, reply.get("msg"));
    }

    /** What the listener set by listen hands on of the packet that send sends to the service itself. */
    private Object receive(Consumer<UniJSCallback> listen, Consumer<UniJSCallback> send) throws Exception {
        Replies received = new Replies();
        listen.accept(received);
        send.accept(replies);
        assertReply(true, "发送成功");
        return received.next();
    }

    @Test
    public void sayHiEchoesTwice() throws Exception {
        udp.sayHi("ab", replies);
        assertReply(true, "ab-ab");
    }

    @Test
    public void getIpGivesAnIpv4OfThisMachine() throws Exception {
        udp.getIp(replies);
        JSONObject reply = replies.next();
        // A machine with no usable IPv4 address makes getIp fail with an empty msg; otherwise the
        // address must be four bytes long and belong to a local interface.
        if (reply.getBooleanValue("success")) {
            InetAddress address = InetAddress.getByName(reply.getString("msg"));
            assertEquals(4, address.getAddress().length);
            assertNotNull(NetworkInterface.getByInetAddress(address));
        } else {
            assertEquals("", reply.get("msg"));
        }
    }

    @Test
    public void serviceStartsOnceAndStateAndCloseFollowIt() throws Exception {
        udp.createUdpService(ip, port, replies);
        assertReply(true, "UDP服务创建成功");
        // A second start while one runs is refused; udpState then reports running through success
        // with a null msg, and after udpClose reports false.
        udp.createUdpService(ip, port, replies);
        assertReply(false, "当前正在运行UDP服务");
        udp.udpState(replies);
        assertReply(true, null);
        udp.udpClose(replies);
        assertReply(true, null);
        udp.udpState(replies);
        assertReply(false, null);
    }

    @Test
    public void serviceThatCannotBindFails() throws Exception {
        // Holding the port on loopback makes the service's bind fail.
        try (DatagramSocket taken = new DatagramSocket(Integer.parseInt(port), InetAddress.getLoopbackAddress())) {
            udp.createUdpService(ip, port, replies);
            assertReply(false, "UDP服务创建失败");
        }
    }

    @Test
    public void eachListenerHandsOnAPacketSentToItself() throws Exception {
        udp.createUdpService(ip, port, replies);
        // Drops the creation reply.
        replies.next();
        // The hex listener gives lowercase digits, so "0A1bFF" comes back as "0a1bff"; the ASCII
        // one keeps the multi-byte character, and the byte one gives the raw array.
        assertEquals("0a1bff", receive(udp::onUdpDataListenerHex, r -> udp.sendHex(ip, port, "0A1bFF", r)));
        assertEquals("水 ok", receive(udp::onUdpDataListenerASCII, r -> udp.sendASCII(ip, port, "水 ok", r)));
        assertArrayEquals(new byte[] {1, 2}, (byte[]) receive(udp::onUdpDataListenerByte, r -> udp.sendHex(ip, port, "0102", r)));
        // The Data listeners give a JSON object with the payload as msg and the sender's ip and
        // port, the port as an Integer.
        JSONObject data = (JSONObject) receive(udp::onUdpDataListenerHexData, r -> udp.sendHex(ip, port, "ab", r));
        assertEquals("ab", data.get("msg"));
        assertEquals(ip, data.get("ip"));
        assertEquals(Integer.valueOf(port), data.get("port"));
        data = (JSONObject) receive(udp::onUdpDataListenerASCIIData, r -> udp.sendASCII(ip, port, "hi", r));
        assertEquals("hi", data.get("msg"));
        data = (JSONObject) receive(udp::onUdpDataListenerByteData, r -> udp.sendHex(ip, port, "01", r));
        assertArrayEquals(new byte[] {1}, (byte[]) data.get("msg"));
    }

    @Test
    public void sendsAreRefusedWithoutServiceOrProperText() throws Exception {
        // Before any service runs, both sends are refused with the same message.
        udp.sendASCII(ip, port, "hi", replies);
        assertReply(false, "开启UDP服务后重试");
        udp.sendHex(ip, port, "0A", replies);
        assertReply(false, "开启UDP服务后重试");
        udp.createUdpService(ip, port, replies);
        replies.next();
        udp.sendASCII(ip, port, "", replies);
        assertReply(false, "发送数据为空");
        // The hex send refuses an empty string, an odd count of digits and a non-hex character,
        // the last two with the same message.
        String[][] refusals = {{"", "发送数据为空"}, {"0A1", "请发送16进制字符串"}, {"0G", "请发送16进制字符串"}};
        for (String[] refusal : refusals) {
            udp.sendHex(ip, port, refusal[0], replies);
            assertReply(false, refusal[1]);
        }
    }
}
