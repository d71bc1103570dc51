package unnamed;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.obbeno.primeapp.app.ObbenoPrime;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Pattern;

public class StorageUtil {

	private static final String TAG = StorageUtil.class.getSimpleName();
	// Download Directory Root
	private static final String storageRoot = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + File.separator;
	public static final String appStorageDir = storageRoot
			+ ObbenoPrime.getInstance().getPackageName();
	private static final Pattern slashPattern = Pattern.compile("/");

	/**
	 * WARNING: The returned value is not accurate!!! It is just the root
	 * folder, but we can't assume there are space only on the primary external
	 * storage!
	 */
	public static long getExternalAvailableBytes() {
		String sdcard = Environment.getExternalStorageDirectory().toString();

		long freebytes = 0;
		try {
			StatFs stat = new StatFs(sdcard);
			long realblock = stat.getAvailableBlocks();
			freebytes = realblock * stat.getBlockSize();
		} catch (RuntimeException e) {
			// nothing was to be done here.
		}
		return freebytes;
	}

	/**
	 * 
	 * @return internal available bytes
	 */
	public static long getInternalAvailableBytes() {
		long freebytes = -1;
		try {
			StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
			stat.restat(Environment.getDataDirectory().getPath());
			long realblock = stat.getAvailableBlocks();
			freebytes = realblock * stat.getBlockSize();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return freebytes;
	}

	public static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return state.equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * 
	 * @param file
	 *            file/directory which should be deleted
	 * @return true if successfully deleted, false if failed.
	 */
	public static boolean deleteRecursively(File file) {
		boolean success = true;
		if (file.exists()) {
			if (file.isDirectory()) {
				File[] contents = file.listFiles();
				for (File content : contents) {
					success &= deleteRecursively(content);
				}

				success &= file.delete();
			}
			if (file.isFile()) {
				success &= file.delete();
			}

			if (!success) {
				DebugLog.logDebugTag(null, "Delete failed;");
			}
		} else {
			DebugLog.logDebugTag(null, "File does not exist.");
			success = false;
		}
		return success;
	}

	/**
	 * 
	 * @return download store directory in sdcard to path
	 *         /mnt/sdcard/Android/data/application identifier/files/d
	 */
	public static String getDownloadDir() {
		String dldir = storageRoot + "Android/data/com.obbeno.primeapp/files/d";
		File dlFile = new File(dldir);
		if (!dlFile.exists() || !dlFile.isDirectory()) {
			dlFile.mkdirs();
		}

		return storageRoot + "Android/data/com.obbeno.primeapp/files/d";
	}

	/**
	 * Encrypts the value and stores it in the user info preferences under the given key.
	 */
	public static void saveSecure(final String key, final String value) {
		SharedPreferences namePref = ObbenoPrime.getInstance()
				.getSharedPreferences("userInfo", ObbenoPrime.getInstance().MODE_PRIVATE);
		SharedPreferences.Editor namePrefsEditor = namePref.edit();
		String encValue;

		try {
			String prefValue = ObbenoUtils.md5Hex("8591bc66-f111-4802-b3c0-72425abaf688") + value;
			encValue = CryptoUtil.encodeBytesToBase64(CryptoUtil.encryptAes(ObbenoUtils
					.md5Hex("8591bc66-f111-4802-b3c0-72425abaf688" + DeviceInfo.getDeviceId()).getBytes(),
					prefValue.getBytes()));
		} catch (Exception ex) {
			DebugLog.logWarningTagWithError(TAG, "StorageUtil.save failed: " + ex.toString(), ex);
			return;
		}

		namePrefsEditor.putString(key, encValue);
		namePrefsEditor.commit();
	}

	/**
	 * Reads and decrypts a value stored by saveSecure; null if missing or unreadable.
	 */
	public static String loadSecure(final String key) {
		SharedPreferences namePref = ObbenoPrime.getInstance()
				.getSharedPreferences("userInfo", ObbenoPrime.getInstance().MODE_PRIVATE);
		String ciphertext = namePref.getString(key, null);
		String retval = null;

		try {

			byte[] ciphbytes = CryptoUtil.decodeBase64ToBytes(ciphertext);
			retval = new String(CryptoUtil.decryptAes(ObbenoUtils
					.md5Hex("8591bc66-f111-4802-b3c0-72425abaf688" + DeviceInfo.getDeviceId()).getBytes(),
					ciphbytes), "utf-8");
			retval = retval.substring(32);
		} catch (Exception ex) {
		}

		return retval;
	}

	/**
	 * Removes the given key from the user info preferences.
	 */
	public static void removeSecure(final String key) {
		SharedPreferences namePref = ObbenoPrime.getInstance()
				.getSharedPreferences("userInfo", ObbenoPrime.getInstance().MODE_PRIVATE);
		SharedPreferences.Editor namePrefsEditor = namePref.edit();
		namePrefsEditor.remove(key);
		namePrefsEditor.commit();
	}

	/**
	 * @return internal and external sdcards path
	 */
	public static String[] getStorageVolumes() {
		List<String> results = new ArrayList<String>();

		String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");
		String rawSecondaryStorage = System.getenv("SECONDARY_STORAGE");
		String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");

		if (TextUtils.isEmpty(rawEmulatedStorageTarget)) {
			// Device has physical external storage; use plain paths.
			if (TextUtils.isEmpty(rawExternalStorage)) {
				// EXTERNAL_STORAGE undefined; falling back to default.
				results.add("/storage/sdcard0");
			} else {
				results.add(rawExternalStorage);
			}
		} else {
			// Device has emulated storage; external storage paths should have
			// userId burned into them.
			String rawUserId;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
				rawUserId = "";
			} else {
				String path = Environment.getExternalStorageDirectory().getAbsolutePath();
				String[] folders = slashPattern.split(path);
				String lastFolder = folders[folders.length - 1];
				boolean isDigit = false;
				try {
					Integer.valueOf(lastFolder);
					isDigit = true;
				} catch (NumberFormatException ignored) {
				}
				rawUserId = isDigit ? lastFolder : "";
			}
			// /storage/emulated/0[1,2,...]
			if (TextUtils.isEmpty(rawUserId)) {
				results.add(rawEmulatedStorageTarget);
			} else {
				results.add(rawEmulatedStorageTarget + File.separator + rawUserId);
			}
		}

		// Add all secondary storages
		if (!TextUtils.isEmpty(rawSecondaryStorage)) {
			// All Secondary SD-CARDs split into array
			String[] allSD = rawSecondaryStorage.split(File.pathSeparator);
			Collections.addAll(results, allSD);
		}

		String[] storageDirectories = new String[results.size()];
		for (int i = 0; i < storageDirectories.length; i++) {
			storageDirectories[i] = results.get(i);
		}

		return storageDirectories;
	}

