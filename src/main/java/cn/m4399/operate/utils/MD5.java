/*
 * Computes a file's MD5 by streaming it through MessageDigest in 8 KB chunks, then hex-encodes the
 * 16 digest bytes into 32 lowercase characters. Any read or algorithm failure is logged and
 * returned as null, so callers must check for null.
 */
package cn.m4399.operate.utils;

import cn.m4399.recharge.utils.common.FtnnLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要工具
 */
public class MD5 {

    /**
     * 计算文件的 MD5，返回小写十六进制串；读取失败返回 null
     */
    public static String buildMD5ByFile(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // b & 0xff turns the byte into a non-negative int, so every byte gives exactly two
                // hex digits.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            FtnnLog.w("MD5", "Unable to digest " + file + ": " + e);
            return null;
        }
    }
}
