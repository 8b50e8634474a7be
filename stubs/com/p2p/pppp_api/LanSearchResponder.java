/**
 * Stand-in for the LAN search answer of the cameras (devices that cannot be had here).
 * Listens on 127.0.0.1 only: port 5555 answers ShakeThread's probe with its binary reply
 * (MAC at 17, IP at 24, DID at 139, firmware at 171, qrKey at 463) to the sender and to port
 * 5556 (ShakeThread's BIND_PORT) of the search address, 127.0.0.1; port 7777 answers
 * DiscoveryThread's probe with a 16-byte header and a JSON text, sent to port 7778.
 * One reply per camera folder under the system property monitorx.camera.dir (LAN protocol
 * devices, p6s---ip:port, are not searched).
 */
package com.p2p.pppp_api;

import java.io.File;
import java.io.FileInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class LanSearchResponder {
    private static boolean started;

    public static synchronized void start() throws Exception {
        if (started) return;
        started = true;
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        serve(new DatagramSocket(5555, lo), true);
        serve(new DatagramSocket(7777, lo), false);
    }

    private static void serve(DatagramSocket socket, boolean shake) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[64];
            while (true) {
                try {
                    DatagramPacket probe = new DatagramPacket(buf, buf.length);
                    socket.receive(probe);
                    File[] cams = new File(System.getProperty("monitorx.camera.dir", "stubs/camera")).listFiles(f -> f.isDirectory() && !f.getName().startsWith("p6s---"));
                    for (File cam : cams == null ? new File[0] : cams) {
                        Properties p = new Properties();
                        File f = new File(cam, "device.properties");
                        if (f.exists()) try (FileInputStream in = new FileInputStream(f)) { p.load(in); }
                        byte[] reply = shake ? shakeReply(cam.getName(), p) : discoveryReply(cam.getName(), p);
                        socket.send(new DatagramPacket(reply, reply.length, probe.getAddress(), shake ? probe.getPort() : 7778));
                        if (shake) socket.send(new DatagramPacket(reply, reply.length, socket.getLocalAddress(), 5556));
                    }
                } catch (Exception e) {
                    if (socket.isClosed()) return;
                }
            }
        }, "lan-search-" + socket.getLocalPort());
        t.setDaemon(true);
        t.start();
    }

    private static byte[] shakeReply(String did, Properties p) {
        byte[] r = new byte[512];
        String[] mac = p.getProperty("mac", "00:11:22:33:44:55").split(":");
        for (int i = 0; i < 6; i++) r[17 + i] = (byte) Integer.parseInt(mac[i], 16);
        put(r, 24, 16, "127.0.0.1");
        put(r, 139, 32, did);
        put(r, 171, 32, p.getProperty("version", ""));
        put(r, 463, 5, p.getProperty("qrKey", ""));
        return r;
    }

    private static byte[] discoveryReply(String did, Properties p) {
        String json = "{\"DID\":\"" + did + "\",\"ip\":\"127.0.0.1\",\"mac\":\"" + p.getProperty("mac", "00:11:22:33:44:55")
                + "\",\"firmVersion\":\"" + p.getProperty("version", "") + "\"}";
        byte[] text = json.getBytes(StandardCharsets.UTF_8);
        byte[] r = new byte[16 + text.length];
        System.arraycopy(text, 0, r, 16, text.length);
        return r;
    }

    private static void put(byte[] r, int off, int len, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(b, 0, r, off, Math.min(len, b.length));
    }
}
