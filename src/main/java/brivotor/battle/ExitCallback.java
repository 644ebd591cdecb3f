/*
 * Handles the billing library's exit dialog for GameMidlet: cancelling shows a short toast, and
 * confirming finishes the activity and then ends the process.
 */
package brivotor.battle;

import android.widget.Toast;

import cn.cmgame.billing.api.GameInterface;

final class ExitCallback implements GameInterface.GameExitCallback {
	final GameMidlet midlet;

	ExitCallback(GameMidlet midlet){
		this.midlet = midlet;
	}

	public final void onCancelExit()
	{
		Toast.makeText( this.midlet,"取消退出", Toast.LENGTH_SHORT).show();
	}

	public final void onConfirmExit() {
		midlet.finish();
		System.exit(0);
	}
}
