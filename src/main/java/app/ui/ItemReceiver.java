/*
 * Keeps the player on the map and region current at construction. While GameState2.loading is set,
 * it sends an empty 12-slot inventory, sets session mode 1, waits for session state 1, waits five
 * more seconds, flushes, sets mode 2, then blocks until loading clears.
 */
package app.ui;

public class ItemReceiver extends BotTask {
  ItemReceiver() {
    prepareForZone();
    pendingZone = WorldMap.currentMapId;
    currentZone = WorldMap.mapRegion;
  }

  protected void updateTick() {
    if (BotTask.isSafeState(Player.current())) {
      BotTask.handleZoneLoad(false);
      return;
    }
    // Returns to the captured map and region before doing anything else.
    if (pendingZone != WorldMap.currentMapId || currentZone != WorldMap.mapRegion) {
      handleMapChange(pendingZone, currentZone, -1, -1);
      return;
    }
    if (GameState2.loading) {
      GameState2.getSession().sessionField = 0;
      GameState2.inventory = new Item2[12];
      PacketSender.getInstance().sendItems(0, (Item2[]) GameState2.inventory);
      GameState2.getSession().sessionMode = 1;
      // Each wait polls every 100 ms and abandons the tick if loading drops; the final wait has no
      // other way out.
      while (GameState2.getSession().sessionState != 1) {
        Sleeper.sleep(100L);
        if (!GameState2.loading) return;
      }
      long now = System.currentTimeMillis();
      while (System.currentTimeMillis() - now < 5000L) {
        Sleeper.sleep(100L);
        if (!GameState2.loading) return;
      }
      PacketSender.getInstance().flush();
      GameState2.getSession().sessionMode = 2;
      while (GameState2.loading) {
        Sleeper.sleep(100L);
      }
    }
  }

  public String toString() {
    return "Auto nhận đồ";
  }
}
