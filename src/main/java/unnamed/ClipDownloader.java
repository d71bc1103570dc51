/*
 * Runs one clip's download on its own thread. run() fetches the thumbnail and fills in missing
 * access info on the clip. It then saves a rewritten HLS playlist beside the media file, obtains
 * the DRM key, and streams the media with an HTTP Range request, so a partial file is resumed
 * rather than restarted. Progress and state are written into the clip record through the DAO, and
 * listener callbacks are posted to a Handler on the main looper. pause() and cancel() only set
 * flags, which the copy loop checks after each chunk it writes.
 */
package unnamed;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import android.os.Handler;
import android.os.Looper;

import com.j256.ormlite.dao.Dao;
import com.newrelic.agent.android.instrumentation.HttpInstrumentation;
import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.xmlmodels.Clip;
import com.obbeno.primeapp.xmlmodels.ClipAccessResponse;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.sql.SQLException;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.http.Header;
import org.apache.http.util.ByteArrayBuffer;
import org.simpleframework.xml.core.Persister;

// Downloads a clip's thumbnail, playlist, DRM key and media file on its own thread.
public class ClipDownloader implements Runnable{

	/**
	 * Cleared by acquireDrmKey when the key server answers 500 or 403; callers read it through
	 * getActive().
	 */
	private boolean active = true;
	private static final String TAG = ClipDownloader.class.getSimpleName();
	private Handler handler;
	private URL playlistUrl;
	private String filePath;
	/**
	 * Named after the clip id; start() replaces it with a new Thread when the old one can no
	 * longer be started.
	 */
	private Thread thread;
	private DownloadListener listener;
	/**
	 * Checked at the top of run() and after each chunk; run() also leaves it true when it
	 * finishes, and start()'s retry path resets it.
	 */
	private boolean paused;
	private boolean cancelled;
	private Clip clip;
	private String clipId;
	/**
	 * Set in start() before the thread launches, and cleared on every way out of run().
	 */
	private boolean running;

	public boolean getActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Builds the thread but does not start it; the Handler is bound to the main looper so every
	 * notify* callback runs on the UI thread.
	 */
	public ClipDownloader(DownloadListener listener, Clip clip, String filePath) throws MalformedURLException {
		super();
		handler = new Handler(Looper.getMainLooper());//queues runnables to be run on main thread
		this.listener = listener;
		this.clip = clip;
		clipId = clip.getId();
		paused = false;
		cancelled = false;
		running = false;

		thread = new Thread(this, clipId);
		this.filePath = filePath;
	}