	public static boolean writeFile(String path, String value, boolean append) {
		FileWriter writer = null;
		try {
			ensureParentDir(path);
			writer = new FileWriter(path, append);
			writer.write(value);
			writer.close();
			return true;
		} catch (Exception e) {
			throw new RuntimeException("IOException occurred. ", e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception ex) {
					throw new RuntimeException("IOException occurred. ", ex);
				}
			}
		}

	}

	public static boolean ensureParentDir(String filepath) {
		String parentPath = getParentPath(filepath);
		if (StringUtils.isEmpty(parentPath)) {
			return false;
		}
		File parent = new File(parentPath);
		return (parent.exists() && parent.isDirectory()) || parent.mkdirs();
	}

	public static String getParentPath(String filepath) {
		String path = filepath;
		if (!StringUtils.isEmpty(filepath)) {
			int index = filepath.lastIndexOf(File.separator);
			path = index == -1 ? "" : filepath.substring(0, index);
		}
		return path;
	}

	/**
	 * Reads the whole stream into a string and closes it.
	 */
	public static String readStreamAsString(InputStream is) throws Exception {
		java.util.Scanner scanner = null;
		try {
			scanner = new Scanner(is).useDelimiter("\\A");
			return scanner.hasNext() ? scanner.next() : "";

		} catch (Exception err) {
			throw err;
		} finally {
			try {
				is.close();

			} catch (Exception iex) {
			}

		}
	}

}
