/*
 * Converts between bytes and uppercase two-digit hex text and validates hex strings; Hex2Bytes
 * left-pads odd-length input with a zero, then parses each character pair through Hex2Byte, while
 * Bytes2Hex joins Byte2Hex output.
 */
package com.pritavio.serialport.utils;

public class ByteUtil {
    /*****************byte 与 16进制字符串 的互相转换*/

    //16进制的字符串转换为字节
    public static byte Hex2Byte(String hex) {
        // The cast keeps the low 8 bits, so "FF" parses to 255 and becomes -1.
        return (byte) Integer.parseInt(hex, 16);
    }

    //字节转换为16进制的字符串
    public static String Byte2Hex(Byte b) {
        // A negative Byte prints as its unsigned value, so -1 gives "ff", then "FF".
        return String.format("%02x", b).toUpperCase();
    }

    //字节数组转换为16进制的字符串
    public static String Bytes2Hex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (Byte b : bytes) {
            result.append(Byte2Hex(b));
        }
        return result.toString();
    }

    //16进制的字符串转换为字节数组
    public static byte[] Hex2Bytes(String hexString) {
        int len = hexString.length();
        byte[] bytes;
        if (ByteUtil.isOdd(len) == 1) {
            //奇数
            len = len + 1;
            bytes = new byte[len / 2];
            // "ABC" becomes "0ABC", giving bytes 0x0A and 0xBC.
            hexString = "0" + hexString;
        } else {
            //偶数
            bytes = new byte[len / 2];
        }
        int j = 0;
        for (int i = 0; i < len; i += 2) {
            bytes[j] = Hex2Byte(hexString.substring(i, i + 2));
            j++;
        }
        return bytes;
    }


    //16进制字符串检验
    public static boolean isValidHex(String input) {
        // 移除所有空格
        input = input.replaceAll("\\s+", "");

        // 非空检查
        if (input.isEmpty()) return false;

        // 字符集检查（只允许0-9, a-f, A-F）
        if (!input.matches("[0-9a-fA-F]+")) return false;

        // 长度检查
        if (input.length() % 2 != 0) return false;
        return true;
    }

    public static int isOdd(int num) {
        // Only the low bit is kept: 1 for odd, 0 for even.
        return num & 1;
    }


}
