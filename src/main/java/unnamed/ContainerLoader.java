/*
 * Runs four remote clip queries and reports each outcome on the default EventBus instead of
 * returning it. setParams supplies the query map every call reads, so it must run first, or
 * params.get throws on a null map. All four methods share one request timestamp and one clip list.
 * A call within a second of the last accepted one gets an immediate "too many request" event, and
 * each response clears and refills the list that earlier events still hold.
 */
package unnamed;

import com.loopj.android.http.AsyncHttpClient;

import android.util.Log;

import com.obbeno.primeapp.xmlmodels.Clip;
import com.obbeno.primeapp.xmlmodels.ContainerRsp;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ContainerLoader {
	/**
	 * Query values read by key at call time; the map is held by reference, so the caller's later
	 * edits reach the next request.
	 */
	private Map<String, String> params;

	private String apiUrl = "https://backend.example/api/container/load?&compressed=true";
	private AsyncHttpClient httpConfig = new AsyncHttpClient(false, 80, 443);
	private String statusMessage = "";
	/**
	 * One list reused for every result; events receive this instance rather than a copy, so the
	 * next response empties and refills it.
	 */
	private List<Clip> clips = new ArrayList<Clip>();
	/**
	 * Milliseconds of the last accepted request, shared by all four methods; it starts at 0, so
	 * the first call always passes.
	 */
	long lastRequestTime;

	public void setParams(Map<String, String> params) {
		this.params = params;
		// The caller's map is changed in place; appid is added only when the key is absent, so an
		// existing entry, even null, is kept.
		if (!params.containsKey("appid")) {
			params.put("appid", "YOUR_APP_ID");
		}
	}

	/**
	 * Read when each event is posted, so the id reflects the map at response time; null when no id
	 * key exists.
	 */
	private String getId() {
		return params.get("id");
	}

	// Requests less than a second apart are rejected.
	public void loadContainer() {
		// Example: an accepted call at t=5000 followed by one at 5600 gives 600 < 1000, which is
		// rejected without updating the timestamp; a call at 6000 gives exactly 1000 and proceeds.
		if (System.currentTimeMillis() - lastRequestTime < 1000) {
			EventBus.getDefault().post(
					new ClipListEvent("too many request", clips, getId()));
			Log.e("LJKK", "too many request..");
			return;
		}

		lastRequestTime = System.currentTimeMillis();

		// Absent keys are passed as null; each branch of the callback below posts exactly one
		// event.
		new ContainerApi().loadContainer(params.get("id"), params.get("genre"),
				params.get("lang"), params.get("start"), params.get("limit"),
				new ContainerResponseCallback() {

					@Override
					public void onResponse(ContainerRsp containerRsp) {
						statusMessage = "";
						clips.clear();
						// Checks from the outside in, so each getter runs only on a non-null
						// value; any null produces an event with an emptied list.
						if (containerRsp == null
								|| containerRsp.getContainer() == null
								|| containerRsp.getContainer().getClip() == null) {
							statusMessage = "response is null";
							EventBus.getDefault().post(new ClipListEvent(statusMessage, clips, getId()));
						} else {
							// A present but empty clip list is reported as "no more data" with no
							// clips, distinct from a null response.
							if (containerRsp != null
									&& containerRsp.getContainer().getClip()
											.size() > 0) {
								clips.addAll(containerRsp.getContainer()
										.getClip());
							} else {
								statusMessage = "no more data";
							}
							EventBus.getDefault().post(
									new ClipListEvent(statusMessage, clips,
											getId()));
						}
					}

					@Override
					public void onFailure(ContainerRsp containerRsp) {
						// Unlike onResponse, this does not clear the list, so the failure event
						// carries whatever clips the previous response left.
						statusMessage = "call api failed";
						EventBus.getDefault().post(
								new ClipListEvent(statusMessage, clips, getId()));
					}
				});
	}
	public void searchClips(){
		// Shares lastRequestTime with the other loaders, so a search within a second of any
		// accepted load is also rejected; nothing is logged here.
		if (System.currentTimeMillis() - lastRequestTime < 1000) {
			EventBus.getDefault().post(
					new ClipListEvent("too many request", clips, getId()));
			return;
		}

		lastRequestTime = System.currentTimeMillis();

		new ContainerApi().searchClips(params.get("keyword"),
				params.get("start"), params.get("limit"), params.get("mode"),
				new ContainerResponseCallback() {
					@Override
					public void onResponse(ContainerRsp containerRsp) {
						statusMessage = "";
						clips.clear();
						if (containerRsp == null
								|| containerRsp.getContainer() == null
								|| containerRsp.getContainer().getClip() == null) {
							statusMessage = "response is null";
							EventBus.getDefault().post(new ClipListEvent(statusMessage, clips, getId()));
						} else { 
							if (containerRsp != null
									&& containerRsp.getContainer().getClip()
											.size() > 0) {
								clips.addAll(containerRsp.getContainer()
										.getClip());
							} else {
								statusMessage = "no more data";
							}
							EventBus.getDefault().post(
									new ClipListEvent(statusMessage, clips,
											getId()));
						}
					}

					@Override
					public void onFailure(ContainerRsp containerRsp) {
						statusMessage = "call api failed";
						EventBus.getDefault().post(
								new ClipListEvent(statusMessage, clips, getId()));
					}
				});
	}
	public void loadByType() {
		if (System.currentTimeMillis() - lastRequestTime < 1000) {
			EventBus.getDefault().post(
					new ClipListEvent("too many request", clips, getId()));
			Log.e("LJKK", "too many request..");
			return;
		}

		lastRequestTime = System.currentTimeMillis();
		// Reads the id, type, start and limit keys and posts ClipListEvent, like loadContainer and
		// searchClips.
		new ContainerApi().loadContainerByType(params.get("id"), params.get("type"), params.get("start"),
				params.get("limit"), new ContainerResponseCallback() {

					@Override
					public void onResponse(ContainerRsp containerRsp) {
						statusMessage = "";
						clips.clear();

						if (containerRsp == null
								|| containerRsp.getContainer() == null
								|| containerRsp.getContainer().getClip() == null) {
							statusMessage = "response is null";
							EventBus.getDefault().post(new ClipListEvent(statusMessage, clips, getId()));
						} else {
							if (containerRsp != null
									&& containerRsp.getContainer().getClip()
											.size() > 0) {
								clips.addAll(containerRsp.getContainer()
										.getClip());
							} else {
								statusMessage = "no more data";
							}
							EventBus.getDefault().post(
									new ClipListEvent(statusMessage, clips,
											getId()));
						}
					}

					@Override
					public void onFailure(ContainerRsp containerRsp) {
						statusMessage = "call api failed";
						EventBus.getDefault().post(
								new ClipListEvent(statusMessage, clips, getId()));
					}
				});
	}
	// Same request as loadContainer, but results are posted as ClipTypeEvent.
	public void loadContainerTyped() {
		// The rejection is also a ClipTypeEvent, so ClipListEvent subscribers see nothing from
		// this method.
		if (System.currentTimeMillis() - lastRequestTime < 1000) {
			EventBus.getDefault().post(
					new ClipTypeEvent("too many request", clips, getId()));
			Log.e("LJKK", "too many request..");
			return;
		}

		lastRequestTime = System.currentTimeMillis();
		new ContainerApi().loadContainer(params.get("id"), params.get("genre"),
				params.get("lang"), params.get("start"), params.get("limit"),
				new ContainerResponseCallback() {

					@Override
					public void onResponse(ContainerRsp containerRsp) {
						statusMessage = "";
						clips.clear();
						if (containerRsp == null
								|| containerRsp.getContainer() == null
								|| containerRsp.getContainer().getClip() == null) {
							statusMessage = "response is null";
							EventBus.getDefault().post(new ClipTypeEvent(statusMessage, clips, getId()));
						} else {
							if (containerRsp != null
									&& containerRsp.getContainer().getClip()
											.size() > 0) {
								clips.addAll(containerRsp.getContainer()
										.getClip());
							} else {
								statusMessage = "no more data";
							}
							EventBus.getDefault().post(
									new ClipTypeEvent(statusMessage, clips,
											getId()));
						}
					}

					@Override
					public void onFailure(ContainerRsp containerRsp) {
						statusMessage = "call api failed";
						EventBus.getDefault().post(
								new ClipTypeEvent(statusMessage, clips, getId()));
					}
				});
	}
}
