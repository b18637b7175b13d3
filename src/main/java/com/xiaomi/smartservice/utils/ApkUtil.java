/*
 * Reads the CPU architecture text stored in the installed APK's zip as the entry
 * META-INF/mi_smartservice_arch. getCPUArchitectureInfo opens the APK at sourceDir and scans the
 * entries in order until that name matches. It returns the entry's text with line breaks dropped
 * and outer whitespace trimmed. It returns null when the entry is absent or an IOException occurs.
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
 * ApkUtil:
 * 获取 APK 的一些参数
 */
public class ApkUtil {

    /**
     * 获取架构信息
     *
     * @param context Context
     * @return CPU 架构，未找到时返回 null
     */
    public static String getCPUArchitectureInfo(Context context) {

        String mApkPath = context.getApplicationInfo().sourceDir;//apk包的全路径
        ZipFile zipFile = null;
        BufferedReader br = null;
        try {
            // Each call reopens the APK and scans its entries, so the cost grows with the number
            // of entries in the archive.
            zipFile = new ZipFile(mApkPath);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            ZipEntry entry;
            while (entries.hasMoreElements()) {
                entry = entries.nextElement();
                if ("META-INF/mi_smartservice_arch".equals(entry.getName())) {
                    InputStream inputStream = zipFile.getInputStream(entry);
                    br = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuilder builder = new StringBuilder();
                    String s;
                    // readLine strips line endings and the lines are appended with nothing between
                    // them, so "a\nb" becomes "ab".
                    while ((s = br.readLine()) != null) {
                        builder.append(s);
                    }
                    return builder.toString().trim();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The finally block closes both the zip and the reader, including after the early
            // return inside the loop.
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
}
