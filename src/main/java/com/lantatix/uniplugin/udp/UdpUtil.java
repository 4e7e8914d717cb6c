/*
 * A uni-app native module that exposes UDP operations to JavaScript. It can report the device's
 * IPv4 address, start a UDP service, and register receive listeners that deliver packets as hex,
 * text or bytes, optionally with the sender's ip and port. It can also send text or hex payloads,
 * close the service and report its state. Request-style methods answer once through the callback
 * with a JSON object holding success and usually msg, while listener methods use
 * invokeAndKeepAlive so one JS callback fires for every packet. All of them share the static
 * udpBuild, so createUdpService must run before the listener and close methods; the send and state
 * methods check UDPBuild.client instead.
 */
package com.lantatix.uniplugin.udp;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.application.DCLoudApplicationImpl;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Enumeration;

public class UdpUtil extends UniModule {
    /**
     * Filled once when the class is loaded, from the DCloud application's context, and shared by
     * all module instances.
     */
    public static Context context = DCLoudApplicationImpl.self().getContext();

    @UniJSMethod(uiThread = true)
    public void sayHi(String data, UniJSCallback callback) {
        if (callback != null) {
            JSONObject record = new JSONObject();
            record.put("success", true);
            // Echoes the input twice joined by a dash, so data "ab" yields msg "ab-ab".
            record.put("msg", data + "-" + data);
            callback.invoke(record);
        }
    }

