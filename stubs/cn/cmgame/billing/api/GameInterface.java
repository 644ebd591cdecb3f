// Stand-in for the billing SDK's GameInterface (no real billing service here): only the members
// that the game calls. Purchases answer unpaid unless a test's own call sets the answer.
package cn.cmgame.billing.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class GameInterface {
	public static final int BILLING_SUCCESS = 1;
	public static final int BILLING_FAILED = 2;

	public interface GameExitCallback {
		void onConfirmExit();

		void onCancelExit();
	}

	public interface IPayCallback {
		void onResult(int result, String billingIndex, Object info);
	}

	private static int billingAnswer = BILLING_FAILED;

	/** For tests only: the result that the next purchases answer with. */
	public static void setBillingAnswer(int result) {
		billingAnswer = result;
	}

	public static void initializeApp(Activity activity) {
	}

	public static boolean isMusicEnabled() {
		return true;
	}

	/** The game may ask from its render thread, so the dialog is shown on the main thread. */
	public static void exit(Context context, final GameExitCallback callback) {
		new Handler(Looper.getMainLooper()).post(() -> new AlertDialog.Builder(context).setMessage("退出游戏？")
				.setPositiveButton("确定", (dialog, which) -> callback.onConfirmExit())
				.setNegativeButton("取消", (dialog, which) -> callback.onCancelExit())
				.setCancelable(false).show());
	}

	public static void viewMoreGames(Context context) {
		Toast.makeText(context, "更多游戏", Toast.LENGTH_SHORT).show();
	}

	public static void doBilling(Context context, boolean useSms, boolean repeated, String billingIndex,
			String cpParam, IPayCallback callback) {
		callback.onResult(billingAnswer, billingIndex, null);
	}
}
