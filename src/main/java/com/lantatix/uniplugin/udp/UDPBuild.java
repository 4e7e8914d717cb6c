package com.lantatix.uniplugin.udp;

import com.pritavio.serialport.utils.ByteUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * The one UDP service of the app: a socket bound on a local address, a thread that receives on it
 * and sends that run off the UI thread.
 */
public class UDPBuild {
    /** The running service's socket; null when no service runs. */
    public static DatagramSocket client;
    private static UDPBuild udpBuild;

    /** Each received packet is read into this buffer. */
    public final byte[] receiveByte = new byte[65507];
    private final String ip;
    private final String port;
    private OnUdpReceiveCallback udpReceiveCallback;

    public interface OnUdpReceiveCallback {
        void onReceive(DatagramPacket receiveData);
    }

    private UDPBuild(String ip, String port) {
        this.ip = ip;
        this.port = port;
    }

    /** The running service, or a new one for ip and port when none runs. */
    public static synchronized UDPBuild getUdpBuild(String ip, String port) {
        if (client == null) udpBuild = new UDPBuild(ip, port);
        return udpBuild;
    }

    public void setUdpReceiveCallback(OnUdpReceiveCallback callback) {
        udpReceiveCallback = callback;
    }

    /**
     * @return 1 when a service already runs, 2 when the socket is bound and receiving, 3 when it
     * can't be bound
     */
    public synchronized int startUDPSocket() {
        if (client != null) return 1;
        DatagramSocket socket;
        try {
            socket = new DatagramSocket(new InetSocketAddress(ip, Integer.parseInt(port)));
        } catch (Exception e) {
            e.printStackTrace();
            return 3;
        }
        client = socket;
        Thread receiver = new Thread(() -> {
            DatagramPacket packet = new DatagramPacket(receiveByte, receiveByte.length);
            while (!socket.isClosed()) {
                try {
                    packet.setLength(receiveByte.length);
                    socket.receive(packet);
                    if (udpReceiveCallback != null) udpReceiveCallback.onReceive(packet);
                } catch (Exception e) {
                    if (!socket.isClosed()) e.printStackTrace();
                }
            }
        }, "UDPBuild-receive");
        receiver.setDaemon(true);
        receiver.start();
        return 2;
    }

    public void sendMessageASCII(String ip, String port, String msg) throws Exception {
        send(ip, port, msg.getBytes());
    }

    public void sendMessageHex(String ip, String port, String msg) throws Exception {
        send(ip, port, ByteUtil.Hex2Bytes(msg));
    }

    /** Sends on a worker thread, as Android forbids the network on the UI thread, and waits. */
    private void send(String ip, String port, byte[] data) throws Exception {
        DatagramSocket socket = client;
        FutureTask<Void> task = new FutureTask<>(() -> {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(ip), Integer.parseInt(port)));
            return null;
        });
        new Thread(task, "UDPBuild-send").start();
        try {
            task.get();
        } catch (ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }

    /** Closes the socket, which ends the receiver, and clears client. */
    public synchronized void stopUDPSocket() {
        if (client != null) client.close();
        client = null;
    }
}
