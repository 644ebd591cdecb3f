/*
 * Applies the outcome of a billing purchase to the game's saved state. The GameView passed in
 * carries one flag per product. On result 1 the handler grants the first set flag in a fixed order
 * (stage 1–12, pack 1–9, item 0–13, skill 0–4), clears only that flag and saves the record. Any
 * other result clears every flag. Each path ends with a short toast.
 */
package brivotor.battle;

import android.widget.Toast;

import cn.cmgame.billing.api.GameInterface;

final class PayCallback implements GameInterface.IPayCallback {
final GameView shop;

 PayCallback(GameView shop) {
   this.shop = shop;
 }

 public final void onResult(int result, String extendInfo, Object customInfo)
 {
   String message;
   // Only one branch of the chain runs per success, so if two flags are set, the later one stays
   // set.
   switch (result)
   {
   case 1:
	   message = "购买 成功！";
	   // Saved data is reloaded before the reward, so amounts are added to freshly loaded values;
	   // e.g. stage 3 turns gold 500 into 12500.
	   GameView.loadData();
	   // Stages 1 to 10 only add to GameView.gold; they are persisted by the updateRecord call
	   // after the chain, not by saveData.
	   if(shop.boughtStage1){
		   GameView.gold += 100;
		   shop.boughtStage1 = false;
	   }else if (shop.boughtStage2) {
		   GameView.gold += 5000;
		   shop.boughtStage2 = false;
	   }else if (shop.boughtStage3) {
		   GameView.gold += 12000;
		   shop.boughtStage3 = false;
	   }else if (shop.boughtStage4) {
		   GameView.gold += 20000;
		   shop.boughtStage4 = false;
	   }else if (shop.boughtStage5) {
		   GameView.gold += 35000;
		   shop.boughtStage5 = false;
	   }else if (shop.boughtStage6) {
		   GameView.gold += 50000;
		   shop.boughtStage6 = false;
	   }else if (shop.boughtStage7) {
		   GameView.gold += 80000;
		   shop.boughtStage7 = false;
	   }else if (shop.boughtStage8) {
		   GameView.gold += 110000;
		   shop.boughtStage8 = false;
	   }else if (shop.boughtStage9) {
		   GameView.gold += 220000;
		   shop.boughtStage9 = false;
	   }else if (shop.boughtStage10) {
		   GameView.gold += 450000;
		   shop.boughtStage10 = false;
	   }else if (shop.boughtStage11) {
		   // Stages 11 and 12 raise savedGold or savedLevel and call saveData at once.
		   GameView.savedGold += 100;
		   GameView.saveData();
		   shop.boughtStage11 = false;
	   }else if (shop.boughtStage12) {
		   GameView.savedLevel += 100;
		   GameView.saveData();
		   shop.boughtStage12 = false;
	   }else if (shop.boughtPack1){
		   GameView.unitLevelBytes[0] = 20;
		   shop.boughtPack1 = false;
	   }else if (shop.boughtPack2){
		   GameView.unitLevelBytes[1] = 20;
		   shop.boughtPack2 = false;
	   }else if (shop.boughtPack3){
		   GameView.unitLevelBytes[2] = 20;
		   shop.boughtPack3 = false;
	   }else if (shop.boughtPack4){
		   GameView.unitLevelBytes[3] = 20;
		   shop.boughtPack4 = false;
	   }else if (shop.boughtPack5){
		   GameView.unitLevelBytes[4] = 20;
		   shop.boughtPack5 = false;
	   }else if (shop.boughtPack6){
		   GameView.unitLevelBytes[5] = 20;
		   shop.boughtPack6 = false;
	   }else if (shop.boughtPack7){
		   GameView.unitLevelBytes[6] = 20;
		   shop.boughtPack7 = false;
	   }else if (shop.boughtPack8){
		   GameView.unitLevelBytes[7] = 20;
		   shop.boughtPack8 = false;
	   }else if (shop.boughtPack9){
		   GameView.unitLevelBytes[8] = 20;
		   shop.boughtPack9 = false;
	   }else if(shop.boughtItem0){
		   GameView.unlockLevels[0] = 10;
		   shop.boughtItem0 = false;
	   }else if(shop.boughtItem1){
		   GameView.unlockLevels[1] = 10;
		   shop.boughtItem1 = false;
	   }else if(shop.boughtItem2){
		   GameView.unlockLevels[2] = 10;
		   shop.boughtItem2 = false;
	   }else if(shop.boughtItem3){
		   GameView.unlockLevels[3] = 10;
		   shop.boughtItem3 = false;
	   }else if(shop.boughtItem4){
		   GameView.unlockLevels[4] = 10;
		   shop.boughtItem4 = false;
	   }else if(shop.boughtItem5){
		   GameView.unlockLevels[5] = 10;
		   shop.boughtItem5 = false;
	   }else if(shop.boughtItem6){
		   GameView.unlockLevels[6] = 10;
		   shop.boughtItem6 = false;
	   }else if(shop.boughtItem7){
		   GameView.unlockLevels[7] = 10;
		   shop.boughtItem7 = false;
	   }else if(shop.boughtItem8){
		   GameView.unlockLevels[8] = 10;
		   shop.boughtItem8 = false;
	   }else if(shop.boughtItem9){
		   GameView.unlockLevels[9] = 10;
		   shop.boughtItem9 = false;
	   }else if(shop.boughtItem10){
		   GameView.unlockLevels[10] = 10;
		   shop.boughtItem10 = false;
	   }else if(shop.boughtItem11){
		   GameView.unlockLevels[11] = 10;
		   shop.boughtItem11 = false;
	   }else if(shop.boughtItem12){
		   GameView.unlockLevels[12] = 10;
		   shop.boughtItem12 = false;
	   }else if(shop.boughtItem13){
		   GameView.unlockLevels[13] = 10;
		   shop.boughtItem13 = false;
	   }else if(shop.boughtSkill0){
		   GameView.skillLevels[0] = 5;
		   shop.boughtSkill0 = false;
	   }else if(shop.boughtSkill1){
		   GameView.skillLevels[1] = 5;
		   shop.boughtSkill1 = false;
	   }else if(shop.boughtSkill2){
		   GameView.skillLevels[2] = 5;
		   shop.boughtSkill2 = false;
	   }else if(shop.boughtSkill3){
		   GameView.skillLevels[3] = 5;
		   shop.boughtSkill3 = false;
	   }else if(shop.boughtSkill4){
		   GameView.skillLevels[4] = 5;
		   shop.boughtSkill4 = false;
	   }
	   // Runs on every success, including one where no flag was set.
	   GameView2.saveStore.updateRecord(GameView.chapter);
      break;
   case 2:
	   // Result 2 and every other result clear the same flags and differ only in the toast text.
	   message = "购买失败！";
	   shop.boughtStage1 = false;
	   shop.boughtStage2 = false;
	   shop.boughtStage3 = false;
	   shop.boughtStage4 = false;
	   shop.boughtStage5 = false;
	   shop.boughtStage6 = false;
	   shop.boughtStage7 = false;
	   shop.boughtStage8 = false;
	   shop.boughtStage9 = false;
	   shop.boughtStage10 = false;
	   shop.boughtStage11 = false;
	   shop.boughtStage12 = false;
	   shop.boughtPack1 = false;
	   shop.boughtPack2 = false;
	   shop.boughtPack3 = false;
	   shop.boughtPack4 = false;
	   shop.boughtPack5 = false;
	   shop.boughtPack6 = false;
	   shop.boughtPack7 = false;
	   shop.boughtPack8 = false;
	   shop.boughtPack9 = false;
	   shop.boughtItem0 = false;
	   shop.boughtItem1 = false;
	   shop.boughtItem2 = false;
	   shop.boughtItem3 = false;
	   shop.boughtItem4 = false;
	   shop.boughtItem5 = false;
	   shop.boughtItem6 = false;
	   shop.boughtItem7 = false;
	   shop.boughtItem8 = false;
	   shop.boughtItem9 = false;
	   shop.boughtItem10 = false;
	   shop.boughtItem11 = false;
	   shop.boughtItem12 = false;
	   shop.boughtItem13 = false;
	   shop.boughtSkill0 = false;
	   shop.boughtSkill1 = false;
	   shop.boughtSkill2 = false;
	   shop.boughtSkill3 = false;
	   shop.boughtSkill4 = false;
	      break;
   default:
	   message = "购买 取消！";
	   shop.boughtStage1 = false;
	   shop.boughtStage2 = false;
	   shop.boughtStage3 = false;
	   shop.boughtStage4 = false;
	   shop.boughtStage5 = false;
	   shop.boughtStage6 = false;
	   shop.boughtStage7 = false;
	   shop.boughtStage8 = false;
	   shop.boughtStage9 = false;
	   shop.boughtStage10 = false;
	   shop.boughtStage11 = false;
	   shop.boughtStage12 = false;
	   shop.boughtPack1 = false;
	   shop.boughtPack2 = false;
	   shop.boughtPack3 = false;
	   shop.boughtPack4 = false;
	   shop.boughtPack5 = false;
	   shop.boughtPack6 = false;
	   shop.boughtPack7 = false;
	   shop.boughtPack8 = false;
	   shop.boughtPack9 = false;
	   shop.boughtItem0 = false;
	   shop.boughtItem1 = false;
	   shop.boughtItem2 = false;
	   shop.boughtItem3 = false;
	   shop.boughtItem4 = false;
	   shop.boughtItem5 = false;
	   shop.boughtItem6 = false;
	   shop.boughtItem7 = false;
	   shop.boughtItem8 = false;
	   shop.boughtItem9 = false;
	   shop.boughtItem10 = false;
	   shop.boughtItem11 = false;
	   shop.boughtItem12 = false;
	   shop.boughtItem13 = false;
	   shop.boughtSkill0 = false;
	   shop.boughtSkill1 = false;
	   shop.boughtSkill2 = false;
	   shop.boughtSkill3 = false;
	   shop.boughtSkill4 = false;
   }
   // Every result ends with a short toast on the activity held in GameView2.midlet.
   Toast.makeText(GameView2.midlet, message,
     Toast.LENGTH_SHORT).show();
 }
}
