/*
 * Reads a channel name from the entry META-INF/mi_smartservice_channel inside the installed APK's
 * zip, using the same scan, read and close steps as the architecture lookup in ApkUtil. The
 * one-argument getChannel returns the trimmed entry text, or null when the entry is missing or an
 * IOException occurs. The two-argument form returns a caller-given default in place of that null.
 */
package com.xiaomi.smartservice.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 获取渠道信息
 */
public class ChannelUtil {

    /**
     * 获取渠道信息
     *
     * @param context Android Context
     * @return channel name (if not found, return null)
     */
    public static String getChannel(Context context) {
        String mApkPath = context.getApplicationInfo().sourceDir;
        ZipFile zipFile = null;
        BufferedReader br = null;
        try {
            // sourceDir is the full path of the installed base APK; opening it as a ZipFile
            // exposes the entries stored under META-INF.
            zipFile = new ZipFile(mApkPath);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            ZipEntry entry;
            while (entries.hasMoreElements()) {
                entry = entries.nextElement();
                if ("META-INF/mi_smartservice_channel".equals(entry.getName())) {
                    InputStream inputStream = zipFile.getInputStream(entry);
                    br = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuilder builder = new StringBuilder();
                    String s;
                    // Lines are joined without separators, so a multi-line entry becomes one
                    // string, and trim removes only the outer whitespace.
                    while ((s = br.readLine()) != null) {
                        builder.append(s);
                    }
                    // Returning here still runs the finally block, which closes both the zip and
                    // the reader.
                    return builder.toString().trim();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * 获取渠道信息
     *
     * @param context        Android Context
     * @param defaultChannel default channel
     * @return channel name
     */
    public static String getChannel(Context context, String defaultChannel) {
        String channel = getChannel(context);
        // An empty entry gives "" rather than null, so the default is used only when the entry is
        // missing or reading fails.
        if (channel == null) {
            return defaultChannel;
        }
        return channel;
    }

}
