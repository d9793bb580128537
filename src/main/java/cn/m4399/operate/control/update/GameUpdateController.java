/*
 * Asks a server whether a newer game APK exists, then either shows an update dialog or hands the
 * result to a caller's listener. It then downloads a patch or a full APK, merges a patch with
 * BSpatch and launches the system installer. Control flows checkApk → onCheckApkUpdateSuccess →
 * showUpdateInfoDialog → startDownloadPatch → the handleDownload* callbacks → installApk. The
 * fields mGameUpgradeInfo and mSaveNewApkPath are shared state: the check sets them and every
 * later step reads them, so a check or setGameUpgradeInfo must come before startDownloadPatch.
 * Both listeners fire only once and are then cleared, after which the built-in dialogs take over.
 */
package cn.m4399.operate.control.update;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.model.ApkCheckResult;
import cn.m4399.operate.model.GameUpgradeInfo;
import cn.m4399.operate.provider.SDKEnvironment;
import cn.m4399.operate.ui.widget.DialogCommon;
import cn.m4399.operate.ui.widget.DialogLoading;
import cn.m4399.operate.ui.widget.DialogUpdate;
import cn.m4399.operate.utils.DeviceUtils;
import cn.m4399.recharge.thirdparty.http.AsyncHttpClient;
import cn.m4399.recharge.thirdparty.http.JsonHttpResponseHandler;
import cn.m4399.recharge.thirdparty.http.RangeFileAsyncHttpResponseHandler;
import cn.m4399.recharge.thirdparty.http.RequestParams;
import cn.m4399.recharge.utils.common.FtnnLog;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONObject;

/**
 * 游戏更新控制器说明：<br>
 * 
 * 使用流程：<br>
 * <table cellspacing="1" cellpadding="1" border="1" bgcolor=#9b9b9b
 * width=90% align=center>
 * <tr>
 * <td align=center bgcolor=#fbfbfb>调用 checkUpdateApk(Context context) 方法 -> 调用 checkApk()
 * -> 调用 onCheckApkUpdateSuccess 方法成功 -> 调用 showUpdateInfoDialog 显示更新详情信息</td>
 * 
 * <tr>
 * <td align=center bgcolor=#fbfbfb>用户点击升级按钮 -> startDownloadPatch() 开始下载 -> <br>
 * 下载成功或失败 -> handleDownloadSuccess() -> 安装</td>
 * 
 * <tr>
 * <td align=center bgcolor=#fbfbfb>
 * 下载进行中 -> handleDownloadProgress 显示进度</td>
 * 
 * </table> <br>
 * <p>
 * 如果不需要服务器返回结果显示更新弹窗，请为游戏更新控制器设置检测监听器setCheckResponseListener(OnCheckFinishedListener listener) <br>
 * 
 * 注意：
 * <p>
 * 1、调用 checkUpdateApk(Context context) 方法传入的context 要是Activity <br>
 * 
 * 2、为游戏更新控制器设置更新监听器setOnUpdateListener，如果设置了，则下载开始、进度、成功、失败由用户自己处理，<br>
 * 不显示下载进度对话框 <br>
 * 
 * 3、程序结束时需要调用 destroy() 方法
 */

public class GameUpdateController {
	
	public static final String TAG = "GameUpdateController";
	
	// 版本检测url
	private static final String VERSION_CHECK_URL = "http://update.example/openapi/check-upgrade.html";
	
	// 单例引用
	private static GameUpdateController mInstance = null;
	
	// 返回上下文
	protected Context mContext;
	
	// 监听服务器回复信息of CheckApk 并且handle download ui
	private OperateCenter.OnCheckFinishedListener mCheckResponseListener = null;	
	// 监听下载过程
	private OperateCenter.OnUpdateListener mUpdateListener = null;

	/**
	 * Upgrade info from the last check or from setGameUpgradeInfo; while it is null,
	 * startDownloadPatch returns without doing anything.
	 */
	private GameUpgradeInfo mGameUpgradeInfo;
	protected SDKEnvironment mDevice;
	
	private String mDownloadDir;
	
	private String mSaveDownloadPatch;
	
	/**
	 * Path of the APK to install. It starts as new.apk under the download directory, but it is
	 * pointed at the downloaded file when the server offers no patch.
	 */
	private String mSaveNewApkPath;
	
	/**
	 * When this is false, files live in the private cache directory, so installApk widens their
	 * permissions before starting the installer.
	 */
	private boolean mHasSDCard;
	
	private String mDownUrl;
	
