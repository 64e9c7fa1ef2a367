/*
 * Stand-in for the game server's info query, which can't be reached here: on UDP port 8888 of the
 * address that zalrolio.game.server names, it answers the 'i' query with the player counts it is
 * given, in the layout MainActivity.checkCityServer reads (the query's 11 bytes, then a password
 * flag, the players and the maximum as little-endian shorts, and empty name fields).
 */
package com.zalrolio.stubs;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class InfoServer {

    private static InfoServer running;

    private final DatagramSocket socket;
    private volatile int players;
    private volatile int maxPlayers;

    private InfoServer() throws Exception {
        socket = new DatagramSocket(new InetSocketAddress(
                InetAddress.getByName(System.getProperty("zalrolio.game.server")), 8888));
        Thread thread = new Thread(this::answer, "InfoServer");
        thread.setDaemon(true);
        thread.start();
    }

    /** Answers with these counts from now on; the server starts on the first call. */
    public static synchronized void answer(int players, int maxPlayers) throws Exception {
        if (running == null) {
            running = new InfoServer();
        }
        running.players = players;
        running.maxPlayers = maxPlayers;
    }

    /** Stops answering, as a server that is down. */
    public static synchronized void stop() {
        if (running != null) {
            running.socket.close();
            running = null;
        }
    }

    private void answer() {
        byte[] query = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(query, query.length);
                socket.receive(packet);
                if (packet.getLength() < 11 || query[10] != 'i'
                        || !new String(query, 0, 4, "US-ASCII").equals("SAMP")) {
                    continue;
                }
                ByteBuffer reply = ByteBuffer.allocate(11 + 1 + 4 + 12).order(ByteOrder.LITTLE_ENDIAN);
                reply.put(query, 0, 11).put((byte) 0);
                reply.putShort((short) players).putShort((short) maxPlayers);
                reply.putInt(0).putInt(0).putInt(0);
                socket.send(new DatagramPacket(reply.array(), reply.capacity(), packet.getSocketAddress()));
            } catch (Exception e) {
                return;
            }
        }
    }
}
