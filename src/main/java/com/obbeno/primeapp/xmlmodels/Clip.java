/*
 * Describes one video clip in two roles at once: Simple XML fills it from clip attributes and
 * child elements, and ORMLite stores the annotated subset as a table row for downloads. Most
 * members are plain accessors. The logic sits in buildHlsUrl and buildM3u8DownloadUrl, which join
 * urlPath, tDirForWhole, a file name and args into a playback or download address, and use the
 * appliance base URL instead when ApplianceManager reports it enabled. getMaxProfile caps the
 * download profile, getClipDuration picks among three duration sources, and equals and hashCode
 * both key on id, title and cid.
 */
package com.obbeno.primeapp.xmlmodels;

import android.text.TextUtils;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.ormmodels.Configuration;
import com.obbeno.primeapp.ormmodels.Video;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;

import unnamed.ApplianceManager;
import unnamed.StringUtils;
import unnamed.DebugLog;
import unnamed.ObbenoUtils;
import unnamed.DownloadState;

@DatabaseTable
@Root(strict = false)
public class Clip implements Serializable{
	/**
	 * Held only in memory: it has no XML or column annotation, so it is neither parsed nor stored.
	 */
	private long durationWatched;
	@Attribute(required = false)
    private String type;
	@Attribute(name = "sections", required = false)
    private String sections;
	@Attribute(name = "autoplay", required = false)
	private String autoplay;
	@Attribute(name = "genre", required = false)
	private String genre;
	@Attribute(name = "variation", required = false)
	private String variation;
	@DatabaseField(columnName = "des")
	@Attribute(name = "des", required = false)
	private String des;
	@Attribute(name = "class", required = false)
	private String class_item;
	@Attribute(name = "title.arabic", required = false)
	private String title_arabic;
	@Attribute(name = "tcid", required = false)
	String tcid;
	/**
	 * The rd_ fields read child elements while the fields above read attributes, so type and
	 * title.arabic can arrive either way and land in separate fields.
	 */
	@Element(name = "tdur", required = false)
	private String rd_tdur;
	@Element(name = "type", required = false)
	private String rd_type;
	@Element(name = "title.arabic", required = false)
	private String rd_title_arabic;
	@Element(name = "title", required = false)
	private String rd_title;
	@Element(name = "tver", required = false)
	private String rd_tver;
	@Element(name = "id", required = false)
	private String rd_id;
	/**
	 * Download bookkeeping that is stored in the database but never read from XML.
	 */
	@DatabaseField(columnName = DOWNLOAD_STATUS)
	private DownloadState downloadStatus;
	@DatabaseField(columnName = CONTENT_LENGTH)
	private long contentLength;
	@DatabaseField(columnName = DOWNLOAD_PROGRESS)
	private long downloadProgress;
	/**
	 * Written by buildM3u8DownloadUrl with its last result; not persisted.
	 */
	private String downloadUrl;
	/**
	 * In memory only, like durationWatched.
	 */
	private long timeStamp;
	@DatabaseField(columnName = CLIP_META)
	String clipMeta;
	@DatabaseField(columnName = SIZE_VP1)
	@Attribute(name = "size_vp1", required = false)
	String sizeVp1;
	@DatabaseField(columnName = SIZE_VP2)
	@Attribute(name = "size_vp2", required = false)
	String sizeVp2;
	@Attribute(name = "subgenre", required = false)
    private String subgenre;
    @Attribute(name = "subsubgenre", required = false)
    private String subsubgenre;

	/**
	 * Maps a profile index of 1 to 5 onto sizeVp1 to sizeVp5, so getSize(3) returns sizeVp3; any
	 * other index, including 0, returns null.
	 */
	public String getSize(int i){
		String size=null;
		switch (i){
			case 1:
				size=sizeVp1;
				break;
			case 2:
				size=sizeVp2;
				break;
			case 3:
				size=sizeVp3;
				break;
			case 4:
				size=sizeVp4;
				break;
			case 5:
				size=sizeVp5;
				break;
			default:
				size=null;
				break;
		}
		return size;
	}
	/**
	 * Uses the same index mapping as getSize; an index outside 1 to 5 changes nothing.
	 */
	public void setSize(int i,String size){
		switch (i){
			case 1:
				sizeVp1=size;
				break;
			case 2:
				sizeVp2=size;
				break;
			case 3:
				sizeVp3=size;
				break;
			case 4:
				sizeVp4=size;
				break;
			case 5:
				sizeVp5=size;
				break;
		}
	}