    @UniJSMethod(uiThread = true)
    public void getIp(UniJSCallback callback) {
        JSONObject record = new JSONObject();
        boolean success = false;
        String temMsg = "";
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface intf = en.nextElement();
                Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // Only non-loopback IPv4 addresses qualify, and each match overwrites temMsg,
                    // so the reported address is the last one found across all interfaces. If none
                    // qualify, success stays false and msg is empty.
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        temMsg = inetAddress.getHostAddress();
                        success = true;
                    }
                }
            }
        } catch (SocketException ex) {
            // On failure msg carries the exception text and success stays false; the finally block
            // still answers the callback.
            temMsg = ex.toString();
            ex.printStackTrace();
        } finally {
            if (callback != null) {
                record.put("success", success);
                record.put("msg", temMsg);
                callback.invoke(record);
            }
        }
    }

    /*该对象必须为全局操作*/
    public static UDPBuild udpBuild;

    /**
     * 创建UDP服务
     */
    @UniJSMethod(uiThread = true)
    public void createUdpService(String ip, String port, UniJSCallback callback) {
        // Replaces the shared udpBuild with the object built for this ip and port, and every later
        // listener, send and close call uses it.
        udpBuild = UDPBuild.getUdpBuild(ip, port);
        JSONObject record = new JSONObject();
        boolean success = false;
        int status = udpBuild.startUDPSocket();//返回状态码
        String temMsg = "";
        // Only status 2 counts as success. Status 1 means a service is already running, so calling
        // this twice reports success false with the "already running" message; 3 and any other
        // code are failures with their own messages.
        if (status == 2) success = true;
        if (status == 1) temMsg = "当前正在运行UDP服务";
        else if (status == 2) temMsg = "UDP服务创建成功";
        else if (status == 3) temMsg = "UDP服务创建失败";
        else temMsg = "UDP服务失败";
        if (callback != null) {
            record.put("success", success);
            record.put("msg", temMsg);
            callback.invoke(record);
        }
    }

    /**
     * 获取接收的数据转为16进制
     */
    @UniJSMethod(uiThread = true)
    public void onUdpDataListenerHex(UniJSCallback callback) {
        try {
            // If createUdpService has not run, udpBuild is null, so the exception is caught and
            // printed and the callback is never called.
            udpBuild.setUdpReceiveCallback(receiveData -> {
                // Copies only the first getLength() bytes of udpBuild.receiveByte, so a 5-byte
                // packet yields a 5-byte array however large that buffer is. The result is sent as
                // a lowercase hex string.
                byte[] packetBytes = Arrays.copyOf(udpBuild.receiveByte, receiveData.getLength());
                //接收返回值然后传回uni-app
                callback.invokeAndKeepAlive(byteToHex(packetBytes));
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取接收的数据转为ASCII(文本)
     */
    @UniJSMethod(uiThread = true)
    public void onUdpDataListenerASCII(UniJSCallback callback) {
        try {
            udpBuild.setUdpReceiveCallback(receiveData -> {
                // Decodes from offset 0 of the packet's data array up to its length, using the
                // platform default charset.
                String msg = new String(receiveData.getData(), 0, receiveData.getLength());
                //接收返回值然后传回uni-app
                callback.invokeAndKeepAlive(msg);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取接收的数据转为Byte数组
     */
    @UniJSMethod(uiThread = true)
    public void onUdpDataListenerByte(UniJSCallback callback) {
        try {
            udpBuild.setUdpReceiveCallback(receiveData -> {
                // Passes the trimmed raw bytes to JS unchanged.
                byte[] packetBytes = Arrays.copyOf(udpBuild.receiveByte, receiveData.getLength());
                //接收返回值然后传回uni-app
                callback.invokeAndKeepAlive(packetBytes);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*****************************************  返回对象 ***********************************************/

    /**
     * 获取接收的数据转为16进制
     */
    @UniJSMethod(uiThread = true)
    public void onUdpDataListenerHexData(UniJSCallback callback) {
        try {
            udpBuild.setUdpReceiveCallback(receiveData -> {
                byte[] packetBytes = Arrays.copyOf(udpBuild.receiveByte, receiveData.getLength());
                JSONObject record = new JSONObject();
                // These Data variants wrap each packet in a JSON object with the sender's address
                // and port alongside msg.
                record.put("ip", receiveData.getAddress().getHostAddress());
                record.put("port", receiveData.getPort());
                record.put("msg", byteToHex(packetBytes));
                //接收返回值然后传回uni-app
                callback.invokeAndKeepAlive(record);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取接收的数据转为ASCII(文本)
     */
    @UniJSMethod(uiThread = true)
    public void onUdpDataListenerASCIIData(UniJSCallback callback) {
        try {
            udpBuild.setUdpReceiveCallback(receiveData -> {
                // Same decoding as onUdpDataListenerASCII, with the sender's ip and port added to
                // the object.
                String msg = new String(receiveData.getData(), 0, receiveData.getLength());
                JSONObject record = new JSONObject();
                record.put("ip", receiveData.getAddress().getHostAddress());
                record.put("port", receiveData.getPort());
                record.put("msg", msg);
                //接收返回值然后传回uni-app
                callback.invokeAndKeepAlive(record);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取接收的数据转为Byte数组
     */
    @UniJSMethod(uiThread = true)
    public void onUdpDataListenerByteData(UniJSCallback callback) {
        try {
            udpBuild.setUdpReceiveCallback(receiveData -> {
                // Same trimmed copy as the other byte listeners, sent as msg inside the object.
                byte[] packetBytes = Arrays.copyOf(udpBuild.receiveByte, receiveData.getLength());
                JSONObject record = new JSONObject();
                record.put("ip", receiveData.getAddress().getHostAddress());
                record.put("port", receiveData.getPort());
                record.put("msg", packetBytes);
                //接收返回值然后传回uni-app
                callback.invokeAndKeepAlive(record);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*****************************************发送数据********************************************************/

    /**
     * 发送文本数据
     */
    @UniJSMethod(uiThread = true)
    public void sendASCII(String ip, String port, String msg, UniJSCallback callback) {
        JSONObject record = new JSONObject();
        boolean success = false;
        String temMsg = "发送失败";
        // Sending requires UDPBuild.client to be set. Without it the callback gets success false
        // with a retry message and nothing is sent.
        if (UDPBuild.client == null) {
            if (callback != null) {
                record.put("success", success);
                record.put("msg", "开启UDP服务后重试");
                callback.invoke(record);
            }
        } else {
            try {
                if (TextUtils.isEmpty(msg)) {
                    temMsg = "发送数据为空";
                    // The return still runs the finally block, so a null or empty msg answers
                    // success false with the "data empty" message.
                    return;
                }
                // Any exception from the send becomes the msg text through toString, and success
                // stays false.
                udpBuild.sendMessageASCII(ip, port, msg);
                success = true;
                temMsg = "发送成功";
            } catch (Exception e) {
                temMsg = e.toString();
                e.printStackTrace();
            } finally {
                if (callback != null) {
                    record.put("success", success);
                    record.put("msg", temMsg);
                    callback.invoke(record);
                }
            }
        }
    }

    /**
     * 发送16进制数据
     */
    @UniJSMethod(uiThread = true)
    public void sendHex(String ip, String port, String msg, UniJSCallback callback) {
        JSONObject record = new JSONObject();
        boolean success = false;
        String temMsg = "发送失败";
        // Same client check as sendASCII before any validation.
        if (UDPBuild.client == null) {
            if (callback != null) {
                record.put("success", success);
                record.put("msg", "开启UDP服务后重试");
                callback.invoke(record);
            }
        } else {
            try {
                if (TextUtils.isEmpty(msg)) {
                    temMsg = "发送数据为空";
                    return;
                }
                // The whole string must be pairs of hex digits: "0aFF" passes, while "abc" (odd
                // length) or "0g" is rejected with a prompt to send hex. Empty input was already
                // handled above.
                if (!msg.matches("([0-9a-fA-F]{2})*")) {
                    temMsg = "请发送16进制字符串";
                    return;
                }
                // Reaching this line means the input is non-empty, even-length hex.
                udpBuild.sendMessageHex(ip, port, msg);
                success = true;
                temMsg = "发送成功";
            } catch (Exception e) {
                temMsg = e.toString();
                e.printStackTrace();
            } finally {
                if (callback != null) {
                    record.put("success", success);
                    record.put("msg", temMsg);
                    callback.invoke(record);
                }
            }
        }
    }

    @UniJSMethod(uiThread = true)
    public void udpClose(UniJSCallback callback) {
        JSONObject record = new JSONObject();
        boolean success = false;
        try {
            // success is true only if stopUDPSocket returns normally. A null udpBuild gives
            // success false, and the reply has no msg key.
            udpBuild.stopUDPSocket();
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (callback != null) {
                record.put("success", success);
                callback.invoke(record);
            }
        }
    }

    @UniJSMethod(uiThread = true)
    public void udpState(UniJSCallback callback) {
        JSONObject record = new JSONObject();
        boolean success = false;
        try {
            // Reports whether UDPBuild.client is currently non-null; it says nothing about
            // udpBuild.
            if (UDPBuild.client != null) success = true;
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        if (callback != null) {
            record.put("success", success);
            callback.invoke(record);
        }
    }

    /**
     * byte转Hex
     */
    public String byteToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int n = 0; n < bytes.length; n++) {
            // Masking with 0xFF turns signed bytes into 0..255, so byte -1 gives "ff", and byte 10
            // gives "a", which is padded to "0a". Thus {0x0A, 0xFF} becomes "0aff".
            String strHex = Integer.toHexString(bytes[n] & 0xFF);
            sb.append((strHex.length() == 1) ? "0" + strHex : strHex); // 每个字节由两个字符表示，位数不够，高位补0
        }
        // Returns an empty string for an empty array.
        return sb.toString();
    }
}
