package app.game;

/**
 * Dong bo voi nhan vat loai 13: neu lech qua 22 thi di toi vi tri do.
 * Neu khong co nhan vat nay (hoac no o state 15) thi chi trong cac map
 * 99, 103, 134, 135, 136, 137 moi lay slot 37 (hoac 35) de gui kem.
 */
final class MoveSyncTask implements Runnable {
	private final int theoNguoi;
	MoveSyncTask(final int theoNguoi) {
		this.theoNguoi=theoNguoi;
	}
	/**
	 * If a kind-13 actor exists and is not in state 15, this moves only when the actor is more
	 * than 22 away on either axis and sends -1 as data. Otherwise it sends slot 37, or 35 if that
	 * is missing, and only on the listed maps.
	 */
	public final void run() {
		PlayerState inPlayer=ActorList.findPlayerByType(13);
		int dulieu=-1;
		if(inPlayer!=null&&inPlayer.status!=15) {
			// Lech qua 22 theo mot truc thi di toi vi tri nhan vat
			if(Math.abs(inPlayer.x-PlayerState.current().x)>22||Math.abs(inPlayer.y-PlayerState.current().y)>22) {
				PlayerState.moveTo(inPlayer.x,inPlayer.y);
			}
		} else {
			// Chi thuc hien trong cac map 99, 103, 134, 135, 136, 137
			if(MapManager.mapId!=99&&MapManager.mapId!=103&&
					MapManager.mapId!=134&&MapManager.mapId!=135&&
					MapManager.mapId!=136&&MapManager.mapId!=137) {
				return;
			}
			// Uu tien slot 37, neu khong co thi slot 35
			if((dulieu=GameClient.findItemSlot(37))<0&&(dulieu=GameClient.findItemSlot(35))<0) {
				return;
			}
		}
		// Cho truoc khi gui neu can
		long sleep=CombatBot.computeZoneWait();
		if(sleep>0)Sleeper.sleep(sleep);
		ActionSender.getInstance().sendZoneChange(theoNguoi,dulieu);
		try{
			// Short pause after sending. An interrupt is printed and otherwise ignored.
			Thread.sleep(100L);
		}catch(InterruptedException e){
			e.printStackTrace();
		}
	}
}