	@DatabaseField(columnName = SIZE_VP3)
	@Attribute(name = "size_vp3",required = false)
	String sizeVp3;
	@DatabaseField(columnName = SIZE_VP4)
	@Attribute(name = "size_vp4",required = false)
	String sizeVp4;
	@DatabaseField(columnName = SIZE_VP5)
	@Attribute(name = "size_vp5",required = false)
	String sizeVp5;
	
	/**
	 * Creates and keeps the list on the first call, so callers can add items without a null check
	 * and later calls return the same list.
	 */
	public List<ClipInfo> getClipInfos() {
		if(clipInfos == null) {
			clipInfos = new ArrayList<ClipInfo>();
		}
		return clipInfos;
	}
	
	public void setClipMeta(String clipMeta){
		this.clipMeta = clipMeta;
	}

	public String getClipMeta(){
		return clipMeta;
	}
	
	/**
	 * Inline list: each item element sits directly under the clip element, with no wrapping
	 * element.
	 */
	@ElementList(entry = "item", inline = true, required = false)
	List<ClipInfo> clipInfos;
	
	public void setClipInfos(List<ClipInfo> clipInfos) {
		this.clipInfos = clipInfos;
	}

	public String getVariation() {
		return variation;
	}
    private static final String TAG = Clip.class.getSimpleName();
	@Attribute(name = "vmxhlsfile", required = false)
	String vmx_file;

	public static String getTag(){
		return TAG;
	}
	public String getVmx_file() {
		return vmx_file;
	}

	public void setVmx_file(String vmx_file) {
		this.vmx_file = vmx_file;
	}

	@Attribute(name = "drm", required = false)
	String drm;


	public String getDrm() {
		return drm;
	}

	public void setDrm(String drm) {
		this.drm = drm;
	}

	public void setVariation(String variation) {
		this.variation = variation;
	}

	public String getGenre() {
		return genre;
	}

	public void setGenre(String genre) {
		this.genre = genre;
	}

	public String getTitle_arabic() {
		return title_arabic;
	}

