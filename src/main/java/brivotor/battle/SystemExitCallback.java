/*
 * Exit callback that ignores cancellation and ends the process on confirmation.
 */
package brivotor.battle;

import cn.cmgame.billing.api.GameInterface;

final class SystemExitCallback
	implements GameInterface.GameExitCallback
{
	public final void onCancelExit()
	{
	}
	public final void onConfirmExit()
	{
		System.exit(0);
	}
}