	private String rewriteKeyUri(String manifestKeyTag){
		StringBuffer sb = new StringBuffer();
		StringTokenizer st = new StringTokenizer(manifestKeyTag, "\"",true);

		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			if (token.startsWith("https://")) {
				int i = token.indexOf("?");
				token = "http://localhost:8953/api/getkey" + token.substring(i);
			}
			sb.append(token);
		}
		return sb.toString();
	}

	/**
	 * Retrieves and saves the m3u8 playlist file from the server.
	 * Also sets the playlistUrl field and rewrites the DRM key URL.
	 */
	private void downloadPlaylist(long bytesAlreadyDownloaded) throws Exception{

		BufferedReader br = null;
		BufferedWriter bw = null;
		// Swaps the last three characters of filePath for "m3u8", e.g. "/d/42.3gp" becomes
		// "/d/42.m3u8", so the playlist sits next to the media file.
		String m3u8Path = filePath.substring(0, filePath.length()-3) + "m3u8";
		String m3u8Url = clip.buildM3u8DownloadUrl(ObbenoPrime.getInstance().getConfiguration());
		m3u8Url = URLDecoder.decode(m3u8Url, "utf-8");
		try {
			// Read the m3u8 manifest from the server and re-write it on the device
			URL m3u8Server = new URL(m3u8Url);
			br = new BufferedReader(new InputStreamReader(m3u8Server.openStream()));
			StringBuffer sb = new StringBuffer();
			String line;
			boolean foundExt = false;
			String fileName = null;
			while ((line = br.readLine()) != null) {
				String outLine = line;
				// Key lines are pointed at the local endpoint, and every .3gp or .ts segment line
				// becomes "<clipId>.3gp", so the saved playlist refers to the single local media
				// file.
				if (line.startsWith("#EXT-X-KEY:METHOD")){
					outLine = rewriteKeyUri(line);
				}
				else if(line.endsWith(".3gp")) {
					outLine = clip.getId() + ".3gp";
				}
				else if (line.endsWith(".ts")){
					outLine = clip.getId() + ".3gp";
				}
				sb.append(outLine);
				sb.append("\n");
				// Only the first segment name is kept; it is the one used to build the remote
				// media URL below.
				if (!foundExt && (line.endsWith(".3gp") || line.endsWith(".ts"))) {
					fileName = line;
					foundExt = true;
				}
			}

			// A playlist without any segment line is rejected; run() catches this and reports
			// ERROR.
			if (!foundExt) {
				throw new Exception("Bad m3u8 URL");
			}
			//append file name to create URL
			m3u8Url = m3u8Url.substring(0,m3u8Url.lastIndexOf("/")+1);
			m3u8Url += fileName;
			playlistUrl = new URL(m3u8Url);

			//buffered writer for file
			bw = new BufferedWriter(new FileWriter(m3u8Path));
			bw.write(sb.toString());

		} catch (Exception e) {
			DebugLog.logWarningWithError("playlist download failed: " + e.toString(), e);
			throw e;
		}
		finally {
			// Both streams are closed in finally whether or not the download succeeded; errors
			// from close are ignored.
			if (bw != null) {
				try {
					bw.close();
				} catch (Exception e2) { }
			}
			if (br != null) {
				try {
					br.close();
				} catch (Exception e2) { }
			}
		}
	}

	// Fetch the access info for this clip, including m3u8 player file names, tdir for download URL, etc.
	// Sets the values in the clip object.
	private String fetchAccessInfo(){

		// get access info for this clip
		ClipAccessClient accessClient = new ClipAccessClient();
		try {
			// The response body is XML parsed by the Simple Persister; the parsed fields are
			// copied onto the clip, which run() later reads. The method returns null in every
			// case.
			RequestParams params = accessClient.createClipParams(clip.getId());
			String body = accessClient.fetchClipBody(params);

			Persister ser = new Persister();
			ClipAccessResponse accessResp = ser.read(ClipAccessResponse.class, body);
			clip.setUrlPath(accessResp.getUrlPath());
			clip.setHlsFile(accessResp.getHlsfile());
			clip.setTur(accessResp.getTur());
			clip.setPrefixForWhole(accessResp.getPrefixforwhole());
			clip.setProfileForWhole(accessResp.getProfileforwhole());
			clip.settDirForWhole(accessResp.getTdirforwhole());
			clip.setArgs(accessResp.getArgs());
		} catch(Exception e) {}
		return null;
	}

	/**
	 * Retrieve the DRM key for the given clip, and save it to secure storage.
	 * @return true if the key is stored.
	 */
	public boolean acquireDrmKey() throws Exception{
		String clipId = clip.getId();
		// The key is stored under "dk." plus the clip id; if one is already there, no request is
		// made.
		if (null != StorageUtil.loadSecure("dk." + clipId)) {
			ObbenoUtils.registerHandler("DRM license already exists", handler);
			return true;
		}
		ObbenoUtils.registerHandler("Acquiring DRM license...", handler);

		String url = "https://backend.example/api/appsdrm/getkey?sn=2931&cid=" + clipId;
		url = url + "&rnd=" + ObbenoPrime.getInstance().getRnd();
		url = url + "&appsessid=" + ObbenoPrime.getInstance().getSessionId();
		// sig is the MD5 hex of the session id concatenated with the API key; the signed nonce
		// from CryptoUtil is appended last, after all other parameters.
		String sig = ObbenoUtils.md5Hex(ObbenoPrime.getInstance().getSessionId()+ObbenoPrime.getInstance().getApiKey());
		url = url + "&sig=" + sig;
		url = url + "&" + ObbenoUtils.getQueryParams();

		String sNonce = CryptoUtil.signUrl(SharedHttpClient.getClient(), null, url);
		url = url + "&" + sNonce;

		// The POST completes asynchronously; onSuccess stores the raw response bytes as Base64
		// under the same "dk." key that is checked above.
		SharedHttpClient.postRequest(url, new AsyncHttpResponseHandler(){

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] stream) {
				StorageUtil.saveSecure("dk." + clip.getId(), CryptoUtil.encodeBytesToBase64(stream));
				ObbenoUtils.registerHandler("DRM license acquired", handler);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] stream, Throwable e) {
				DebugLog.logWarningTag(TAG, "getKey failed: " + statusCode);
				// Only 500 and 403 clear active; other failure codes just log and post a message.
				if (500 == statusCode || 403 == statusCode){
					setActive(false);
				}
				ObbenoUtils.registerHandler("Failed to acquire DRM license", handler);
			}
		});

		// Reports whether a key is in secure storage at the moment this line runs; run() treats
		// false as a failed download.
		return (null != StorageUtil.loadSecure("dk." + clip.getId()));
	}

	@Override
	public void run() {
		// A pause() issued between start() and the thread actually running makes this run exit
		// without doing anything.
		if (paused) {
			// prevents from running the thread
			// if start is called before pause.
			running = false;
			return;
		}
		running = true;
		InputStream stream = null;
		FileOutputStream fos = null;
		BufferedOutputStream buffer = null;
		try {
			notifyStarted();
			downloadThumbnail();

			// Access info is fetched only when the clip has no HLS file yet, e.g. for a fresh
			// clip.
			if (clip.getHlsFile() == null) {
				fetchAccessInfo();
			}
			// 307200 bytes is 300 KiB; the same size is used for the read buffer, the output
			// buffer and the progress step.
			byte[] output = new byte[307200];
			File f = new File(filePath);
			// The length of an existing file becomes the resume offset; a missing file means a
			// download from byte 0.
			long bytesAlreadyDownoaded = 0;
			if(f.exists()){
				bytesAlreadyDownoaded = f.length();
			}

			downloadPlaylist(bytesAlreadyDownoaded);
			if (!acquireDrmKey()) {
				throw new Exception("Key download failed");
			}

			HttpURLConnection connection = (HttpURLConnection) HttpInstrumentation.openConnection(playlistUrl.openConnection());
			// "bytes=N-" asks for everything from offset N, e.g. N=1000 resumes at the 1001st
			// byte.
			connection.setRequestProperty("Range", "bytes=" + bytesAlreadyDownoaded + "-");
			connection.setDoInput(true);
			String referer = buildReferer();
			connection.setRequestProperty("Referer", referer);

			connection.getResponseMessage();
			int responseCode = connection.getResponseCode();
			int totalFileSize = connection.getContentLength();
			DebugLog.logWarningTag(TAG, "responseCode:" + responseCode + " responseMessage:");
			// read the actual file size from the Content-Range header
			List<String> strSize = connection.getHeaderFields().get("Content-Range");
			String rangeSize = strSize.get(0);
			rangeSize = rangeSize.substring(rangeSize.indexOf("/") + 1);
			long totalFileSizeLong = Long.parseLong(rangeSize);
			DebugLog.logWarningTag(TAG, "totalFileSize=" + totalFileSizeLong);
			if (totalFileSizeLong <= 0) {
				throw new Exception("Invalid file size received: " + totalFileSizeLong);
			}

			DebugLog.logWarningTag(TAG, "responseCode:" + responseCode + " responseMessage:");
			// The file is already complete, or the server answered 416 because the range starts
			// past the end. The clip is marked SUCCESSFUL with progress equal to the bytes on
			// disk, and no data is read.
			if (bytesAlreadyDownoaded >= totalFileSizeLong || responseCode == 416) {
				connection.disconnect();
				updateStatus(DownloadState.SUCCESSFUL);
				notifyProgress(bytesAlreadyDownoaded, bytesAlreadyDownoaded);
				clip.setContentLength(bytesAlreadyDownoaded);
				saveClip();
				notifyStatus(DownloadState.SUCCESSFUL);
				running = false;
				paused = true;
				return;
			}

			updateStatus(DownloadState.DOWNLOADING);
			clip.setContentLength(totalFileSizeLong);
			saveClip();

			stream = connection.getInputStream(); //network read
			// An offset of 0 truncates any old file; a non-zero offset appends to it, matching the
			// Range request.
			fos = bytesAlreadyDownoaded == 0 ? new FileOutputStream(filePath) 	// overwrite
					: new FileOutputStream(filePath,true); 						// append
			buffer = new BufferedOutputStream(fos, 307200);
			int read;
			long downloadedBytes = bytesAlreadyDownoaded;
			notifyDecrypting();
			long prevDownloadBytes = 0;
			while ((read = stream.read(output, 0, 307200)) > 0) {
				buffer.write(output, 0, read);
				downloadedBytes += read;

				// Progress is reported on the first chunk and then whenever at least 300 KiB have
				// arrived since the last report, e.g. first at 100000 bytes and next at or after
				// 407200.
				if ((downloadedBytes - prevDownloadBytes) >= 307200 || 0 == prevDownloadBytes){
					notifyProgress(downloadedBytes, totalFileSizeLong);
					prevDownloadBytes = downloadedBytes;
				}
				clip.setDownloadProgress(downloadedBytes);
				// Writes the clip to the database after every chunk, so the stored progress
				// follows the file.
				updateStatus(DownloadState.DOWNLOADING);
				// Cancelling deletes the clip's files and resets its progress, then leaves the
				// loop.
				if (cancelled) {
					deleteVideoFile();
					break;
				}
				// stop on pause unless the file already has the reported content length
				if (paused) {
					if(f.length() != totalFileSize){
						updateStatus(DownloadState.PAUSED);
						notifyPaused();
						break;
					}
				}
				if (downloadedBytes >= totalFileSizeLong)
					break;
			}
			notifyProgress(downloadedBytes, totalFileSizeLong);
			// A pause or cancel suppresses the SUCCESSFUL status even when the loop ran to the
			// end.
			if (!paused && !cancelled) {
				updateStatus(DownloadState.SUCCESSFUL);
				notifyStatus(DownloadState.SUCCESSFUL);
			}
			buffer.close();
			stream.close();
			fos.close();
			connection.disconnect();
			// run() leaves paused set after a normal finish; a later start() clears it when it
			// replaces the finished thread.
			paused = true;
		} catch (Exception e) {
			running = false;
			DebugLog.logWarningTagWithError(TAG, "error >> ", e);
			// After a cancel, exceptions are logged but no ERROR status is stored or posted.
			if(cancelled){
				return;
			}
			updateStatus(DownloadState.ERROR);
			notifyStatus(DownloadState.ERROR);
		}

		DebugLog.logWarningTag(TAG, "exiting thread:" + thread.getName());
		running = false;

	}

	synchronized public boolean isRunning(){
		return running;
	}

	public synchronized void pause(){
		paused = true;
	}

	public String getFilePath() {
		return filePath;
	}

	public synchronized void cancel(){
		cancelled = true;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public String getClipId() {
		return clip.getId();
	}

	public Clip getClip() {
		return clip;
	}

	/**
	 * Thread.start() throws on a thread that has already been started. The catch builds a fresh
	 * thread, clears paused and running, and calls start() again on it.
	 */
	public synchronized void start() {
		try{
			running = true; // at once, so a second start before run() begins does not run the task twice
			thread.start();
		}
		catch(IllegalThreadStateException e){ // try again if already started
			thread = null;
			thread = new Thread(this, clipId);
			paused = false;
			running = false;
			start();
		}
	}

	/**
	 * createOrUpdate inserts the clip or updates the row with the same id; a SQLException is
	 * logged and makes this return false.
	 */
	private boolean saveClip() {
		Dao<Clip, String> clipDao = DatabaseHelperHolder.getInstance().getHelper().getClipDao();

		try {
			clipDao.createOrUpdate(clip);
			return true;
		} catch (SQLException e) {
			DebugLog.logWarningTagWithError(TAG, "Failed to insert Clip item:" + clip.getId(), e);
		}
		return false;
	}

	/**
	 * Stores the status on the clip and persists the whole clip, so any progress set on it is
	 * saved too.
	 */
	private void updateStatus(DownloadState status) {
		clip.setDownloadStatus(status);
		Dao<Clip, String> dao = DatabaseHelperHolder.getInstance().getHelper().getClipDao();
		try {
			dao.createOrUpdate(clip);
		} catch (SQLException e) {
			DebugLog.logWarningTagWithError(TAG, "Failed to update Clip item:" + clip.getId(), e);
		}
	}

	public void deleteVideoFile() {
		String vFile = getFilePath();
		ObbenoUtils.deleteClipFiles(clip, vFile);
		// Only the in-memory progress is reset here; it is persisted by the next updateStatus or
		// saveClip.
		clip.setDownloadProgress(0);
		DebugLog.logWarningTag(TAG, "deleted video file:" + vFile);
	}

	@Override
	public boolean equals(Object obj) {
		// Two downloaders are equal when their clips are equal, so a collection holds at most one
		// downloader per clip.
		return this == obj || (obj != null && obj instanceof ClipDownloader && this.clip.equals(((ClipDownloader) obj).clip));
	}

	@Override
	public int hashCode() {
		return clip.hashCode();
	}

	private void downloadThumbnail(){

		InputStream thumbStream = null;
		try {
			DownloadManager dm = DownloadManager.getInstance();


			// The thumbnail is saved as "<downloadDir><clipId>.thumb" and is fetched only if that
			// file does not exist yet.
			String thumbPath = dm.getClipStore().getDownloadDir() + this.clip.getId() + ".thumb";
			String thumbUrl = ObbenoPrime.getInstance().buildThumbnailUrl(clip.getId(), clip.getTver(), 7, clip.getType(), clip.getTcid());


			// download the thumbnail only if it isn't stored yet
			File f = new File(thumbPath);
			if (!f.exists()) {

				URL thumbnailUrl = new URL(thumbUrl);
				thumbStream = HttpInstrumentation.openConnection(thumbnailUrl.openConnection()).getInputStream();
				BufferedInputStream bufferedInputStream = new BufferedInputStream(
						thumbStream);
				// Reads byte by byte into a growable buffer sized from the clip store, then writes
				// the whole image in one call. An IOException is printed, and run() carries on
				// without the thumbnail.
				ByteArrayBuffer baf = new ByteArrayBuffer(dm.getClipStore().getBufferSize());
				int current = 0;
				while ((current = bufferedInputStream.read()) != -1) {
					baf.append((byte) current);
				}
				FileOutputStream fos = new FileOutputStream(f);
				fos.write(baf.toByteArray());
				fos.close();
			}else{
				DebugLog.logWarningTag(TAG, "thumbnail:" + this.clip.getId() + " already exists");
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void notifyStarted() {

		// Each notify* method posts to the main thread, and the listener is checked for null when
		// the runnable executes, not when it is posted.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onStarted(ClipDownloader.this);
			}
		};
		handler.post(r);
	}

	private void notifyProgress(final long bytesDownloaded, final long totalFileSize) {
		// Progress is dropped while paused, so the final report after a paused loop never reaches
		// the listener.
		if (!paused){
			Runnable r = new Runnable() {
				@Override
				public void run() {
					if (listener != null)
						listener.onProgress(bytesDownloaded, totalFileSize, ClipDownloader.this);
				}
			};
			handler.post(r);
		}
	}

	private void notifyPaused() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				if(listener!=null)
					listener.onPaused(ClipDownloader.this);
			}
		};
		handler.post(r);
	}

	private void notifyDecrypting() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				if(listener!=null)
					listener.onDecrypting(ClipDownloader.this);
			}
		};
		handler.post(r);
	}

	private void notifyStatus(final DownloadState state){
		Runnable r = new Runnable() {
			@Override
			public void run() {
				if(listener!=null)
					listener.onStatusChanged(state, ClipDownloader.this);
			}
		};
		handler.post(r);
	}
	private String buildReferer(){

		// Stays empty if getReferer() throws; otherwise the clip id is appended as "&cid=".
		String referer="";
		try{
			referer = ObbenoUtils.getReferer() + "&cid="+ clip.getId();
		}catch(Exception e){
		}

		return referer;
	}
}