	public void setTitle_arabic(String title_arabic) {
		this.title_arabic = title_arabic;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getClass_item() {
		return class_item;
	}

	public void setClass_item(String class_item) {
		this.class_item = class_item;
	}

	public String getSections() {
		return sections;
	}

	public void setSections(String sections) {
		this.sections = sections;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}


	/**
	 * Primary key of the clip table, so two stored clips cannot share an id; it is also an
	 * optional XML attribute.
	 */
	@DatabaseField(columnName = CLIP_ID, id = true)
	@Attribute(required = false)
	String id;

	@DatabaseField(columnName = PARTNER)
	@Attribute(required = false)
	String partner;
	
	public String getPartner() {
		return partner;
	}

	public void setPartner(String partner) {
		this.partner = partner;
	}

	@DatabaseField(columnName = TITLE)
	@Attribute(required = false)
	String title;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@DatabaseField(columnName = T_VER)
	@Attribute(required = false)
	String tver;
	
	public String getTver() {
		return tver;
	}

	public void setTver(String tver) {
		this.tver = tver;
	}

	/**
	 * Stored as a foreign key to a Video row rather than as embedded fields.
	 */
	@DatabaseField(foreign = true)
	@Attribute(required = false)
	Video video;

	/**
	 * Parsed from the tdur attribute as an int; a tdur child element goes to rd_tdur instead,
	 * which getClipDuration uses as a fallback.
	 */
	@DatabaseField(columnName = T_DUR)
	@Attribute(name = "tdur", required = false)
	int totalDuration;
	
	public int getTotalDuration() {
		return totalDuration;
	}

	public void setTotalDuration(int totalDuration) {
		this.totalDuration = totalDuration;
	}

	@DatabaseField(columnName = COMPLETE)
	@Attribute(required = false)
	String complete;
	
	public String getComplete() {
		return complete;
	}

	public void setComplete(String complete) {
		this.complete = complete;
	}

	@DatabaseField(columnName = URL_PATH)
	@Attribute(name = "urlpath", required = false)
	String urlPath;
	@DatabaseField(columnName = ARGS)
	@Attribute(required = false)
	String args;

	public String getUrlPath() {
		return urlPath;
	}

	public void setUrlPath(String urlPath) {
		this.urlPath = urlPath;
	}

	public String getArgs() {
		return args;
	}

	public void setArgs(String args) {
		this.args = args;
	}
	
	//Attributes for HLS
	@DatabaseField(columnName = HLS_FILE)
	@Attribute(name = "hlsfile", required = false)
	String hlsFile;

	public String getHlsFile() {
		return hlsFile;
	}

	public void setHlsFile(String hlsFile) {
		this.hlsFile = hlsFile;
	}
	/**
	 * Kept as text and starts as "false".
	 */
	@DatabaseField(columnName = PAID)
	@Attribute(name = "paid", required = false)
	String paid = "false";
	
	public String getPaid() {
		return paid;
	}

	public void setPaid(String paid) {
		this.paid = paid;
	}
	
	//Attributes for Whole Clip Download
	@DatabaseField(columnName = T_DIR_FOR_WHOLE)
	@Attribute(name = "tdirforwhole", required = false)
	String tDirForWhole;

	public String gettDirForWhole() {
		return tDirForWhole;
	}

	public void settDirForWhole(String tDirForWhole) {
		this.tDirForWhole = tDirForWhole;
	}
	
	@DatabaseField(columnName = PREFIX_FOR_WHOLE)
	@Attribute(name = "prefixforwhole", required = false)
	String prefixForWhole;

	public String getPrefixForWhole() {
		return prefixForWhole;
	}

	public void setPrefixForWhole(String prefixForWhole) {
		this.prefixForWhole = prefixForWhole;
	}

	@DatabaseField(columnName = PROFILE_FOR_WHOLE)
	@Attribute(name = "profileforwhole", required = false)
	String profileForWhole;

	public String getProfileForWhole() {
		return profileForWhole;
	}

	public void setProfileForWhole(String profileForWhole) {
		this.profileForWhole = profileForWhole;
	}

	@DatabaseField(columnName = QUALITY)
	private int quality;

	public int getQuality() {
		return quality;
	}

	public void setQuality(int quality) {
		this.quality = quality;
	}
	@DatabaseField(columnName = TUR)
	@Attribute(required = false)
	String tur;

	public String getTur() {
		return tur;
	}

	public void setTur(String tur) {
		this.tur = tur;
	}
	@DatabaseField(columnName = DURATION)
	@Attribute(required = false)
	int duration;

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}
	
	@DatabaseField(columnName = PROFILE_COUNT)
	@Attribute(name = "profilecount", required = false)
	int profileCount;
	
	public int getProfileCount() {
		return profileCount;
	}

	public void setProfileCount(int profileCount) {
		this.profileCount = profileCount;
	}
	@DatabaseField(columnName = PREMIUM)
	@Attribute(name = "premium", required = false)
	String premium;
	
	public String getPremium() {
		return premium;
	}

	public void setPremium(String premium) {
		this.premium = premium;
	}