	/**
	 * One client is kept for downloads so that handleDownloadCancel can cancel the request started
	 * by startDownloadPatch.
	 */
	private AsyncHttpClient mDownHttpClient = new AsyncHttpClient();
	
	private DialogUpdate mDialogUpdate;
	
	private DialogLoading mLoadingDialog;

	public GameUpdateController(Context context) {
		this.mContext = context;
		mDevice = SDKEnvironment.getInstance();
		initDownloadInfo(context);
	}
	
	/**
	 * Picks external storage when present, else the app cache directory, and derives both fixed
	 * file names; with storage at /sdcard the files are /sdcard/sdk/new.apk and
	 * /sdcard/sdk/temp.patch. mkdir creates only the last directory level.
	 */
	private void initDownloadInfo(Context context) {
		mHasSDCard = DeviceUtils.checkSDcard();
		String storeVolum = null;		
		if (mHasSDCard) {
			storeVolum = Environment.getExternalStorageDirectory().getAbsolutePath();
		} else {
			storeVolum = context.getCacheDir().getAbsolutePath();
		}
		mDownloadDir = storeVolum + "/" +"sdk/";
		File dir = new File(mDownloadDir);
		FtnnLog.d(TAG, "initDownloadInfo " + dir.exists());
		if (!dir.exists()) {
			boolean state = dir.mkdir();
			FtnnLog.d(TAG, "make dir" + state);
		}			 
		mSaveNewApkPath = mDownloadDir + "new.apk";
		mSaveDownloadPatch = mDownloadDir + "temp.patch";
	}
	
	/**
	 * Makes the file readable and executable by everyone. Above API 9 this uses the File setters
	 * with ownerOnly false; on API 9 and below it runs chmod 777, and a failure there is only
	 * logged.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void changeFileMod(String path) {
		File file = new File(path);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			file.setReadable(true,false);
			file.setExecutable(true,false);
		} else {	
			try {
				Runtime.getRuntime().exec("chmod 777 "+path);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 在游戏初始化自动检查游戏更新
	 * @param context
	 */
	public void checkUpdateApk(Context context) {
		// Runs the check only when the game info enables auto-update. It goes through the
		// singleton, so the passed context matters only if no instance exists yet.
		boolean isAutoupdateEnabled = SDKEnvironment.getInstance().getGameInfo()
				.isAutoupdateEnabled();
		FtnnLog.i(TAG, "Auto check and update APK enabled? : " + isAutoupdateEnabled);
		if (isAutoupdateEnabled) {
			GameUpdateController.getInstance(context).checkApk();
		}
	}
	
	/**
	 * 检测APK版本更新
	 */
	public void checkApk() {
		// Posts the device description, the current version code and the APK's MD5; only a
		// successful JSON response continues the flow.
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("device", mDevice.toJSONString());
		params.put("versioncode", mDevice.getGameInfo().getVersionCode());
		params.put("md5File", mDevice.getGameInfo().getFileMD5());
		FtnnLog.d(TAG, "checkApk, params " + params.toString());
		
		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				onCheckApkUpdateSuccess(response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
			}
		};

