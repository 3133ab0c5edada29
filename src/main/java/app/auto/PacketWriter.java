package app.auto;

/**
 * Luồng gửi gói: khi đã bật mã hóa, lấy lần lượt các gói trong hàng đợi gửi
 * của {@link GameConnection} và ghi ra socket.
 */
final class PacketWriter implements Runnable {

    final GameConnection owner;

    public PacketWriter(GameConnection owner) {
        this.owner = owner;
        GameConnection.setSendQueue(owner, new SyncVector());
    }

    public final void run() {
		// Stops once connected is false. While encryption is off, packets stay queued.
		while (owner.connected) {
            try {
				if (owner.encryptEnabled) {
					while (GameConnection.getSendQueue(owner).size() > 0) {
                        Packet packet = (Packet) GameConnection.getSendQueue(owner).elementAt(0);
                        // Oldest first; the packet is removed before it is written, so a failed
                        // write is not retried.
                        GameConnection.getSendQueue(owner).removeElementAt(0);
                        GameConnection.sendPacket(owner, packet);
                    }
                }
                try {
					Thread.sleep(10L);
                } catch (InterruptedException ignored) {
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }
}
