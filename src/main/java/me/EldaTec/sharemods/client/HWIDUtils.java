/*
 * Builds a fingerprint of this machine by joining the OS name, the architecture, the user name,
 * the host name and the sorted MAC addresses with '|', then hashing that UTF-8 text with SHA-256
 * into 64 lowercase hex characters. The first call computes the value and later calls return the
 * cached string. The method is synchronized, so concurrent first calls compute it only once.
 */
package me.EldaTec.sharemods.client;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;

/**
 * Стабильный идентификатор этой машины: SHA-256 от ОС, пользователя, имени хоста и MAC-адресов, в hex.
 */
public final class HWIDUtils {
    /**
     * Stays null until hashing succeeds, so a failed call leaves the next call to try again.
     */
    private static String cached;

    private HWIDUtils() {}

    public static synchronized String getHWID() {
        if (cached != null) return cached;
        StringBuilder sb = new StringBuilder();
        sb.append(System.getProperty("os.name")).append('|')
          .append(System.getProperty("os.arch")).append('|')
          .append(System.getProperty("user.name")).append('|');
        try {
            // If the host name can't be read, nothing is appended here; the separators stay, and
            // only this part of the key is empty.
            sb.append(InetAddress.getLocalHost().getHostName());
        } catch (Exception ignored) {
        }
        List<String> macs = new ArrayList<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = ni.getHardwareAddress();
                if (mac != null && mac.length > 0) macs.add(HexFormat.of().formatHex(mac));
            }
        } catch (Exception ignored) {
        }
        // Сортируем, чтобы порядок интерфейсов не менял результат
        Collections.sort(macs);
        sb.append('|').append(String.join(",", macs));
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
            cached = HexFormat.of().formatHex(hash);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return cached;
    }
}