	@DatabaseField(columnName = CID)
	@Attribute(name = "cid", required = false)
	String cid;

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}
	@DatabaseField(columnName = CATEGORY_ID)
	@Attribute(name = "categoryid", required = false)
	String categoryId;

	public String getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public String getTcid() {
		return tcid;
	}

	public void setTcid(String tcid) {
		this.tcid = tcid;
	}

	/**
	 * Stored as one serialized blob, so AvpMap must be Serializable; in XML each avp entry is an
	 * inline child whose key is its a attribute.
	 */
	@DatabaseField(columnName = AVP_MAP, dataType = DataType.SERIALIZABLE)
	@ElementMap(attribute = true, key = "a", entry = "avp", inline = true, required = false)
	private AvpMap<String, String> avpMap;

	public AvpMap<String, String> getAvpMap() {
		return avpMap;
	}

	public void setAvpMap(AvpMap<String, String> avpMap) {
		this.avpMap = avpMap;
	}
	
	/**
	 * Boxed Boolean that starts as false, so it is null only if set to null explicitly.
	 */
	@DatabaseField(columnName = EPISODIC)
	@Attribute(name = "episodic", required = false)
	Boolean isEpisodic = false;

	public Boolean getIsEpisodic() {
		return isEpisodic;
	}

	public void setIsEpisodic(Boolean isEpisodic) {
		this.isEpisodic = isEpisodic;
	}

	public long getContentLength() {
		return contentLength;
	}

	public void setContentLength(long contentLength) {
		this.contentLength = contentLength;
	}

	public DownloadState getDownloadStatus() {
		return downloadStatus;
	}

	public void setDownloadStatus(DownloadState status) {
		this.downloadStatus = status;
	}

	public String getRd_id() {
		return rd_id;
	}

	public void setRd_id(String rd_id) {
		this.rd_id = rd_id;
	}

	public String getRDType() {
		return rd_type;
	}

	public void setRDType(String rd_type) {
		this.rd_type = rd_type;
	}

	public String getDes() {
		return des;
	}

	public void setDes(String des) {
		this.des = des;
	}

	public String getRd_title_arabic() {
		return rd_title_arabic;
	}

	public void setRd_title_arabic(String rd_title_arabic) {
		this.rd_title_arabic = rd_title_arabic;
	}

	public String getRd_title() {
		return rd_title;
	}

	public void setRd_title(String rd_title) {
		this.rd_title = rd_title;
	}

	public String getRd_tver() {
		return rd_tver;
	}

	public void setRd_tver(String rd_tver) {
		this.rd_tver = rd_tver;
	}

	public String getRd_tdur() {
		return rd_tdur;
	}

	public void setRd_tdur(String rd_tdur) {
		this.rd_tdur = rd_tdur;
	}

	/**
	 * Returns null when hlsFile is empty. The optional sn suffix comes from the app configuration,
	 * and any exception while reading it leaves the suffix empty. With the appliance enabled the
	 * address is base URL, app path, videos/<id>/video.m3u8, then args and the sn suffix.
	 * Otherwise the clip's own urlPath, tDirForWhole and file name are used. args is appended as
	 * it is, with no separator added.
	 */
	public String buildHlsUrl() {
		String hls = null;
		// a clip without args adds nothing to the URL
		String urlArgs = getArgs() != null ? getArgs() : "";
		if (!TextUtils.isEmpty(getHlsFile())) {
			String param = "";
			try {
				String sn = ObbenoPrime.getInstance().getConfiguration()
						.getSn();
				// Only a non-empty sn adds the &sn= parameter.
				if(sn.length()>0){
					param = "&sn=" + sn;
				}

			} catch (Exception e) {

			}
			if (ApplianceManager.getInstance().isApplianceEnabled()) {
				hls = ApplianceManager.getInstance().getBaseUrl()
						+ ApplianceManager.getInstance().getAppPath()
						+ "videos/" + getId() + "/"
						+ "video.m3u8" + urlArgs + param;
				DebugLog.logWarningTag(TAG,"buildHlsUrl "+ hls);
			} else {
				String url = getUrlPath();
				// A non-empty drm makes the vmx file name take the place of hlsFile, and it skips
				// the CDN host rewrite.
				if (!StringUtils.isEmpty(getDrm())) {
					// only VMX-protected clips get a url; other DRM types stay null
					if ("vmx".equalsIgnoreCase(getDrm())) {
						hls = url + "/" + gettDirForWhole() + "/"
								+ getVmx_file() + urlArgs + param;
					}
				} else {
					// route through the CDN host when the path does not already use it
					int urlPartIndex = urlPath.indexOf(".cdn.");
					if (urlPartIndex == -1) {
						StringBuilder builder = new StringBuilder(urlPath);
						// Inserts at the first dot, so a path a.b.c becomes a.cdn.b.c; a path that
						// already contains .cdn. is left as it is.
						builder.insert(builder.indexOf("."), ".cdn");
						url = builder.toString();
					}
					hls = url + "/" + gettDirForWhole() + "/" + getHlsFile()
							+ urlArgs + param;
				}
				DebugLog.logWarningTag(TAG,"buildHlsUrl - "+ hls);
			}
		}

		return hls;
	}

	/**
	 * Builds the download playlist address, stores it in downloadUrl and returns it. The file part
	 * is hlsFile up to its first dot, then an underscore and a profile number, so hlsFile
	 * stream.m3u8 with profile 2 gives stream_2.m3u8. hlsFile is expected to be non-null because
	 * the tokenizer is built before any branch. Unlike buildHlsUrl, this adds no sn parameter and
	 * does no CDN host rewrite.
	 */
	public String buildM3u8DownloadUrl(Configuration configuration) {
		StringTokenizer tokenizer = new StringTokenizer(hlsFile, ".");
		String urlArgs = getArgs() != null ? getArgs() : "";
		if (ApplianceManager.getInstance().isApplianceEnabled()) {
			downloadUrl = ApplianceManager.getInstance().getBaseUrl()
					+ ApplianceManager.getInstance().getAppPath() + "videos/"
					+ getId() + "/" + "hlsc_whe2931.m3u8"
					+ urlArgs;
		} else {
			// A status of 0 takes the profile from the configuration: HD when quality is 1, SD for
			// any other quality. Concatenating with "" turns the int result into text.
			if (ObbenoUtils.getStatus() == 0) {
				String profile = null;
				if (quality == 1) {
					profile = "" + configuration.getClipQualityHD(this);
				} else {
					profile = "" + configuration.getClipQualitySD(this);
				}
				downloadUrl = getUrlPath() + "/" + gettDirForWhole() + "/"
						+ tokenizer.nextToken()
						+ "_" + profile + ".m3u8" + urlArgs;
			} else {
				// requested profile, capped at the highest one the clip offers
				int maxProfile = getMaxProfile();
				// Example: status 4 with profileForWhole "3" gives profile 3; with profileForWhole
				// unset the cap is 5, so 4 stays 4.
				int profile = ObbenoUtils.getStatus();
				if (profile > maxProfile) {
					profile = maxProfile;
				}
				downloadUrl = getUrlPath() + "/" + gettDirForWhole() + "/"
						+ tokenizer.nextToken() + "_" + profile + ".m3u8"
						+ urlArgs;
			}
		}
		DebugLog.logWarningTag(TAG, "buildM3u8DownloadUrl " + downloadUrl);
		return downloadUrl;
	}

	/**
	 * Parses profileForWhole and falls back to 5 on null or non-numeric text, so "3" gives 3 and
	 * null gives 5.
	 */
	public int getMaxProfile() {
		int maxProfileCount = 5;
		try {
			maxProfileCount = Integer.parseInt(profileForWhole);
		} catch (Exception e) {
			
		}
		return maxProfileCount;
	}

	public long getDownloadProgress() {
		return downloadProgress;
	}

	public void setDownloadProgress(long downloadProgress) {
		this.downloadProgress = downloadProgress;
	}

	/**
	 * Two clips are equal when cid, id and title all match, with null matching only null; download
	 * state and every other field are ignored.
	 */
	@Override
	public boolean equals(Object o) {
		boolean equal = false;
		if (this == o) {
			equal = true;
		} else if (o != null && o instanceof Clip) {
			Clip clip = (Clip) o;
			equal = (cid != null ? cid.equals(clip.cid) : clip.cid == null);
			equal &= (id != null ? id.equals(clip.id) : clip.id == null);
			equal &= (title != null ? title.equals(clip.title)
					: clip.title == null);
		}
		return equal;
	}

	@Override
	public int hashCode() {
		// Uses the same three fields as equals, so equal clips always get the same hash; if all
		// three are null the result is 0.
		int result = (id != null ? id.hashCode() : 0);
		result = 31 * result + (title != null ? title.hashCode() : 0);
		result = 31 * result + (cid != null ? cid.hashCode() : 0);
		return result;
	}

	/**
	 * Takes the first positive source: totalDuration, then duration, then rd_tdur parsed as an
	 * integer. With both ints at 0 and rd_tdur "90" the result is 90.0; text that cannot be parsed
	 * leaves 0.
	 */
	public double getClipDuration() {
		double duration = 0;
		if (getTotalDuration() > 0) {
			duration = getTotalDuration();
		} else if (getDuration() > 0) {
			duration = getDuration();
		} else if (!TextUtils.isEmpty(getRd_tdur())) {

			try {
				duration = Integer.parseInt(getRd_tdur());
			} catch (Exception e) {

			}

		}
		return duration;
	}

	public long getDurationWatched() {
		return durationWatched;
	}

	public void setDurationWatched(long durationWatched) {
		this.durationWatched = durationWatched;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

    public String getSubgenre() {
        return subgenre;
    }

    public void setSubgenre(String subgenre) {
        this.subgenre = subgenre;
    }

    public void setSubsubgenre(String subsubgenre) {
        this.subsubgenre = subsubgenre;
    }

    public String getSubsubgenre() {
        return subsubgenre;
    }

	public String getSizeVp1() {
		return sizeVp1;
	}

	public String getSizeVp2() {
		return sizeVp2;
	}

	public String getSizeVp3() {
		return sizeVp3;
	}

	public String getSizeVp4() {
		return sizeVp4;
	}

	public String getSizeVp5() {
		return sizeVp5;
	}

	public void setSizeVp1(String sizeVp1) {
		this.sizeVp1 = sizeVp1;
	}

	public void setSizeVp2(String sizeVp2) {
		this.sizeVp2 = sizeVp2;
	}

	public void setSizeVp3(String sizeVp3) {
		this.sizeVp3 = sizeVp3;
	}

	public void setSizeVp4(String sizeVp4) {
		this.sizeVp4 = sizeVp4;
	}

	public void setSizeVp5(String sizeVp5) {
		this.sizeVp5 = sizeVp5;
	}

	public static final String CLIP_ID = "clip_id";
	public static final String PARTNER = "partner";
	public static final String TITLE = "title";
	public static final String T_VER = "tver";
	public static final String VIDEO = "video";
	public static final String CID = "cid";
	public static final String CATEGORY_ID = "category_id";
	public static final String TCID = "tcid";
	public static final String QUALITY = "quality";
	public static final String T_DUR = "tdur";
	public static final String EPISODIC = "is_episodic";
	public static final String TUR = "tur";
	public static final String PAID = "paid";
	public static final String DURATION = "duration";
	public static final String PREMIUM = "premium";
	public static final String PROFILE_COUNT = "profile_count";
	public static final String TYPE = "type";
	public static final String DRM = "drm";
	public static final String DOWNLOAD_DES = "des";


	public static final String DOWNLOAD_STATUS = "download_status";
	public static final String CONTENT_LENGTH = "content_length";
	public static final String DOWNLOAD_PROGRESS = "download_progress";
	public static final String CLIP_META = "clip_meta";


	public static final String URL_PATH = "url_path";
	public static final String ARGS = "args";
	public static final String COMPLETE = "complete";
	public static final String HLS_FILE = "hlsfile";
	public static final String SIZE_VP1 = "size_vp1";
	public static final String SIZE_VP2 = "size_vp2";
	public static final String SIZE_VP3 = "size_vp3";
	public static final String SIZE_VP4 = "size_vp4";
	public static final String SIZE_VP5 = "size_vp5";

	//whole clip download
	public static final String T_DIR_FOR_WHOLE = "tdirforwhole";
	public static final String PREFIX_FOR_WHOLE = "prefix_for_whole";
	public static final String PROFILE_FOR_WHOLE = "profile_whole";

	public static final String VMX_FILE = "vmx_file";

	public static final String VARIATION = "variation";


	public static final String AVP_MAP = "avp_map";

}
