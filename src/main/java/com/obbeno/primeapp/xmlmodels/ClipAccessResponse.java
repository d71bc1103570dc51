/*
 * Holds the result of a clip access request, parsed by Simple XML from a result root element, with
 * unknown elements ignored. complete is the only required element, so a response without it fails
 * to parse; the other fields stay null or 0 when absent. buildHlsUrl joins urlPath, tdirforwhole,
 * hlsfile and args into a playback address.
 */
package com.obbeno.primeapp.xmlmodels;

import android.text.TextUtils;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "result", strict = false)
public class ClipAccessResponse {

    @Element
	boolean complete;

    @Element(required = false)
	String error;
	
	public boolean isComplete() {
		return complete;
	}
	public void setComplete(boolean complete) {
		this.complete = complete;
	}
	
	@Element(name = "urlpath", required = false)
	String urlPath;
	
	public String getUrlPath() {
		return urlPath;
	}
	public void setUrlPath(String urlPath) {
		this.urlPath = urlPath;
	}
	@Element(required = false)
	String args;
	public String getArgs() {
		return args;
	}
	public void setArgs(String args) {
		this.args = args;
	}
	@Element(required = false)
	String icondir;
	public String getIcondir() {
		return icondir;
	}
	public void setIcondir(String icondir) {
		this.icondir = icondir;
	}
	@Element(required = false)
	String iconmaxidx;
	public String getIconmaxidx() {
		return iconmaxidx;
	}
	public void setIconmaxidx(String iconmaxidx) {
		this.iconmaxidx = iconmaxidx;
	}
	@Element(required = false)
	String hlsfile;
	
	public String getHlsfile() {
		return hlsfile;
	}
	public void setHlsfile(String hlsfile) {
		this.hlsfile = hlsfile;
	}
	
	@Element(required = false)
	String tdirforwhole;
	
	public String getTdirforwhole() {
		return tdirforwhole;
	}
	public void setTdirforwhole(String tdirforwhole) {
		this.tdirforwhole = tdirforwhole;
	}
	
	@Element(required = false)
	String prefixforwhole;
	
	public String getPrefixforwhole() {
		return prefixforwhole;
	}
	public void setPrefixforwhole(String prefixforwhole) {
		this.prefixforwhole = prefixforwhole;
	}
	@Element(required = false)
	String profileforwhole;
	
	public String getProfileforwhole() {
		return profileforwhole;
	}
	public void setProfileforwhole(String profileforwhole) {
		this.profileforwhole = profileforwhole;
	}
	/**
	 * An int element, so it stays 0 when the element is absent.
	 */
	@Element(required = false)
	int extraprofile;
	
	public int getExtraprofile() {
		return extraprofile;
	}
	public void setExtraprofile(int extraprofile) {
		this.extraprofile = extraprofile;
	}
	@Element(required = false)
	String duration;
	public String getDuration() {
		return duration;
	}
	public void setDuration(String duration) {
		this.duration = duration;
	}
	@Element(required = false)
	String tur;
	
	public String getTur() {
		return tur;
	}
	public void setTur(String tur) {
		this.tur = tur;
	}
	
	public String getError() {
		return error;
	}
	public void setError(String error) {
		this.error = error;
	}
	
	/**
	 * Returns null when hlsfile is empty. Otherwise it applies the same CDN host rewrite as
	 * Clip.buildHlsUrl, so path a.b with directory d and file f.m3u8 gives a.cdn.b/d/f.m3u8
	 * followed by args. There is no appliance branch and no sn parameter here.
	 */
	public String buildHlsUrl(){
		String hls = null;
		if(!TextUtils.isEmpty(getHlsfile())){
			String url = getUrlPath();
			// route through the CDN host when the path does not already use it
			int urlPartIndex = urlPath.indexOf(".cdn.");
			if(urlPartIndex == -1){
				StringBuilder builder = new StringBuilder(urlPath);
				builder.insert(builder.indexOf("."), ".cdn");
				url = builder.toString();
			}
			hls =  url +"/"+getTdirforwhole()+"/"+getHlsfile()+(getArgs() != null ? getArgs() : "");
		}
		return hls;
	}
	
}