		client.post(VERSION_CHECK_URL,
				params, responseHandler);
	}
	
	/**
	 * 检测APK版本更新成功
	 */
	protected synchronized void onCheckApkUpdateSuccess(JSONObject response) {
		FtnnLog.d(TAG, response.toString());

		// When the parsed result carries no upgrade info, only the check listener is told, if one
		// is set, and it gets a null file path.
		ApkCheckResult checkResultInfo = new ApkCheckResult(response);
		mGameUpgradeInfo = checkResultInfo.getNewApkInfo();

		if (mGameUpgradeInfo == null) {
			if (mCheckResponseListener != null) {
				mCheckResponseListener.onCheckResponse(checkResultInfo, null);
				mCheckResponseListener = null;
			}
			return;
		}
		// With a patch, the current target for the merged APK is kept; without one, the full APK
		// is downloaded into temp.patch, so that file becomes the one to install.
		mSaveNewApkPath = mGameUpgradeInfo.checkHavePatch() ? mSaveNewApkPath
				: mSaveDownloadPatch;
		// If a file already sits at that path with the expected version code, the update is marked
		// as downloaded, and the listener then gets its path instead of null.
		if (checkHaveNewerApkDown()) {
			mGameUpgradeInfo.setHaveDownApk(true);
		}
		// The check listener is cleared after one response, so a later check falls back to the
		// built-in dialog.
		if (mCheckResponseListener != null) {
			String newApkFilePath = mGameUpgradeInfo.isHaveDownApk() ? mSaveNewApkPath
					: null;
			mCheckResponseListener.onCheckResponse(checkResultInfo,
					newApkFilePath);
			mCheckResponseListener = null;
		} else {
			showUpdateInfoDialog(mGameUpgradeInfo);
		}
		
	}
	/**
	 * 构造显示更新信息的对话框提供给用户选择的界面
	 * 
	 * @param gameUpgradeInfo
	 *            更新信息
	 */
	public synchronized void showUpdateInfoDialog(GameUpgradeInfo gameUpgradeInfo) {
		// Null info returns without showing a dialog.
		if (gameUpgradeInfo == null)  return;
		mDialogUpdate = new DialogUpdate(mContext);
		mDialogUpdate.setPositiveBtnListener(new DialogCommon.OnPositiveClickListener() {
			
			@Override
			public void onPositiveClick() {
				mDialogUpdate.dismiss();
				startDownloadPatch();				
			}
		});
		mDialogUpdate.setUpgradeInfo(gameUpgradeInfo);
		// A value of 1 from isCompel on the stored info selects the forced dialog, which gets no
		// negative listener. Any other value shows a normal dialog whose negative button only
		// dismisses it.
		if (mGameUpgradeInfo.isCompel() == 1) {
			mDialogUpdate.showForceDialog();
		} else {
			mDialogUpdate.setNegativeBtnListenner(new DialogCommon.OnNegativeCilckListener() {
				
				@Override
				public void onNegativeClick() {
					mDialogUpdate.dismiss();
				}
			});
			mDialogUpdate.showNormalDialog();
		}
	}
	
	/**
	 * The progress dialog's negative button cancels the download. In forced mode the dialog cannot
	 * be cancelled by the back key. It is stored in mLoadingDialog for the progress, failure and
	 * cancel handlers.
	 */
	private void showUpdateProgress() {
		DialogLoading loading = new DialogLoading(mContext);
		loading.setNegativeBtnListenner(new DialogCommon.OnNegativeCilckListener() {
			
			@Override
			public void onNegativeClick() {
				handleDownloadCancel();
			}
		});
		loading.buildDialogInfo(mGameUpgradeInfo);
		if (mGameUpgradeInfo.isCompel() == 1) {
			loading.setCancelable(false);
		}
		loading.show();
		mLoadingDialog = loading;
	}
	
	/**
	 * 开始下载patch or apk
	 */	
	public void startDownloadPatch() {
		if (mGameUpgradeInfo == null)  return;
		// An empty target file is created if missing; a creation failure is only logged.
		File saveFile = new File(mSaveDownloadPatch);
		if (!saveFile.exists()) {			
			FtnnLog.d(TAG, "make saveFile ");
			try {
				saveFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		RangeFileAsyncHttpResponseHandler downResponseHandler = new RangeFileAsyncHttpResponseHandler(
				saveFile) {

			public void onSuccess(int statusCode, Header[] headers, File file) {
				FtnnLog.d(TAG, "start download patch(apk) onSuccess "
						+ statusCode);
				// Both 200 and 206 Partial Content count as success; any other code reaching
				// onSuccess goes to the failure path.
				if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_PARTIAL_CONTENT) {
					handleDownloadSuccess(file);
				} else {
					handleDownloadFail(statusCode);
				}
			}

			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, File file) {
				handleDownloadFail(statusCode);
			}

			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				super.onProgress(bytesWritten, totalSize);
				handleDownloadProgress(bytesWritten, totalSize);
			}

			@Override
			public void onStart() {
				super.onStart();
				handleDownloadStart();
			}
		};
		
		// The same target choice as in onCheckApkUpdateSuccess is repeated here, because
		// setGameUpgradeInfo may have supplied the info without a check.
		mSaveNewApkPath = mGameUpgradeInfo.checkHavePatch() ? mSaveNewApkPath
				: mSaveDownloadPatch;
		// if haved download install.apk
		if (mCheckResponseListener == null && checkHaveNewerApkDown()) {
			installApk(mSaveNewApkPath);
			return;
		}
		mDownHttpClient.clearBasicAuth();		
		// download full apk or patch
		mDownUrl = mGameUpgradeInfo.checkHavePatch() ? mGameUpgradeInfo
				.getPatchUrl() : mGameUpgradeInfo.getDownApkUrl();
		mDownHttpClient.get(mContext, mDownUrl, downResponseHandler);
	}
	
	/**
	 * True only when the file exists, upgrade info is set, and the file's version code equals the
	 * upgrade's and is not zero. For example, file 12 with upgrade 12 gives true, and file 11
	 * gives false. An unparsable file reads as 0 and also gives false.
	 */
	private boolean checkHaveNewerApkDown() {		
		FtnnLog.d(TAG, "checkHaveNewerApkDown " + mSaveNewApkPath);
		File apk = new File(mSaveNewApkPath);
		if (mSaveNewApkPath == null || !apk.exists()
				|| mGameUpgradeInfo == null) {
			return false;
		} else {
			int existApkVersion = parseApkVersionCode(mContext, mSaveNewApkPath);
			boolean haveMoreNewVersion = existApkVersion != mGameUpgradeInfo.getVersionCode();
			FtnnLog.d(TAG, "checkHaveNewerApkDown " + haveMoreNewVersion + " current version " + existApkVersion
					+ " upgrade info " + mGameUpgradeInfo.getVersionCode());
			if (!haveMoreNewVersion && existApkVersion != 0) {
				return true;
			} else {
				return false;
			}
		}
		
	}
	
	
	/**
	 * Start and progress events go to the update listener when one is set, and otherwise drive the
	 * progress dialog.
	 */
	protected void handleDownloadStart() {
		if (mUpdateListener != null) {
			mUpdateListener.onUpdateStart();
		} else {
			showUpdateProgress();
		}
	}
	
	/**
	 * With an update listener set, a patch is merged on the calling thread and the listener
	 * decides what happens: false ends the method with 0 and no install. The listener is then
	 * cleared, so later downloads use the dialogs. Otherwise the dialog is dismissed. A patch
	 * already merged for the listener is installed directly. An unmerged patch is merged on a
	 * background thread that installs afterwards, and the method returns 0 at once. A full APK is
	 * installed from the downloaded file.
	 */
	protected int handleDownloadSuccess(File file) {
		FtnnLog.d(TAG, "onSuccess download patch in "
				+ file.getAbsolutePath());
		boolean shouldInstall = true;
		boolean merged = false;
		if (mUpdateListener != null) {
			String newerApk;
			if (mGameUpgradeInfo.checkHavePatch()) {
				String olderApk = SDKEnvironment.getInstance().getGameInfo().getFilePath();
				String patchFilePath = file.getAbsolutePath();
				newerApk = mSaveNewApkPath;
				merged = new BSpatch().applyPatch(olderApk, patchFilePath, newerApk);
			} else {
				newerApk = file.getAbsolutePath();
				mSaveNewApkPath = newerApk;
			}
			shouldInstall = mUpdateListener.onUpdateSuccess(new File(
					newerApk));		
			mUpdateListener = null;
		} 
		
		// install or merge apk after download 
		
		if (!shouldInstall) return 0;
		if(mLoadingDialog != null && mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();		
		}
			
		if (mGameUpgradeInfo.checkHavePatch()) {
			String olderApk = SDKEnvironment.getInstance().getGameInfo().getFilePath();
			String patchFilePath = file.getAbsolutePath();
			String newerApk = mSaveNewApkPath;
			// 监听器已拿到合成好的文件，不再合成一次
			if (merged) {
				return installApk(newerApk);
			}
			mergePatch(olderApk, patchFilePath, newerApk, true);
			return 0;
		} else {
			String newerApk = file.getAbsolutePath();
			mSaveNewApkPath = newerApk;
			return installApk(newerApk);
		}		
	}
	
	/**
	 * Runs applyPatch on a new thread and, when runInstall is set, calls installApk once the merge
	 * returns; the merge result itself is not checked here.
	 */
	private void mergePatch(final String olderApk, final String patchFilePath,
			final String newerApk, final boolean runInstall) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				new BSpatch().applyPatch(olderApk, patchFilePath, newerApk);
				if (runInstall) {
					installApk(newerApk);
				}
			}
		}).start();
		
	}
	
	
	/**
	 * Returns -1 when the path is not an existing regular file, or when its signatures or package
	 * name differ from the running app's. Otherwise it starts the installer and returns 0.
	 */
	private int installApk(final String filePath) {
		File file = new File(filePath);
		if (file == null || !file.exists() || !file.isFile()) {
			return -1;
		}
		if (!isSignedLikeCurrentPackage(filePath)) {
			FtnnLog.d(TAG, "apk signature mismatch " + filePath);
			return -1;
		}
		if (!mHasSDCard) {
			changeFileMod(filePath);
		}
		FtnnLog.d(TAG, "install apk path " + filePath);
		// ACTION_VIEW with the APK MIME type opens the system installer on a file URI.
		// FLAG_ACTIVITY_NEW_TASK lets the start succeed even when mContext is not an Activity.
		Intent i = new Intent(Intent.ACTION_VIEW);

		i.setDataAndType(Uri.parse("file://" + filePath),
				"application/vnd.android.package-archive");
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(i);		
		return 0;
	}
	
	protected void handleDownloadProgress(int bytesWritten, int totalSize) {
		if (mUpdateListener != null) {
			mUpdateListener.onUpdateProgress(bytesWritten, totalSize);
		} else {
			mLoadingDialog.changeProgressView(bytesWritten, totalSize);
		}
	}
	
	/**
	 * Cancels in-flight requests tied to mContext and closes the progress dialog. In forced mode
	 * the update dialog is shown again, so the user cannot skip the update.
	 */
	public void handleDownloadCancel() {		
		FtnnLog.d(TAG, "cancel request download ");
		mDownHttpClient.cancelRequests(mContext, true);
		mLoadingDialog.dismiss();
		if (mGameUpgradeInfo.isCompel() == 1) {
			mDialogUpdate.show();
		}
	}
	
	/**
	 * A listener receives the status once and is then cleared. Otherwise the dialog offers a retry
	 * that calls startDownloadPatch again, and both cached files are deleted so the retry starts
	 * from empty files.
	 */
	protected void handleDownloadFail(int statusCode) {
		FtnnLog.d(TAG, "onSuccess download fail "
				+ statusCode);
		if (mUpdateListener != null) {
			mUpdateListener.onUpdateFail(statusCode);
			mUpdateListener = null;
		} else {
			mLoadingDialog.showFailForRetry(statusCode, new DialogLoading.OnRetryClickListener() {
				
				@Override
				public void onRetry() {
					mLoadingDialog.dismiss();
					startDownloadPatch();
				}
			});
			deleteDownCacheFile();
		}
	}
	
	/**
	 * Compares the archive's signature array with the installed package's using Arrays.equals, so
	 * order and count must match. A missing archive, empty signatures, a different package name or
	 * an installed package that cannot be found all give false.
	 */
	private boolean isSignedLikeCurrentPackage(String apkPath) {
		PackageManager pm = mContext.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !mContext.getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(mContext.getPackageName(),
					PackageManager.GET_SIGNATURES);
			return Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Returns versionCode from the archive, or 0 when the package manager cannot parse it;
	 * checkHaveNewerApkDown treats 0 as no usable file.
	 */
	private int parseApkVersionCode(Context context, String fullPath) {
		PackageManager pm = context.getPackageManager();
		PackageInfo info = pm.getPackageArchiveInfo(fullPath, 0);
		if (info != null) {
			return info.versionCode;
		} else {
			return 0;
		}
	}

	/**
	 * Deletes temp.patch and the current install target when they exist; the results of delete are
	 * ignored.
	 */
	public void deleteDownCacheFile() {
		File cache = new File(mSaveDownloadPatch);
		File newApk = new File(mSaveNewApkPath);
		if (cache.exists()) {
			cache.delete();
		}
		if (newApk.exists()) {
			newApk.delete();
		}
	}
	
	/**
	 * 获取唯一实例， 请注意游戏需要用显示界面的context！
	 * @param context:需要界面context，不能是全局上下文
	 * @return
	 */
	public synchronized static GameUpdateController getInstance(Context context) {
		// Only the first context is kept; later calls with other contexts get the same instance
		// until destroy is called.
		if (mInstance == null) {
			mInstance = new GameUpdateController(context);
		}
		return mInstance;
	}
	
	/**
	 * 销毁
	 */
	public static void destroy() {
		// Only drops the static reference, so the next getInstance builds a fresh instance with a
		// new context and runs initDownloadInfo again; dialogs and downloads already started are
		// not touched.
		if (mInstance != null) {
			mInstance = null;
		}
	}
	
	/**
	 * 设置更新信息，包括是否有增量更新
	 * @param gameUpgradeInfo
	 */
	public void setGameUpgradeInfo(GameUpgradeInfo gameUpgradeInfo) {
		// Lets a caller supply upgrade info directly before calling startDownloadPatch, without
		// running a check.
		this.mGameUpgradeInfo = gameUpgradeInfo;
	}

	/**
	 * 设置下载是否完成与对应的回调接口的监听器
	 * 
	 * @param downloadListener
	 *            下载是否完成的监听器
	 */
	public void setOnUpdateListener(OperateCenter.OnUpdateListener downloadListener) {
		// Set this before downloading: it replaces the progress dialog for start, progress,
		// success and failure, and it is cleared after success or failure.
		this.mUpdateListener = downloadListener;
	}
	
	public void setCheckResponseListener(
			OperateCenter.OnCheckFinishedListener checkResponseListener) {
		// Must be set before the check response arrives; it is cleared after one response.
		this.mCheckResponseListener = checkResponseListener;
	}
}
